package com.pelsania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Field;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Test helpers: the page's bridge, alarms fired as the system fires them, and what was spoken. */
final class TestApp {
  static final long DAY = 24L * 60 * 60 * 1000;
  static final long MIN = 60L * 1000;

  private TestApp() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static AlarmManager alarms() {
    return app().getSystemService(AlarmManager.class);
  }

  static NotificationManager notifications() {
    return app().getSystemService(NotificationManager.class);
  }

  /** Puts local midnight at the given instant, so that no test depends on the hour it runs at. */
  static void midnightAt(long instant) {
    long offset = Math.floorMod(-instant, DAY);
    if (offset > DAY / 2) offset -= DAY;
    TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
  }

  static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView web(MainActivity act) {
    return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(MainActivity act) {
    return (MainActivity.Bridge) shadowOf(web(act)).getJavascriptInterface("QsReminder");
  }

  /** A plan as the page builds it: entries are id, title, at. */
  static String plan(Object... entries) throws Exception {
    JSONArray plan = new JSONArray();
    for (int i = 0; i < entries.length; i += 3) {
      plan.put(new JSONObject().put("id", entries[i]).put("title", entries[i + 1])
        .put("text", entries[i + 1] + "的内容").put("at", entries[i + 2]));
    }
    return plan.toString();
  }

  /** The page, freshly opened, pushing a plan. */
  static String sync(Object... entries) throws Exception {
    return bridge(launch().get()).sync(plan(entries));
  }

  /** The pending alarm with this action for this reminder id, or null. */
  static ScheduledAlarm alarm(String action, String id) {
    for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
      Intent it = shadowOf(a.operation).getSavedIntent();
      if (action.equals(it.getAction()) && id.equals(it.getStringExtra(ReminderScheduler.EXTRA_ID))) return a;
    }
    return null;
  }

  static void fire(ScheduledAlarm a) {
    shadowOf(alarms()).fireAlarm(a);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void send(PendingIntent pi) throws Exception {
    pi.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The one notification showing, or null. */
  static Notification shown() {
    List<Notification> all = shadowOf(notifications()).getAllNotifications();
    return all.isEmpty() ? null : all.get(0);
  }

  /** What the voice engine said since the last call; the init callback is the engine's part. */
  static String spoken() throws Exception {
    Field f = ReminderVoice.class.getDeclaredField("engine");
    f.setAccessible(true);
    TextToSpeech tts = (TextToSpeech) f.get(null);
    if (tts == null) return null;
    ShadowTextToSpeech s = shadowOf(tts);
    s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    String text = s.getLastSpokenText();
    s.clearLastSpokenText();
    return text;
  }
}
