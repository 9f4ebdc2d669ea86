/*
 * Hosts one full-screen WebView for the home site, with a top bar, a progress strip and an error
 * panel laid over the web area. Each navigation goes through routeNavigation, which uses
 * NavigationPolicy to keep a URL in the WebView, hand it to a payment app, open it in a browser or
 * drop it. onPageStarted records the last home-site URL, and retry, the return button, back and
 * closed pop-ups reload it. A page's file request opens a camera or document picker through
 * filePicker, and completeFileSelection answers the one pending fileCallback. The lifecycle
 * overrides save that URL and the WebView state, pause the WebView and flush cookies, and destroy
 * WebViews and captured photos.
 */
package com.peldano.mobile;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends ComponentActivity {
  private WebView web;
  private ProgressBar progress;
  private TextView title, errorText;
  private Button returnButton;
  private LinearLayout errorPanel;
  /**
   * Starts at HOME. It changes only in onPageStarted for home-site URLs, or from the saved bundle
   * if the saved value still passes isXiYuan.
   */
  private String lastXiYuanUrl = NavigationPolicy.HOME;
  /**
   * Non-null while a chooser is open. onShowFileChooser answers any second request with null until
   * this one is answered and cleared.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Set only for capture requests. They are cleared after a photo is delivered, or cleared and the
   * file deleted when nothing is delivered.
   */
  private Uri cameraUri;
  private File cameraFile;
  /**
   * Holds every temp photo ever created. Delivered photos are not deleted in
   * completeFileSelection, so onDestroy deletes them through this list.
   */
  private final List<File> capturedPhotos = new ArrayList<>();
  private final List<WebView> popUps = new ArrayList<>();
  /**
   * Registered as a field initializer, so registration happens before the activity reaches
   * STARTED, as the Activity Result API requires.
   */
  private final ActivityResultLauncher<Intent> filePicker = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(), r -> completeFileSelection(r.getResultCode(), r.getData()));

  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    // The content draws under the system bars, so the inset listener below pads the root view
    // instead.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(8,18,31));
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, inset) -> {
      // The IME inset is included, so the bottom padding grows with the keyboard and lifts the web
      // area above it. The insets are returned unconsumed.
      Insets insets = inset.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
      v.setPadding(insets.left, insets.top, insets.right, insets.bottom); return inset;
    });
    LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> goBack()); bar.addView(back);
    title = new TextView(this); title.setText("西元"); title.setTextColor(Color.WHITE); title.setSingleLine(true); bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    returnButton = new Button(this); returnButton.setText("返回西元"); returnButton.setVisibility(View.GONE); returnButton.setOnClickListener(v -> returnToXiYuan()); bar.addView(returnButton);
    root.addView(bar); progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,4));
    // Height 0 with weight 1 makes the web container fill all space left below the bar and the
    // progress strip.
    FrameLayout webContainer=new FrameLayout(this); root.addView(webContainer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

    errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL); errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(32,32,32,32);
    errorPanel.setBackgroundColor(Color.rgb(8,18,31));
    errorText = new TextView(this); errorText.setTextColor(Color.WHITE); errorText.setGravity(Gravity.CENTER); errorPanel.addView(errorText);
    Button retry = new Button(this); retry.setText("重新加载"); retry.setOnClickListener(v -> {
      // web is null after the render process is gone, so recreate() rebuilds the activity with a
      // fresh WebView.
      if(web!=null) web.loadUrl(lastXiYuanUrl); else recreate();
    }); errorPanel.addView(retry);
    Button browser = new Button(this); browser.setText("用浏览器打开西元"); browser.setOnClickListener(v -> openBrowser(lastXiYuanUrl)); errorPanel.addView(browser);
    setContentView(root); WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);

    // Creating a WebView can throw a RuntimeException when the system web component can't load. In
    // that case the panel is shown alone and onCreate returns before the back callback is added or
    // any page loads.
    try { web = new WebView(this); webContainer.addView(web,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); configureWebView(); }
    catch(RuntimeException e) { webContainer.removeAllViews(); if(web!=null) web.destroy(); web=null; webContainer.addView(errorPanel,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); showError("系统网页组件无法启动，请更新 Android System WebView 或系统浏览器后重试。"); return; }
    // Added after the WebView, so the FrameLayout draws it on top. It stays hidden until
    // showError.
    webContainer.addView(errorPanel,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); errorPanel.setVisibility(View.GONE);

    // Always enabled, so goBack receives every back press.
    getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
      @Override public void handleOnBackPressed(){ goBack(); }
    });
    if(s!=null){String saved=s.getString("last_xiyuan_url"); if(NavigationPolicy.isXiYuan(saved)) lastXiYuanUrl=saved;}
    // restoreState returns null when the bundle holds no WebView state; in that case, or on a
    // fresh start, the last home URL is loaded.
    if(s==null || web.restoreState(s)==null) web.loadUrl(lastXiYuanUrl);
  }

  private void configureWebView(){
    WebSettings st=web.getSettings(); st.setJavaScriptEnabled(true); st.setDomStorageEnabled(true); st.setAllowFileAccess(false);
    st.setAllowFileAccessFromFileURLs(false); st.setAllowUniversalAccessFromFileURLs(false);
    // Multiple windows must be enabled for onCreateWindow to be called. Scripts still can't open
    // windows without a user gesture.
    st.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); st.setSupportMultipleWindows(true); st.setJavaScriptCanOpenWindowsAutomatically(false);
    st.setMediaPlaybackRequiresUserGesture(true); CookieManager cm=CookieManager.getInstance(); cm.setAcceptCookie(true); cm.setAcceptThirdPartyCookies(web,false);
    WebView.setWebContentsDebuggingEnabled(false); web.setWebViewClient(new WebViewClient(){
      // Plain http subresources are answered with an empty body instead of being fetched.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
        return "http".equalsIgnoreCase(request.getUrl().getScheme()) ? new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])) : null;
      }
      // Only main-frame requests can be sent to the browser; an external sub-frame navigation is
      // just blocked.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return routeNavigation(r.getUrl().toString(), r.isForMainFrame()); }
      // The older callback has no frame information, so it treats every URL as main frame.
      @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return routeNavigation(u,true);}
      // Each page start hides the error panel. Off-site pages show their host in the title and
      // reveal the return button.
      @Override public void onPageStarted(WebView v, String u, Bitmap i) { errorPanel.setVisibility(View.GONE); boolean inside=NavigationPolicy.isXiYuan(u); if(inside) lastXiYuanUrl=u; title.setText(inside ? "西元" : "支付 · " + Uri.parse(u).getHost()); returnButton.setVisibility(inside ? View.GONE : View.VISIBLE); }
      @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if(r.isForMainFrame()) showError("页面暂时无法打开，请检查网络后重新加载。"); }
      // From Android M on, the request-based overload above reports errors, so this one acts only
      // on older versions.
      @SuppressWarnings("deprecation") @Override public void onReceivedError(WebView v,int c,String d,String u){if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) showError("页面暂时无法打开，请检查网络后重新加载。");}
      @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse e) { if(r.isForMainFrame()) showError("服务暂时不可用，请稍后重新加载。"); }
      // Every certificate error cancels the load; it never proceeds.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); showError("网站安全连接未通过验证，请检查系统时间和网络后重试。"); }
      // Returning true keeps the app process alive. The dead view must be detached and destroyed,
      // and web is set to null; the other methods check for null before using it.
      @Override public boolean onRenderProcessGone(WebView current, RenderProcessGoneDetail detail) { cancelFileSelection(); if(current.getParent() instanceof ViewGroup) ((ViewGroup)current.getParent()).removeView(current); current.destroy(); web=null; showError("系统已结束网页进程，请重新加载以恢复订单。"); return true; }
      @Override public void onPageFinished(WebView v, String u) {
        // Runs only on home pages, and not when an error panel is already shown.
        if (!NavigationPolicy.isXiYuan(u) || errorPanel.getVisibility() == View.VISIBLE) return;
        // Probes for the JavaScript features the site needs; an outdated WebView gets an error panel.
        v.evaluateJavascript("(function(){try{Function('return null?.value ?? 0');return !!(window.fetch && Promise.allSettled && String.prototype.replaceAll && Element.prototype.replaceChildren && window.TextEncoder && window.crypto && crypto.randomUUID);}catch(e){return false;}})()", ok -> {
          // The callback gets the script result as JSON text, so false arrives as "false". The
          // checks on the view and URL skip a result that arrives after the page or the WebView
          // has changed.
          if (web == v && errorPanel.getVisibility() != View.VISIBLE && "false".equals(ok) && u.equals(web.getUrl())) showError("系统网页组件版本过旧，请更新 Android System WebView 或系统浏览器后重试。");
        });
      }
    });
    web.setWebChromeClient(new WebChromeClient(){
      @Override public void onProgressChanged(WebView v,int p){progress.setProgress(p);progress.setVisibility(p==100?View.GONE:View.VISIBLE);}
      // Every camera, microphone or other resource request from the page is refused.
      @Override public void onPermissionRequest(PermissionRequest request){request.deny();}
      @Override public boolean onShowFileChooser(WebView currentWeb,ValueCallback<Uri[]> cb,FileChooserParams p){
        // Requests from off-site pages are answered with null at once. Returning true in every
        // path means the app owns cb: it is either stored or answered.
        if(!NavigationPolicy.isXiYuan(currentWeb.getUrl()) || fileCallback!=null){cb.onReceiveValue(null);return true;} fileCallback=cb;
        // The capture path writes to a temp JPEG under cache/camera, shared through the
        // FileProvider authority package+".camera". The ClipData and grant flags let the camera
        // app write to it. The file is listed in capturedPhotos before launch.
        try{Intent intent;if(p.isCaptureEnabled()){File dir=new File(getCacheDir(),"camera");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException();cameraFile=File.createTempFile("capture-",".jpg",dir);capturedPhotos.add(cameraFile);
           cameraUri=FileProvider.getUriForFile(MainActivity.this,getPackageName()+".camera",cameraFile);intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);intent.setClipData(ClipData.newRawUri("photo",cameraUri));intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);}
           else{intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
             .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);}
           filePicker.launch(intent);}
        catch(IOException|ActivityNotFoundException|SecurityException e){cancelFileSelection();Toast.makeText(MainActivity.this,"无法打开相册或相机，请检查对应应用是否可用。",Toast.LENGTH_LONG).show();}
        return true;
      }
      // Pop-ups are allowed only after a user gesture. The temporary WebView never shows content:
      // it grabs the first URL, routes it or loads it in the main view, then destroys itself. One
      // that never navigates stays in popUps until onDestroy destroys it.
      @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean gesture, Message message){ if(!gesture)return false;WebView temp=new WebView(MainActivity.this);popUps.add(temp);temp.setWebViewClient(new WebViewClient(){
         // destroy is posted because the WebView can't be torn down from inside its own callback; it
         // goes to the main looper, as View.post would hold it until the never-attached view attaches.
         @Override public boolean shouldOverrideUrlLoading(WebView view,String url){if(!routeNavigation(url,true) && web != null) web.loadUrl(url);popUps.remove(view);new Handler(Looper.getMainLooper()).post(view::destroy);return true;}
         // The transport hands temp to the WebView as the new window. A temp view whose renderer
         // dies is forgotten and destroyed at once.
         @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { popUps.remove(view); view.destroy(); return true; }});((WebView.WebViewTransport)message.obj).setWebView(temp);message.sendToTarget();return true;}
      // A page that closes its window takes the user back to the last home URL.
      @Override public void onCloseWindow(WebView w) { returnToXiYuan(); }
    });
  }

  private boolean routeNavigation(String u, boolean mainFrame) {
    if (NavigationPolicy.isInternalPage(u)) return false;
    Uri uri = Uri.parse(u);
    if ("intent".equalsIgnoreCase(uri.getScheme())) {
      // An unparsable intent URL is blocked. Otherwise only the intent's data URI is kept; its
      // package, extras and component are discarded.
      try { uri = Intent.parseUri(u, Intent.URI_INTENT_SCHEME).getData(); } catch (URISyntaxException e) { return true; }
      // Intent URLs whose data is not a payment-app scheme are dropped without launching anything.
      if (NavigationPolicy.paymentPackage(uri == null ? null : uri.toString()) == null) return true;
    }
    String paymentPackage = NavigationPolicy.paymentPackage(uri == null ? null : uri.toString());
    // A payment app is launched only while the current page is internal. setPackage keeps any
    // other app from receiving the URI.
    if (paymentPackage != null && web != null && NavigationPolicy.isInternalPage(web.getUrl())) {
      try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(paymentPackage)); }
      catch (ActivityNotFoundException | SecurityException e) { Toast.makeText(this, "请先安装对应的微信或支付宝，再返回重试支付。", Toast.LENGTH_LONG).show(); }
      return true;
    }
    // Only main-frame http(s) goes to the browser; other schemes and sub-frame links are dropped.
    if (mainFrame && ("https".equalsIgnoreCase(uri == null ? null : uri.getScheme()) || "http".equalsIgnoreCase(uri == null ? null : uri.getScheme()))) openBrowser(u);
    return true;
  }

  private void completeFileSelection(int resultCode, Intent data) {
    // The callback may already have been answered, for example by cancelFileSelection when the
    // render process died.
    if (fileCallback == null) return;
    List<Uri> resultUris = new ArrayList<>();
    // Results are kept only when the picker succeeded and the WebView is still on the home site.
    if (resultCode == RESULT_OK && web != null && NavigationPolicy.isXiYuan(web.getUrl())) {
      // A non-empty camera file takes priority; an empty one means no photo was taken, so the
      // returned data is used instead.
      if (cameraUri != null && cameraFile != null && cameraFile.length() > 0) {
        resultUris.add(cameraUri);
      } else if (data != null) {
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) addSelectedUri(resultUris, clip.getItemAt(i).getUri());
        else addSelectedUri(resultUris, data.getData());
      }
    }
    ValueCallback<Uri[]> callback = fileCallback; fileCallback = null;
    // When nothing is delivered, the unused temp file is deleted. A delivered photo is kept, and
    // only the references are dropped.
    if (resultUris.isEmpty()) clearCameraFile(); else { cameraFile = null; cameraUri = null; }
    // Cancellation is reported as null rather than an empty array.
    callback.onReceiveValue(resultUris.isEmpty() ? null : resultUris.toArray(new Uri[0]));
  }

  private void addSelectedUri(List<Uri> target, Uri uri) {
    // Only content URIs are accepted, and URIs from the app's own camera authority are rejected,
    // so picked results can't point into the app's FileProvider.
    if (uri == null || !"content".equals(uri.getScheme())
        || (getPackageName() + ".camera").equals(uri.getAuthority())) return;
    target.add(uri);
  }

  private void clearCameraFile() {
    // The result of delete is ignored; the file also stays listed in capturedPhotos.
    if (cameraFile != null) cameraFile.delete(); cameraFile = null; cameraUri = null;
  }

  private void cancelFileSelection() {
    if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
    clearCameraFile();
  }

  /**
   * The WebView stays underneath, so a later page start can hide the panel again.
   */
  private void showError(String message){ errorText.setText(message); errorPanel.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
  private void openBrowser(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(ActivityNotFoundException | SecurityException e){Toast.makeText(this,"未找到可用浏览器。",Toast.LENGTH_LONG).show();}}
  private void returnToXiYuan() { if(web!=null) web.loadUrl(lastXiYuanUrl); }
  /**
   * Off-site pages return to the last home URL instead of walking history. With no history, the
   * task moves to the back instead of finishing, so the activity survives.
   */
  private void goBack(){ if(web!=null && !NavigationPolicy.isXiYuan(web.getUrl())) returnToXiYuan(); else if(web!=null && web.canGoBack()) web.goBack(); else moveTaskToBack(true); }
  /**
   * The key must match the one read in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putString("last_xiyuan_url",lastXiYuanUrl);if(web!=null)web.saveState(s);}
  /**
   * Flushing on pause writes cookies to disk before the process may be stopped.
   */
  @Override protected void onPause(){if(web!=null){web.onPause();CookieManager.getInstance().flush();}super.onPause();}
  @Override protected void onResume(){super.onResume();if(web!=null)web.onResume();}
  @Override protected void onDestroy(){cancelFileSelection();if(web!=null)web.destroy();for(WebView popUp:popUps)popUp.destroy();for(File file:capturedPhotos)file.delete();super.onDestroy();}
}
