/*
 * Runs the VPN client's main screen: it binds to the OpenVPN API service in this app's own
 * package, swaps a login fragment and a connect fragment in one container, fetches a VPN
 * configuration from a server and starts or stops the tunnel with it. Service status callbacks and
 * config-fetch progress become Messages posted to a Handler made in onStart, and handleMessage
 * turns them into vpnState and connect-fragment updates. Once the service binds and prepare
 * passes, profiles are loaded and the status callback is registered. Fragment button clicks read
 * vpnState to choose between fetching config, disconnecting and cancelling.
 */
package io.lansatix.vpnclient.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.AbstractCrashesListener;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import app.api.ConfigRequest;
import app.vpn.client.api.DnsResolver;
import app.api.FeedbackRequest;
import app.api.VpnConfigRequest;
import app.ui.login.ConnectFragment;
import app.ui.login.LoginFragment;

import io.lansatix.vpnclient.R;
import io.lansatix.vpnclient.core.AppSettings;
import io.lansatix.vpnclient.core.BagentService;
import io.lansatix.vpnclient.core.ConnectionStatus;
import io.lansatix.vpnclient.core.FileLogger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the Handler callback for its own Messages and as the listener for both fragments'
 * connect and login events, so those fragments report back through onConnectClicked and
 * onLoginResult.
 */
public class LoginActivity extends AppCompatActivity implements Handler.Callback,
		  ConnectFragment.OnFragmentConnectListener, LoginFragment.OnFragmentConnectListener {
 	
	/**
	 * Static, so every instance of the activity shares one proxy; it is set when the binding
	 * connects and cleared on disconnect, and every VPN call here must allow for it being null
	 * until then.
	 */
	private static IOpenVPNAPIService vpnService;

	private LoginFragment loginFragment;
	private ConnectFragment connectFragment;
	private ConnectionStatus stateTracker;

	private Handler handler;
	/**
	 * Filled by fetchProfiles with the first profile's UUID and read only by the request-code 3
	 * branch of onActivityResult.
	 */
	private String profileUuid = null;
	/**
	 * True from message 4 (fetch started) until message 5 (fetch ended); while true, a connect
	 * click cancels the fetch instead of acting on vpnState.
	 */
	private boolean updatingConfig = false;

	// 0 = disconnected, 1 = connected, 2 = starting
	private int vpnState = 0;
	/**
	 * Kept as a field so onConnectClicked can cancel the request that is still running.
	 */
	private VpnConfigRequest configFetcher;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			vpnService = IOpenVPNAPIService.Stub.asInterface(service);
			try {
				FileLogger.log("LansaTixActivity", "PackageName: " + getPackageName());
				// A non-null result from prepare means the service is not ready for this package,
				// so only an error text is shown and no profiles or callback are set up.
				if (vpnService.prepare(getPackageName()) != null) {
					connectFragment.setStatusText(getString(R.string.toast_internal_vpn_error));
				} else {
					// Calls onActivityResult directly with request code 7 and RESULT_OK to reuse
					// its branch, which loads profiles and registers vpnCallback.
					onActivityResult(7, Activity.RESULT_OK, null);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			vpnService = null;
		}
	};

	private void bindVpnService() {
		Intent intent = new Intent(IOpenVPNAPIService.class.getName());
		intent.setPackage(getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected runs later,
		// so vpnService stays null right after this call.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindVpnService() {
		unbindService(serviceConnection);
	}

	private void startConfigFetch() {
		// Login via credentials or IdToken
		configFetcher = new VpnConfigRequest(AppSettings.getInstance().getCipherKey(),
				AppSettings.getInstance().getAndroidId(), new VpnConfigRequest.ResponseListener() {
					@Override
					public void onLoginStarted() {
						// Both progress events go through the handler as what 4 and 5, the same
						// path handleMessage uses to toggle updatingConfig and the button text.
						Message.obtain(handler, 4, "UPDATING CONFIG")
								  .sendToTarget();
					}

					@Override
					public void onLoginResult(VpnConfigRequest.Result result) {
						FileLogger.log("LansaTixActivity", "Get Config result: " + result.getAuthStatus());

						if (result.hasConfigData()) {
							Message.obtain(handler, 5, "CONFIG RECEIVED")
									  .sendToTarget();

							// A tunnel that is connected or still starting is disconnected before
							// the new configuration is started.
							if (vpnState != 0) {
								stopVpn();
							}

							if (startVpn(result.getConfigData())) {
								connectFragment.setStatusText(getString(R.string.state_connecting));
							} else {
								connectFragment.setStatusText(getString(R.string.toast_internal_vpn_error));
							}
						} else {
							String res = result.getAuthStatus();

							// Every failed fetch still ends with message 5 below, so progress is
							// cleared whatever the status; only ACCESS DENIED also sends the user
							// back to the login screen.
							switch (res) {
								case "ACCESS DENIED":
									showToast(getString(R.string.toast_access_denied), Toast.LENGTH_LONG);
									showLoginFragment();
									break;
								case "NETWORK ERROR":
									showToast(getString(R.string.toast_network_error), Toast.LENGTH_SHORT);
									break;
								case "CANCELED":
									showToast(getString(R.string.toast_canceled), Toast.LENGTH_SHORT);
									break;
								default:
									showToast(result.getAuthStatus() + " " + result.getMessage(), Toast.LENGTH_LONG);
									break;
							}
							Message.obtain(handler, 5, "FAILED RECEIVE CONFIG")
									  .sendToTarget();
						}
					}
				});
		
		// With Google sign-in and no last signed-in account, no request is made, so no start or
		// end message is posted and the screen stays as it was.
		if (AppSettings.getInstance().isLoginByGoogle()) {
			
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
			if (acct != null) {
				configFetcher.loginWithIdToken(getString(R.string.bro_vpn_link), acct.getIdToken(),
						  "1.32A");
			}
		} else { // login via credentials
			configFetcher.loginWithCredentials(getString(R.string.bro_vpn_link),
					  AppSettings.getInstance().getLogin(),
					  AppSettings.getInstance().getPassword(), "1.32A");
		}
	}
	
	@Override
	public boolean handleMessage(Message inputMessage) {
		try {
			String message = String.valueOf(inputMessage.obj);
			// The text parsed here is "second_status|description" from vpnCallback; the tracker
			// maps it to the same 0, 1, 2 codes as vpnState.
			int currentState = stateTracker.parse(message);
			FileLogger.log("LansaTixActivity", "handleMessgage() -> " + message);

			if (inputMessage.what == 0) {
				// Only a change of state reacts, so repeated statuses are ignored; for example,
				// with vpnState 0 a status parsed as 2 sets vpnState to 2, shows progress and a
				// cancel button, and a later 1 shows the connected toast with the tracker's
				// message as the IP.
				if (vpnState != currentState) {
					vpnState = currentState;
					if (currentState == 0) {
						showToast(getString(R.string.toast_disconnected_vpn), Toast.LENGTH_SHORT);

						connectFragment.loadUacPage();
						connectFragment.showProgress(false);
						connectFragment.setStatusText(getString(R.string.state_disconnected));
						connectFragment.setButtonText(getString(R.string.connect_btn));
					} else if (currentState == 1) {
						showToast(getString(R.string.toast_connected_vpn) +
								  " IP:" + stateTracker.getMessage(), Toast.LENGTH_SHORT);

						connectFragment.loadUacPage();
						connectFragment.showProgress(false);
						connectFragment.setStatusText(getString(R.string.state_connected));
						connectFragment.setButtonText(getString(R.string.disconnect_btn));

						FragmentManager fm = getSupportFragmentManager();
						// The login fragment tries to sign in only while it is still in the
						// manager and reports that it can.
						if (fm.findFragmentByTag("login") != null &&
								  (loginFragment.canAttemptSignIn() == true)) {
							loginFragment.attemptSignIn();
						}
					} else if (currentState == 2) {
						showToast(getString(R.string.toast_starting_vpn), Toast.LENGTH_SHORT);

						connectFragment.showProgress(true);
						connectFragment.setButtonText(getString(R.string.cancel_btn));
						FragmentManager fm = getSupportFragmentManager();
						if (fm.findFragmentByTag("login") != null &&
								  (loginFragment.canAttemptSignIn() == true)) {
							loginFragment.attemptSignIn();
						}
					}
				}
			} else if (inputMessage.what == 4) { // updating config
				showToast(getString(R.string.toast_updating_config), Toast.LENGTH_SHORT);
				connectFragment.showProgress(true);
				connectFragment.setButtonText(getString(R.string.cancel_btn));
				updatingConfig = true;
			} else if (inputMessage.what == 5) { // end of updating config
				connectFragment.showProgress(false);
				connectFragment.setButtonText(getString(R.string.connect_btn));
				updatingConfig = false;
			} else if (inputMessage.what == 1) {
				showToast(getString(R.string.toast_connected_vpn), Toast.LENGTH_SHORT);
			}
		} catch (final NullPointerException ex) {
			FileLogger.log("LansaTixActivity", "handleMessgage() -> NullPointerException");
		}

		// Returning true tells the Handler the message was consumed.
		return true;
	}

	public void restartVpnIfServerChanged() {
		// Uses the tracker's last parsed state rather than vpnState; when not disconnected, a
		// fresh config fetch runs, and its result stops the running tunnel before starting the new
		// one.
		if(stateTracker.getState() != 0) {
			FileLogger.log("LansaTixActivity", "VPN server has changed, restart VPN service");
			startConfigFetch();
		}
	}

	public void exitApp() {
		FileLogger.log("LansaTixActivity", "exitApp()");
		
		Intent i = new Intent(this, BagentService.class);
		// The tunnel is disconnected while the binding is still live, before the background
		// service is stopped and the activity finishes.
		stopVpn();
		stopService(i);
		finish();
	}

	public void showLogoutDialog() {

		AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				  .setTitle(getString(R.string.logout_title))
				  .setMessage(R.string.logout_message)
				  .setCancelable(false)
				  .setPositiveButton(getString(R.string.yes_button), (dialogInterface, id) -> {
					  // Auto-login is turned off before returning to the login screen, and the
					  // tunnel is dropped in between.
					  AppSettings.getInstance().setAutoLogin(false);
					  stopVpn();
					  showLoginFragment();
				  })
				  .setNegativeButton(getString(R.string.no_button), null)
				  .create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FileLogger.log("LansaTixActivity", "onActivityResult()");
		
		if (resultCode == Activity.RESULT_OK) {
			// Request code 3 starts the profile picked by fetchProfiles; a null profileUuid is
			// passed on as it is.
			if (requestCode == 3) {
				try {
					vpnService.startProfile(profileUuid);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (requestCode == 7) {
				fetchProfiles();
				try {
					vpnService.registerStatusCallback(vpnCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileLogger.log("LansaTixActivity", "onCreate()");

		AppCenter.setLogLevel(Log.VERBOSE);
		Crashes.setListener(createCrashListener());
		// The crash listener is set before start so it is in place when the SDK handles reports
		// from the last session.
		AppCenter.start(this.getApplication(), "<APP_CENTER_APP_SECRET>",
				  Analytics.class, Crashes.class);

		// Both queries complete asynchronously; their results are only logged.
		Crashes.hasCrashedInLastSession().thenAccept(aBoolean ->
				  FileLogger.log("LansaTixActivity", "Crashes.hasCrashedInLastSession=" + aBoolean));
		Crashes.getLastSessionCrashReport().thenAccept(sessionCrashReport -> {
			if (sessionCrashReport != null) {
				FileLogger.log("LansaTixActivity", "Crashes.getLastSessionCrashReport().getThrowable()=" +
						  sessionCrashReport.getThrowable());
			}
		});
		
		// Fragments are created and the login fragment added only on a fresh launch. When restored
		// from saved state, the fields take the fragments that the manager brought back, and a new
		// instance of the one it did not hold.
		if (savedInstanceState == null) {
			FileLogger.log("LansaTixActivity", "savedInstanceState = null");
			
			loginFragment = LoginFragment.newInstance();
			connectFragment = ConnectFragment.newInstance();

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			ft.add(R.id.action_container, loginFragment, "login");
			ft.commit();
			
		} else {
			FileLogger.log("LansaTixActivity", "savedInstanceState != null");

			FragmentManager fm = getSupportFragmentManager();
			// After a restore, the fragments the manager recreated are reused by tag so the fields
			// point at the instances actually on screen.
			loginFragment = (LoginFragment) fm.findFragmentByTag("login");
			connectFragment = (ConnectFragment) fm.findFragmentByTag("connect");
			if (loginFragment == null) loginFragment = LoginFragment.newInstance();
			if (connectFragment == null) connectFragment = ConnectFragment.newInstance();
		}
		
		setContentView(R.layout.activity_login);

		// Log the DNS servers in use
		DnsResolver dns = new DnsResolver(this);
		// Counter giving each logged server its index, as dns0, dns1 and so on.
		int i = 0;
		for (String server : dns.getDnsServers()) {
			FileLogger.log("LansaTixActivity", "dns" + i + ": " + server);
			i++;
		}
		
		// The tracker is made after the fragments, so a restored activity starts with a fresh
		// parsed state.
		stateTracker = new ConnectionStatus();
		
		TextView textView = findViewById(R.id.buttonSendProblem);
		textView.setOnClickListener(v -> {
			showFeedbackDialog(false);
		});
	}

	@Override
	protected void onDestroy() {
		FileLogger.log("LansaTixActivity", "onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FileLogger.log("LansaTixActivity", "onNewIntent() flags -> " + intent.getFlags());
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A new Handler per start, created on the main thread, so Messages posted from binder
		// threads are handled on the UI thread; it must exist before bindVpnService, whose
		// callback path posts to it.
		handler = new Handler(this);
		bindVpnService();
	}

	@Override
	public void onStop() {
		super.onStop();
		FileLogger.log("LansaTixActivity", "onStop()");

		// Pairs with bindVpnService in onStart, so each visible period holds exactly one binding;
		// settings are persisted at the same point.
		unbindVpnService();
		AppSettings.getInstance().saveSettings();
	}

	/**
	 * Returns true when disconnect was sent, false when the service is unbound or the call threw;
	 * callers use this to pick the status text.
	 */
	public boolean stopVpn() {
		if (vpnService != null) {
			try {
				vpnService.disconnect();
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			FileLogger.log("LansaTixActivity", "Vpn service not ready");
			return false;
		}
	}
	
	/**
	 * If no fragment is tagged login, it replaces the container; if one is but the manager holds
	 * more than one fragment, all are removed and login is put back alone, so a lone login
	 * fragment is left untouched.
	 */
	public void showLoginFragment() {
		try {
			FileLogger.log("LansaTixActivity", "switchToLoginFragment()");

			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentByTag("login") == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				ft.replace(R.id.action_container, loginFragment, "login");
				// After onSaveInstanceState a plain commit throws, so the transaction is committed
				// allowing state loss; any other IllegalStateException is caught below and only
				// logged.
				if (fm.isStateSaved()) {
					ft.commitAllowingStateLoss();
				} else {
					ft.commit();
				}
				FileLogger.log("LansaTixActivity", "switchToLoginFragment() -> Complete");

			} else {
				FileLogger.log("LansaTixActivity", "LoginFragment already in manager");
				FileLogger.log("LansaTixActivity", "mFragManager.getFragments().size() = " + fm.getFragments().size());

				if (fm.getFragments().size() > 1) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					for (Fragment fragment : fm.getFragments()) {
						ft.remove(fragment);
					}
					ft.replace(R.id.action_container, loginFragment, "login");
					if (fm.isStateSaved()) {
						ft.commitAllowingStateLoss();
					} else {
						ft.commit();
					}
				}
			}
		} catch (IllegalStateException ex) {
			FileLogger.log("LansaTixActivity", "switchToLoginFragment IllegalStateException");
		}
	}
	
	/**
	 * Mirrors showLoginFragment, except that when a connect fragment is already present nothing
	 * else in the manager is removed.
	 */
	public void showConnectFragment() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.findFragmentByTag("connect") == null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				ft.replace(R.id.action_container, connectFragment, "connect");
				if (fm.isStateSaved()) {
					ft.commitAllowingStateLoss();
				} else {
					ft.commit();
				}
				FileLogger.log("LansaTixActivity", "switchToConnectFragment Complete");
			} else {
				FileLogger.log("LansaTixActivity", "ConnectFragment already in manager");
				FileLogger.log("LansaTixActivity", "mFragManager.getFragments().size() = " + fm.getFragments().size());
			}
		} catch (IllegalStateException ex) {
			FileLogger.log("LansaTixActivity", "switchToConnectFragment IllegalStateException");
		}
	}
	
	public void sendBagentConfigRequest() {
		ConfigRequest bagentRequest = new ConfigRequest(result -> {
			FileLogger.log("LansaTixActivity", " BagentConfigRequest -> " + result.getStatus());

			// Only a SUCCESS status hands the node and port to the VPN service; any other status
			// just logs the server's message.
			if (result.getStatus().equals("SUCCESS")) {
				try {
					vpnService.setBagentConfig(result.getNode(), result.getPort());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				FileLogger.log("LansaTixActivity", "BagentConfigRequest -> " + result.getMessage());
			}
		});
		bagentRequest.start(AppSettings.getInstance().getAndroidId(),
				  getString(R.string.bro_vpn_get_bagent_config_link),
				  "1.32A");
	}
	
	/**
	 * Same contract as stopVpn: true only when startVPN was sent without a RemoteException.
	 */
	private boolean startVpn(String configString) {
		if (vpnService != null) {
			try {
				vpnService.startVPN(configString);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			FileLogger.log("LansaTixActivity", "Vpn service not ready");
			return false;
		}
	}

	public void showToast(String message, int length) {
		// Empty text shows no toast and is only logged; this covers an empty resource string or
		// server message.
		if (!message.isEmpty()) {
			Toast.makeText(this, message, length).show();
		} else {
			FileLogger.log("LansaTixActivity", "showToast() -> empty message");
		}
	}
	
	private void showFeedbackDialog(boolean isRate) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.fragment_feedback, null);

		AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				  .setTitle(getString(R.string.feedback_title))
				  .setView(layout)
				  .setNegativeButton(getString(R.string.cancel_btn), null)
				  .setPositiveButton(getString(R.string.send_btn), null)
				  .setCancelable(false)
				  .create();

		// The Send button's listener is set after the dialog is shown, replacing the default one
		// that always dismisses, so an empty message keeps the dialog open with a toast.
		dialog.setOnShowListener(dialogInterface -> {

			Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setOnClickListener(view -> {
				EditText editText = dialog.findViewById(R.id.send_feedback_edit);
				if (!editText.getText().toString().isEmpty()) {
					sendFeedback(AppSettings.getInstance().getLogin(),
							  editText.getText().toString());
					// Sending feedback from the rate prompt also stops future rate prompts;
					// cancelling does not.
					if (isRate) { // Rate dialog button was pressed
						AppSettings.getInstance().setShowAgain(false);
					}
					dialog.dismiss();
				} else {
					showToast(getString(R.string.toast_empty_message), Toast.LENGTH_SHORT);
					FileLogger.log("LansaTixActivity", "showFeedbackDialog() -> Message is empty");
				}
			});
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
	}
	
	private void sendFeedback(String login, String message) {
		FeedbackRequest request = new FeedbackRequest(result -> {
			FileLogger.log("LansaTixActivity", "sendFeedback() -> onFinished()");

			// Any result other than the exact string SUCCESS counts as a failure.
			if (result.equals("SUCCESS")) {
				showToast(getString(R.string.toast_sending_success), Toast.LENGTH_SHORT);
			} else {
				showToast(getString(R.string.toast_sending_failed), Toast.LENGTH_SHORT);
			}
		});
		request.send(getString(R.string.bro_vpn_send_feedback_link),
				  AppSettings.getInstance().getAndroidId(), login, message, "1.32A");
	}
	
	// onClick connectButton event
	@Override
	public void onConnectClicked(String target) {
		FileLogger.log("LansaTixActivity", "onButtonConnect( " + target + " )");

		// A click while a fetch is running cancels that fetch and nothing else, whatever vpnState
		// is.
		if (updatingConfig == true && (configFetcher != null)) {
			FileLogger.log("LansaTixActivity", "Cancel updating config...");

			configFetcher.cancel(true);
			updatingConfig = false;
			return;
		}

		// onCreate sets it on every launch; a fresh instance is made here only if it is missing.
		if (connectFragment == null) {
			connectFragment = ConnectFragment.newInstance();
		}

		// vpnState only changes in handleMessage, so a click acts on the last status the service
		// reported: disconnected starts a fetch, connected or connecting disconnects.
		switch (vpnState) {
			case 0: // disconnected
				FileLogger.log("LansaTixActivity", "vpn_state = DISCONNECTED");
				
				connectFragment.setButtonText(getString(R.string.cancel_btn));
				FileLogger.log("LansaTixActivity", "Try start VPN");
				startConfigFetch();
				break;
				
			case 1: // connected
				FileLogger.log("LansaTixActivity", "vpn_state = CONNECTED");
				connectFragment.showProgress(true);
				connectFragment.setButtonText(getString(R.string.cancel_btn));

				if (stopVpn()) {
					connectFragment.setStatusText(getString(R.string.state_disconnecting));
				} else {
					connectFragment.setStatusText(getString(R.string.toast_internal_vpn_error));
				}
				break;
				
			// Progress and the cancel button are already shown by the state-2 message, so only the
			// status text changes here.
			case 2: // connecting
				FileLogger.log("LansaTixActivity", "vpn_state = CONNECTING");

				if (stopVpn()) {
					connectFragment.setStatusText(getString(R.string.state_disconnecting));
				} else {
					connectFragment.setStatusText(getString(R.string.toast_internal_vpn_error));
				}
				break;
		}
	}

	@Override
	public void onLoginResult(VpnConfigRequest.Result result) {
		String res = result.getAuthStatus();

		switch (res) {
			case "SUCCESS":
				// Requested on every SUCCESS, before the config data is checked.
				sendBagentConfigRequest();
				
				if (result.hasConfigData()) {
					showToast(getString(R.string.toast_login_complete), Toast.LENGTH_SHORT);

					// Auto-connect starts the tunnel only when nothing is running or starting; in
					// every case with config data the screen moves to the connect fragment.
					if (AppSettings.getInstance().isAutoConnect() && vpnState == 0) {
						if (startVpn(result.getConfigData())) {
							connectFragment.setStatusText(getString(R.string.state_connecting));
						} else {
							connectFragment.setStatusText(getString(R.string.toast_internal_vpn_error));
						}
					}
					showConnectFragment();
					// Each successful login with config counts as one launch for the rate prompt.
					showRateDialog();
				} else if (result.hasClientUpdate()) {
					showToast(getString(R.string.toast_new_version), Toast.LENGTH_SHORT);

				} else {
					// The server's message is appended straight after the resource text with no
					// separator.
					showToast(getString(R.string.toast_invalig_config) + result.getMessage(), Toast.LENGTH_SHORT);
				}
				break;
				
			case "NETWORK ERROR":
				showToast(getString(R.string.toast_network_error), Toast.LENGTH_SHORT);
				break;
			case "CANCELED":
				showToast(getString(R.string.toast_canceled), Toast.LENGTH_SHORT);
				break;
			case "ACCESS DENIED":
				showToast(getString(R.string.toast_access_denied), Toast.LENGTH_LONG);
				break;
			default:
				showToast(result.getAuthStatus() + " " + result.getMessage(), Toast.LENGTH_SHORT);
				break;
		}
	}

	private AbstractCrashesListener createCrashListener() {
		return new AbstractCrashesListener() {
			
			@Override
			public boolean shouldAwaitUserConfirmation() {
				// Shows a dialog whose three buttons answer with Crashes.SEND, DONT_SEND or ALWAYS_SEND.
				// Returning true means the answer comes from those buttons.
				androidx.appcompat.app.AlertDialog.Builder builder =
						  new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this);
				// Builds the confirmation dialog from the activity context so it can be shown over
				// this screen.
				builder.setTitle(R.string.crash_confirmation_dialog_title);
				builder.setMessage(R.string.crash_confirmation_dialog_message);
				builder.setPositiveButton(R.string.crash_confirmation_dialog_send_button, (dialog, which) -> Crashes.notifyUserConfirmation(Crashes.SEND));
				builder.setNegativeButton(R.string.crash_confirmation_dialog_not_send_button, (dialog, which) -> Crashes.notifyUserConfirmation(Crashes.DONT_SEND));
				builder.setNeutralButton(R.string.crash_confirmation_dialog_always_send_button, (dialog, which) -> Crashes.notifyUserConfirmation(Crashes.ALWAYS_SEND));
				builder.create().show();
				return true;
			}

			@Override
			public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report) {
				// Create a text attachment.
				String textAttachmentString = "This is a text attachment.";
				// Each crash report gets two attachments: a fixed text note and the launcher icon
				// as a JPEG.
				ErrorAttachmentLog textAttachment =
						  ErrorAttachmentLog.attachmentWithText(textAttachmentString, "text.txt");

				// Create a binary attachment.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_bro);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 100 is the highest JPEG setting, so the bitmap is compressed with the
				// least loss.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				ErrorAttachmentLog binaryAttachment =
						  ErrorAttachmentLog.attachmentWithBinary(stream.toByteArray(),
									 "icon.jpeg", "image/jpeg");

				return Arrays.asList(textAttachment, binaryAttachment);
			}

			@Override
			public void onBeforeSending(ErrorReport report) {
				Toast.makeText(LoginActivity.this, R.string.crash_before_sending, Toast.LENGTH_SHORT)
						  .show();
			}

			@Override
			public void onSendingSucceeded(ErrorReport report) {
				// The toast lists the report ID and, when the report carries one, the throwable's
				// text on a further line.
				String successMessage = getString(R.string.crash_sent_succeeded) + "\nCrash ID: " + report.getId();
				if (report.getThrowable() != null) {
					successMessage += String.format("\nThrowable: %s", report.getThrowable().toString());
				}

				Toast.makeText(LoginActivity.this, successMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSendingFailed(ErrorReport report, Exception e) {
				Toast.makeText(LoginActivity.this, R.string.crash_sent_failed, Toast.LENGTH_SHORT)
						  .show();
			}
		};
	}

	private void showRateDialog() {
		
		long firstLaunchTime = AppSettings.getInstance().getFirstLaunchTime();
		// Once show-again is off, nothing is counted and the prompt never appears again.
		if (AppSettings.getInstance().isShowAgain() == false) {
			return;
		}

		// count launch
		AppSettings.getInstance().incrementLaunchCount();

		// store the first launch time
		if (firstLaunchTime == 0) {
			// The first-launch time is stored only while it is unset; the value checked below is
			// the one read at the top of this method.
			AppSettings.getInstance().setFirstLaunchTime(System.currentTimeMillis());
		}

		// Wait at least 5 days before opening
		if (AppSettings.getInstance().getLaunchCount() >= 5) {
			// 432000000 ms is 5 × 24 × 3600 × 1000, five days after the stored first-launch time.
			if (System.currentTimeMillis() >= firstLaunchTime + 432000000L) {
				// With both earlier conditions met, the prompt shows only at counts 15, 30, 45 and
				// so on; at 20 nothing appears, and the neutral button simply closes it until the
				// next multiple.
				if (AppSettings.getInstance().getLaunchCount() % 15 == 0) {
					AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
							  .setTitle(getString(R.string.rate_title))
							  .setMessage(R.string.rate_message)
							  .setCancelable(false)
							  .setPositiveButton(getString(R.string.rate_button), (dialogInterface, id) -> {
								  String packageName = getPackageName();
								  try {
									  // Tries the store app link first and falls back to the web
									  // link when no app can handle it.
									  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_link) + packageName)));
								  } catch (ActivityNotFoundException anfe) {
									  // If Google Play is not installed
									  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_link) + packageName)));
								  }
								  // Reached after either link was started, so the prompt is not
								  // offered again.
								  AppSettings.getInstance().setShowAgain(false);
							  })
							  .setNeutralButton(getString(R.string.remind_button), null)
							  .setNegativeButton(getString(R.string.have_problem_button), (dialogInterface, id) -> {
								  // Passes true so sending feedback from here turns the rate
								  // prompt off.
								  showFeedbackDialog(true);
							  }).create();

					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					dialog.show();
				}
			}
		}
	}
	
	private void fetchProfiles() {
		List<APIVpnProfile> profiles = null;
		try {
			// A RemoteException from getProfiles or later leaves profileUuid as it was.
			profiles = vpnService.getProfiles();

			StringBuilder profileDisplay = new StringBuilder("List:");
			for (APIVpnProfile p : profiles.subList(0, Math.min(5, profiles.size())))
				profileDisplay.append(p.mName).append(":").append(p.mUUID).append("\n");

			if (profiles.size() > 5) profileDisplay.append("\n And some profiles....");
			
			// The first profile's mUUID becomes profileUuid. An empty list leaves the previous value
			// in place.
			if (profiles.size() > 0)
				profileUuid = profiles.get(0).mUUID;
		} catch (RemoteException e) {
			// profiles stay unknown
		}
	}
	
	/**
	 * Invoked on a binder thread, so it only posts a what-0 Message and lets handleMessage do all
	 * state and UI work on the main thread.
	 */
	private IOpenVPNStatusCallback vpnCallback = new IOpenVPNStatusCallback.Stub() {
		
		@Override
		public void newStatus(String status, String second_status, String description, String intent) {
			// Joins the second status and description with a pipe, the form stateTracker.parse
			// reads.
			Message.obtain(handler, 0, second_status + "|" + description).sendToTarget();
		}
	};
}
