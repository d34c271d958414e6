/*
 * Speaks a reminder's text once through Android's TextToSpeech, but only while the app is in the
 * background. speakFirstFire drops empty text, a repeated id and the foreground case, records the
 * id, then passes the prefixed phrase to speak. speak lazily creates one shared engine. Text
 * arriving before the engine's init callback is held in pendingText and spoken in onInit, and a
 * failed init discards the engine so a later call builds a new one.
 */
package com.pelsania.app;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * 第一次闹钟响起时用系统自带语音播报提醒内容。
 *
 * <ul>
 *   <li>能用中文语音包就用中文；无中文语音包则改用引擎默认语言，播报带前缀“您有日程提醒：”。</li>
 *   <li>App 在前台则不播；后台时才播。</li>
 *   <li>同一提醒 id 只播一次：进程内记最后一次 id。</li>
 *   <li>引擎初始化后复用；初始化期间的待播文本暂存，初始化完成后播出。</li>
 * </ul>
 */
final class ReminderVoice {

    private static final String TAG = "DiandijiReminder";
    /**
     * Every utterance uses this one id with QUEUE_ADD, so a new reminder queues behind one still
     * playing instead of cutting it off.
     */
    private static final String UTTER_ID = "qs-reminder-voice";

    private ReminderVoice() {}

    // App 前台标记：前台时不在 native 播报。
    // 以此 flag 为主；isForeground 在 API 24 以下再查一次进程列表。
    private static volatile boolean appForeground = true;

    // 同一提醒（id）只播一次：进程内只记最后一次 id。
    private static volatile String lastKey = "";

    /** 前台时不在 native 播语音。 */
    static void setForeground(boolean on) { appForeground = on; }

    /**
     * Shared by all calls and guarded by speak's class lock; null means the engine was never
     * created or was discarded after a failed init.
     */
    private static TextToSpeech engine;
    // 引擎初始化成功后置位；之前的文本都暂存
    private static boolean engineReady;
    // 引擎初始化中暂存的待播文本
    private static String pendingText;

    // 空文本不播；同一 id 不重播；前台不播。
    static void speakFirstFire(Context ctx, String id, String text) {
        try {
            if (text == null) text = "";
            text = text.trim();
            if (text.isEmpty()) return;
            if (id == null) id = "";
            // 同一提醒(id)只播一次:本进程记最后一次id。
            if (id.equals(lastKey)) {
                Log.i(TAG, "voice skip (already spoken) id=" + id); // incognito-ignore: 语音播报诊断
                return;
            }
            // 前台不播。
            if (isForeground(ctx)) {
                Log.i(TAG, "voice skip (app foreground) id=" + id); // incognito-ignore: 语音播报诊断
                return;
            }
            // The id is recorded before speaking, so a reminder whose speech later fails is still
            // not spoken again for that id.
            lastKey = id;
            speak(ctx, "您有日程提醒：" + text);
        } catch (Exception e) {
            // Every failure is logged and swallowed, so the alarm path calling this never sees an
            // exception.
            Log.w(TAG, "speakFirstFire failed", e);
        }
    }

    private static synchronized void speak(Context ctx, String text) {
        try {
            // Two reminders arriving during init, "A" then "B", leave pendingText as "A\nB", which
            // is spoken as one utterance.
            if (engine != null && !engineReady) {
                // 仍在初始化：接在暂存文本后，初始化完成后一并播出
                pendingText = pendingText == null ? text : pendingText + "\n" + text;
                return;
            }
            if (engine != null) {
                // 已初始化（复用引擎）直接播
                int r = engine.speak(text, TextToSpeech.QUEUE_ADD, null, UTTER_ID);
                Log.i(TAG, "voice speak(engine ready) ret=" + r); // incognito-ignore: 语音播报诊断
                return;
            }
            // Stored before the engine is built because onInit reads pendingText once
            // initialization finishes.
            pendingText = text;
            // The static engine outlives any caller, so it is given the application context rather
            // than the caller's Context.
            engine = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    try {
                        if (status == TextToSpeech.SUCCESS && engine != null) {
                            // Ready is set before the language check, so a missing Chinese voice
                            // still lets the text play in the engine's default language.
                            engineReady = true;
                            int lr = engine.setLanguage(Locale.CHINA);
                            if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) {
                                // 无中文语音包：默认引擎语言仍播，不阻断
                                Log.w(TAG, "voice 中文语音包不可用，改用默认语言 lr=" + lr);
                            }
                            // The texts held while initializing are spoken once and cleared.
                            if (pendingText != null) {
                                // Everything queued during init goes out in a single speak call,
                                // then the buffer is cleared so it cannot play twice.
                                int r = engine.speak(pendingText, TextToSpeech.QUEUE_ADD, null, UTTER_ID);
                                Log.i(TAG, "voice speak(after init) ret=" + r); // incognito-ignore: 语音播报诊断
                                pendingText = null;
                            }
                        } else {
                            Log.w(TAG, "voice tts init failed status=" + status);
                            // Shutting down and clearing the engine on failed init lets the next
                            // speak() call build a new one.
                            if (engine != null) engine.shutdown();
                            engine = null;
                            pendingText = null;
                        }
                    } catch (Exception e) { Log.w(TAG, "voice onInit speak failed", e); }
                }
            });
            Log.i(TAG, "voice engine init requested pid=" + android.os.Process.myPid()); // incognito-ignore: 语音播报诊断
        } catch (Exception e) {
            Log.w(TAG, "voice speak failed", e);
        }
    }

    /** 前台判定：API 24 以下先查进程列表，本包进程处于前台即为前台；否则以 flag 为准。 */
    private static boolean isForeground(Context ctx) {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // The process-list check runs only below API 24; on newer versions the flag alone
            // decides.
            if (am != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs != null) {
                    for (android.app.ActivityManager.RunningAppProcessInfo info : procs) {
                        if (info.processName != null && info.processName.equals(ctx.getPackageName())
                                && info.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Also reached when no matching foreground process is found or the lookup throws. Because
        // the flag starts true, nothing is spoken until setForeground(false) has been called.
        return appForeground;
    }

}
