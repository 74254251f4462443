package net.ixtavo.ixtavo2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends AppCompatActivity {

    private WebView mWebView;
    public String OperatorURL;
    private int CHATNOTIFICATION = 320;
    private NotificationManager mNotificationManager;
    private Notification noti;
    private boolean LoggedIn=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OperatorURL = getIntent().getStringExtra("operatorurl");

        setContentView(R.layout.activity_main);
        mWebView = (WebView) findViewById(R.id.activity_main_webview);

        mWebView.setWebChromeClient(new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("MANUCHATJS", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;
            }

        });

        mWebView.addJavascriptInterface(new JsObject(),"hcandroid");

        // Enable Javascript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.loadUrl(OperatorURL);

        // Force links and redirects to open in the WebView instead of in a browser
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    protected void showChatNotification()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        noti = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_message)).setSmallIcon(R.drawable.taskbar_icon)
                .setContentIntent(pIntent)
                .setSound(soundUri)
                .build();

        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(CHATNOTIFICATION,noti);
        Log.i("MANUCHAT","Notification show");
    }

    protected void hideChatNotification()
    {
        mNotificationManager.cancel(CHATNOTIFICATION);
        Log.i("MANUCHAT","Notification hide");
    }

    @Override
    public void onBackPressed() {

        if(LoggedIn) {

            mWebView.loadUrl("javascript:try{hcoperator.logoutdialog();}catch(e){}");
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MANUCHAT","Resumed");
        if(LoggedIn) {
            mWebView.loadUrl("javascript:try{hcoperator.openchat();}catch(e){}");
        }
        mWebView.loadUrl("javascript:try{hcoperator.window_foreground();}catch(e){}");
    }

    @Override
    protected void onPause() {

        super.onPause();
        Log.i("MANUCHAT","Paused");

        if(isFinishing() && !LoggedIn)
        {
            hideChatNotification();
        }


        mWebView.loadUrl("javascript:try{hcoperator.window_background();}catch(e){}");
    }

    class JsObject {

        @JavascriptInterface
        public void playSound(String theText) {
            showChatNotification();
        }

        @JavascriptInterface
        public void playSoundOnly() {
            try {
                Log.i("MANUCHAT","playSoundOnly");
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                Log.i("MANUCHAT",e.toString());
            }
        }

        @JavascriptInterface
        public void login() {
            Log.i("MANUCHAT","Logged in");
            LoggedIn = true;
        }

        @JavascriptInterface
        public void logout() {
            Log.i("MANUCHAT","Logged out");
            LoggedIn = false;
            hideChatNotification();

            Intent intentMain = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(intentMain);
            finish();
        }


        @JavascriptInterface
        public void chatCount(int cnt) {
            if(cnt == 0)
            {
                hideChatNotification();
            }
        }
    }
}
