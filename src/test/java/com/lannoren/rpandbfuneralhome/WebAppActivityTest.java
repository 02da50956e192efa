/*
 * Drives WebAppActivity under Robolectric and checks what a user meets: the splash dialog over the
 * site load, the progress bar, which links stay in the WebView and which go to an outside
 * ACTION_VIEW activity, popups and location prompts as dialogs, URLs passed at launch or later,
 * and the information screen. Each test launches a fresh activity from the manifest's launcher
 * intent. It then calls the WebView's clients directly, since Robolectric's WebView fires none of
 * them itself. Dialogs are found through ShadowDialog.getLatestDialog, so each check reads it
 * right after the step that should open one.
 */
package com.lannoren.rpandbfuneralhome;

import static com.lannoren.rpandbfuneralhome.Host.SITE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lannoren.rpandbfuneralhome.c2dm.LauncherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {
    @Test
    public void launchShowsSplashThenSiteWithProgress() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals(SITE, Host.web(activity).getLastLoadedUrl());
        // Expects password saving in the WebView to be turned off.
        assertFalse(Host.webview(activity).getSettings().getSavePassword());

        WebChromeClient chrome = Host.web(activity).getWebChromeClient();
        View progress = activity.findViewById(R.id.progress);
        // A value of 100 hides the bar while keeping its layout space, and 30 shows it again, so
        // the bar must follow each call rather than only appear once.
        chrome.onProgressChanged(Host.webview(activity), 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        chrome.onProgressChanged(Host.webview(activity), 30);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Finishing the page by hand must dismiss the splash that was shown at launch.
        Host.web(activity).getWebViewClient().onPageFinished(Host.webview(activity), SITE);
        assertFalse(splash.isShowing());
    }

    @Test
    public void splashClosesWhenThePageFails() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        // A load error must close the splash as well, or the user would be left behind it with no
        // page.
        Host.web(activity).getWebViewClient().onReceivedError(Host.webview(activity),
            WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ownHostStaysOtherHostOpensOutside() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        WebViewClient client = Host.web(activity).getWebViewClient();
        // False keeps a link to the site's own host inside the WebView; true means the app took
        // the URL and sent it to another activity.
        assertFalse(client.shouldOverrideUrlLoading(Host.webview(activity), SITE + "obituaries"));
        assertTrue(client.shouldOverrideUrlLoading(Host.webview(activity), "http://maps.example/place"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://maps.example/place", outside.getDataString());
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so for the unknown scheme the call must still return true without that exception
        // escaping.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(Host.webview(activity), "unknown-scheme:place"));
    }

    @Test
    public void popupWindowIsADialogThatCloses() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        WebView webview = Host.webview(activity);
        // onCreateWindow hands the new WebView back through a WebViewTransport carried in a
        // Message, and the message needs a handler on the main looper.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webview.new WebViewTransport();
        assertTrue(Host.web(activity).getWebChromeClient().onCreateWindow(webview, false, true, message));
        // The activity must have placed a WebView in the transport before returning.
        assertNotNull(((WebView.WebViewTransport) message.obj).getWebView());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // button1 is the dialog's positive button, and clicking it must dismiss the popup.
        popup.findViewById(android.R.id.button1).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void locationPromptShareGrantsDeclineRefuses() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        List<Boolean> answers = new ArrayList<>();
        WebChromeClient chrome = Host.web(activity).getWebChromeClient();
        // The prompt is raised twice, once for each button, and the callback records each allow
        // flag in order, so the expected list is true then false.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(allow));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Idling the main looper runs any posted click handling before the next prompt
            // replaces the latest dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void openUrlAtLaunchAndWhileOpen() {
        // With EXTRA_SHOW_MAP set, the loaded URL is the given one with a fixed map anchor
        // appended.
        WebAppActivity mapped = Host.launch(new Intent().putExtra(WebAppActivity.EXTRA_OPEN_URL, SITE + "news")
            .putExtra(WebAppActivity.EXTRA_SHOW_MAP, true)).get();
        assertEquals(SITE + "news#poi-map_306452", Host.web(mapped).getLastLoadedUrl());

        // A URL on another host at launch still loads the start page, and that URL goes to an
        // outside ACTION_VIEW activity instead.
        WebAppActivity other = Host.launch(new Intent()
            .putExtra(WebAppActivity.EXTRA_OPEN_URL, "http://other.example/a")).get();
        assertEquals(SITE, Host.web(other).getLastLoadedUrl());
        assertEquals("http://other.example/a", shadowOf(other).getNextStartedActivity().getDataString());

        // newIntent reaches the activity that is already running, as LauncherUtils' SINGLE_TOP
        // intent does. A URL on the app's own host replaces the page; another host leaves the page
        // as it is and opens outside.
        ActivityController<WebAppActivity> open = Host.launch(new Intent());
        open.newIntent(LauncherUtils.getLaunchIntent(open.get(), SITE + "events"));
        assertEquals(SITE + "events", Host.web(open.get()).getLastLoadedUrl());
        open.newIntent(LauncherUtils.getLaunchIntent(open.get(), "http://other.example/b"));
        assertEquals(SITE + "events", Host.web(open.get()).getLastLoadedUrl());
        assertEquals("http://other.example/b", shadowOf(open.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void informationButtonOpensInformationScreen() {
        WebAppActivity activity = Host.launch(new Intent()).get();
        ((ViewGroup) Host.webview(activity).getParent()).getChildAt(2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into an AppActivity. The test checks that it shows
        // label_info as its first content view and title_activity_container as its title.
        AppActivity info = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        TextView label = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(info.getString(R.string.label_info), label.getText().toString());
        assertEquals(info.getString(R.string.title_activity_container), info.getTitle().toString());
    }
}
