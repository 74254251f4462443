/*
 * Tests the login screen under Robolectric. Each test opens LoginActivity, fills in the user ID,
 * password and remember-me box through clickLogin, and then checks the toast, the shared
 * preferences, whether the login button is enabled and which activity starts next. The static
 * block registers an "AndroidKeyStore" KeyStore type before any activity is built. Tests that
 * reach the network start a ChatService with one account, and loginAgainstService drives the main
 * looper until the request finishes. stopService then shuts that server after each test.
 */
package net.ixtavo.ixtavo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import chatservice.ChatService;

import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file named by R.string.app_name. Tests pre-fill and inspect it under
     * the keys "remember", "userid" and "password", so the activity must use the same file and
     * keys.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    /**
     * This stays null unless a test starts a server, which is why stopService checks it.
     */
    private ChatService service;

    // Robolectric has no Android Keystore: this one holds a single AES key, made in memory, under every alias.
    public static class MemoryKeyStore extends BcKeyStoreSpi.Std
    {
        /**
         * The key is created once, when the class loads, from 32 random seed bytes, giving a
         * 256-bit AES key shared by every test in the JVM. A password encrypted by one activity
         * instance can therefore be decrypted by the next one opened.
         */
        static final Key key = new SecretKeySpec(new SecureRandom().generateSeed(32), "AES");
        /**
         * The alias and password are ignored, and every lookup returns the same key.
         */
        public Key engineGetKey(String alias, char[] password) { return key; }
        /**
         * Every alias is reported as present, so a caller that creates a key only when its alias
         * is missing never creates one.
         */
        public boolean engineContainsAlias(String alias) { return true; }
    }

    /**
     * This block runs once, when the class is loaded, so the provider is in place before any
     * activity looks up a KeyStore.
     */
    static
    {
        Provider provider = new Provider("AndroidKeyStore", 1.0, "in-memory Android Keystore") {};
        // This maps the KeyStore type "AndroidKeyStore" to MemoryKeyStore by class name, so
        // KeyStore.getInstance("AndroidKeyStore") instantiates it.
        provider.put("KeyStore.AndroidKeyStore", MemoryKeyStore.class.getName());
        // addProvider appends the provider at the end of the preference list, so it serves the
        // type only if no earlier provider offers it.
        Security.addProvider(provider);
    }

    @After
    public void stopService()
    {
        if(service != null)
            service.stop();
    }

    /**
     * Base64.DEFAULT adds a trailing newline, so "op1" becomes "b3Ax" plus a newline. The stored
     * user ID must match this exact form for the equality checks to pass.
     */
    private static String encoded(String text)
    {
        return new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
    }

    private LoginActivity open()
    {
        // setup() runs create, start and resume, so onCreate has already read the preferences by
        // the time the activity is returned.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private LoginActivity clickLogin(String userid, String password, boolean remember)
    {
        // A fresh activity is opened for every click, so each one starts from whatever the earlier
        // clicks left in the preferences.
        LoginActivity activity = open();
        ((EditText) activity.findViewById(R.id.editUserID)).setText(userid);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkRemember)).setChecked(remember);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private void noNetwork()
    {
        // A null active network makes ConnectivityManager report that no network is connected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void opensWithVersionAndRememberedCredentials()
    {
        // commit writes synchronously, so the values are in place before the activity reads them.
        prefs.edit().putBoolean("remember", true).putString("userid", encoded("op1")).commit();
        LoginActivity activity = open();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkRemember)).isChecked());
        assertEquals("op1", ((EditText) activity.findViewById(R.id.editUserID)).getText().toString());
    }

    @Test
    public void missingUserIdOrPasswordIsRefusedBeforeAnythingIsStoredOrSent()
    {
        // A password of only spaces counts as missing, so the input is trimmed before it is
        // checked. "remember" stays unset although the box is ticked, which shows the check runs
        // before anything is stored. The button stays enabled because no request was started.
        LoginActivity activity = clickLogin("op1", "   ", true);
        assertEquals(context.getString(R.string.missinglogindata), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("remember"));
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void rememberMeStoresOrForgetsTheCredentials()
    {
        // Without a network the login stops at the network check, yet the preferences are still
        // written, so they are saved before that check.
        noNetwork();
        // The spaces around " op1 " are gone from the stored value, so the user ID is trimmed
        // before storing.
        clickLogin(" op1 ", "secret", true);
        assertTrue(prefs.getBoolean("remember", false));
        assertEquals(encoded("op1"), prefs.getString("userid", null));
        // The stored password does not decode to the plain text, so it is kept encrypted rather
        // than only Base64-encoded.
        assertNotEquals("secret", new String(Base64.decode(prefs.getString("password", null), Base64.DEFAULT)));
        // A new activity shows "secret" again, which holds only because MemoryKeyStore hands out
        // the same key.
        assertEquals("secret", ((EditText) open().findViewById(R.id.editPassword)).getText().toString());

        // Logging in with the box unticked sets "remember" to false and removes both credentials
        // rather than blanking them.
        clickLogin("op1", "secret", false);
        assertFalse(prefs.getBoolean("remember", true));
        assertFalse(prefs.contains("userid") || prefs.contains("password"));
        LoginActivity reopened = open();
        assertFalse(((CheckBox) reopened.findViewById(R.id.checkRemember)).isChecked());
        assertEquals("", ((EditText) reopened.findViewById(R.id.editUserID)).getText().toString());
    }

    @Test
    public void noNetworkShowsNoInternet()
    {
        noNetwork();
        // The missing network is reported as nointernet, and the button is left enabled because no
        // request is in flight.
        LoginActivity activity = clickLogin("op1", "secret", false);
        assertEquals(context.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());
    }

    /**
     * A disabled button right after the click shows that a request started. The loop waits up to
     * 400 rounds of 50 ms, 20 seconds in all, each time idling the main looper so that results
     * posted from the request run. It stops as soon as the button is enabled again, and the test
     * fails if that never happens.
     */
    private LoginActivity loginAgainstService(String password) throws Exception
    {
        LoginActivity activity = clickLogin("op1", password, false);
        Button button = (Button) activity.findViewById(R.id.buttonLogin);
        assertFalse(button.isEnabled());
        for(int i = 0; i < 400 && !button.isEnabled(); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        return activity;
    }

    @Test
    public void goodAccountOpensTheOperatorConsole() throws Exception
    {
        // The server knows only op1 with password "secret". It answers a matching logincheck with
        // a random session and this domain.
        service = new ChatService(Collections.singletonMap("op1", "secret"), "op.chatservice.example");
        LoginActivity activity = loginAgainstService("secret");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The session comes from a UUID without its dashes, so it is 32 lowercase hex digits. The
        // host comes from the domain the service returned. The callback part is fixed and must
        // match character for character.
        assertTrue(started.getStringExtra("operatorurl").matches(
                "https://op.chatservice.example/moperator.php\\?session=[0-9a-f]{32}&callbacktype=0&callbackurl=http%3A%2F%2Flogin.chatservice.example%2Fmobil%2F"));
    }

    @Test
    public void wrongPasswordShowsWrongLoginData() throws Exception
    {
        service = new ChatService(Collections.singletonMap("op1", "secret"), "op.chatservice.example");
        // For any other password the service answers error 5, which the activity shows as
        // wronglogindata without starting MainActivity.
        LoginActivity activity = loginAgainstService("guess");
        assertEquals(context.getString(R.string.wronglogindata), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServiceShowsConnectionError() throws Exception
    {
        // No server is started here, so the request fails to connect. The button is still
        // re-enabled, and connectionerror is shown.
        LoginActivity activity = loginAgainstService("secret");
        assertEquals(context.getString(R.string.connectionerror), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
