/*
 * Hosts the app's web content in a WebView and routes links by host: a URL whose host matches the
 * host of the url resource loads in place, and any other URL goes to an external ACTION_VIEW
 * activity. onCreate picks the start URL from the launching intent, optionally appends a map
 * anchor, sets up the WebView and its two clients, and shows a splash dialog. The first finished
 * or failed page load dismisses the splash. Page progress drives both the inline progress bar and
 * the splash bar, later ACTION_OPEN_URL intents go through onOpenUrl, and every onResume renews
 * push registration.
 */
package com.lannoren.rpandbfuneralhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lannoren.rpandbfuneralhome.c2dm.DeviceRegistrar;
import com.google.android.c2dm.C2DMessaging;

public class WebAppActivity extends Activity {
  private static final String TAG = "com.lannoren.android.newname.WebAppActivity";
  private static final int DIALOG_SPLASH = 1;
  /**
   * Extra keys and action read in onCreate and onNewIntent: EXTRA_OPEN_URL names a page to open,
   * and EXTRA_SHOW_MAP adds the map anchor.
   */
  public static final String EXTRA_OPEN_URL = "open_url";
  public static final String EXTRA_SHOW_MAP = "show_map";
  public static final String ACTION_OPEN_URL =
      WebAppActivity.class.getPackage().getName() + ".action_open_url";
  /**
   * Fragment appended to the start URL when EXTRA_SHOW_MAP is true, so the page opens at that
   * anchor.
   */
  private static final String MAP_ANCHOR = "#poi-map_306452";
  private WebView webview;
  /**
   * firstRun gates the splash in onCreate; dialogVisible records that the splash is still up, so
   * onPageFinished dismisses it only once.
   */
  private boolean firstRun = true;
  private boolean dialogVisible = false;
  private ProgressBar progress;
  private ProgressBar mSplashProgress;
  /**
   * Start URL chosen in onCreate and loaded once at its end.
   */
  private String url;

  /**
   * Null or empty input is ignored; a same-host URL replaces the current page, and any other host
   * goes to openExternally and leaves the WebView unchanged. Relies on webview, which onCreate
   * assigns.
   */
  public void onOpenUrl(String url) {
    if (!TextUtils.isEmpty(url)) {
      if (isAppUrl(url)) {
        webview.loadUrl(url);
      } else {
        openExternally(url);
      }
    }
  }

  /**
   * Compares only hosts, case-insensitively, ignoring scheme, port and path; a URL with no host,
   * such as a relative path or a mailto: link, gives false.
   */
  private boolean isAppUrl(String url) {
    String host = Uri.parse(url).getHost();
    String appHost = Uri.parse(getString(R.string.url)).getHost();
    return host != null && appHost != null && appHost.equalsIgnoreCase(host);
  }

  /**
   * If no activity handles ACTION_VIEW for the URL, the failure is only logged and the caller gets
   * no signal.
   */
  private void openExternally(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "No activity to open " + url);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Any other action delivered to the running activity is ignored; setIntent is not called, so
    // getIntent() keeps returning the launching intent.
    if (ACTION_OPEN_URL.equals(intent.getAction())) {
      onOpenUrl(intent.getStringExtra(EXTRA_OPEN_URL));
    }
  }

  /**
   * Takes a View so it can serve as a layout onClick handler.
   */
  public void handleInformation(View v) {
      startActivity(new Intent(this, AppActivity.class));
  }

  @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // firstRun starts true on every new instance, so each onCreate shows the splash;
        // onCreateDialog builds it.
        if (firstRun) {
            showDialog(DIALOG_SPLASH);
            firstRun = false;
            dialogVisible = true;
        }
        // With no extra, the url resource formatted with viewuid is used. A same-host extra is
        // used as it is. For a foreign extra, the external viewer opens it while the WebView still
        // loads the default page.
        String extraUrl = getIntent().getStringExtra(EXTRA_OPEN_URL);
        if (TextUtils.isEmpty(extraUrl)) {
          url = getString(R.string.url, getString(R.string.viewuid));
        } else if (isAppUrl(extraUrl)) {
          url = extraUrl;
        } else {
          url = getString(R.string.url, getString(R.string.viewuid));
          openExternally(extraUrl);
        }
        // Applied whichever branch chose the URL.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_MAP, false)) {
          url = url + MAP_ANCHOR;
        }
        webview = findViewById(R.id.webview);
        // JavaScript popups and multiple-window support are what make onCreateWindow below get
        // called; file access and password saving are off, and geolocation is on so pages can
        // raise the prompt handled below.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        progress = findViewById(R.id.progress);

        webview.setWebChromeClient(new WebChromeClient() {
          // Forwards each progress value, 0 to 100, to changeProgress.
          public void onProgressChanged(WebView view, int progress) {
              changeProgress(progress);
          }

          // Asks the user for each request; the final false passed to invoke means the answer is
          // not retained, so a later request prompts again.
          public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback grantCallback) {
              Log.i(TAG, "::onGeolocationPermissionsShowPrompt:origin = " + origin);

              AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
              builder.setTitle(R.string.locations);
              builder.setMessage(R.string.application_want_to_know_your_location)
         		  .setCancelable(true)
         		  .setPositiveButton(R.string.share_location, new DialogInterface.OnClickListener() {
         		      public void onClick(DialogInterface dialog, int id) {
         		        grantCallback.invoke(origin, true, false);
         		      }
         		  })
         		  .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
         		      public void onClick(DialogInterface dialog, int id) {
         		          grantCallback.invoke(origin, false, false);
         		      }
         		  });
        	  AlertDialog alert = builder.create();
        	  alert.setOwnerActivity(WebAppActivity.this);
        	  alert.show();
          }

          // Serves window.open: builds a title-less dialog with its own WebView, hands that view
          // back through the WebViewTransport in resultMsg, and sends the message so the new page
          // loads there. Returning true reports that the window was created.
          public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            Log.i("webview", "new window");
            final Dialog dialog = new Dialog(WebAppActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.dialog_popup, null);
            WebView wv = content.findViewById(R.id.webview);
            ImageButton close = content.findViewById(android.R.id.button1);
            close.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                dialog.cancel();
              }
            });
            // Links inside the popup load in the popup itself whatever their host, unlike the main
            // WebView.
            wv.setWebViewClient(new WebViewClient() {
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
              }
            });
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.setWebChromeClient(new WebChromeClient() {
              @Override
              public void onCloseWindow(WebView window) {
                dialog.cancel();
                super.onCloseWindow(window);
              }

            });
            dialog.setContentView(content);
            // The transport must hold the new WebView before sendToTarget, or the popup content
            // has nowhere to load.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(wv);
            resultMsg.sendToTarget();
            dialog.show();
            return true;
          }

          public void onCloseWindow(WebView window) {
            Log.i("webview", "close window");
            super.onCloseWindow(window);
          }
        });

        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Uri appUri = Uri.parse(getString(R.string.url));
                boolean ret;

                // Returning false lets the WebView load same-host pages itself; true cancels the
                // in-page load after handing the URL out. Unlike isAppUrl, this comparison is
                // case-sensitive.
                if (appUri.getHost().equals(uri.getHost())) {
                    ret = false;
                } else {
                    openExternally(url);
                    ret = true;
                }

                return ret;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                // Only the first finished page dismisses the splash; later navigations skip this.
                if (dialogVisible) {
                    dismissDialog(DIALOG_SPLASH);
                    dialogVisible = false;
                }
                super.onPageFinished(view, url);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error also closes the splash so the user is not left behind it.
                dismissDialog(DIALOG_SPLASH);
                dialogVisible = false;
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        webview.loadUrl(url);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the dialog the first time showDialog asks for an id; an unknown id yields null.
        // The splash cannot be cancelled, so only a finished or failed load removes it, and
        // mSplashProgress keeps its bar for changeProgress.
        Dialog d = null;
        switch(id) {
            case DIALOG_SPLASH: {
                d = new Dialog(WebAppActivity.this, R.style.Theme_Splash);
                d.setContentView(R.layout.splash);
                d.setCancelable(false);
                mSplashProgress = d.findViewById(android.R.id.progress);
                break;
            }
        }
        return d;
    }

    /**
     * Mirrors progress onto the splash bar when one exists. At 100 the inline bar hides, and a
     * lower value shows it again if it is hidden; for example, a new navigation reporting 10 after
     * 100 makes it visible.
     */
    private void changeProgress(int progress) {
      this.progress.setProgress(progress);
      if (mSplashProgress != null) {
        mSplashProgress.setProgress(progress);
      }
      if (progress >= 100) {
        this.progress.setVisibility(View.INVISIBLE);
      } else if (!this.progress.isShown()) {
          this.progress.setVisibility(View.VISIBLE);
      }
    }
    @Override
	protected void onResume() {
		super.onResume();
        // With a stored id, the id is re-sent to the app server on each resume; otherwise a fresh
        // C2DM registration is requested, whose id reaches the receiver's onRegistered.
        String regId = C2DMessaging.getRegistrationId(this);
        if (regId != null && !"".equals(regId)) {
            DeviceRegistrar.registerWithServer(this, regId);
        } else {
            C2DMessaging.register(this, DeviceRegistrar.SENDER_ID);
        }
	}
}
