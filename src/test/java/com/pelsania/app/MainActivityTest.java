/*
 * Robolectric tests that drive MainActivity through its QsReminder bridge, using the TestApp
 * helpers to read alarms, fire them, tap notifications and hear the voice engine. They check that
 * the page loads with the bridge, and that a sync replaces the alarm set. They check that
 * permission prompts and the exact-alarm settings screen are limited, and that status and stats
 * report a fire. They also check that a notification tap or a page ack opens or clears an item.
 */
package com.pelsania.app;

import static com.pelsania.app.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private long now;

  @Before
  public void setUp() {
    now = System.currentTimeMillis();
    // Putting midnight half a day ahead keeps now, and a few minutes either side of it, on the
    // same local day.
    midnightAt(now + DAY / 2);
  }

  @Test
  public void opensPageWithBridgeAndTracksForeground() throws Exception {
    ActivityController<MainActivity> c = launch();
    WebView web = web(c.get());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge(c.get()));

    // paused: a first fire speaks; resumed: it does not
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Drains any speech left from earlier, so the later checks see only this test's fires.
    spoken();
    bridge(c.get()).sync(plan("m1", "开会", now + MIN));
    // Pausing clears the foreground flag, so m1's first fire is spoken. After the resume, m2 fires
    // silently.
    c.pause();
    fire(alarm(ReminderScheduler.ACTION_FIRE, "m1"));
    assertEquals("您有日程提醒：开会", spoken());
    c.resume();
    bridge(c.get()).sync(plan("m2", "散步", now + MIN));
    fire(alarm(ReminderScheduler.ACTION_FIRE, "m2"));
    assertNull(spoken());
  }

  @Test
  public void syncReplacesAlarmsWithThePlan() throws Exception {
    // One future and one past entry: the reply counts both as scheduled, yet only the future one
    // gets an alarm, at its exact time.
    assertEquals("ok:scheduled=2 exact=0 notif=0", sync("a", "开会", now + MIN, "p", "早饭", now - MIN));
    assertEquals(now + MIN, alarm(ReminderScheduler.ACTION_FIRE, "a").triggerAtTime);
    assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

    // A sync holding only b drops a's alarm, so a plan replaces the earlier one rather than adding
    // to it.
    sync("b", "喝水", now + 2 * MIN);
    assertNull(alarm(ReminderScheduler.ACTION_FIRE, "a"));
    assertEquals(now + 2 * MIN, alarm(ReminderScheduler.ACTION_FIRE, "b").triggerAtTime);

    MainActivity act = launch().get();
    // Text that is not JSON gives a zero count and leaves no alarm at all.
    assertEquals("ok:scheduled=0 exact=0 notif=0", bridge(act).sync("not json"));
    assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    assertEquals(0, new JSONObject(bridge(act).status()).getInt("scheduled"));
  }

  @Test
  public void syncAsksForNotificationsAtMostTwice() throws Exception {
    Field askedThisRun = ReminderScheduler.class.getDeclaredField("notifAskedThisRun");
    askedThisRun.setAccessible(true);
    String plan = plan("a", "开会", now + MIN);
    for (int run = 1; run <= 3; run++) {
      // Resetting the private static flag by reflection acts as a fresh process. Runs 1 and 2 ask
      // for notification permission and run 3 does not, even with two syncs per run.
      askedThisRun.set(null, false); // a new process
      MainActivity act = launch().get();
      bridge(act).sync(plan);
      bridge(act).sync(plan);
      assertEquals(run <= 2, shadowOf(act).getLastRequestedPermission() != null);
    }
  }

  @Test
  public void syncShowsExactAlarmSettingsOnce() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With exact alarms refused, the first sync opens this package's exact-alarm settings and
    // shows a toast. The second sync in the same activity opens nothing.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    MainActivity act = launch().get();
    String plan = plan("a", "开会", now + MIN);
    bridge(act).sync(plan);
    Intent settings = shadowOf(act).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
    assertEquals("package:com.pelsania.app", settings.getDataString());
    assertNotNull(ShadowToast.getTextOfLatestToast());

    bridge(act).sync(plan);
    assertNull(shadowOf(act).getNextStartedActivity());
  }

  @Test
  public void statusAndStatsAfterAFire() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity act = launch().get();
    bridge(act).sync(plan("a", "开会", now + MIN));
    fire(alarm(ReminderScheduler.ACTION_FIRE, "a"));

    JSONObject status = new JSONObject(bridge(act).status());
    assertTrue(status.getBoolean("notif"));
    assertFalse(status.getBoolean("exact"));
    assertEquals(1, status.getInt("scheduled"));
    // pendingOpen is an empty string when nothing is waiting.
    assertEquals("", status.getString("pendingOpen"));
    // takeStats hands back the counters and resets them, so the second call reports all zeros.
    assertEquals("{\"fired\":1,\"shown\":1,\"blocked\":0,\"ack\":0,\"snooze\":0}", bridge(act).takeStats());
    assertEquals("{\"fired\":0,\"shown\":0,\"blocked\":0,\"ack\":0,\"snooze\":0}", bridge(act).takeStats());
  }

  @Test
  public void tapOnNotificationOpensTheItemOnce() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    sync("t", "开会", now + MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "t"));
    Intent tap = tapped(shown().contentIntent);

    // Cold start with the tap intent: the id becomes the pending open, and both the notification
    // and its repush are gone.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
    assertEquals("t", new JSONObject(bridge(c.get()).status()).getString("pendingOpen"));
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "t"));
    assertEquals("t", bridge(c.get()).takePendingOpen());

    // Redelivering the same intent reuses its token, so nothing new is stashed.
    c.newIntent(tap); // the same token again
    assertEquals("", bridge(c.get()).takePendingOpen());

    // A new fire posts a new notification whose tap carries a fresh token. On the running activity
    // that tap also calls showPendingOpen in the page.
    sync("t", "开会", now + MIN);
    fire(alarm(ReminderScheduler.ACTION_FIRE, "t"));
    c.newIntent(tapped(shown().contentIntent));
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "t"));
    assertEquals("showPendingOpen()", shadowOf(web(c.get())).getLastEvaluatedJavascript());
    assertEquals("t", bridge(c.get()).takePendingOpen());
  }

  @Test
  public void ackFromPageStopsRepushAndNotification() throws Exception {
    shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity act = launch().get();
    bridge(act).sync(plan("a", "开会", now + MIN));
    fire(alarm(ReminderScheduler.ACTION_FIRE, "a"));

    bridge(act).ack("a");
    assertNull(shown());
    assertNull(alarm(ReminderScheduler.ACTION_REPUSH, "a"));
  }

  /** The intent the system starts when the notification is tapped. */
  private static Intent tapped(PendingIntent content) throws Exception {
    // Sending the content intent records the activity start the system would make, and that intent
    // is returned.
    send(content);
    return shadowOf(app()).getNextStartedActivity();
  }
}
