package app.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import androidx.fragment.app.Fragment;

import app.api.VpnConfigRequest;
import io.lansatix.vpnclient.activities.LoginActivity;
import io.lansatix.vpnclient.activities.WebViewActivity;
import io.lansatix.vpnclient.core.AppSettings;
import io.lansatix.vpnclient.core.FileLogger;

/**
 * Login screen with two routes, email/password and Google id token; both end in
 * startVpnConfigRequest. The host context must implement OnFragmentConnectListener, or onAttach
 * throws.
 */
public class LoginFragment extends Fragment {

    // UI references.
    private EditText emailEdit;
    private TextInputLayout emailLayout;
    private EditText passwordEdit;
    private TextInputLayout passwordLayout;
    private View progressView = null;
    private Button loginButton;
    private CheckBox rememberCheckBox;

    /**
     * Set in onAttach and cleared in onDetach; while it is null, login results are dropped, not
     * forwarded.
     */
    private OnFragmentConnectListener listener;
    /**
     * Assigned only when getActivity() is non-null in onCreateView, yet the sign-in button,
     * cancelLogin and refreshIdToken call it with no null check.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Holds the latest request only; every start replaces it and nothing clears it, so
     * cancelLogin may target one that has already finished.
     */
    private VpnConfigRequest configRequest = null;
    /**
     * Changed only by showProgress; it blocks a second request in attemptLogin and handleIdToken
     * and outlives the view.
     */
    private boolean inProgress = false;

    public interface OnFragmentConnectListener {
        void onLoginResult(VpnConfigRequest.Result result);
    }

    // Called first to create an instance of this fragment
    public static LoginFragment newInstance() {
        FileLogger.log("LoginFragment", "newInstance()");
        return new LoginFragment();
    }

    // Called to make fragment layout instance
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState
    ) {
        FileLogger.log("LoginFragment", "onCreateView()");
        // Inflate the layout of this fragment
        View rootView = inflater.inflate(io.lansatix.vpnclient.R.layout.fragment_login, container, false);

        // Set up the login form.
        ImageButton exitBtn = rootView.findViewById(io.lansatix.vpnclient.R.id.buttonExit);
        emailEdit = rootView.findViewById(io.lansatix.vpnclient.R.id.email_edit);
        emailLayout = rootView.findViewById(io.lansatix.vpnclient.R.id.email_layout);
        passwordEdit = rootView.findViewById(io.lansatix.vpnclient.R.id.password_edit);
        passwordLayout = rootView.findViewById(io.lansatix.vpnclient.R.id.password_layout);
        loginButton = rootView.findViewById(io.lansatix.vpnclient.R.id.button_login);
        Button restoreBtn = rootView.findViewById(io.lansatix.vpnclient.R.id.button_restore);
        Button registerButton = rootView.findViewById(io.lansatix.vpnclient.R.id.buttonRegister);

        progressView = rootView.findViewById(io.lansatix.vpnclient.R.id.login_progress);
        rememberCheckBox = rootView.findViewById(io.lansatix.vpnclient.R.id.loginCheckBox);

        emailEdit.setText(AppSettings.getInstance().getLogin());
        passwordEdit.setText(AppSettings.getInstance().getPassword());
        loginButton.setText(io.lansatix.vpnclient.R.string.login_btn);

        // Restores the spinner when the view is rebuilt while a request is still running.
        if (inProgress) {
            showProgress(true);
        }

        exitBtn.setOnClickListener(view -> {
            LoginActivity activity = (LoginActivity) getActivity();
            if (activity != null) activity.exitApp();
        });

        loginButton.setOnClickListener(view -> {
            // hide virtual keyboard
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // The button label doubles as state: onLoginStarted switches it to cancel_btn, so any
            // other label means a request is running and the tap cancels it.
            if (loginButton.getText().equals(getString(io.lansatix.vpnclient.R.string.login_btn)))
                attemptLogin();
            else cancelLogin();
        });

        restoreBtn.setOnClickListener(view ->  {
            if (passwordEdit != null) {
                passwordEdit.setText("");
            }
            AppSettings.getInstance().setAutoLogin(false);
            rememberCheckBox.setChecked(false);
            openWebPage(getString(io.lansatix.vpnclient.R.string.bro_vpn_forgot_pwd_link));
        });

        View sign_in_button = rootView.findViewById(io.lansatix.vpnclient.R.id.sign_in_button);
        sign_in_button.setOnClickListener(view -> {

            // Skipped only when both the Google-login and auto-login settings are on.
            if (!AppSettings.getInstance().isLoginByGoogle() ||
                    !AppSettings.getInstance().isAutoLogin())
                // sign out from the previous Google account first
                googleSignInClient.signOut();

            refreshIdToken();
        });

        registerButton.setOnClickListener(view ->  {
            openWebPage(getString(io.lansatix.vpnclient.R.string.bro_vpn_register_link));
        });

        // A bad ID is only logged; Google setup below goes ahead regardless.
        validateServerClientId();
        // configure Google Sign In
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(io.lansatix.vpnclient.R.string.server_client_id))
                        .requestEmail()
                        .build();

        if (getActivity() != null) {
            googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        }

        // The checkbox is saved on every tap and again in onStop().
        rememberCheckBox.setChecked(AppSettings.getInstance().isAutoLogin());
        rememberCheckBox.setOnClickListener(v -> {
            AppSettings.getInstance().setAutoLogin(rememberCheckBox.isChecked());
        });

        return rootView;
    }

    // Called to setup initial fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileLogger.log("LoginFragment", "onCreate()");
    }

    // Inform the parent activity that this fragment
    // is now attached to it
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FileLogger.log("LoginFragment", "onAttach()");
        if (context instanceof OnFragmentConnectListener) {
            listener = (OnFragmentConnectListener) context;
        } else throw new RuntimeException(
                context.toString() + " must implement OnFragmentConnectListener");
    }

    // Is called when activity completely initializes
    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);
        FileLogger.log("LoginFragment", "onActivityCreated()");

        // attemptSignIn reads emailEdit and passwordEdit, so the view from onCreateView must
        // already exist here.
        if (AppSettings.getInstance().isAutoLogin()) {
            attemptSignIn();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FileLogger.log("LoginFragment", "onDetach()");
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();

        FileLogger.log("LoginFragment", "onStop()");
        // Whatever the checkbox shows overrides any earlier setAutoLogin call; the restore button
        // unchecks it.
        AppSettings.getInstance().setAutoLogin(rememberCheckBox.isChecked());
    }

    // Terminates config request
    public void cancelLogin() {
        FileLogger.log("LoginFragment", "cancelLogin()");
        // A local copy, so the null check and cancel act on the same request.
        final VpnConfigRequest request = configRequest;
        if (request != null)
            request.cancel(true);

        // sign out from Google account also
        googleSignInClient.signOut();
    }

    boolean isInProgress() {
        return inProgress;
    }

    public boolean canAttemptSignIn() {
        return !inProgress;
    }

    /**
     * Google login wins; credential login starts only if both fields are non-empty, otherwise
     * nothing happens and no error is shown.
     */
    public void attemptSignIn() {
        if (AppSettings.getInstance().isLoginByGoogle())
            refreshIdToken();
        else if (!(emailEdit.getText().toString().isEmpty()) &&
                    !(passwordEdit.getText().toString().isEmpty()))
            attemptLogin();
    }

    // Attempts to perform config request
    private void attemptLogin() {
        if (isInProgress()) {
            FileLogger.log("LoginFragment", "in progress...");
            return;
        }

        // Reset errors
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Store values at the time of the login attempt
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        View focusView = null;
        boolean cancelLogin = false;

        // Check for a valid email address
        if (email.isEmpty()) {
            emailLayout.setError(
                    getString(io.lansatix.vpnclient.R.string.error_field_required));
            focusView = emailEdit;
            cancelLogin = true;
        } else if (!email.contains("@") || email.startsWith("@") || email.endsWith("@")) {
            emailLayout.setError(
                    getString(io.lansatix.vpnclient.R.string.error_invalid_email));
            focusView = emailEdit;
            cancelLogin = true;
        }

        // Check for a valid password
        if (!cancelLogin && password.isEmpty()) {
            passwordLayout.setError(
                    getString(io.lansatix.vpnclient.R.string.error_invalid_password));
            focusView = passwordEdit;
            cancelLogin = true;
        }

        if (cancelLogin) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Save the credentials and start the config request
            AppSettings.getInstance().saveLogin(email, password);

            startVpnConfigRequest(email, password, "");
        }
    }

    // Starts google sign in intention to obtain id token
    private void startGoogleSignIn() {
        FileLogger.log("LoginFragment", "getIdToken()");
        // Must equal the code checked in onActivityResult; both are 9002.
        final int RC_SIGN_IN = 9002;
        // request user sign in and get it's profile
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void refreshIdToken() {
        FileLogger.log("LoginFragment", "refreshIdToken()");
        // try to authenticate user to obtain id token first
        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();

        // On failure it falls back to the interactive chooser, whose result returns through
        // onActivityResult.
        task.addOnCompleteListener(completedTask -> {
            if (!handleSignInResult(completedTask)) {
                // authentication failed -> show google sign in intent
                startGoogleSignIn();
            }
        });
    }

    // Checks if strings.xml contains valid server client ID
    private void validateServerClientId() {
        String serverClientId = getString(io.lansatix.vpnclient.R.string.server_client_id);
        String suffix = ".apps.googleusercontent.com";
        // Trailing whitespace is tolerated; a mismatch is only logged.
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;

            FileLogger.log("LoginFragment", "validateServerClientID: " + message);
        }
    }

    // Shows or hides login progress bar
    public void showProgress(boolean show) {
        FileLogger.log("LoginFragment", "showProgress( " + show + " }");

        // The flag is set before the view checks, so the state is kept even with no view.
        inProgress = show;

        // With no view only the flag changes; the rebuilt view picks it up.
        if (progressView != null && getActivity() != null && isAdded()) {
            // Animate views only if the fragment is added to an activity
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before the fade so it can fade in; the end listener reads inProgress,
            // not show, so the latest call wins when animations overlap.
            progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(inProgress ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    // Handles result from google account chooser
    private boolean handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        FileLogger.log("LoginFragment", "handleSignInresult()");

        try {
            // Returns false on error so refreshIdToken can open the chooser.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // A null account passes a null token, which handleIdToken ignores; this still returns
            // true, so no chooser opens.
            handleIdToken(account != null ? account.getIdToken() : null);
        } catch (ApiException e) {
            FileLogger.log("LoginFragment", "handleSignInResult() -> error " + e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    // Opens url in the in-app web view activity
    private void openWebPage(String url) {
        // With a null getActivity() the page is not opened, only logged.
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);

        if (getActivity() != null) {
            getActivity().startActivity(intent);
        } else FileLogger.log("LoginFragment", "openWebPage( " + url + " ) -> getActivity() == null");
    }

    private void handleIdToken(String idToken) {
        if (isInProgress()) {
            FileLogger.log("LoginFragment", "In progress...");
            return;
        }

        // An empty or null token is dropped silently, and no error is shown.
        if (idToken == null || idToken.isEmpty()) {
            FileLogger.log("LoginFragment", "Token is empty");
            return;
        }

        // Reset errors
        emailLayout.setError(null);
        passwordLayout.setError(null);
        // Clear login fields
        emailEdit.setText("");
        passwordEdit.setText("");

        AppSettings.getInstance().loginWithGoogle(idToken);

        // Google and credential logins are exclusive: email and password go out empty.
        startVpnConfigRequest("","", idToken);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileLogger.log("LoginFragment", "onActivityResult()");
        final int RC_SIGN_IN = 9002;

        switch (requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                // The result is ignored, so a failed or dismissed chooser ends here rather than
                // opening again.
                handleSignInResult(task);
                break;
            default: break;
        }
    }

    private void startVpnConfigRequest(String email, String password, String idToken) {
        // Replaces configRequest on every call; callers rely on isInProgress to avoid overlap.
        configRequest = new VpnConfigRequest(
                AppSettings.getInstance().getCipherKey(),
                AppSettings.getInstance().getAndroidId(),
                new VpnConfigRequest.ResponseListener() {
                    @Override
                    public void onLoginStarted() {
                        FileLogger.log("LoginFragment", "VPNConfigRequest -> onStarted()");
                        showProgress(true);
                        // This label switch is what the login button click relies on to choose
                        // cancel.
                        loginButton.setText(io.lansatix.vpnclient.R.string.cancel_btn);
                    }

                    @Override
                    public void onLoginResult(VpnConfigRequest.Result result) {
                        FileLogger.log("LoginFragment", "VPNConfigRequest -> onFinished( " +
                            result.getAuthStatus() +" )");

                        // A "CANCELED" result is not forwarded, but the UI below is still reset.
                        if (!result.getAuthStatus().equals("CANCELED") && listener != null)
                            listener.onLoginResult(result);

                        loginButton.setText(io.lansatix.vpnclient.R.string.login_btn);
                        // Unclickable for 500 ms so a tap meant as cancel, landing just as the
                        // request ends, does not start a new login.
                        loginButton.setClickable(false);
                        loginButton.postDelayed(() -> { loginButton.setClickable(true); }, 500);

                        showProgress(false);
                    }
                });

        // An empty idToken selects credential login; callers pass "" for the unused route.
        if (idToken.isEmpty())
            configRequest.loginWithCredentials(
                    getString(io.lansatix.vpnclient.R.string.bro_vpn_link),
                    email, password,"1.32A");
        else
            configRequest.loginWithIdToken(
                    getString(io.lansatix.vpnclient.R.string.bro_vpn_link),
                    idToken, "1.32A");
    }
}
