/*
 * Schedules local Android reminder notifications from a plan that the web side sends as a JSON
 * array of {id,title,text,at}. sync replaces the whole plan: it cancels the alarms of the
 * previously stored entries, saves the new list in SharedPreferences and arms one AlarmManager
 * alarm per future entry, and rescheduleFromStore rearms from that saved list after boot. When an
 * alarm fires, onAlarmFired posts a notification and starts a repush chain, and each link re-arms
 * the next one five minutes later. The chain stops once an ack record at or after the original
 * time exists, or once the next repush would fall on another local day. The notification tap, the
 * ack button and the snooze button all reach userAck, which records the ack, cancels the pending
 * repush and removes the notification.
 */
package com.pelsania.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生本地提醒调度器。
 *
 * 由 WebView 侧算好下一触发时间戳经桥下发提醒计划 [{id,title,text,at}]，
 * 原生只负责「按时间戳排 AlarmManager 闹钟 + 到点发通知」；未确认时当日内每 5 分钟补推一次，
 * 开机后按存档重排。
 */
final class ReminderScheduler {

  private static final String TAG = "DiandijiReminder";
  static final String CHANNEL_ID = "qs_reminder";
  static final String ACTION_FIRE = "com.pelsania.app.REMINDER_FIRE";
  static final String ACTION_ACK = "com.pelsania.app.REMINDER_ACK"; // 通知按钮「知道了」— 原生直接 ack + 停补推
  static final String ACTION_SNOOZE = "com.pelsania.app.REMINDER_SNOOZE"; // 通知按钮「延后 10 分钟」
  static final String ACTION_SNOOZE_FIRE = "com.pelsania.app.REMINDER_SNOOZE_FIRE"; // 延后到点的那次触发
  static final String ACTION_REPUSH = "com.pelsania.app.REMINDER_REPUSH"; // 补推（定时再弹，直到 ack 或当日尽头）
  /**
   * Keys under which reminder fields travel inside the broadcast Intents built here for fire,
   * repush, ack and snooze alarms.
   */
  static final String EXTRA_ID = "qs_reminder_id";
  static final String EXTRA_TITLE = "qs_reminder_title";
  static final String EXTRA_TEXT = "qs_reminder_text";
  // 原定触发时刻（ms），用于判定是否已确认及补推的当日边界
  static final String EXTRA_ORIG_AT = "qs_reminder_orig_at";
  // 补推序号，用于日志/诊断
  static final String EXTRA_SEQ = "qs_reminder_seq";
  // 点击通知要带给 MainActivity 的标记：itemId + 一次性 openToken（去重）
  static final String EXTRA_OPEN_ITEM = "qs_open_item";
  static final String EXTRA_OPEN_TOKEN = "qs_open_token";

  /**
   * Holds the stored plan, ack list, consumed tokens, ask counter and hint flag; the counters live
   * in a separate "qs_remind_stat" file, so takeStats can clear() them without touching this data.
   */
  private static final String PREFS = "qs_reminders";
  private static final String KEY_STORE = "store_json"; // 最近一次下发的完整 plan（作重排依据）
  private static final String KEY_TOKENS = "consumed_open_tokens"; // 已消费的点击 openToken（防重复 deep-link）
  private static final String KEY_ACKED = "acked_list"; // 已「知道了」的提醒 [{id,at}]，at 为确认时刻
  private static final String KEY_NOTIF_ASKS = "notif_ask_count"; // 请求通知权限弹框累计次数（最多 2）
  private static final String KEY_EXACT_HINT = "exact_hint_shown"; // 精确闹钟开关引导是否已提示过

  private static final int MAX_ENTRIES = 200; // 单次下发计划的最多条数
  /**
   * notifId adds the low 16 bits of the id hash, so reminder notification ids fall between 20000
   * and 85535.
   */
  private static final int NOTIF_ID_BASE = 20000; // 提醒通知 id 段，避免与现有通知冲突

  /**
   * Request code passed with the POST_NOTIFICATIONS runtime request in notifSidePending.
   */
  private static final int REQ_NOTIF_PERMISSION = 9105;

  // 补推间隔：ack 前每 5 分钟补推一次；延后时长 10 分钟。
  private static final long REPUSH_INTERVAL_MS = 5L * 60L * 1000L;
  /**
   * The snooze button label is built from this value: 600000 / 60000 gives "延后 10 分钟", so changing
   * it also changes the label.
   */
  private static final long SNOOZE_MS = 10L * 60L * 1000L;
  // 确认集裁剪：保留 72 小时内的记录，超 100 条裁最旧
  private static final long ACK_KEEP_MS = 72L * 60L * 60L * 1000L;
  /**
   * markAcked enforces this cap by dropping from the front, which holds the oldest records;
   * pruneAcked trims by age only.
   */
  private static final int ACK_MAX_ENTRIES = 100;
  // 进程内标记：本次运行已弹过一次系统「允许通知」就置位，直到下次冷启动
  private static volatile boolean notifAskedThisRun = false;

  /**
   * Only static members; never instantiated.
   */
  private ReminderScheduler() {}

  // ===== 对外入口 =====

  /**
   * WebView 推送提醒计划的桥入口。下发的 plan 即全集。
   * pushJson: [{id,title,text,at}]。返回状态串（排期数与权限状态，供诊断）。
   */
  static String sync(Activity act, String pushJson) {
    // parse drops entries without an id or with at <= 0 and returns an empty list on bad JSON, in
    // which case the steps below cancel every stored reminder and save an empty plan.
    List<Entry> list = parse(pushJson);

    // 新计划里已删掉的 id：补推链和延后闹钟也一并取消（cancelAll 只取消首响闹钟）
    for (Entry old : loadStore(act)) {
      // Linear id match against the new plan; ids that stay keep their running repush chain and
      // snooze alarm.
      boolean kept = false;
      for (Entry e : list) kept |= e.id.equals(old.id);
      if (kept) continue;
      cancelRepush(act, old.id);
      // Rebuilds the snooze PendingIntent with the same action and request code as
      // onSnoozeFromNotification; PendingIntent matching ignores extras, so this one matches the
      // armed alarm and can cancel it.
      Intent it = new Intent(act, ReminderAlarmReceiver.class).setAction(ACTION_SNOOZE_FIRE);
      PendingIntent pi = PendingIntent.getBroadcast(act, reqCode(old.id) ^ 0x0DD1, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      ((AlarmManager) act.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
      // Cancelling the PendingIntent itself, not just the alarm, invalidates it for any other
      // holder.
      pi.cancel();
    }
    // 替换语义：先按旧存档全量取消旧闹钟，再按最新计划重排
    cancelAll(act);
    // Must run after cancelAll, which reads the previous plan from this same key; saving first
    // would cancel the new entries and leave the old alarms armed.
    saveStore(act, list);
    // Past entries are saved but not armed, so the store can hold more entries than there are
    // alarms.
    scheduleAll(act, list);
    ensureChannel(act);
    // Ages out old ack records on every sync, even when no new ack is written.
    pruneAcked(act);

    // 权限引导：通知关 → 先引导通知；否则精确闹钟未放行 → 提示开「闹钟与提醒」开关
    int n = list.size();
    // A true result means the notification prompt was shown now or earlier in this run, so the
    // exact-alarm hint is skipped and a single sync triggers at most one prompt.
    boolean askedNotif = notifSidePending(act, n);
    if (!askedNotif) maybeHintExactAlarm(act, n);

    // Example: three parsed entries, exact alarms allowed and notifications off give
    // "ok:scheduled=3 exact=1 notif=0"; scheduled counts parsed entries, including past ones that
    // were not armed.
    String reply = "ok:scheduled=" + n
      + " exact=" + (canExact(act) ? 1 : 0)
      + " notif=" + (canNotify(act) ? 1 : 0);
    Log.i(TAG, "sync " + reply);
    return reply;
  }

  /** 权限状态给 JS 查（诊断/自检用）。 */
  static String statusJson(Context ctx) {
    // Each put is guarded by one try, so a failure part-way returns the keys added so far.
    JSONObject o = new JSONObject();
    try {
      o.put("notif", canNotify(ctx));
      o.put("exact", canExact(ctx));
      // Counts stored entries, including ones whose time has passed.
      o.put("scheduled", loadStore(ctx).size());
      o.put("pendingOpen", pendingOpenId == null ? "" : pendingOpenId);
    } catch (Exception ignored) {}
    return o.toString();
  }

  /** 进程内暂存的点击通知 itemId（取用后清空）。 */
  private static volatile String pendingOpenId = null;

  // ===== 触发（被 ReminderAlarmReceiver 调用） =====

  /** 闹钟触发：弹本地通知（横幅+声音+震动+点击深链），并排下一次补推。 */
  static void onAlarmFired(Context ctx, String id, String title, String text, long origAt) {
    // Every failure is logged and swallowed, so the receiver never sees an exception from here.
    try {
      ensureChannel(ctx);
      // origAt 缺失时回退到当下，保证仍能弹出通知
      long at = origAt > 0 ? origAt : System.currentTimeMillis();
      // Counted before the permission check, so without exceptions fired equals shown plus
      // blocked.
      bumpStat(ctx, "fired");
      if (canNotify(ctx)) {
        // Passes the original time so later repushes measure the ack and the day boundary against
        // it.
        postNotification(ctx, id, title, text, at);
        bumpStat(ctx, "shown");
        // 闹钟到点的首响附一句语音；补推不说
        ReminderVoice.speakFirstFire(ctx, id, title);
      } else {
        bumpStat(ctx, "blocked");
        Log.w(TAG, "alarm fired but notifications unavailable (permission off) id=" + id);
      }
      // 发第一响后就排下一响（5 分钟后补推），直到 ack 或当日尽头
      scheduleRepush(ctx, id, title, text, at, 1);
    } catch (Exception e) {
      Log.w(TAG, "onAlarmFired failed", e);
    }
  }

  /** 开机完成后按存档重排所有未过期提醒（静默，不弹通知）。 */
  static void rescheduleFromStore(Context ctx) {
    // Neither cancels first nor restores repush or snooze alarms; rearming with an equal
    // PendingIntent replaces any alarm still pending for that id.
    try {
      List<Entry> list = loadStore(ctx);
      ensureChannel(ctx);
      scheduleAll(ctx, list);
      Log.i(TAG, "boot reschedule n=" + list.size());
    } catch (Exception e) {
      Log.w(TAG, "boot reschedule failed", e);
    }
  }

  // ===== 内部：调度 =====

  private static void scheduleAll(Context ctx, List<Entry> list) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    long now = System.currentTimeMillis();
    // Read once per batch; a grant revoked mid-loop is handled by the SecurityException fallback
    // below.
    boolean exact = canExact(ctx);
    int n = 0;
    for (Entry e : list) {
      if (e.at <= now) continue; // 已过期的不排
      try {
        PendingIntent pi = firePending(ctx, e);
        if (exact) {
          try {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the AllowWhileIdle
            // variants may fire during Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi);
          } catch (SecurityException se) {
            // 精确闹钟授权可能刚被关：降级为非精确，仍能触发（可能差几分钟）
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi);
          }
        } else {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, e.at, pi);
        }
        // Counts only the alarms actually set; entries that throw are logged and skipped without
        // stopping the loop.
        n++;
      } catch (Exception ex) {
        Log.w(TAG, "schedule failed id=" + e.id, ex);
      }
    }
    Log.i(TAG, "scheduled n=" + n + "/" + list.size() + " exact=" + (exact ? 1 : 0));
  }

  /**
   * Recreates each fire PendingIntent from the stored entries; because matching ignores extras, it
   * cancels the alarm even if the title or text changed since it was armed.
   */
  private static void cancelAll(Context ctx) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      for (Entry e : loadStore(ctx)) {
        try {
          PendingIntent pi = firePending(ctx, e);
          am.cancel(pi);
          pi.cancel();
        } catch (Exception ignored) {}
      }
    } catch (Exception e) {
      Log.w(TAG, "cancelAll failed", e);
    }
  }

  /**
   * 构造「触发」PendingIntent。request code 用 id 的 hash（稳定可 cancel）。
   */
  private static PendingIntent firePending(Context ctx, Entry e) {
    // The explicit receiver component and the ACTION_FIRE action, together with the request code,
    // decide which alarm slot this intent occupies.
    Intent it = new Intent(ctx, ReminderAlarmReceiver.class);
    it.setAction(ACTION_FIRE);
    it.putExtra(EXTRA_ID, e.id);
    it.putExtra(EXTRA_TITLE, e.title);
    it.putExtra(EXTRA_TEXT, e.text);
    // Carries the scheduled time so onAlarmFired can start the repush chain from it.
    it.putExtra(EXTRA_ORIG_AT, e.at);
    return PendingIntent.getBroadcast(ctx, reqCode(e.id), it,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ===== 内部：通知 =====

  private static void ensureChannel(Context ctx) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // 已建。重要性固化在创建时
      // IMPORTANCE_HIGH：通知+横幅+声音/震动
      NotificationChannel ch = new NotificationChannel(
        CHANNEL_ID, "日程提醒", NotificationManager.IMPORTANCE_HIGH);
      // User-visible text shown in the system channel settings.
      ch.setDescription("日程到点提醒（锁屏也会弹出，可在此关闭）");
      ch.enableVibration(true);
      // 声音走系统默认提醒音（未显式调用 setSound）
      nm.createNotificationChannel(ch);
      Log.i(TAG, "notification channel created");
    } catch (Exception e) {
      Log.w(TAG, "ensureChannel failed", e);
    }
  }

  /**
   * Repeated posts for one id reuse notifId(id), so a repush updates the same notification instead
   * of stacking a new one.
   */
  private static void postNotification(Context ctx, String id, String title, String text, long origAt) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    // 点通知 → 冷/热启动 MainActivity 打开该条；itemId + 一次性 openToken 去重
    Intent open = new Intent(ctx, MainActivity.class);
    open.setAction("com.pelsania.app.OPEN_FROM_REMINDER");
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    open.putExtra(EXTRA_OPEN_ITEM, id);
    // Example token "a1#123456": the post time makes each post's token different, so a consumed
    // token from an earlier tap does not block a later one.
    open.putExtra(EXTRA_OPEN_TOKEN, id + "#" + System.currentTimeMillis());
    // Reusing one request code per id with FLAG_UPDATE_CURRENT means a newer post overwrites the
    // extras, including the token, for that id's content intent.
    PendingIntent contentPi = PendingIntent.getActivity(
      ctx, reqCode(id) ^ 0x5A5A, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // 通知按钮「知道了」：原生直接 ack（持久化确认集 + 取消补推闹钟 + 收通知）
    Intent ack = new Intent(ctx, ReminderAlarmReceiver.class);
    ack.setAction(ACTION_ACK);
    ack.putExtra(EXTRA_ID, id);
    // Each button intent XORs reqCode with its own constant, so content, ack, snooze, repush and
    // snooze-fire PendingIntents for one id get separate request codes.
    PendingIntent ackPi = PendingIntent.getBroadcast(
      ctx, reqCode(id) ^ 0x0DD2, ack, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // 通知按钮「延后 10 分钟」：先记一次 ack，再在 SNOOZE_MS 后重新触发
    Intent snooze = new Intent(ctx, ReminderAlarmReceiver.class);
    snooze.setAction(ACTION_SNOOZE);
    snooze.putExtra(EXTRA_ID, id);
    snooze.putExtra(EXTRA_TITLE, title);
    snooze.putExtra(EXTRA_TEXT, text);
    PendingIntent snoozePi = PendingIntent.getBroadcast(
      ctx, reqCode(id) ^ 0x0DD3, snooze, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Empty or null title and text fall back to fixed defaults, so the notification never shows
    // blank lines.
    String t = (title == null || title.isEmpty()) ? "日程提醒" : title;
    String body = (text == null || text.isEmpty()) ? "点开查看这条日程" : text;

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_reminder)
      .setContentTitle("⏰ " + t)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setPriority(NotificationCompat.PRIORITY_HIGH) // 8.0 以下靠它出横幅；8.0+ 靠 channel IMPORTANCE_HIGH
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // 锁屏完整显示
      .setAutoCancel(true)
      .setDefaults(NotificationCompat.DEFAULT_ALL) // 声音+震动+灯（8.0 以下生效）
      .setContentIntent(contentPi)
      .addAction(0, "知道了", ackPi)
      .addAction(0, "延后 " + (SNOOZE_MS / 60000) + " 分钟", snoozePi);
    // Built before notify so a builder failure is caught by the caller's try, not the one below.
    Notification notification = b.build();

    try {
      // Failures from notify are logged and swallowed; the caller still goes on to schedule the
      // next repush.
      nm.notify(notifId(id), notification);
      Log.i(TAG, "notification posted id=" + id + " origAt=" + origAt);
    } catch (Exception e) {
      Log.w(TAG, "notify failed", e);
    }
  }

  // ===== 内部：补推（ack 前每 5 分钟补推一次；ack 或当日尽头即停）=====

  /** 通知 id = 基段 + id 哈希低 16 位（同 id 覆盖同一条通知）。 */
  private static int notifId(String id) {
    // Example: a null id maps to 20000, and a hash whose low 16 bits are 0x0001 maps to 20001.
    return NOTIF_ID_BASE + ((id == null ? 0 : id.hashCode()) & 0xFFFF);
  }

  private static void cancelNotification(Context ctx, String id) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Cancelling an id with no visible notification does nothing.
      if (nm != null) nm.cancel(notifId(id));
    } catch (Exception ignored) {}
  }

  /**
   * 排下一次补推。停止条件：① 该 id 已有确认记录且确认时刻不早于本链原定触发；
   * ② 下一响已越过原定触发当天的尽头。
   * 停止即静默（不再弹）。
   */
  private static void scheduleRepush(Context ctx, String id, String title, String text, long origAt, int seq) {
    try {
      // The ack check runs first, so a confirmed reminder stops even when the day has not ended.
      if (id == null || id.isEmpty()) return;
      if (isAckedFor(ctx, id, origAt)) return; // 本次提醒已被用户确认，不再补推
      // Measured from now, not from origAt: a reminder at 23:50 repushes at 23:55, and at 23:55
      // the next would be 00:00 on the next day, so the chain stops there.
      long nextAt = System.currentTimeMillis() + REPUSH_INTERVAL_MS;
      if (!sameLocalDay(nextAt, origAt)) {
        Log.i(TAG, "repush stop (day end) id=" + id);
        return;
      }
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // Same request code for every link, so arming the next link replaces any repush still
      // pending for this id.
      PendingIntent pi = repushPending(ctx, id, title, text, origAt, seq);
      if (canExact(ctx)) {
        try {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
        } catch (SecurityException se) {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
        }
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
      }
      Log.i(TAG, "repush scheduled seq=" + seq + " id=" + id);
    } catch (Exception e) {
      Log.w(TAG, "scheduleRepush failed", e);
    }
  }

  private static PendingIntent repushPending(Context ctx, String id, String title, String text, long origAt, int seq) {
    Intent it = new Intent(ctx, ReminderAlarmReceiver.class);
    it.setAction(ACTION_REPUSH);
    it.putExtra(EXTRA_ID, id);
    it.putExtra(EXTRA_TITLE, title);
    it.putExtra(EXTRA_TEXT, text);
    it.putExtra(EXTRA_ORIG_AT, origAt);
    // The sequence number only feeds the log lines in scheduleRepush and onRepushFired.
    it.putExtra(EXTRA_SEQ, seq);
    // request code 只取 id → 每个 id 只有一条待发补推，新链覆盖旧链
    return PendingIntent.getBroadcast(ctx, reqCode(id) ^ 0x0DD0, it,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** 取消某 id 的补推预约（用户确认时调用）。 */
  private static void cancelRepush(Context ctx, String id) {
    try {
      if (id == null || id.isEmpty()) return;
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // Null texts and zero times still match the armed repush, because matching uses action,
      // component and request code, not extras.
      PendingIntent pi = repushPending(ctx, id, null, null, 0, 0);
      am.cancel(pi);
      pi.cancel();
    } catch (Exception ignored) {}
  }

  /** 补推触发：没确认就再发一条（同 id 覆盖更新同一条通知），再排下一响。 */
  static void onRepushFired(Context ctx, String id, String title, String text, long origAt, int seq) {
    try {
      long now = System.currentTimeMillis();
      // Checked again on delivery, because an ack may have arrived after this alarm was armed.
      if (isAckedFor(ctx, id, origAt)) { // 已确认就不补推
        Log.i(TAG, "repush skip (acked) id=" + id);
        return;
      }
      // Guards alarms delivered late, for example after Doze, that land on the next day.
      if (!sameLocalDay(now, origAt)) { // 不越过原定触发当天的尽头
        Log.i(TAG, "repush skip (day end) id=" + id);
        return;
      }
      // With notifications off the chain still continues silently, so posting resumes if
      // permission returns the same day.
      if (canNotify(ctx)) {
        postNotification(ctx, id, title, text, origAt); // 同 id → 原通知更新，表现为再响一次
        Log.i(TAG, "repush fired seq=" + seq + " id=" + id);
      }
      // seq grows by one per link, so a reminder at 09:00 that nobody confirms reaches seq 2 at
      // 09:10.
      scheduleRepush(ctx, id, title, text, origAt, seq + 1); // 停止条件由 scheduleRepush 判定
    } catch (Exception e) {
      Log.w(TAG, "onRepushFired failed", e);
    }
  }

  /** 通知按钮「知道了」：原生直接确认 + 停补推 + 收通知。 */
  static void onAckFromNotification(Context ctx, String id) {
    try {
      // Failures inside userAck are logged there; the outer catch only covers the counter and the
      // log line.
      userAck(ctx, id);
      bumpStat(ctx, "ack");
      Log.i(TAG, "ack from notification id=" + id);
    } catch (Exception ignored) {}
  }

  /**
   * 用户对某条 id 的确认：记入确认集 + 停掉它的补推 + 把通知收掉。
   */
  static void userAck(Context ctx, String id) {
    try {
      if (id == null || id.isEmpty()) return;
      // The record is written before the cancel, so a repush broadcast already being delivered
      // finds it in isAckedFor and stops.
      markAcked(ctx, id);
      cancelRepush(ctx, id);
      cancelNotification(ctx, id);
    } catch (Exception e) {
      Log.w(TAG, "userAck failed", e);
    }
  }

  /** 点击通知内容即视为确认。 */
  static void onNotificationOpened(Context ctx, String id) {
    // Taps and the ack button end in the same state; only the ack button bumps the "ack" counter.
    userAck(ctx, id);
  }

  /** 通知按钮「延后 10 分钟」：先确认本轮，再在 SNOOZE_MS 后排一次触发。 */
  static void onSnoozeFromNotification(Context ctx, String id, String title, String text) {
    try {
      // The ack record takes the current time T, and the snooze fire later uses T + 10 min as
      // origAt, which is after T, so the new chain is not treated as acked.
      userAck(ctx, id); // 确认本轮，自带 cancelRepush
      bumpStat(ctx, "snooze");
      // Measured from the button press, not from the original reminder time.
      long nextAt = System.currentTimeMillis() + SNOOZE_MS;
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent it = new Intent(ctx, ReminderAlarmReceiver.class);
      it.setAction(ACTION_SNOOZE_FIRE);
      it.putExtra(EXTRA_ID, id);
      it.putExtra(EXTRA_TITLE, title);
      it.putExtra(EXTRA_TEXT, text);
      // The action differs from ACTION_FIRE and the request code differs from the fire alarm's, so
      // this alarm does not replace the original fire alarm, and cancelAll in sync does not cancel
      // it; sync cancels it only when a new plan drops this id.
      PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode(id) ^ 0x0DD1, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Same exact-then-inexact fallback as scheduleAll and scheduleRepush.
      if (canExact(ctx)) {
        try {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
        } catch (SecurityException se) {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
        }
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAt, pi);
      }
      Log.i(TAG, "snoozed +" + (SNOOZE_MS / 60000) + "min id=" + id);
    } catch (Exception e) {
      Log.w(TAG, "onSnoozeFromNotification failed", e);
    }
  }

  /** 延后到点：弹通知 + 以当下为原定时刻重新进入 5 分钟补推链。 */
  static void onSnoozeFire(Context ctx, String id, String title, String text) {
    try {
      ensureChannel(ctx);
      // Resets the reference time, so the day-end rule now counts from the snooze moment rather
      // than from the original plan time.
      long at = System.currentTimeMillis();
      // Unlike onAlarmFired, it bumps no counter and speaks no voice line.
      if (canNotify(ctx)) postNotification(ctx, id, title, text, at);
      scheduleRepush(ctx, id, title, text, at, 1); // 从延后点起算 5 分钟后再补推
      Log.i(TAG, "snooze re-fire id=" + id);
    } catch (Exception e) {
      Log.w(TAG, "onSnoozeFire failed", e);
    }
  }

  // ===== 内部：确认集（持久化 [{id,at}]；72 小时裁剪，上限 100 条裁最旧）=====

  private static synchronized void markAcked(Context ctx, String id) {
    // The method is synchronized with isAckedFor and pruneAcked so their read-modify-write on the
    // shared list does not interleave within the process.
    try {
      if (id == null || id.isEmpty()) return;
      // 写入前顺手裁剪，存档不膨胀
      JSONArray arr = new JSONArray();
      // Records with at older than now minus 72 hours are dropped while the list is copied;
      // records without at read as 0 and are dropped too.
      long keepAfter = System.currentTimeMillis() - ACK_KEEP_MS;
      JSONArray old = new JSONArray(prefs(ctx).getString(KEY_ACKED, "[]"));
      for (int i = 0; i < old.length(); i++) {
        JSONObject o = old.optJSONObject(i);
        if (o != null && o.optLong("at", 0) >= keepAfter) arr.put(o);
      }
      JSONObject rec = new JSONObject();
      rec.put("id", id);
      rec.put("at", System.currentTimeMillis());
      // New records are appended, so index 0 always holds the oldest one that remove(0) trims.
      arr.put(rec);
      while (arr.length() > ACK_MAX_ENTRIES) arr.remove(0); // 上限，裁最旧
      prefs(ctx).edit().putString(KEY_ACKED, arr.toString()).apply();
    } catch (Exception e) {
      Log.w(TAG, "markAcked failed", e);
    }
  }

  /** 已确认 = 存在 id 匹配且「原定触发 ≤ 确认时刻」的记录。 */
  private static synchronized boolean isAckedFor(Context ctx, String id, long origAt) {
    // Any exception reads as not acked, which lets repushing continue.
    try {
      if (id == null || id.isEmpty()) return false;
      JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_ACKED, "[]"));
      // Scans newest first, so a recent ack returns early.
      for (int i = arr.length() - 1; i >= 0; i--) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        // Example: a reminder at 09:00 acked at 09:07 counts as acked; an ack for the same id from
        // the previous day has at < origAt, so today's chain keeps repushing.
        if (id.equals(o.optString("id")) && o.optLong("at", 0) >= origAt) return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Age-only trim; the 100-entry cap is applied only in markAcked.
   */
  private static synchronized void pruneAcked(Context ctx) {
    try {
      SharedPreferences sp = prefs(ctx);
      String raw = sp.getString(KEY_ACKED, null);
      // Nothing stored yet means nothing to prune, and no empty list is written.
      if (raw == null) return;
      long keepAfter = System.currentTimeMillis() - ACK_KEEP_MS;
      JSONArray kept = new JSONArray();
      JSONArray old = new JSONArray(raw);
      for (int i = 0; i < old.length(); i++) {
        JSONObject o = old.optJSONObject(i);
        if (o != null && o.optLong("at", 0) >= keepAfter) kept.put(o);
      }
      sp.edit().putString(KEY_ACKED, kept.toString()).apply();
    } catch (Exception ignored) {}
  }

  // ===== 内部：提醒统计（由桥读走并清零）=====

  private static void bumpStat(Context ctx, String key) {
    try {
      // Each call reads the current count and writes count + 1 under the given key.
      SharedPreferences sp = ctx.getSharedPreferences("qs_remind_stat", Context.MODE_PRIVATE);
      sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    } catch (Exception ignored) {}
  }

  /** 取出并清零当前统计 JSON（{fired,shown,blocked,ack,snooze}）。 */
  static String takeStats(Context ctx) {
    JSONObject o = new JSONObject();
    try {
      SharedPreferences sp = ctx.getSharedPreferences("qs_remind_stat", Context.MODE_PRIVATE);
      // These five keys form the reply; clear() then removes every key in the stat file, including
      // any not listed here.
      String[] keys = new String[]{"fired", "shown", "blocked", "ack", "snooze"};
      for (String k : keys) o.put(k, sp.getInt(k, 0));
      sp.edit().clear().apply();
    } catch (Exception ignored) {}
    return o.toString();
  }

  /**
   * Both Calendars use the default time zone, so the day boundary follows the device's local
   * midnight.
   */
  private static boolean sameLocalDay(long a, long b) {
    java.util.Calendar ca = java.util.Calendar.getInstance();
    java.util.Calendar cb = java.util.Calendar.getInstance();
    ca.setTimeInMillis(a);
    cb.setTimeInMillis(b);
    // Comparing YEAR together with DAY_OF_YEAR keeps day 1 of one year apart from day 1 of
    // another.
    return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR)
      && ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR);
  }

  // ===== 内部：权限探测 =====

  /**
   * 通知权限：应用级总开关 +（13+）POST_NOTIFICATIONS 运行时 + 通道重要性。
   * 重要性为 NONE = 用户在系统里关了这个通道 → 不可用。
   */
  static boolean canNotify(Context ctx) {
    try {
      // The app-wide switch is checked first; if it is off, the channel state does not matter.
      if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
             != PackageManager.PERMISSION_GRANTED) return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(CHANNEL_ID);
        // A channel not yet created (null) counts as usable; only a channel the user set to
        // IMPORTANCE_NONE blocks.
        if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
      }
      // Any exception in the checks reads as notifications unavailable.
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** 精确闹钟权限（API 31+ 需用户开「闹钟与提醒」）。canScheduleExactAlarms 即该开关态。 */
  static boolean canExact(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true; // 31 前始终可精确
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      // A missing AlarmManager or an exception both read as not allowed, which sends scheduling
      // down the inexact path.
      return am != null && am.canScheduleExactAlarms();
    } catch (Exception e) {
      return false;
    }
  }

  // ===== 内部：权限引导 =====

  /**
   * 通知侧引导：通知已开 → false。关着且有提醒：本次运行已弹过 → true；
   * 没弹过且累计 < 2 次 → 弹系统「允许通知」对话框，true。累计次数持久化，跨冷启动保留。
   */
  private static boolean notifSidePending(Activity act, int n) {
    try {
      // Returning false lets sync move on to the exact-alarm hint.
      if (n <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false; // API<33 只走精确闹钟侧
      if (canNotify(act)) return false;
      if (notifAskedThisRun) return true; // 本次已弹过
      SharedPreferences sp = prefs(act);
      int asks = sp.getInt(KEY_NOTIF_ASKS, 0);
      if (asks >= 2) return false; // 已达上限，不再弹
      // Set before the dialog is queued, so a second sync in the same run returns true instead of
      // prompting again.
      notifAskedThisRun = true; // 先置位防重复弹
      // The counter grows when the dialog is requested, whatever the user answers, so it appears
      // at most twice across cold starts.
      sp.edit().putInt(KEY_NOTIF_ASKS, asks + 1).apply();
      // requestPermissions must run on the UI thread, and a WebView bridge call can arrive off it.
      act.runOnUiThread(() -> {
        try {
          act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF_PERMISSION);
        } catch (Exception e) {
          Log.w(TAG, "request notif permission failed", e);
        }
      });
      return true;
    } catch (Exception e) {
      Log.w(TAG, "notifSidePending failed", e);
      return false;
    }
  }

  /** 精确闹钟侧引导：只提示一次 Toast + 跳设置页（失败不阻断）。 */
  private static void maybeHintExactAlarm(Activity act, int n) {
    try {
      // No reminders or an API below 31 means nothing to hint.
      if (n <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return; // 仅 API31+ 有此开关
      if (canExact(act)) return;
      SharedPreferences sp = prefs(act);
      // The flag is set before the Toast is shown, so even a failed settings jump is not retried
      // on later syncs.
      if (sp.getBoolean(KEY_EXACT_HINT, false)) return; // 只提示一次
      sp.edit().putBoolean(KEY_EXACT_HINT, true).apply();
      act.runOnUiThread(() -> {
        try {
          Toast.makeText(act, "为了让提醒准时响起，请开启「闹钟与提醒」权限", Toast.LENGTH_LONG).show();
          Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:" + act.getPackageName()));
          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          act.startActivity(it);
        } catch (Exception e) {
          Log.w(TAG, "exact alarm settings jump failed", e);
        }
      });
    } catch (Exception e) {
      Log.w(TAG, "maybeHintExactAlarm failed", e);
    }
  }

  // ===== 内部：存档 =====

  private static SharedPreferences prefs(Context ctx) {
    // Private prefs file shared by the store, ack list, token list, ask counter and hint flag.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Stores every parsed entry, including ones already due, because sync's id comparison and
   * cancelAll work from this list.
   */
  private static void saveStore(Context ctx, List<Entry> list) {
    try {
      JSONArray arr = new JSONArray();
      for (Entry e : list) {
        JSONObject o = new JSONObject();
        o.put("id", e.id);
        o.put("title", e.title);
        o.put("text", e.text);
        o.put("at", e.at);
        arr.put(o);
      }
      // apply() updates the in-memory prefs at once, so a loadStore right after sees the new plan.
      prefs(ctx).edit().putString(KEY_STORE, arr.toString()).apply();
    } catch (Exception e) {
      Log.w(TAG, "saveStore failed", e);
    }
  }

  /**
   * An entry missing id, title or text loads as an empty string, and a missing at loads as 0,
   * which scheduleAll then skips as past.
   */
  static List<Entry> loadStore(Context ctx) {
    List<Entry> out = new ArrayList<>();
    try {
      String js = prefs(ctx).getString(KEY_STORE, "");
      if (js == null || js.isEmpty()) return out;
      JSONArray arr = new JSONArray(js);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        out.add(new Entry(o.optString("id"), o.optString("title"), o.optString("text"), o.optLong("at", 0)));
      }
    } catch (Exception e) {
      Log.w(TAG, "loadStore failed", e);
    }
    return out;
  }

  private static List<Entry> parse(String js) {
    List<Entry> out = new ArrayList<>();
    try {
      if (js == null || js.trim().isEmpty()) return out;
      JSONArray arr = new JSONArray(js);
      // The cap counts accepted entries only, so skipped invalid items do not use up any of the
      // 200 slots.
      for (int i = 0; i < arr.length() && out.size() < MAX_ENTRIES; i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        String id = o.optString("id", "");
        long at = o.optLong("at", 0);
        // An empty id would give every entry request code 0, and a time of 0 or less could never
        // be scheduled, so both are dropped.
        if (id.isEmpty() || at <= 0) continue;
        out.add(new Entry(id, o.optString("title", ""), o.optString("text", ""), at));
      }
    } catch (Exception e) {
      Log.w(TAG, "parse plan failed", e);
    }
    return out;
  }

  // ===== openToken 去重（防点击重复 deep-link，保留最近 20 个）=====

  static synchronized boolean isOpenTokenConsumed(Context ctx, String token) {
    try {
      // An empty or null token is never treated as consumed.
      if (token == null || token.isEmpty()) return false;
      JSONArray a = new JSONArray(prefs(ctx).getString(KEY_TOKENS, "[]"));
      // Linear scan over at most 20 stored tokens.
      for (int i = 0; i < a.length(); i++) if (token.equals(a.optString(i))) return true;
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  static synchronized void markOpenTokenConsumed(Context ctx, String token) {
    try {
      if (token == null || token.isEmpty()) return;
      JSONArray old = new JSONArray(prefs(ctx).getString(KEY_TOKENS, "[]"));
      ArrayList<String> list = new ArrayList<>();
      for (int i = 0; i < old.length(); i++) list.add(old.optString(i));
      // A token already present leaves the list unchanged, so its position and age are kept.
      if (list.contains(token)) return;
      list.add(token);
      while (list.size() > 20) list.remove(0);
      JSONArray out = new JSONArray();
      for (String s : list) out.put(s);
      prefs(ctx).edit().putString(KEY_TOKENS, out.toString()).apply();
    } catch (Exception e) {
      Log.w(TAG, "markOpenTokenConsumed failed", e);
    }
  }

  /**
   * Stored only in memory; a process restart loses it.
   */
  static void setPendingOpen(String id) { pendingOpenId = id; }

  /** 取走并清空暂存的点击通知 id。 */
  static String takePendingOpen() {
    // Read and clear are two separate steps on a volatile field, not one atomic swap.
    String id = pendingOpenId;
    pendingOpenId = null;
    return id == null ? "" : id;
  }

  // ===== 小工具 =====

  private static int reqCode(String id) {
    // requestCode 取 id 哈希的非负值，稳定可 cancel
    return id == null ? 0 : id.hashCode() & 0x7FFFFFFF;
  }

  /**
   * Immutable value for one plan item; at is the trigger time in epoch milliseconds.
   */
  static final class Entry {
    final String id, title, text;
    final long at;
    Entry(String id, String title, String text, long at) {
      this.id = id; this.title = title; this.text = text; this.at = at;
    }
  }
}
