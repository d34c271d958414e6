/*
 * Hosts the bundled reminder page in a WebView with JavaScript on and gives it Bridge as
 * QsReminder, whose calls all go straight to ReminderScheduler with this activity as context. A
 * tap on a reminder notification arrives as an intent carrying an item id and an open token.
 * openFromReminder acts on each token once: it reports the open and stashes the id as the pending
 * open. Resume and pause keep ReminderVoice told whether the page is in front.
 */
package com.pelsania.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 承载提醒页面的 WebView；页面经桥 QsReminder 下发计划、查状态；点通知（冷/热启动）打开该条。
 */
public final class MainActivity extends Activity {

  private WebView web;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "QsReminder");
    setContentView(web);
    // Runs before loadUrl, so the id is already stashed before the page can ask for it.
    openFromReminder(getIntent()); // 冷启动：页面加载后自取 takePendingOpen
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes later getIntent calls return this tap rather than the intent the activity was launched
    // with.
    setIntent(intent);
    // 热启动：页面已在，通知它来取该条
    if (openFromReminder(intent)) web.evaluateJavascript("showPendingOpen()", null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ReminderVoice.setForeground(true);
  }

  @Override
  protected void onPause() {
    ReminderVoice.setForeground(false);
    super.onPause();
  }

  /** 点通知进入：openToken 未消费过 → 记消费 + 确认 + 暂存 itemId；消费过则不动。 */
  private boolean openFromReminder(Intent it) {
    String id = it.getStringExtra(ReminderScheduler.EXTRA_OPEN_ITEM);
    String token = it.getStringExtra(ReminderScheduler.EXTRA_OPEN_TOKEN);
    // A plain launch without both extras, or a token seen before, changes nothing and returns
    // false.
    if (id == null || token == null || ReminderScheduler.isOpenTokenConsumed(this, token)) return false;
    ReminderScheduler.markOpenTokenConsumed(this, token);
    ReminderScheduler.onNotificationOpened(this, id);
    ReminderScheduler.setPendingOpen(id);
    return true;
  }

  /** JS 桥：只做转交。 */
  final class Bridge {
    @JavascriptInterface
    public String sync(String planJson) {
      return ReminderScheduler.sync(MainActivity.this, planJson);
    }

    @JavascriptInterface
    public String status() {
      return ReminderScheduler.statusJson(MainActivity.this);
    }

    @JavascriptInterface
    public String takeStats() {
      return ReminderScheduler.takeStats(MainActivity.this);
    }

    @JavascriptInterface
    public String takePendingOpen() {
      return ReminderScheduler.takePendingOpen();
    }

    @JavascriptInterface
    public void ack(String id) {
      ReminderScheduler.userAck(MainActivity.this, id);
    }
  }
}
