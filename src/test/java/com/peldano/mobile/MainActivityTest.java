/*
 * Exercises MainActivity under Robolectric by calling its WebViewClient and WebChromeClient
 * callbacks directly, as the WebView engine would. It then reads what the shadows record: the last
 * loaded URL, started intents, toasts, and which text and buttons the view tree shows. Each test
 * starts from a freshly set-up activity. attach must run again whenever the controller is rebuilt,
 * because the new activity owns a new WebView and new clients. The chooser callback stores every
 * answer in order, so tests can count exactly what the page received, null refusals included.
 */
package com.peldano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as the WebView engine, the user and the other apps would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * SITE is the activity's own home URL, so SITE + "cart" is a page on the app's site; PAY is on a
   * payment domain that the activity loads inside the WebView.
   */
  private static final String SITE = NavigationPolicy.HOME, PAY = "https://pay.alipay.com/cashier";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private WebViewClient client;
  private WebChromeClient chrome;
  /**
   * Each answer the activity gives a file chooser is appended here in order; a null entry means
   * the request was refused or cancelled.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  private final ValueCallback<Uri[]> chooserCallback = answers::add;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    attach();
  }

  /**
   * Takes the first WebView found by the depth-first walk in views, then the clients the activity
   * installed on it.
   */
  private void attach() {
    activity = controller.get();
    web = views(activity.getWindow().getDecorView(), WebView.class).get(0);
    client = shadowOf(web).getWebViewClient();
    chrome = shadowOf(web).getWebChromeClient();
  }

  @Test public void startLoadsHomeWithLockedDownSettings() {
    assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    // text(0) is the first non-button TextView, the title; the return button stays hidden while
    // the site itself is showing.
    assertEquals("西元", text(0));
    assertFalse(button("返回西元").isShown());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
  }

  @Test public void paymentPagesLoadInPlaceAndReturnLeadsToLastSitePage() {
    // false means the WebView loads the URL itself; both site and payment pages stay in place.
    assertFalse(client.shouldOverrideUrlLoading(web, request(SITE + "cart", true)));
    assertFalse(client.shouldOverrideUrlLoading(web, request(PAY, true)));
    open(SITE + "cart");
    open(PAY);
    assertEquals("支付 · pay.alipay.com", text(0));
    assertTrue(button("返回西元").isShown());
    // The return button reloads the last site page visited before the payment page, cart here, not
    // home.
    button("返回西元").performClick();
    assertEquals(SITE + "cart", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void paymentSchemesOpenOnlyTheirApp() {
    // true means the activity consumed the link and launched the matching payment app instead.
    assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://wxpay/bizpayurl?pr=1", true)));
    assertPaymentApp("com.tencent.mm", "weixin://wxpay/bizpayurl?pr=1");
    client.shouldOverrideUrlLoading(web, request("intent://pay#Intent;scheme=alipays;component=evil.app/.Steal;S.token=x;end", true));
    assertPaymentApp("com.eg.android.AlipayGphone", "alipays://pay");
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://shop#Intent;scheme=https;package=evil.app;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // With checkActivities(true), Robolectric refuses starts that no installed activity resolves,
    // so the next payment launch fails and the activity falls back to a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, request("weixin://wxpay/bizpayurl?pr=2", true));
    assertEquals("请先安装对应的微信或支付宝，再返回重试支付。", ShadowToast.getTextOfLatestToast());
  }

  @Test public void otherTopLevelHttpsLinksOpenTheBrowser() {
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://other.example/a", browser.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a", false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("file:///sdcard/a", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // Makes the browser launch unresolvable, which turns the next external link into a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, request("https://other.example/a", true));
    assertEquals("未找到可用浏览器。", ShadowToast.getTextOfLatestToast());
  }

  @Test public void backLeavesPaymentPagesThenWalksHistoryThenLeavesTheTask() {
    open(SITE + "orders");
    open(PAY);
    // The first back from a payment page reloads the last site page rather than stepping through
    // history.
    back();
    assertEquals(SITE + "orders", shadowOf(web).getLastLoadedUrl());
    back();
    // The second back goes to WebView history once; after that, the third back moves the whole
    // task to the background.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    back();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test public void mainFrameErrorsShowThePanelAndItsButtonsRecover() {
    // Subresource failures (mainFrame false) must leave the panel hidden; null error and response
    // objects mean only the request decides the outcome. text(1) serves as the failure message.
    client.onReceivedError(web, request(SITE + "logo.png", false), null);
    client.onReceivedHttpError(web, request(SITE + "logo.png", false), null);
    assertFalse(text(1), button("重新加载").isShown());
    client.onReceivedError(web, request(SITE, true), null);
    assertError("页面暂时无法打开，请检查网络后重新加载。");
    open(SITE + "orders");
    client.onReceivedHttpError(web, request(SITE + "orders", true), null);
    assertError("服务暂时不可用，请稍后重新加载。");
    open(PAY);
    boolean[] answered = new boolean[2];
    // Records which handler method ran: the activity must cancel the SSL error and never proceed.
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { answered[0] = true; }
      @Override public void proceed() { answered[1] = true; }
    }, null);
    assertTrue(answered[0] && !answered[1]);
    assertError("网站安全连接未通过验证，请检查系统时间和网络后重试。");
    // Reload after an error on a payment page returns to the last site page, orders, not to PAY;
    // the browser button opens that same page.
    button("重新加载").performClick();
    assertEquals(SITE + "orders", shadowOf(web).getLastLoadedUrl());
    button("用浏览器打开西元").performClick();
    assertEquals(SITE + "orders", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void outdatedWebViewAndRendererDeathShowThePanel() {
    open(SITE + "orders");
    // Finishing a page makes the activity evaluate a script; answering "false" to its callback
    // makes it show the outdated-WebView panel.
    client.onPageFinished(web, SITE + "orders");
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertError("系统网页组件版本过旧，请更新 Android System WebView 或系统浏览器后重试。");
    chrome.onShowFileChooser(web, chooserCallback, chooser(false, FileChooserParams.MODE_OPEN));
    // Returning true claims the renderer crash; the pending chooser is then answered null and the
    // WebView is detached before the panel appears.
    assertTrue(client.onRenderProcessGone(web, null));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertNull(web.getParent());
    assertError("系统已结束网页进程，请重新加载以恢复订单。");
  }

  @Test public void pickedContentUrisReachThePageAndOthersAreRefused() {
    // A second request while one is still pending is answered null at once, and only the first,
    // multiple-selection request launches a picker.
    chrome.onShowFileChooser(web, chooserCallback, chooser(false, FileChooserParams.MODE_OPEN_MULTIPLE));
    chrome.onShowFileChooser(web, chooserCallback, chooser(false, FileChooserParams.MODE_OPEN));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("image/*", picker.intent.getType());
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri photo = Uri.parse("content://media/external/images/1");
    // The picked clip mixes a media content URI, a file URI and a URI from the app's own camera
    // provider; only the media URI reaches the page.
    ClipData picked = ClipData.newRawUri("", photo);
    picked.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.jpg")));
    picked.addItem(new ClipData.Item(Uri.parse("content://com.peldano.mobile.camera/camera/a.jpg")));
    Intent result = new Intent();
    result.setClipData(picked);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[] {photo}, answers.get(1));
    chrome.onShowFileChooser(web, chooserCallback, chooser(false, FileChooserParams.MODE_OPEN));
    // A cancelled picker answers null (answers index 2); on a payment page a chooser is refused
    // without launching anything (index 3).
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    open(PAY);
    chrome.onShowFileChooser(web, chooserCallback, chooser(false, FileChooserParams.MODE_OPEN));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(4, answers.size());
    assertNull(answers.get(2));
    assertNull(answers.get(3));
  }

  @Test public void cameraCapturesGoThroughTheFileProvider() throws IOException {
    Intent capture = capture();
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Stripping the random last segment leaves the provider's camera/ path, so every capture
    // target lives under the app's provider.
    assertEquals("content://com.peldano.mobile.camera/camera/", output.toString().replace(output.getLastPathSegment(), ""));
    int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    assertEquals(grants, capture.getFlags() & grants);
    File photo = new File(activity.getCacheDir(), "camera/" + output.getLastPathSegment());
    // Writes one byte so this capture counts as a real photo; the next capture is left empty.
    try (FileOutputStream out = new FileOutputStream(photo)) { out.write(1); }
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {output}, answers.get(0));
    capture = capture();
    File empty = new File(activity.getCacheDir(), "camera/" + capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
    // The activity creates the target file before the camera runs; an empty file is answered null
    // and deleted on RESULT_OK.
    assertTrue(empty.exists());
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    assertNull(answers.get(1));
    assertFalse(empty.exists());
    // Destroying the activity removes captured files that are still kept.
    controller.pause().stop().destroy();
    assertFalse(photo.exists());
  }

  @Test public void popUpsNeedAGestureAndAreRoutedLikeLinks() {
    // Without a user gesture (third argument false), no pop-up window is created.
    assertFalse(chrome.onCreateWindow(web, false, false, null));
    WebView popUp = popUp();
    // A pop-up's client routes links like the main one: external https opens the browser, and a
    // site URL loads in the main WebView.
    assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://other.example/ad"));
    assertEquals("https://other.example/ad", shadowOf(activity).getNextStartedActivity().getDataString());
    popUp = popUp();
    shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, SITE + "help");
    assertEquals(SITE + "help", shadowOf(web).getLastLoadedUrl());
    open(SITE + "orders");
    open(PAY);
    // Closing the pop-up while a payment page shows brings the main WebView back to the last site
    // page.
    chrome.onCloseWindow(popUp);
    assertEquals(SITE + "orders", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void savedSiteUrlIsRestoredAndOthersAreNot() {
    open(SITE + "orders");
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    for (String url : new String[] {SITE + "orders", "https://evil.example/"}) {
      saved.putString("last_xiyuan_url", url);
      controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
      attach();
      assertEquals(SITE + "orders", shadowOf(web).getLastLoadedUrl());
      button("返回西元").performClick();
      assertEquals(url.equals(SITE + "orders") ? url : SITE, shadowOf(web).getLastLoadedUrl());
    }
  }

  @Test public void plainHttpSubresourcesAndPermissionsAreRefused() throws IOException {
    // A plain-http subresource is answered with an empty body, so read gives -1; null for https
    // lets the WebView fetch it normally.
    assertEquals(-1, client.shouldInterceptRequest(web, request("http://cdn.example/a.js", false)).getData().read());
    assertNull(client.shouldInterceptRequest(web, request("https://cdn.example/a.js", false)));
    boolean[] denied = new boolean[1];
    // Even a camera request from the site's own origin is denied.
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(SITE); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) {}
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  /**
   * Mimics a navigation: loadUrl records the URL, the history entry gives back something to walk,
   * and onPageStarted is how the activity learns the current page.
   */
  private void open(String url) {
    web.loadUrl(url);
    shadowOf(web).pushEntryToHistory(url);
    client.onPageStarted(web, url, null);
  }

  private void back() {
    // Goes through the dispatcher so the activity's registered back callback runs, as a real back
    // gesture would.
    activity.getOnBackPressedDispatcher().onBackPressed();
  }

  private Intent capture() {
    // A capture-enabled chooser must launch the camera rather than the document picker.
    chrome.onShowFileChooser(web, chooserCallback, chooser(true, FileChooserParams.MODE_OPEN));
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    return capture;
  }

  private WebView popUp() {
    // The activity places the pop-up WebView in this transport through the message; the helper
    // returns it.
    WebView.WebViewTransport transport = web.new WebViewTransport();
    assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    return transport.getWebView();
  }

  /**
   * A payment launch must be a browsable view intent limited to one package, with no explicit
   * component and no extras.
   */
  private void assertPaymentApp(String pkg, String data) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(pkg, intent.getPackage());
    assertEquals(data, intent.getDataString());
    assertNull(intent.getComponent());
    assertNull(intent.getExtras());
  }

  private void assertError(String message) {
    assertEquals(message, text(1));
    assertTrue(button("重新加载").isShown());
  }

  /**
   * Buttons are TextViews too, so they are removed; index 0 is then the title and index 1 the
   * error message.
   */
  private String text(int index) {
    List<TextView> texts = views(activity.getWindow().getDecorView(), TextView.class);
    texts.removeIf(view -> view instanceof Button);
    return texts.get(index).getText().toString();
  }

  private Button button(String label) {
    for (Button button : views(activity.getWindow().getDecorView(), Button.class))
      if (button.getText().toString().equals(label)) return button;
    throw new AssertionError("no button " + label);
  }

  /**
   * Depth-first and parent before children, but it never descends into a WebView, so only the
   * activity's own views are found.
   */
  private static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup && !(view instanceof WebView))
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
    return found;
  }

  /**
   * Every fake request is a GET with a user gesture, no headers and no redirect; only the URL and
   * frame vary.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * createIntent returns null, so the picker intent seen in the tests is built by the activity
   * itself.
   */
  private static FileChooserParams chooser(boolean capture, int mode) {
    return new FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }
}
