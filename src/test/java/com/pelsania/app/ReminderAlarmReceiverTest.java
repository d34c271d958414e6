/*
 * Robolectric tests of the reminder broadcasts. They fire alarms and press notification buttons as
 * the system would, then check the notification, the next alarm and the stats. They cover the
 * first fire with its repush, speech on a first fire in the background, and the repush chain with
 * the three ways it stops. They also cover the 知道了 and 延后 10 分钟 buttons and the boot broadcast.
 * setUp grants notification permission, and the first test revokes it part way.
 */
package com.pelsania.app;

import static com.pelsania.app.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmReceiverTest {
  private long now;

  @Before
  public void setUp() {
    now = System.currentTimeMillis();
    midnightAt(now + DAY / 2);
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void fireShowsNotificationAndSetsRepush() throws Exception {
    sync("a", "开会", now + MIN, "b", "喝水", now + 2 * MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "a"));

    Notification n = shown();
    assertEquals("⏰ 开会", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("开会的内容", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("知道了", n.actions[0].title);
    assertEquals("延后 10 分钟", n.actions[1].title);
    assertEquals(MainActivity.class.getName(),
      shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    long repushAt = alarm(ReminderScheduler.ACTION_REPUSH, "a").triggerAtTime;
    // now is read before the fire and the clock after it, so the repush, five minutes on, must
    // fall between the two bounds whatever time the test took.
    assertTrue(repushAt >= now + 5 * MIN && repushAt <= System.currentTimeMillis() + 5 * MIN);

    // notifications not permitted: nothing shown, counted as blocked, repush still set
    shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications().cancelAll();
    fire(alarm(ReminderScheduler.ACTION_FIRE, "b"));
    assertNull(shown());
    assertNotNull(alarm(ReminderScheduler.ACTION_REPUSH, "b"));
    // Both fires are counted, but only a's is shown, while b's counts as blocked.
    JSONObject stats = new JSONObject(ReminderScheduler.takeStats(app()));
    assertEquals(2, stats.getInt("fired"));
    assertEquals(1, stats.getInt("shown"));
    assertEquals(1, stats.getInt("blocked"));
  }

  @Test
  public void firstFireSpeaksOnceAndOnlyInBackground() throws Exception {
    spoken();
    sync("v1", "吃药", now + MIN);
    ReminderVoice.setForeground(false);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "v1"));
    assertEquals("您有日程提醒：吃药", spoken());

    // The same id synced and fired again stays silent, because speech comes only with its first
    // fire.
    sync("v1", "吃药", now + MIN);
    ReminderVoice.setForeground(false);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "v1"));
    assertNull(spoken());

    // sync launches and resumes an activity, which sets the foreground flag, so v2 is shown but
    // not spoken.
    sync("v2", "散步", now + MIN); // the app is in front
    fire(alarm(ReminderScheduler.ACTION_FIRE, "v2"));
    assertNotNull(shown());
    assertNull(spoken());
  }

  @Test
  public void repushPostsAgainUntilAckedOrDayEnds() throws Exception {
    launch();
    // Times half a second ahead still get alarms at sync, and the sleep makes them due before they
    // are fired.
    long soon = System.currentTimeMillis() + 500;
    sync("r", "开会", soon, "d", "下班", soon);
    Thread.sleep(Math.max(0, soon + 1 - System.currentTimeMillis())); // the alarms are due
    fire(alarm(ReminderScheduler.ACTION_FIRE, "r"));
    notifications().cancelAll();
    fire(alarm(ReminderScheduler.ACTION_REPUSH, "r"));
    assertEquals("⏰ 开会", shown().extras.getString(Notification.EXTRA_TITLE));
    ScheduledAlarm next = alarm(ReminderScheduler.ACTION_REPUSH, "r");
    // The repush after the first one carries sequence 2.
    assertEquals(2, shadowOf(next.operation).getSavedIntent().getIntExtra(ReminderScheduler.EXTRA_SEQ, 0));

    // after 知道了 a repush that was already on its way posts nothing and sets no next one
    Intent late = new Intent(shadowOf(next.operation).getSavedIntent());
    // The late intent is copied from the pending repush before this ack and is delivered next as
    // the overdue alarm.
    send(shown().actions[0].actionIntent);
    // Broadcasts are handled on the main looper, hence the idle before checking.
    app().sendBroadcast(late);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "r"));

    // a repush whose original time was on an earlier day stops
    fire(alarm(ReminderScheduler.ACTION_FIRE, "d"));
    notifications().cancelAll();
    // Moving midnight to just after soon puts d's original time on the previous day.
    midnightAt(soon + 1);
    fire(alarm(ReminderScheduler.ACTION_REPUSH, "d"));
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "d"));

    // a fired reminder that the page deletes repushes no more; the one kept still does
    midnightAt(now + DAY / 2);
    // With midnight back half a day ahead, x and y both fall on today.
    sync("x", "开会", now + MIN, "y", "午饭", now + MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "x"));
    fire(alarm(ReminderScheduler.ACTION_FIRE, "y"));
    sync("y", "午饭", now + MIN);
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "x"));
    assertNotNull(alarm(ReminderScheduler.ACTION_REPUSH, "y"));
  }

  @Test
  public void ackButtonRemovesNotificationAndRepush() throws Exception {
    sync("k", "开会", now + MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "k"));
    // Drains the fire's counters, so the ack count read below reflects this press alone.
    ReminderScheduler.takeStats(app());

    send(shown().actions[0].actionIntent);
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "k"));
    assertEquals(1, new JSONObject(ReminderScheduler.takeStats(app())).getInt("ack"));
  }

  @Test
  public void snoozeButtonFiresAgainTenMinutesOn() throws Exception {
    sync("s", "开会", now + MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "s"));

    send(shown().actions[1].actionIntent);
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "s"));
    ScheduledAlarm snooze = alarm(ReminderScheduler.ACTION_SNOOZE_FIRE, "s");
    // Bounded like the repush time above, but ten minutes on.
    assertTrue(snooze.triggerAtTime >= now + 10 * MIN
      && snooze.triggerAtTime <= System.currentTimeMillis() + 10 * MIN);
    assertEquals(1, new JSONObject(ReminderScheduler.takeStats(app())).getInt("snooze"));

    // The snooze alarm posts the notification again and sets a new repush.
    fire(snooze);
    assertEquals("⏰ 开会", shown().extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(alarm(ReminderScheduler.ACTION_REPUSH, "s"));

    // snoozed, then deleted from the page: it does not come back
    send(shown().actions[1].actionIntent);
    // An empty plan cancels the pending snooze alarm too.
    sync();
    assertNull(alarm(ReminderScheduler.ACTION_SNOOZE_FIRE, "s"));
  }

  @Test
  public void bootSetsFutureAlarmsAgain() throws Exception {
    sync("f", "开会", now + 60 * MIN, "p", "早饭", now - 60 * MIN);
    // Cancelling every alarm stands in for what a reboot loses.
    for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) alarms().cancel(a.operation);

    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // Only the future item gets its alarm back, at its planned time, while the past one stays
    // without one.
    assertEquals(now + 60 * MIN, alarm(ReminderScheduler.ACTION_FIRE, "f").triggerAtTime);
    assertNull(alarm(ReminderScheduler.ACTION_FIRE, "p"));
    assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
  }
}
