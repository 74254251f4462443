/*
 * Tests MainActivity's WebView console under Robolectric. The RecordingWebView shadow keeps every
 * loadUrl call, so the javascript: calls the activity makes into the page can be checked in order.
 * Before each test, open builds the activity with an operatorurl extra and collects the WebView,
 * its recorded list, the "hcandroid" JavaScript interface and the NotificationManager. Tests then
 * call the bridge the way the page would, and check notification 320, back handling, logout
 * navigation and the pause and resume messages.
 */
package net.ixtavo.ixtavo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest
{
    /** Keeps every URL the activity loads, scripts included, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * There is one shadow per WebView, so this list holds only the URLs of the WebView in the
         * activity under test.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url)
        {
            loaded.add(url);
            // Delegating to the parent keeps ShadowWebView's last loaded URL current, which the
            // back and override tests read.
            super.loadUrl(url);
        }
    }

    private static final String URL = "https://op.chatservice.example/moperator.php?session=abc";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private List<String> loaded;
    private MainActivity.JsObject bridge;
    private NotificationManager notifications;

    @Before
    public void open()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("operatorurl", URL);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.activity_main_webview);
        loaded = ((RecordingWebView) Shadow.extract(webView)).loaded;
        // This is the object the activity registered with addJavascriptInterface under
        // "hcandroid". Casting it to JsObject lets tests call its methods directly, without a
        // page.
        bridge = (MainActivity.JsObject) shadowOf(webView).getJavascriptInterface("hcandroid");
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String script(String call)
    {
        // The catch swallows the error a page without hcoperator would raise. For example,
        // script("openchat") gives "javascript:try{hcoperator.openchat();}catch(e){}".
        return "javascript:try{hcoperator." + call + "();}catch(e){}";
    }

    @Test
    public void loadsTheOperatorConsoleWithTheBridge()
    {
        // The console URL is loaded first, and window_foreground follows from the resume step
        // inside setup().
        assertEquals(Arrays.asList(URL, script("window_foreground")), loaded);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        // Returning true means the client handles the URL itself, and the last loaded URL shows it
        // loads it in the same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://op.chatservice.example/chat.php"));
        assertEquals("https://op.chatservice.example/chat.php", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void chatNotificationIsShownUntilNoChatIsLeft()
    {
        // playSound posts notification 320 with the app name as title and new_message as text. The
        // argument's content is not checked.
        bridge.playSound("hello");
        Notification notification = shadowOf(notifications).getNotification(320);
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.new_message), notification.extras.getString(Notification.EXTRA_TEXT));
        // A count of 2 keeps the notification, and a count of 0 cancels it.
        bridge.chatCount(2);
        assertNotNull(shadowOf(notifications).getNotification(320));
        bridge.chatCount(0);
        assertNull(shadowOf(notifications).getNotification(320));
    }

    @Test
    public void playSoundOnlyPlaysTheNotificationSound()
    {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Without media info ShadowMediaPlayer rejects the data source, so every source gets empty
        // info. The create listener collects each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        bridge.playSoundOnly();
        // The first player created must have reached STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void backAsksToLogOutOnceLoggedInAndFinishesBefore()
    {
        // After login, back only asks the page for the logout dialog and keeps the activity open.
        bridge.login();
        activity.onBackPressed();
        assertEquals(script("logoutdialog"), shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // A fresh activity that was never told about a login finishes on back.
        MainActivity before = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("operatorurl", URL)).setup().get();
        before.onBackPressed();
        assertTrue(before.isFinishing());
    }

    @Test
    public void logoutClearsTheNotificationAndReturnsToLogin()
    {
        bridge.login();
        // A notification is posted first, so that logout can be seen to cancel it.
        bridge.playSound("hello");
        bridge.logout();
        assertNull(shadowOf(notifications).getNotification(320));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundAndForegroundAreToldToTheConsole()
    {
        // The URLs loaded during setup are cleared, so only those from pause and resume are
        // compared.
        loaded.clear();
        controller.pause();
        assertEquals(Arrays.asList(script("window_background")), loaded);
        controller.resume();
        // Once logged in, resume loads openchat before window_foreground. Before login, resume
        // loads window_foreground alone.
        bridge.login();
        controller.pause().resume();
        assertEquals(Arrays.asList(script("window_background"), script("window_foreground"),
                script("window_background"), script("openchat"), script("window_foreground")), loaded);
    }
}
