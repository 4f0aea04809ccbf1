package io.lansatix.vpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import io.lansatix.vpnclient.activities.LoginActivity;
import io.lansatix.vpnclient.activities.WebViewActivity;
import io.lansatix.vpnclient.core.AppSettings;
import io.lansatix.vpnclient.core.BagentService;
import io.lansatix.vpnclient.core.FileLogger;

/** One short test for each job, each run from LoginActivity as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The toast the app shows once the engine reports that vpn1.lansatix.test is connected.
     */
    static final String CONNECTED = "VPN connected IP:vpn1.lansatix.test";
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        controller = Host.start();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the click listener at once, on the calling thread.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Fills both fields before tapping, because the login button reads them when clicked.
     */
    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email_edit)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        click(R.id.button_login);
    }

    /**
     * The connect button exists only once the connect screen is shown, so a non-null view means
     * the login finished.
     */
    private void awaitConnectScreen() throws InterruptedException {
        Host.await(() -> activity.findViewById(R.id.buttonConnect) != null);
    }

    private void awaitConnectedScreen() throws InterruptedException {
        // Checks for the view first, so text is never read from a missing button.
        Host.await(() -> activity.findViewById(R.id.buttonConnect) != null && text(R.id.buttonConnect).equals("Disconnect"));
    }

    /**
     * Compares only the latest toast, so earlier toasts with the same text do not count.
     */
    private void awaitToast(String text) throws InterruptedException {
        Host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog posted to the looper is already shown when it is fetched.
     */
    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Also checks that startup registered the crash listener and logged the network's DNS server.
     * A VPN started straight through the engine binder must then reach the connected toast.
     */
    @Test
    public void startShowsTheLoginScreenAndFollowsTheEngine() throws Exception {
        ViewGroup container = activity.findViewById(R.id.action_container);
        assertNotNull(container.findViewById(R.id.button_login));
        assertNotNull(Crashes.listener);
        assertTrue(FileLogger.getLog().contains("dns0: 10.0.2.3"));

        // With a null intent, onBind gives the in-process stub, so asInterface returns it through
        // queryLocalInterface without a proxy.
        IOpenVPNAPIService.Stub.asInterface(Host.engine.onBind(null)).startVPN("remote vpn1.lansatix.test 1194\n");
        awaitToast(CONNECTED);
    }

    @Test
    public void credentialLoginReachesTheConnectScreenWithTheServersConfig() throws Exception {
        // Turning auto-connect on before login makes the connect screen start the VPN itself,
        // which delivers the bagent values and the config to the engine.
        AppSettings.getInstance().setAutoConnect(true);
        logIn("user@example.com", "secret123");
        awaitConnectScreen();
        // Waits for the port because the bagent values arrive after the connect screen is already
        // showing.
        Host.await(() -> "7000".equals(Host.engine.bagentPort));

        assertEquals("bagent.lansatix.test", Host.engine.bagentNode);
        String config = new String(Files.readAllBytes(Paths.get("stubs/client.ovpn")));
        // startsWith allows the app to append lines after the server's config.
        assertTrue(Host.engine.configs.get(0).startsWith(config));
        assertEquals("user@example.com", AppSettings.getInstance().getLogin());
    }

    @Test
    public void aSecondTapCancelsTheRunningLogin() throws Exception {
        // The button reads Cancel right after the tap, while the login request is still running,
        // so the second tap cancels it.
        logIn("user@example.com", "secret123");
        assertEquals("Cancel", text(R.id.button_login));
        click(R.id.button_login);

        Host.await(() -> text(R.id.button_login).equals("Log in"));
        assertNull(activity.findViewById(R.id.buttonConnect));
        // No toast at all shows that a canceled login reports neither success nor an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleLoginSendsTheChoosersIdToken() throws Exception {
        click(R.id.sign_in_button);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since the request code that is started can carry more
        // bits above them.
        assertEquals(9002, chooser.requestCode & 0xffff);

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-token-1"));
        awaitConnectScreen();
        assertTrue(AppSettings.getInstance().isLoginByGoogle());
    }

    /**
     * The remember-me box makes the next start, after a full destroy, log in without any input.
     */
    @Test
    public void rememberMeSignsInByItselfAtTheNextStart() throws Exception {
        click(R.id.loginCheckBox);
        logIn("user@example.com", "secret123");
        awaitConnectScreen();
        controller.pause().stop().destroy();

        activity = Host.start().get();
        awaitConnectScreen();
    }

    @Test
    public void forgotPasswordAndRegisterOpenTheirPages() throws Exception {
        ((EditText) activity.findViewById(R.id.password_edit)).setText("secret123");
        // Turns auto-login on to show that opening the restore page turns it off and clears the
        // password.
        AppSettings.getInstance().setAutoLogin(true);
        click(R.id.button_restore);
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), forgot.getComponent().getClassName());
        // The pages come from the app server on port 18080.
        assertEquals("http://localhost:18080/forgot", forgot.getStringExtra("url"));
        assertEquals("", text(R.id.password_edit));
        assertFalse(AppSettings.getInstance().isAutoLogin());

        click(R.id.buttonRegister);
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost:18080/register", register.getStringExtra("url"));

        // Opens the page activity with the register intent, where the web view is the only child
        // of the content frame.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, register).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:18080/register", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Exit must disconnect the VPN, stop the background agent's service and finish the activity.
     */
    @Test
    public void exitStopsTheVpnAndTheAgentAndFinishes() throws Exception {
        IOpenVPNAPIService.Stub.asInterface(Host.engine.onBind(null)).startVPN("remote vpn1.lansatix.test 1194\n");
        awaitToast(CONNECTED);

        click(R.id.buttonExit);
        awaitToast("VPN disconnected");
        assertEquals(BagentService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectScreenConnectsDisconnectsAndCancelsAFetch() throws Exception {
        logIn("user@example.com", "secret123");
        awaitConnectScreen();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("http://localhost:18080/account", shadowOf(web).getLastLoadedUrl());
        // The checkbox here changes the same auto-connect setting that the login test set
        // directly.
        click(R.id.connectCheckBox);
        assertTrue(AppSettings.getInstance().isAutoConnect());

        click(R.id.buttonConnect);
        Host.await(() -> text(R.id.buttonConnect).equals("Disconnect"));
        assertEquals("Connected", text(R.id.statusTextView));
        assertEquals(CONNECTED, ShadowToast.getTextOfLatestToast());

        click(R.id.buttonConnect);
        Host.await(() -> text(R.id.buttonConnect).equals("Connect"));
        assertEquals("Disconnected", text(R.id.statusTextView));

        // Third tap starts a config fetch, and running one task at a time stops as soon as its
        // toast shows, while the fetch is still in progress.
        click(R.id.buttonConnect);
        while (!"Updating the VPN config…".equals(ShadowToast.getTextOfLatestToast())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        click(R.id.buttonConnect);
        awaitToast("Canceled");
        // Only the first connect sent a config, so the canceled fetch sent nothing to the engine.
        assertEquals(1, Host.engine.configs.size());
    }

    @Test
    public void problemReportNeedsATextAndReachesTheServer() throws Exception {
        click(R.id.buttonSendProblem);
        AlertDialog dialog = latestDialog();
        Button send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With the field empty, send only shows a toast and sends nothing.
        send.performClick();
        assertEquals("The message is empty", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.send_feedback_edit)).setText("pages load slowly");
        send.performClick();
        awaitToast("Report sent");
        // The server writes each report to a file, and the text must appear there.
        assertTrue(new String(Files.readAllBytes(Host.server.reportsFile().toPath())).contains("pages load slowly"));
    }

    @Test
    public void ratePromptOnTheFifteenthLoginOpensTheStore() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        // With 14 launches counted beforehand, this login is the fifteenth.
        for (int i = 0; i < 14; i++) {
            settings.incrementLaunchCount();
        }
        // 86400000 ms is one day, so the first launch lies six days back.
        settings.setFirstLaunchTime(System.currentTimeMillis() - 6 * 86400000L);
        logIn("user@example.com", "secret123");
        awaitConnectScreen();

        AlertDialog rate = latestDialog();
        assertEquals("Rate the app", shadowOf(rate).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=io.lansatix.vpnclient",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // After the store opens, the prompt is marked not to show again.
        assertFalse(settings.isShowAgain());
    }

    @Test
    public void logoutAndServerChangeAreServedByTheActivity() throws Exception {
        logIn("user@example.com", "secret123");
        awaitConnectScreen();
        click(R.id.buttonConnect);
        awaitToast(CONNECTED);
        // Recreating while connected must bring back the connected screen from the engine's state.
        controller.recreate();
        activity = controller.get();
        awaitConnectedScreen();

        activity.restartVpnIfServerChanged();
        // A server change restarts the VPN, which sends a second config to the engine.
        Host.await(() -> Host.engine.configs.size() == 2);

        AppSettings.getInstance().setAutoLogin(true);
        activity.showLogoutDialog();
        latestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.await(() -> activity.findViewById(R.id.button_login) != null);
        // Logging out turns auto-login off, so the next start shows the login form.
        assertFalse(AppSettings.getInstance().isAutoLogin());

        // After logout, a VPN started from the engine still brings back the connected screen.
        IOpenVPNAPIService.Stub.asInterface(Host.engine.onBind(null)).startVPN("remote vpn1.lansatix.test 1194\n");
        awaitConnectedScreen();
    }

    @Test
    public void crashListenerAsksAttachesAndReports() throws Exception {
        AbstractCrashesListener listener = Crashes.listener;
        // Buttons and answers are paired by index: positive sends, negative does not send, and
        // neutral always sends.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        int[] answers = {Crashes.SEND, Crashes.DONT_SEND, Crashes.ALWAYS_SEND};
        for (int k = 0; k < 3; k++) {
            // Each round the listener asks for confirmation and shows a new dialog, which the
            // clicked button answers.
            assertTrue(listener.shouldAwaitUserConfirmation());
            shadowOf(Looper.getMainLooper()).idle();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[k]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answers[k], Crashes.answer);
        }

        // A report with id 42 and a known throwable, which the success toast must quote.
        ErrorReport report = new ErrorReport("42", new IllegalStateException("boom"));
        List<ErrorAttachmentLog> attachments = new ArrayList<>();
        listener.getErrorAttachments(report).forEach(attachments::add);
        // The attachments come in order: a text one first, then a JPEG image with data.
        assertEquals("This is a text attachment.", new String(attachments.get(0).data));
        assertEquals("image/jpeg", attachments.get(1).contentType);
        assertTrue(attachments.get(1).data.length > 0);

        // Each sending callback shows its own toast, so the latest toast is checked after every
        // call.
        listener.onBeforeSending(report);
        assertEquals("Sending the crash report…", ShadowToast.getTextOfLatestToast());
        listener.onSendingSucceeded(report);
        assertEquals("Crash report sent\nCrash ID: 42\nThrowable: java.lang.IllegalStateException: boom",
                ShadowToast.getTextOfLatestToast());
        listener.onSendingFailed(report, new Exception());
        assertEquals("The crash report could not be sent", ShadowToast.getTextOfLatestToast());
    }
}
