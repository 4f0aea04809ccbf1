/*
 * Drives the login screen and the request classes through failure and edge cases under
 * Robolectric: form checks that name the wrong field, login replies with no usable config, config
 * and feedback replies that lack their data, and when the rate prompt appears. setUp starts a
 * fresh LoginActivity for each test. Requests go to LINK or to addresses from Host.serve, which is
 * given a status and body, and Host.await blocks until a listener has stored its result. Results
 * are then passed to the activity's onLoginResult to check the toast or dialog it shows.
 */
package io.lansatix.vpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ConfigRequest;
import app.api.FeedbackRequest;
import app.api.VpnConfigRequest;
import io.lansatix.vpnclient.activities.LoginActivity;
import io.lansatix.vpnclient.core.AppSettings;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String LINK = "http://localhost:18080";
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
    }

    /**
     * Sends one login with the app's cipher key and the install id install-1, then waits for its
     * result. The one-element array lets the anonymous listener store the result, because a
     * captured local must be effectively final.
     */
    private VpnConfigRequest.Result login(String link, String password, String version) throws Exception {
        VpnConfigRequest.Result[] result = new VpnConfigRequest.Result[1];
        new VpnConfigRequest(AppSettings.getInstance().getCipherKey(), "install-1", new VpnConfigRequest.ResponseListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginResult(VpnConfigRequest.Result r) {
                result[0] = r;
            }
        }).loginWithCredentials(link, "user@example.com", password, version);
        Host.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void loginFormNamesTheFirstWrongField() {
        // Each row holds the email, the password, the expected email error and the expected
        // password error, with null for no error. The email is checked first, so a bad email with
        // an empty password reports only the email error.
        String[][] cases = {
                {"", "secret", "This field is required", null},
                {"user@", "secret", "This email address is invalid", null},
                {"@example.com", "", "This email address is invalid", null},
                {"user.example.com", "secret", "This email address is invalid", null},
                {"user@example.com", "", null, "Enter your password"}};
        TextInputLayout email = activity.findViewById(R.id.email_layout);
        TextInputLayout password = activity.findViewById(R.id.password_layout);
        for (String[] c : cases) {
            ((EditText) activity.findViewById(R.id.email_edit)).setText(c[0]);
            ((EditText) activity.findViewById(R.id.password_edit)).setText(c[1]);
            activity.findViewById(R.id.button_login).performClick();
            assertEquals(c[2], email.getError() == null ? null : email.getError().toString());
            assertEquals(c[3], password.getError() == null ? null : password.getError().toString());
            // The button keeps its Log in text in every case.
            assertEquals("Log in", ((TextView) activity.findViewById(R.id.button_login)).getText().toString());
        }
    }

    @Test
    public void loginRepliesThatCarryNoConfig() throws Exception {
        // A 500 reply gives the NETWORK ERROR status, which onLoginResult shows as the Network
        // error toast.
        VpnConfigRequest.Result failed = login(Host.serve(500, "{}"), "secret123", "1.32A");
        assertEquals("NETWORK ERROR", failed.getAuthStatus());
        activity.onLoginResult(failed);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // A 200 reply that is not JSON, and a SUCCESS reply whose config_data does not decrypt,
        // give the same status as the 500 reply.
        assertEquals("NETWORK ERROR", login(Host.serve(200, "not json"), "secret123", "1.32A").getAuthStatus());
        String undecryptable = "{\"auth_status\":\"SUCCESS\",\"config_data\":\"AAAAAAA=\"}";
        assertEquals("NETWORK ERROR", login(Host.serve(200, undecryptable), "secret123", "1.32A").getAuthStatus());

        VpnConfigRequest.Result denied = login(LINK, "wrong", "1.32A");
        assertEquals("ACCESS DENIED", denied.getAuthStatus());
        activity.onLoginResult(denied);
        assertEquals("Access denied: wrong email or password", ShadowToast.getTextOfLatestToast());

        // With version 1.20 the login comes back with a client update, so the update toast is
        // shown and the connect button never appears.
        VpnConfigRequest.Result old = login(LINK, "secret123", "1.20");
        assertTrue(old.hasClientUpdate());
        activity.onLoginResult(old);
        assertEquals("A new version of the app is available; please update", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.buttonConnect));
    }

    @Test
    public void bagentAndReportRepliesWithoutTheirDataFail() throws Exception {
        // Two config requests and one feedback run at once into separate slots, and one await
        // waits for all three.
        ConfigRequest.Result[] bagent = new ConfigRequest.Result[2];
        // An install id that never logged in gets FAIL.
        new ConfigRequest(r -> bagent[0] = r).start("never-logged-in", LINK + "/bagent_config", "1.32A");
        // A SUCCESS reply whose data has a port but no node comes back as Network error, not
        // SUCCESS.
        new ConfigRequest(r -> bagent[1] = r).start("install-1",
                Host.serve(200, "{\"status\":\"SUCCESS\",\"data\":{\"port\":\"7000\"}}"), "1.32A");
        String[] report = new String[1];
        // An empty JSON reply carries no status, and the request reports FAIL.
        new FeedbackRequest(s -> report[0] = s).send(Host.serve(200, "{}"), "install-1", "a@b.c", "text", "1.32A");
        Host.await(() -> bagent[0] != null && bagent[1] != null && report[0] != null);

        assertEquals("FAIL", bagent[0].getStatus());
        assertEquals("Network error", bagent[1].getStatus());
        assertEquals("FAIL", report[0]);
    }

    @Test
    public void ratePromptWaitsFiveDaysAndComesOnEveryFifteenthLogin() throws Exception {
        // One successful login gives the result that every call below reuses.
        VpnConfigRequest.Result ok = login(LINK, "secret123", "1.32A");
        AppSettings settings = AppSettings.getInstance();
        for (int i = 0; i < 14; i++) {
            settings.incrementLaunchCount();
        }
        // Four days is under the five-day wait, so no dialog appears even though the launch count
        // was raised by 14.
        settings.setFirstLaunchTime(System.currentTimeMillis() - 4 * 86400000L);
        activity.onLoginResult(ok);
        // Idling the main looper runs any posted work, so a dialog, if one is shown, exists before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Six days is past the wait. After 13 more increments the next call still shows no dialog
        // and the one after it does, so the prompt depends on the launch count as well as on the
        // age.
        settings.setFirstLaunchTime(System.currentTimeMillis() - 6 * 86400000L);
        for (int i = 0; i < 13; i++) {
            settings.incrementLaunchCount();
        }
        activity.onLoginResult(ok);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.onLoginResult(ok);
        shadowOf(Looper.getMainLooper()).idle();
        // The rate prompt's negative button leads to the Report a problem dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Report a problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
