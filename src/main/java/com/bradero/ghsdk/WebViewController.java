/*
 * Shows a full-screen WebView over the current activity for a native caller and reports how the
 * user left it. navigate() and the JNI entry points post messages to a main-looper handler. The
 * handler builds the views once, then loads the URL behind a dimmed spinner overlay. When the page
 * finishes, it swaps in the web layout, and on close it removes the views and passes a status
 * Bundle to a CompletionEvent. The web client serves synced cache files and dev-host actions, and
 * hands some schemes to other apps. With injection on, a bridge object installs a callback-based
 * script API whose JSON calls are answered through dispatchCallback. _mutex guards the static
 * cache data and the close-button flag; _mutexView guards the display state.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradero.ghsdk.reflection.ump.UMP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance drives one WebView. Native code creates it through _jniCreate and starts loads
 * through _navigateFromJni, while the page talks back through the GhSdkJsInterface bridge.
 */
class WebViewController
{
  /**
   * Result statuses carried in the close Bundle. Only kSucceeded lets a blocked session report
   * canProceed as true.
   */
  public static final int kSucceeded = 0;
  public static final int kCancelled = 1;
  public static final int kFailed = 2;

  public interface CompletionEvent
  {
    /**
     * Runs on the main thread from the CLOSE message. gids is the same map object that _navigate
     * clears, so a listener that keeps it past the call will see it emptied by the next
     * navigation.
     */
    void onFinished(int resultStatus, boolean canProceed, int resultCode, String resultData, Map<String, String> gids);
  }

  private static final String _tag = "web-view-controller-java";

  /**
   * Message codes for the main-looper handler. Every view change goes through one of these, so
   * that it runs on the UI thread whichever thread asked for it.
   */
  private static final int CREATE_WEBVIEW = 1;
  private static final int NAVIGATE = 2;
  private static final int CLOSE = 3;
  private static final int CHANGE_CLOSE_BUTTON = 4;
  private static final int LOAD_DATA = 5;
  private static final int HIDE_SPINNER = 6;
  private static final int SHOW_CLOSE_BUTTON = 7;

  /**
   * Maps a full request URL to its cache entry; shouldInterceptRequest reads the fileName,
   * mimeType and encoding keys of an entry. _syncCacheDataFromJni replaces it as a whole, and all
   * access happens under _mutex.
   */
  private static Map<String, JSONObject> _cacheData = new HashMap<String, JSONObject>();
  /**
   * Directory that holds the cached files named by the entries; it stays null until a sync parses
   * without error.
   */
  private static String _cachePath = null;

  /**
   * Static, so it is shared by every instance. It guards the cache map and path, and also the
   * _closeButtonChangedByJs flag.
   */
  private static final Object _mutex = new Object();
  /**
   * Guards _webViewDisplayed and _url where the main thread decides which layout to attach or
   * remove.
   */
  private static final Object _mutexView = new Object();

  private Handler _handler;
  private long _cxxWVCtrl = 0;
  /**
   * When true, the bridge object is added to the WebView and the script API is injected again on
   * each page start.
   */
  private boolean _injectJS = false;
  private GhSdkJsInterface _jsInterface;

  private Activity _activity;
  private LinearLayout _linLayout = null;
  private RelativeLayout _relLayout = null;
  private WebView _webView = null;
  private FloatingActionButton _closeButton = null;		

  private CompletionEvent _completionEvent = null;
  /**
   * Name-value pairs set by the page, cleared on each navigation and handed to the
   * CompletionEvent. It is concurrent because the bridge thread writes it while the main thread
   * reads it.
   */
  private Map<String, String> _idsForGlobalId = new ConcurrentHashMap<String, String>();

  private ProgressBar _spinner = null;

  /**
   * True once the web layout, rather than the spinner overlay, is attached to the activity.
   */
  private boolean _webViewDisplayed = false;
  /**
   * URL of the current navigation. CLOSE and _loadData set it to null, and a pending HIDE_SPINNER
   * then does nothing.
   */
  private String _url = null;
  /**
   * Last URL seen in onPageStarted. It is volatile because the bridge thread reads it in
   * _isPageOnOpenedOrigin.
   */
  private volatile String _pageUrl = null;
  /**
   * Blocked sessions hide the close button, let the back key pass through, ignore button taps and
   * report canProceed only on success.
   */
  private boolean _blocked = false;
  private String _checkpointContext = "";
  private String _actionData = "";
  /**
   * Set when the page calls closeButton(), so the 6-second fallback does not override the page's
   * choice. navigate() resets it.
   */
  private boolean _closeButtonChangedByJs = false;
  /**
   * Result to send on close. Null means the page has not set one, so _close fills in a cancelled
   * result.
   */
  private Bundle _paywallResult = null;

  /**
   * Only builds the handler and queues CREATE_WEBVIEW. A NAVIGATE sent right after this still
   * finds the views, because undelayed messages on one handler run in the order they were sent.
   */
  public WebViewController(Activity activity, long cxxWVCtrl, boolean injectJS)
  {
    _activity = activity;
    _cxxWVCtrl = cxxWVCtrl;
    _injectJS = injectJS;
    _handler = new Handler(Looper.getMainLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
          case CREATE_WEBVIEW:
            _createWebView();
            break;
          case NAVIGATE:
            _navigate(((Bundle)msg.obj).getString("url"), ((Bundle)msg.obj).getBoolean("blocked"));
            break;
          // CLOSE removes whichever layout is attached. It sets _url to null first, so a
          // HIDE_SPINNER already queued does not re-add the web layout after the close.
          case CLOSE:
            synchronized (_mutexView) {
              _url = null;
              _webView.stopLoading();
              if (_webViewDisplayed) {
                if (_linLayout.getParent() instanceof ViewGroup)
                ((ViewGroup)_linLayout.getParent()).removeView(_linLayout);
              }
              else {
                if (_relLayout.getParent() instanceof ViewGroup)
                ((ViewGroup)_relLayout.getParent()).removeView(_relLayout);
              }
              // The close button is detached in both branches; HIDE_SPINNER adds it again on the
              // next display.
              _closeButton.removeFromView();
              _webViewDisplayed = false;
            }
            // The callback runs outside _mutexView. msg.obj is the Bundle built by
            // _setUnlockConfiguration, so all four keys are present.
            if (_completionEvent != null) {
              Bundle b = (Bundle)msg.obj;
              _completionEvent.onFinished(b.getInt("status"), b.getBoolean("canProceed"), b.getInt("code"), b.getString("msg"), _idsForGlobalId); 
            }
            break;
          case CHANGE_CLOSE_BUTTON:
            _changeCloseButton(((Bundle)msg.obj).getString("conf"));
            break;
          case LOAD_DATA:
            _loadData(((Bundle)msg.obj).getString("data"));
            break;
          // Swaps the overlay for the web layout only for a live navigation that is not shown yet.
          // A later page finish after display, or one after clear() or a close, changes nothing.
          case HIDE_SPINNER:
            synchronized (_mutexView) {
              if (!_webViewDisplayed && _url != null) {
                if (_relLayout.getParent() instanceof ViewGroup)
                ((ViewGroup)_relLayout.getParent()).removeView(_relLayout); 
                _activity.addContentView(_linLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 
                _webView.requestFocus();
                // The button is removed before being shown again so it is not attached twice.
                // Blocked sessions get no button at all.
                _closeButton.removeFromView();
                if (!_blocked) {
                  _closeButton.showFloatingActionButton();
                }
                _webViewDisplayed = true;
              }
            } break;
          // Fires 6 seconds after navigation unless onPageFinished removed it first. It gives way
          // if the page already set the button itself or the session is blocked.
          case SHOW_CLOSE_BUTTON:
            synchronized (_mutex) {
              if (!_closeButtonChangedByJs && !_blocked) {
                _changeCloseButton("show");
              }
              break;
            }
        }
      }
    };

    // Queued before any caller can send NAVIGATE, so the views exist by the time a navigation
    // runs.
    _handler.sendMessage(_handler.obtainMessage(CREATE_WEBVIEW));
  }

  /**
   * May be called from any thread. The fields the bridge reads are set here directly, and the URL
   * work is posted. Example: navigate(u, "", "", true, e) loads u with no close button, and the
   * page's getCheckpointContext receives {}.
   */
  public void navigate(String url, String checkpointContext, String actionData, boolean blocked, CompletionEvent event)
  {
    _completionEvent = event;
    _closeButtonChangedByJs = false;
    _checkpointContext = checkpointContext;
    _actionData = actionData;

    Bundle b = new Bundle();
    b.putString("url", url);
    b.putBoolean("blocked", blocked);
    _handler.sendMessage(_handler.obtainMessage(NAVIGATE, b));
  }

  /**
   * Loads a black empty page through LOAD_DATA. Because _loadData sets _url to null, the
   * HIDE_SPINNER from that page's finish leaves the layouts as they are.
   */
  public void clear()
  {
    Bundle b = new Bundle();
    b.putString("data", "<html><body style='background-color:black'></body></html>");
    _handler.sendMessage(_handler.obtainMessage(LOAD_DATA, b));
  }

  /**
   * Closes with the result the page set through unlock(), or as cancelled with code 0 if it set
   * none.
   */
  public void close()
  {
    _close();
  }

  /**
   * Builds the WebView and both layouts once. It returns early when all three already exist.
   */
  private void _initLayout()
  {
    if (_linLayout != null && _relLayout != null && _webView != null)
      return;

    final String title = _getApplicationName();	
    _webView = new WebView(_activity);
    // JavaScript must be on for the injected API. With no-cache mode, loads go to the network,
    // except for URLs that shouldInterceptRequest serves from _cacheData.
    _webView.getSettings().setLoadsImagesAutomatically(true);
    _webView.getSettings().setJavaScriptEnabled(true);
    _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    _webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    GhSdkWebViewClient wvClient = new GhSdkWebViewClient();
    wvClient.wvCtrl = this;
    _webView.setWebViewClient(wvClient);
    // The bridge is exposed under the same global name that the injected script later extends with
    // its JavaScript wrappers, so both sides meet on one window object.
    if (_injectJS) {
      _jsInterface = new GhSdkJsInterface(this);
      _webView.addJavascriptInterface(_jsInterface, "bradero");
    }
    // The page's alert dialogs use the app label from _getApplicationName as their title.
    _webView.setWebChromeClient(new GhSdkWebChromeClient(title));

    _webView.setBackgroundColor(0xFF000000);

    // Acts only when the back key is released. It closes unless the session is blocked; returning
    // false lets the key go on to other handlers.
    _webView.setOnKeyListener( (v, keyCode, event) -> {
      Logger.debug(_tag, "OnKeyListener.onKey(_webView): called");
      if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
        if (_blocked) {
          Logger.debug(_tag, "OnKeyListener.onKey(_webView): blocked");
          return false;
        }
        else {
          Logger.debug(_tag, "OnKeyListener.onKey(_webView): closing the web view");
          _close();
          return true;	
        }
      }
      else {
        Logger.debug(_tag, "OnKeyListener.onKey(_webView): not releasing back key");
        return false;
      }
    });

    _spinner = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLarge);    
    _spinner.setIndeterminate(true);
    _spinner.setVisibility(View.VISIBLE);
    
    // A 100x100 spinner centred in a black overlay. setAlpha applies to the whole overlay, spinner
    // included, so both are drawn at 60% opacity.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    _relLayout = new RelativeLayout(_activity);
    _relLayout.setBackgroundColor(0xFF000000);
    _relLayout.setAlpha(0.6f);
    _relLayout.addView(_spinner, params);
    // The listener makes the overlay clickable, so it consumes taps and they do not reach the
    // activity views beneath while loading.
    _relLayout.setOnClickListener(new View.OnClickListener() { 	
      public void onClick(View v) {
        Logger.debug(_tag, "onClick: called for '_relLayout' (RelativeLayout)");
      }
    });

    // Vertical container that holds only the WebView; HIDE_SPINNER attaches it in place of the
    // overlay.
    _linLayout = new LinearLayout(_activity);
    _linLayout.setOrientation(LinearLayout.VERTICAL);
    _linLayout.setBackgroundColor(0xFF000000);
    _linLayout.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));    	
  }

  /**
   * Runs once per instance from CREATE_WEBVIEW on the main thread. The close button is made here,
   * after the layouts, and is not attached until HIDE_SPINNER shows it.
   */
  private void _createWebView()
  {
    _initLayout();
	  
    _closeButton = new FloatingActionButton.Builder(_activity)
                    .withDrawable(_activity.getResources().getDrawable(R.drawable.ghsdk_abc_ic_clear_mtrl_alpha))
                    .withButtonColor(0xFF000000)
                    .withGravity(Gravity.TOP | Gravity.RIGHT)
                    .withButtonSize(32)
                    .withMargins(0, 20, 25, 0)
                    .create();

    // Taps do nothing while the session is blocked or the button is hidden; otherwise they close
    // with the pending or cancelled result.
    _closeButton.setOnClickListener(new View.OnClickListener() { 	
      public void onClick(View v) {
        if (_blocked) {
          Logger.debug(_tag, "onClick: blocked");
          return;
        }

        Logger.debug(_tag, "onClick: called for '_closeButton' (FloatingActionButton)");

        if (!_closeButton.isHidden()) {
          _close();
        }
      }
    });
  }

  /**
   * Order matters. State is reset before loadUrl, so callbacks for the new load see the new _url
   * and an empty id map. The overlay is attached only when nothing is shown, so navigating while
   * the web layout is up shows no spinner and starts no timer.
   */
  private void _navigate(String url, boolean blocked)
  {
    _url = url;
    _blocked = blocked;
    _idsForGlobalId.clear();
    _paywallResult = null;
    _webView.loadUrl(url);
    synchronized (_mutexView) {
      if (!_webViewDisplayed) {
        _activity.addContentView(_relLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!_blocked) {
          // Fallback after 6000 ms, so an unblocked user can close a page that never finishes
          // loading.
          _handler.sendMessageDelayed(_handler.obtainMessage(SHOW_CLOSE_BUTTON), 6000);
        }
      }
    }
  }

  /**
   * _url is set to null before loading, so this content never triggers the layout swap in
   * HIDE_SPINNER.
   */
  private void _loadData(String data)
  {
    synchronized (_mutexView) {
      _url = null;
    }
    _webView.loadData(data, "text/html", "UTF-8");
  }

  /**
   * canProceed is true on success, or for any status when the session is not blocked. Example:
   * blocked with kFailed gives false, and unblocked with kCancelled gives true.
   */
  private void _setUnlockConfiguration(int status, int code, String msg)
  {
    _paywallResult = new Bundle();
    _paywallResult.putInt("status", status);
    _paywallResult.putBoolean("canProceed", status == kSucceeded || !_blocked);
    _paywallResult.putInt("code", code);
    _paywallResult.putString("msg", msg);
  }

  /**
   * Overwrites any earlier unlock() result with this status before posting the close.
   */
  private void _close(int status, int code, String msg)
  {
    _setUnlockConfiguration(status, code, msg);
    _close();
  }

  /**
   * Keeps an existing result, so a page can call unlock() and then let the user close with
   * success. Because it only posts a message, it is safe to call from the bridge thread.
   */
  private void _close()
  {
    if (_paywallResult == null) {
      _setUnlockConfiguration(kCancelled, 0, "");
    }

    _handler.sendMessage(_handler.obtainMessage(CLOSE, _paywallResult));
  }

  // The account's tokens go only to a page on the origin (scheme, host, port) that native opened.
  private boolean _isPageOnOpenedOrigin()
  {
    // Both values are read into locals once, so the check uses one pair even if a new page starts
    // meanwhile. Ports must match exactly: getPort is -1 when none is written, so https with host
    // h and no port differs from the same URL with :443.
    String url = _url;
    String pageUrl = _pageUrl;
    if (url != null && pageUrl != null) {
      Uri opened = Uri.parse(url);
      Uri page = Uri.parse(pageUrl);
      if (page.getHost() != null && page.getHost().equals(opened.getHost()) &&
          page.getPort() == opened.getPort() && String.valueOf(page.getScheme()).equals(opened.getScheme())) {
        return true;
      }
    }
    Logger.error(_tag, "the account is not available to the page '" + pageUrl + "'");
    return false;
  }

  /**
   * Tries the label resource first. If that throws, for example when labelRes is 0, it falls back
   * to the PackageManager label. It returns an empty string when both fail.
   */
  private String _getApplicationName() 
  {
    String appName = "";
    try {
      int stringId = _activity.getApplicationInfo().labelRes;
      appName = _activity.getString(stringId);
    }
    catch (Exception e) {
      PackageManager pm = _activity.getPackageManager();			
      try {
        ApplicationInfo lApplicationInfo = pm.getApplicationInfo(_activity.getApplicationInfo().packageName, 0);
        if (lApplicationInfo != null) {
          appName = (String)pm.getApplicationLabel(lApplicationInfo);
        }
      }
      catch (Exception e2) { }
    }
    return appName;
  }

  /**
   * blocked forces hide whatever the value is. Values other than hide and show leave the button as
   * it is.
   */
  private void _changeCloseButton(String value)
  {
    if (_closeButton != null) {
      if (value.equals("hide") || _blocked) {
        _closeButton.hideFloatingActionButton();
      }
      else if (value.equals("show")) {
        _closeButton.showFloatingActionButton();
      }
    }
  }

  /**
   * Wraps the two native pointers in a CompletionEvent that forwards the result back to native.
   * The id map is sent as a JSON object string, for example {"a":"1"}.
   */
  private void _navigateFromJni(String url, String checkpointContext, String actionData, boolean blocked, 
                                long callbackPtr, long callbackDataPtr)
  {
    navigate(url, checkpointContext, actionData, blocked, (int resultStatus, boolean canProceed, int resultCode, String resultData, Map<String, String> gids) 
    -> {
      BradeRoSdkLib.WebViewOnClosed(resultStatus, canProceed, resultCode, resultData, new JSONObject(gids).toString(), callbackPtr, callbackDataPtr);
    });
  }

  /**
   * Expects an object with a cache array whose items each have a url key. Later items with the
   * same url replace earlier ones. The map is cleared before filling, so a bad item midway leaves
   * a partial map and keeps the old path, because the exception skips the path update.
   */
  private static void _syncCacheDataFromJni(String jsonData, String cachePath)
  {
    synchronized (_mutex) {
      try {
        JSONObject jsonobj = new JSONObject(jsonData);
        JSONArray jsonArray = jsonobj.getJSONArray("cache");
        _cacheData.clear();
        for(int i=0; i<jsonArray.length() ; i++) {
          JSONObject obj = jsonArray.getJSONObject(i);
          _cacheData.put(obj.getString("url"), obj);
        }
        _cachePath = cachePath;
      } catch (JSONException e) {
        Logger.error(_tag, e);
      }
    }
  }

  /**
   * Static factory for native code. The controller is bound to Util.getMainActivity().
   */
  private static WebViewController _jniCreate(long cxxWVCtrl, boolean injectJS)
  {
    return new WebViewController(Util.getMainActivity(), cxxWVCtrl, injectJS);
  }

  /**
   * callbackId and params are inserted as raw text, so params must already be a JSON array. The
   * work is posted because evaluateJavascript has to run on the main thread. Example: id 3 with
   * [null,{...}] runs dispatch(3, [null,{...}]), which calls callback(null, {...}). function is
   * used only in the log.
   */
  public void dispatchCallback(long callbackId, String params, String function)
  {
    String source = String.format("window.bradero._internal.dispatch(%s, %s)", callbackId, params);
    Logger.debug(_tag, "dispatchCallback: source: " + source);
    _handler.post(() -> {
      _webView.evaluateJavascript(source, value -> {
        Logger.debug(_tag, "dispatchCallback:^:^: JavaScript callback dispatched (function: 'bradero." +
                           function + "()'; value: " + value + ")");
      });
    });
  }

  private class GhSdkWebViewClient extends WebViewClient 
  {
    private static final String _tag = "ghsdk-web-view-client-java";

    /**
     * Set when this client reloads a URL itself. onPageFinished skips the layout swap while it is
     * set, and the next onPageStarted clears it.
     */
    private boolean _isRedirected = false;
    public WebViewController wvCtrl = null;

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // SSL certificate errors always cancel the load; they are never ignored.
      Logger.warn(_tag, "onReceivedSslError: " + error.toString());
      handler.cancel();
    }

    @Override 
    public void onPageStarted (WebView view, String url, Bitmap favicon) {
      _isRedirected = false;
      wvCtrl._pageUrl = url;
      if (_injectJS) {
        _jsInterface.inject();
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (_isRedirected)
        return;

      // The page has been rendered: cancel the delayed close button and hide the spinner
      wvCtrl._handler.removeMessages(SHOW_CLOSE_BUTTON);
      // Swaps layouts 350 ms after the finish. If a close lands in that gap, the _url check in
      // HIDE_SPINNER keeps the views removed.
      wvCtrl._handler.sendMessageDelayed(wvCtrl._handler.obtainMessage(HIDE_SPINNER), 350);
    }

    @Override 
    public boolean shouldOverrideUrlLoading (WebView view, String url) {
      return _shouldOverrideUrlLoading(view, url);
    }

    @Override 
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) { 
      return _shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Returns true in every case except a failed external launch. External schemes, and any URL
     * whose query contains forceopenindefaultbrowser=yes, go to an ACTION_VIEW intent; everything
     * else is reloaded here with _isRedirected set. Example: tel:123 starts an intent, and if no
     * app handles it, false lets the WebView handle the URL itself.
     */
    private boolean _shouldOverrideUrlLoading (WebView view, String url)
    {
      boolean openInDefaultBrowser = false;
      try {
        java.net.URL myurl = new java.net.URL(url);
        // A substring test on the raw query text, so the flag matches anywhere in it, with or
        // without other parameters.
        if (myurl.getQuery() != null && myurl.getQuery().contains("forceopenindefaultbrowser=yes")) {
          openInDefaultBrowser = true;
        }
      }    
      catch (MalformedURLException e) { 
        Logger.error(_tag, e); 
      }
      if (url.startsWith("market://") || url.startsWith("vnd:youtube") || 
          url.startsWith("tel:")     || url.startsWith("mailto:")      ||
          url.startsWith("intent://") || openInDefaultBrowser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
          _activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
          Logger.error(_tag, e);
          return false;
        }
      }
      else {
        _isRedirected = true;
        view.loadUrl(url);	
      }

      return true;
    }

    @Override 
    public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
      try {
        java.net.URL myurl = new java.net.URL(url);
        if ((myurl.getProtocol().compareTo("http") == 0 || myurl.getProtocol().compareTo("https") == 0) &&
             myurl.getHost().compareTo("localhost.sdk.example") == 0) {
          // Dev requests, e.g. '<img src='http[s]://<dev host>/dev/get?action=cache&callback=window.somefunc'>'
          // or '<img src='http[s]://<dev host>/dev/set?action=cache&callback=window.somefunc'>'
          if (myurl.getPath().startsWith("/dev/set")) {
            Uri uri = Uri.parse(url);
            return _devMode(uri, true);
          }
          else if (myurl.getPath().startsWith("/dev/get")) {
            Uri uri = Uri.parse(url);
            return _devMode(uri, false);
          }
        }
        else {
          // The lookup and the file read both happen under _mutex, so a sync cannot swap the map
          // or the path midway through.
          synchronized (_mutex) {
            try {
              JSONObject entry = _cacheData.get(url);
              if (entry == null) {
                return null;
              }
              String encoding = entry.getString("encoding");
              String mimeType = entry.getString("mimeType");
              File file = new File(_cachePath, entry.getString("fileName"));
              if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // The whole file is buffered in memory before the response is built from it.
                int size = (int)file.length();
                byte[] data = new byte[size];
                fis.read(data);
                fis.close();
                Logger.debug(_tag, "Serving cached resource: " + url);
                return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
              }
            }
            catch (JSONException e) 
            {
              Logger.error(_tag, e);
            }
            catch (IOException e) 
            {
              Logger.error(_tag, e);
            }
          }
        }          
      }
      catch (MalformedURLException e)
      {
        Logger.error(_tag, e);
      }

      return null; 
    }

    @Override 
    public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) { 
      // Delegates to the String overload, so only the URL decides; the method and headers are not
      // looked at.
      return shouldInterceptRequest(view, request.getUrl().toString());
    }

    /**
     * Wraps jsonData in the text "callback (json)". Example: callback cb with {"result":true}
     * gives cb ({"result":true}). A missing callback parameter gives the text null as the function
     * name.
     */
    private WebResourceResponse _createJsonResponse(int code, String jsonData, String callback)
    {
      String response = String.format("%s (%s)", callback, jsonData);
      return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))));
    }

    private WebResourceResponse _createErrorResponse(int code, String message, String callback)
    {
      // JSONObject.quote escapes the message into a JSON string literal, so quotes in it cannot
      // break the object.
      String jsonData = String.format("{ \"result\": false, \"message\": %s }", JSONObject.quote(message));
      return _createJsonResponse(code, jsonData, callback);
    }

    /**
     * Reads the id parameter as a JSON array text such as ["p1","p2"]. An empty array or
     * unparsable text gets an error with 422, and a null inventory result gets one with 500.
     */
    private WebResourceResponse _productInformation(Uri uri) 
    { 
      String callback = uri.getQueryParameter("callback");
      
      try 
      {
        JSONArray jsonIds = new JSONArray(uri.getQueryParameter("id"));
        if (jsonIds.length() > 0)
        {
          List<String> ids = new ArrayList<>();
          for (int i = 0; i < jsonIds.length(); ++i) {
            ids.add(jsonIds.getString(i));
          }

          JSONArray purchasesArray = InAppPurchase.instance().getProductInformation(ids);
          if (purchasesArray != null)
          {
            String response = String.format("%s (%s)", callback, purchasesArray.toString());
            return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))));  
          }
          else
          {
            return _createErrorResponse(500, "Inventory error", callback);     
          }
        }
        else 
        {
          return _createErrorResponse(422, "Missing 'ids' parameter", callback);           
        }
      } 
      catch (JSONException e) 
      {
        Logger.error(_tag, e.toString());
        return _createErrorResponse(422, "Not well-formed request", callback);        
      }
    }

    /**
     * Blocks the calling thread on a latch until the purchase listener counts it down. If
     * purchaseProduct returns false, the wait is skipped and a purchase error is returned.
     */
    private WebResourceResponse _purchaseProduct(Uri uri)
    {
      String callback = uri.getQueryParameter("callback");
      final String id = uri.getQueryParameter("id");
      if (id == null || id.length() == 0)
      {
        return _createErrorResponse(422, "Missing 'id' parameter", callback);      
      }
      
      CountDownLatch doneSignal = new CountDownLatch(1);
      final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
      if (!InAppPurchase.instance().purchaseProduct(id, new InAppPurchase.OnPurchaseFinishedListener() {
          public void onPurchaseFinished(InAppPurchase.IapResult localResult) {
            result.copy(localResult);
            doneSignal.countDown();
          }        
        }))
      {
        return _createErrorResponse(500, "Purchase error", callback);
      }

      try 
      {
        doneSignal.await(); 
      }
      catch (InterruptedException e) 
      {
        Logger.error(_tag, e);
        return _createErrorResponse(500, "Purchase error", callback);
      }
      
      // Purchase finished
      try 
      {
        JSONObject purchaseObj = new JSONObject();
        purchaseObj.put("result", result.success);
        if (result.success)
        {
          purchaseObj.put("receipt", result.token);
          // Putting null removes the key in org.json, so a success object carries no error key.
          purchaseObj.put("error", null);
        }
        else 
        {
          JSONObject errorObj = new JSONObject();
          errorObj.put("code", result.errorCode);
          errorObj.put("description", result.message);
          purchaseObj.put("receipt", "");
          purchaseObj.put("error", errorObj);
        }
    
        String response = String.format("%s (%s)", callback, purchaseObj.toString());
        return new WebResourceResponse("application/json", "utf-8", new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8"))));
      }
      catch (JSONException e)
      {
        Logger.error(_tag, e);
        return _createErrorResponse(500, "Purchase data error", callback);
      }
    }
  
    /**
     * cache with set clears the native URL cache, and cache with get lists the synced entries.
     * logs passes the query parameters to the native log reader, and purchases resets purchase
     * state. Only cache depends on set or get. Example: /dev/get?action=cache&callback=f returns f
     * ([...entries]).
     */
    private WebResourceResponse _devMode (Uri uri, boolean actionSet) 
    {
      String callback = uri.getQueryParameter("callback");
      String action = uri.getQueryParameter("action");
      if (action == null || action.length() == 0) {
        return _createErrorResponse(422, "Missing 'action' parameter", callback);
      }

      if (action.equals("cache")) {
        if (actionSet) {
          BradeRoSdkLib.UrlCacheManagerClear();
          return _createJsonResponse(200, "{ \"result\": true }", callback);
        }
        else {
          synchronized (_mutex) {
            // The entries are copied into the array under _mutex, so a concurrent sync cannot
            // change them while they are read.
            JSONArray array = new JSONArray(_cacheData.values());
            return _createJsonResponse(200, array.toString(), callback);
          }
        }
      }
      else if (action.equals("logs")) {
        try {
          JSONObject params = new JSONObject();
          // Every query parameter, callback and action included, becomes a string property; a
          // repeated name keeps only its first value.
          Set<String> paramNames = uri.getQueryParameterNames();
          for (String name : paramNames)
            params.put(name, uri.getQueryParameter(name));
          return _createJsonResponse(200, BradeRoSdkLib.LoggerGetLogs(params.toString()), callback);
        }
        catch (JSONException e) 
        {
          return _createErrorResponse(500, "Error parsing query parameters", callback);
        }
      }
      else if (action.equals("purchases")) {
        InAppPurchase.instance().resetPurchases();
        return _createJsonResponse(200, "{ \"result\": true }", callback);
      }
      else {
        return _createErrorResponse(422, String.format("Unknown action %s", action), callback);
      }
    }
  };

  ////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  WebChromeClient object
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private class GhSdkWebChromeClient extends WebChromeClient 
  {
    private static final String _tag = "ghsdk-web-chrome-client-java";

    private String _title = null;

    public GhSdkWebChromeClient(String title) {
      _title = title;
    }

    /**
     * Returns true to take over the alert. The page's script waits until Ok confirms the result,
     * and the dialog cannot be cancelled any other way.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
      new AlertDialog.Builder(_activity)
        .setTitle(_title)
        .setMessage(message)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }
        })
        .setCancelable(false)
        .create()
        .show();
      return true;
    }
  };

  ////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  Javascript interface
  //
  ////////////////////////////////////////////////////////////////////////////////////////////////
  final class GhSdkJsInterface
  {
    private static final String _tag = "ghsdk-js-interface-java";

    private WebViewController _wvCtrl;

    GhSdkJsInterface(WebViewController wvCtrl) {
      _wvCtrl = wvCtrl;
    }

    /**
     * valid stays false unless the text, the numeric callbackId and the payload object all parsed.
     */
    private class JSParams {
      public boolean valid = false;
      public long callbackId = -1;
      public JSONObject payload = null;
    };

    /**
     * A missing piece makes the result invalid and is logged; the caller then returns without a
     * reply, since there is no id to dispatch to. Example: {"callbackId":2,"payload":{}} is valid,
     * while {"callbackId":"x"} fails at getLong.
     */
    private JSParams _processJSParams(String json, String function)
    {
      JSParams jsParams = new JSParams();

      JSONObject jsonObject;
      try {
        jsonObject = new JSONObject(json);
      } catch (JSONException e) {
        Logger.fatal(_tag, "_processJSParams: stringified JSON parameter is not a stringified JSON object. Callback for 'bradero." + function + "()' cannot be dispatched");
        return jsParams;
      }

      long callbackId;      
      try {
        callbackId = jsonObject.getLong("callbackId");        
      } catch (JSONException e) {
        Logger.fatal(_tag, "_processJSParams: stringified JSON object parameter does not contain 'callbackId' property or it is not a number. Callback for 'bradero." + function + "()' cannot be dispatched");
        return jsParams;
      }

      JSONObject payload;
      try {
        payload = jsonObject.getJSONObject("payload");        
      } catch (JSONException e) {
        Logger.fatal(_tag, "_processJSParams: stringified JSON object parameter does not contain 'payload' property or it is not an object. Callback for 'bradero." + function + "()' cannot be dispatched");
        return jsParams;
      }

      jsParams.valid = true;
      jsParams.callbackId = callbackId;
      jsParams.payload = payload;

      return jsParams;
    }

    /**
     * Turns JSONException into IllegalArgumentException, so callers handle every validation
     * failure in one catch.
     */
    private JSONObject _getJSONObject(JSONObject jsonObject, String key) 
    {
      try {
        return jsonObject.getJSONObject(key);        
      } catch (JSONException e) {
        throw new IllegalArgumentException("Cannot find '" + key + "' key or its value is not an object");        
      }
    }

    /**
     * Throws IllegalArgumentException for a missing key, and also for an empty value when
     * allowEmpty is false.
     */
    private String _getString(JSONObject jsonObject, String key, boolean allowEmpty) 
    {
      String strValue;
      try {
        strValue = jsonObject.getString(key);        
      } catch (JSONException e) {
        throw new IllegalArgumentException("Cannot find '" + key + "' key or its value is not a string");        
      }

      if (!allowEmpty && strValue.isEmpty()) {
        throw new IllegalArgumentException("Value for '" + key + "' key is an empty string");        
      }

      return strValue;
    }

    private JSONObject _createJSONError(int code, String description)
    {
      try {
        JSONObject jsonError = new JSONObject();
        jsonError.put("code", code);
        jsonError.put("description", description);
        return jsonError;
      }
      catch (JSONException e) {
        Logger.fatal(_tag, "_createJSONError: unreachable code (" + e + ")");
        return new JSONObject();
      }
    }   

    /**
     * The array text is spread into the JS callback's arguments, with null entries sent as JSON
     * null. Example: (null, obj) gives [null,{...}], so callback(error, result) receives a null
     * error.
     */
    private String _getCallbackParams(Object param1)
    {
      JSONArray params = new JSONArray();
      params.put(param1);
      return params.toString();
    }

    private String _getCallbackParams(Object param1, Object param2)
    {
      JSONArray params = new JSONArray();
      params.put(param1);
      params.put(param2);
      return params.toString();
    }

    /**
     * Each public wrapper checks its arguments, registers the callback under a rising id and calls
     * the matching underscore Java method with a stringified {callbackId, payload}. Every
     * injection replaces _internal, so callbacks still pending from before are dropped and ids
     * start again at 0.
     */
    @JavascriptInterface
    public void inject()
    {
      String js = new String();
      js += "if (!window.bradero) ";
      js += " window.bradero = {};";
      js += "bradero.jsApiVersion = '1.0';";
      js += "bradero.getProductInfo = function(productId, callback) {";
      js += "  if (!productId || !callback)";
      js += "    throw bradero.error('bradero.getProductInfo requires a product id and a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getProductInfo(";
      js += "      JSON.stringify({callbackId : callbackId, payload : {productId : productId}}));";
      js += "  return true;";
      js += "};";
      js += "bradero.purchase = function(productId, callback) {";
      js += "  if (!productId || !callback)";
      js += "    throw bradero.error('bradero.purchase requires a product id and a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._purchase(JSON.stringify({callbackId : callbackId, payload : {productId : productId}}));";
      js += "};";
      js += "bradero.isPrivacyOptionsFormRequired = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.isPrivacyOptionsFormRequired requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._isPrivacyOptionsFormRequired(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.showPrivacyOptionsForm = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.showPrivacyOptionsForm requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._showPrivacyOptionsForm(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.getConsentData = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.getConsentData requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getConsentData(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      // The account argument must be JSON text, because it is parsed here before sending; passing
      // an object fails in JSON.parse.
      js += "bradero.setAccount = function(account, callback) {";
      js += "  if (!account || !callback)";
      js += "    throw bradero.error('bradero.setAccount requires a account and a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._setAccount(";
      js += "      JSON.stringify({callbackId : callbackId, payload : {account : JSON.parse(account)}}));";
      js += "};";
      js += "bradero.getAccount = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.getAccount requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getAccount(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.clearAccount = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.clearAccount requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._clearAccount(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.getGHInfoHeaderData = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.getGHInfoHeaderData requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getGHInfoHeaderData(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.getCheckpointContext = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.getCheckpointContext requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getCheckpointContext(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero.getActionData = function(callback) {";
      js += "  if (!callback)";
      js += "    throw bradero.error('bradero.getActionData requires a callback.');";
      js += "  let callbackId = this._internal.registerCallback(callback);";
      js += "  bradero._getActionData(JSON.stringify({callbackId : callbackId, payload : {}}));";
      js += "};";
      js += "bradero._internal = {";
      js += "  nextCallbackId : 0,";
      js += "  callbackDict : {},";
      js += "  registerCallback : function(callback) {";
      js += "    this.callbackDict[this.nextCallbackId] = callback;";
      // Post-increment, so the first registered callback gets id 0 and the next one gets 1.
      js += "    return this.nextCallbackId++;";
      js += "  },";
      // dispatch deletes the entry before calling it, so each callback runs at most once and a
      // repeated id is ignored.
      js += "  dispatch : function(callbackId, params) {";
      js += "    let callback = this.callbackDict[callbackId];";
      js += "    if (callback) {";
      js += "      delete this.callbackDict[callbackId];";
      js += "      callback(...params);";
      js += "    }";
      js += "  }";
      js += "};";

      // The script is evaluated on the main thread through the handler
      final String injectedJs = js;
      _handler.post(() -> {
        _webView.evaluateJavascript(injectedJs, null);
      });
    }

    /**
     * The injected wrappers throw the string returned here when their arguments are missing.
     */
    @JavascriptInterface
    public String error(String message) 
    {
      return "SDK_JS_ERROR: " + message;
    }

    @JavascriptInterface
    public void log(String msg) 
    {
      Logger.debug(_tag, msg);
    }

    /**
     * Closes with kCancelled and code 0, replacing any result set earlier by unlock().
     */
    @JavascriptInterface
    public void cancel() 
    {
      _wvCtrl._close(kCancelled, 0, "");
    }

    @JavascriptInterface
    public void failed(int code) 
    {
      // Closes with kFailed and the page's code; canProceed is then true only when the session is
      // not blocked.
      _wvCtrl._close(kFailed, code, "");
    }

    @JavascriptInterface
    public void done(String msg) 
    {
      // Closes with success, passing the page's message as the result data.
      _wvCtrl._close(kSucceeded, 0, msg);
    }

    /**
     * Marks the choice under _mutex first, so a SHOW_CLOSE_BUTTON that runs later sees it and does
     * nothing. The show or hide itself runs on the main thread.
     */
    @JavascriptInterface
    public void closeButton(String value)
    {
      Bundle b = new Bundle();
      b.putString("conf", value);
      synchronized (_mutex) {
        _wvCtrl._closeButtonChangedByJs = true;          
      }
      _wvCtrl._handler.sendMessage(_wvCtrl._handler.obtainMessage(CHANGE_CLOSE_BUTTON, b));
    }

    /**
     * Expects a JSON array of {name, value} objects. Repeated names keep the last value, and a bad
     * item stops the loop but keeps the items before it. Example: [{"name":"a","value":"1"}] adds
     * a=1.
     */
    @JavascriptInterface
    public void setGlobalIdConfiguration(String value) {
      try {
        JSONArray jsonArray = new JSONArray(value);
        for(int i=0; i < jsonArray.length(); i++) {
          JSONObject jsonObj = jsonArray.getJSONObject(i);
          _wvCtrl._idsForGlobalId.put(jsonObj.getString("name"), jsonObj.getString("value"));
        }
      }
      catch (JSONException e) { 
        Logger.error(_tag, "setGlobalIdConfiguration: " + e.getMessage());
      }
    }

    /**
     * Stores a success result without closing. The next close by button, back key or closeWebview
     * reports it.
     */
    @JavascriptInterface
    public void unlock(String msg)
    {
      _wvCtrl._setUnlockConfiguration(kSucceeded, 0, msg);
    }

    @JavascriptInterface
    public void closeWebview()
    {
      _wvCtrl._close();      
    }

    /**
     * Looks up one product synchronously on the bridge thread. Bad arguments reply with code 1;
     * otherwise the reply is (null, products), and a null lookup result is sent as JSON null.
     */
    @JavascriptInterface
    public void _getProductInfo(String json)
    {
      Logger.debug(_tag, "_getProductInfo: called");

      JSParams jsParams = _processJSParams(json, "getProductInfo");
      if (!jsParams.valid) {
        return;
      }

      String productId;
      try {
        productId = _getString(jsParams.payload, "productId", false);
      }
      catch (IllegalArgumentException e) {
        String error = "'bradero.getProductInfo()' expects a 'productId' non-empty string as a parameter. " +
                       "More info: " + e.getMessage();
        Logger.error(_tag, "_getProductInfo: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(1, error), null), "getProductInfo");
        return;
      }
      List<String> ids = new ArrayList<>();
      ids.add(productId);

      JSONArray jsonProducts = InAppPurchase.instance().getProductInformation(ids);
      _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null, jsonProducts), "getProductInfo");
      return; 
    }

    /**
     * Blocks the bridge thread until the purchase listener fires. Code 1 means bad arguments, and
     * code 2 means the purchase could not start or the wait was interrupted. On a failed purchase
     * the reply uses the store's own code and message; on success it is (null, {result, receipt}).
     */
    @JavascriptInterface
    public void _purchase(String json)
    {
      Logger.debug(_tag, "_purchase: called");

      JSParams jsParams = _processJSParams(json, "purchase");
      if (!jsParams.valid) {
        return;
      }

      String productId;
      try {
        productId = _getString(jsParams.payload, "productId", false);
      }
      catch (IllegalArgumentException e) {
        String error = "'bradero.purchase()' expects a 'productId' non-empty string as a parameter. " +
                       "More info: " + e.getMessage();
        Logger.error(_tag, "_purchase: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(1, error), null), "purchase");
        return;
      }

      // Time to perform the purchase
      CountDownLatch doneSignal = new CountDownLatch(1);
      final InAppPurchase.IapResult result = new InAppPurchase.IapResult();
      if (!InAppPurchase.instance().purchaseProduct(productId, new InAppPurchase.OnPurchaseFinishedListener() {
            public void onPurchaseFinished(InAppPurchase.IapResult localResult) {
              result.copy(localResult);
              doneSignal.countDown();
            }        
          }))
      {
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(2, "Purchase error"), null), "purchase");
        return;
      }

      try 
      {
        doneSignal.await(); 
      }
      catch (InterruptedException e)
      {
        Logger.error(_tag, e);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(2, "Purchase error"), null), "purchase");
        return;
      }
      
      // Purchase finished
      if (!result.success) {
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(result.errorCode, result.message), null), "purchase");
        return;
      }

      try 
      {
        JSONObject jsonPurchaseResult = new JSONObject();
        jsonPurchaseResult.put("result", result.success);
        jsonPurchaseResult.put("receipt", result.token);
        jsonPurchaseResult.put("error", null);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null, jsonPurchaseResult), "purchase");
        return;
      }
      catch (JSONException e)
      {
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(result.errorCode, result.message), null), "purchase");
        return;
      }
    }

    /**
     * Replies with a single boolean argument taken from UMP.instance().
     */
    @JavascriptInterface
    public void _isPrivacyOptionsFormRequired(String json)
    {
      Logger.debug(_tag, "_isPrivacyOptionsFormRequired: called");
      
      JSParams jsParams = _processJSParams(json, "isPrivacyOptionsFormRequired");
      if (!jsParams.valid) {
        return;
      }

      boolean required = UMP.instance().isPrivacyOptionsFormRequired();
      Logger.debug(_tag, "_isPrivacyOptionsFormRequired: required: " + required);

      _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(required), "isPrivacyOptionsFormRequired");
    }
    
    /**
     * The form is shown from the main thread, and the reply comes when its completion listener
     * fires. Any result other than Success replies with code 42; success replies with a single
     * null argument.
     */
    @JavascriptInterface
    public void _showPrivacyOptionsForm(String json)
    {
      Logger.debug(_tag, "_showPrivacyOptionsForm: called");
      
      JSParams jsParams = _processJSParams(json, "showPrivacyOptionsForm");
      if (!jsParams.valid) {
        return;
      }

      new Handler(Looper.getMainLooper()).post(() -> {
        Logger.debug(_tag, "_showPrivacyOptionsForm: main thread");
        UMP.instance().showPrivacyOptionsForm((resultCode, payload) -> {          
          Logger.debug(_tag, "_showPrivacyOptionsForm:onCompleted: resultCode: " + resultCode);
          if (resultCode != Types.ResultCode.Success) {
            _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(42, "privacy options form error")), "showPrivacyOptionsForm");
            return;
          }
          _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null), "showPrivacyOptionsForm");
        });
      });
    }

    /**
     * Replies with the consent data object as the only argument.
     */
    @JavascriptInterface
    public void _getConsentData(String json)
    {
      Logger.debug(_tag, "_getConsentData: called");
      
      JSParams jsParams = _processJSParams(json, "getConsentData");
      if (!jsParams.valid) {
        return;
      }

      JSONObject jsonConsentData = UMP.instance().getJSONConsentData();

      _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(jsonConsentData), "getConsentData");
    }

    /**
     * payload.account needs non-empty id, accessToken and refreshToken strings; bad input replies
     * with code 43. Because && short-circuits, a page off the opened origin gets code 44 without
     * native code being reached, as does a native refusal.
     */
    @JavascriptInterface
    public void _setAccount(String json)
    {
      Logger.debug(_tag, "_setAccount: called");

      JSParams jsParams = _processJSParams(json, "setAccount");
      if (!jsParams.valid) {
        return;
      }

      JSONObject jsonAccount;
      String id;
      String accessToken;
      String refreshToken;
      try {
        jsonAccount = _getJSONObject(jsParams.payload, "account");
        id = _getString(jsonAccount, "id", false);
        accessToken = _getString(jsonAccount, "accessToken", false);
        refreshToken = _getString(jsonAccount, "refreshToken", false);
      }
      catch (IllegalArgumentException e) {
        String error = "'bradero.setAccount()' expects an 'account' stringified JSON object " + 
                       "containing 'id', 'accessToken', and 'refreshToken' non-empty string " + 
                       "properties as a parameter. More info: " + e.getMessage();
        Logger.error(_tag, "_setAccount: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(43, error)), "setAccount");
        return;
      }

      Logger.debug(_tag, "_setAccount: id = " + id);
      // Tokens are secrets: only their presence is logged
      Logger.debug(_tag, "_setAccount: accessToken = (hidden)");
      Logger.debug(_tag, "_setAccount: refreshToken = (hidden)");

      boolean accountSet = _wvCtrl._isPageOnOpenedOrigin() && _wvCtrl._cxxSetAccount(id, accessToken, refreshToken);
      if (!accountSet) {
        String error = "could not set the account because it is not valid";
        Logger.error(_tag, "_setAccount: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(44, error)), "setAccount");
        return;
      }

      _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null), "setAccount");
    }

    @JavascriptInterface
    public void _getAccount(String json)
    {
      Logger.debug(_tag, "_getAccount: called");
    
      JSParams jsParams = _processJSParams(json, "getAccount");
      if (!jsParams.valid) {
        return;
      }

      // Off the opened origin, the native store is not asked and the page gets the same code 45 as
      // when there is no account.
      Map<String, Object> mapAccount = _wvCtrl._isPageOnOpenedOrigin() ? _wvCtrl._cxxGetAccount() : null;
      if (mapAccount == null) {
        String error = "there is no account";
        Logger.error(_tag, "_getAccount: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(45, error), null), "getAccount");
        return;
      }

      // Values are copied under fixed keys; a missing one is null, and put then leaves that key
      // out.
      try {
        JSONObject jsonAccount = new JSONObject();
        jsonAccount.put("id", mapAccount.get("id"));
        jsonAccount.put("accessToken", mapAccount.get("accessToken"));
        jsonAccount.put("refreshToken", mapAccount.get("refreshToken"));
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null, jsonAccount), "getAccount");
      }
      catch (JSONException e) {
        String error = "there is no account (got invalid map from JNI)";
        Logger.error(_tag, "_getAccount: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(45, error), null), "getAccount");
      }
    }

    @JavascriptInterface
    public void _clearAccount(String json)
    {
      Logger.debug(_tag, "_clearAccount: called");
    
      JSParams jsParams = _processJSParams(json, "clearAccount");
      if (!jsParams.valid) {
        return;
      }

      // A page off the opened origin and a failed native clear both reply with code 45.
      boolean accountCleared = _wvCtrl._isPageOnOpenedOrigin() && _wvCtrl._cxxClearAccount();
      if (!accountCleared) {
        String error = "there is no account";
        Logger.error(_tag, "_clearAccount: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(45, error)), "clearAccount");
        return;
      }

      _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null), "clearAccount");
    }

    /**
     * Replies (null, {data}) with the native header text; unlike the account calls, it has no
     * origin check.
     */
    @JavascriptInterface
    public void _getGHInfoHeaderData(String json)
    {
      Logger.debug(_tag, "_getGHInfoHeaderData: called");
    
      JSParams jsParams = _processJSParams(json, "getGHInfoHeaderData");
      if (!jsParams.valid) {
        return;
      }

      try {
        String ghInfoHeaderData = _wvCtrl._cxxGetGHInfoHeader();
        JSONObject jsonGHInfoHeader = new JSONObject();
        jsonGHInfoHeader.put("data", ghInfoHeaderData);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(null, jsonGHInfoHeader), "getGHInfoHeaderData");
      }
      catch (JSONException e) {
        String error = "invalid bradero info header. More info: " + e.getMessage();
        Logger.error(_tag, "_getGHInfoHeaderData: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(_createJSONError(46, error), null), "getGHInfoHeaderData");
        return;
      }
    }

    /**
     * An empty context becomes {}. Text that is not a JSON object is logged and replaced by an
     * empty object, so the page gets an object in either case.
     */
    @JavascriptInterface
    public void _getCheckpointContext(String json)
    {
      Logger.debug(_tag, "_getCheckpointContext: called");

      JSParams jsParams = _processJSParams(json, "getCheckpointContext");
      if (!jsParams.valid) {
        return;
      }

      String checkpointContext = _wvCtrl._checkpointContext;
      if (checkpointContext.isEmpty())
        checkpointContext = "{}";

      try {
        JSONObject jsonCheckpointContext = new JSONObject(checkpointContext);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(jsonCheckpointContext), "getCheckpointContext");
      }
      catch (JSONException e) {
        String error = "invalid checkpoint context object. Returning an empty object. " +
                       "More info: " + e.getMessage();
        Logger.error(_tag, "_getCheckpointContext: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(new JSONObject()), "getCheckpointContext");
      }
    }

    /**
     * Handles the action data string set by navigate in the same way that _getCheckpointContext
     * handles the context.
     */
    @JavascriptInterface
    public void _getActionData(String json)
    {
      Logger.debug(_tag, "_getActionData: called");
    
      JSParams jsParams = _processJSParams(json, "getActionData");
      if (!jsParams.valid) {
        return;
      }

      String actionData = _wvCtrl._actionData;
      if (actionData.isEmpty())
        actionData = "{}";

      try {
        JSONObject jsonActionData = new JSONObject(actionData);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(jsonActionData), "getActionData");
      }
      catch (JSONException e) {
        String error = "invalid action data object. Returning an empty object. " +
                       "More info: " + e.getMessage();
        Logger.error(_tag, "_getActionData: " + error);
        _wvCtrl.dispatchCallback(jsParams.callbackId, _getCallbackParams(new JSONObject()), "getActionData");
      }
    }
  };

  /**
   * Implemented in native code and called from the bridge thread. The three account methods are
   * reached only after _isPageOnOpenedOrigin passes.
   */
  public native boolean _cxxSetAccount(String id, String accessToken, String refreshToken);
  public native Map<String, Object> _cxxGetAccount();
  public native boolean _cxxClearAccount();
  public native String _cxxGetGHInfoHeader();
}
