/*
 * Takes reminder alarms, notification button presses and the boot broadcast, reads the shared
 * extras once and hands each action to its ReminderScheduler handler. An action not listed falls
 * through the switch and is ignored.
 */
package com.pelsania.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 提醒闹钟与通知按钮的广播入口：按 action 交给 ReminderScheduler；开机完成后按存档重排。
 */
public final class ReminderAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent it) {
    String action = it.getAction();
    if (action == null) return;
    String id = it.getStringExtra(ReminderScheduler.EXTRA_ID);
    String title = it.getStringExtra(ReminderScheduler.EXTRA_TITLE);
    String text = it.getStringExtra(ReminderScheduler.EXTRA_TEXT);
    // Absent extras leave id, title and text null and origAt 0. The boot broadcast carries none of
    // them and uses none.
    long origAt = it.getLongExtra(ReminderScheduler.EXTRA_ORIG_AT, 0);
    switch (action) {
      case ReminderScheduler.ACTION_FIRE:
        ReminderScheduler.onAlarmFired(ctx, id, title, text, origAt);
        break;
      case ReminderScheduler.ACTION_REPUSH:
        // The repush sequence number. The tests expect the second repush of an item to carry 2.
        ReminderScheduler.onRepushFired(ctx, id, title, text, origAt,
          it.getIntExtra(ReminderScheduler.EXTRA_SEQ, 0));
        break;
      case ReminderScheduler.ACTION_ACK:
        ReminderScheduler.onAckFromNotification(ctx, id);
        break;
      case ReminderScheduler.ACTION_SNOOZE:
        ReminderScheduler.onSnoozeFromNotification(ctx, id, title, text);
        break;
      case ReminderScheduler.ACTION_SNOOZE_FIRE:
        ReminderScheduler.onSnoozeFire(ctx, id, title, text);
        break;
      case Intent.ACTION_BOOT_COMPLETED:
        ReminderScheduler.rescheduleFromStore(ctx);
        break;
    }
  }
}
