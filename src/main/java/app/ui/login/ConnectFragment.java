/*
 * Shows the connect screen: a web view loading a page named in resources, a connect button whose
 * text sets its look, a progress overlay, a status line and an auto-connect checkbox stored in
 * AppSettings. onAttach requires the host activity to implement OnFragmentConnectListener, and a
 * click passes the button's current text, so the host can tell connect from disconnect. Each
 * setter first stores its value in a field and touches views only while the fragment is added and
 * its views exist. onCreateView replays the stored text, progress and status, so callers may use
 * the setters before the view is built.
 */
package app.ui.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.lansatix.vpnclient.R;
import io.lansatix.vpnclient.core.AppSettings;
import io.lansatix.vpnclient.core.FileLogger;
import io.lansatix.vpnclient.core.VpnWebViewClient;

public class ConnectFragment extends Fragment {

    /**
     * These fields hold the last requested state, so it can be replayed when the view is rebuilt.
     */
    private String buttonText = "";
    private boolean inProgress = false;
    private String statusText = "";

    private WebView webView;
    private TextView statusTextView;
    private View progressView;
    private Button connectButton;
    private CheckBox connectCheckBox;

    /**
     * Cleared in onDetach, so a click after detaching is ignored.
     */
    private OnFragmentConnectListener listener;

    public static ConnectFragment newInstance () {
        FileLogger.log("ConnectFragment", "newInstance()");
        return new ConnectFragment();
    }

    public interface OnFragmentConnectListener {
        void onConnectClicked(String buttonText);
    }

    @Override
    public  void onDetach () {
        super.onDetach();
        FileLogger.log("ConnectFragment", "onDetach()");
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FileLogger.log("ConnectFragment", "onAttach()");
        if (context instanceof OnFragmentConnectListener) {
            listener = (OnFragmentConnectListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentConnectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is set only when nothing was set earlier, so text given through
        // setButtonText before onCreate is kept.
        if (buttonText.isEmpty()) {
            buttonText = getString(R.string.connect_btn);
        }
        FileLogger.log("ConnectFragment", "onCreate() -> mButtonText: " + buttonText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.log("ConnectFragment", "onCreateView()");

        TrafficStats.setThreadStatsTag(10000);

        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        progressView = view.findViewById(R.id.connect_progress);
        statusTextView = view.findViewById(R.id.statusTextView);
        connectButton = view.findViewById(R.id.buttonConnect);
        connectCheckBox = view.findViewById(R.id.connectCheckBox);

        webView = view.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19 WebView");

        // Both clients must be set before loadUacPage below starts a load.
        webView.setWebViewClient(new VpnWebViewClient(getActivity(), true));

        final ProgressBar progressBar = view.findViewById(R.id.load_progress);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // For example, progress 40 shows the bar at 40, and progress 100 hides it until
                // the next load reports less than 100.
                if(progress < 100 && progressBar.getVisibility() == ProgressBar.GONE){
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if(progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        // Called after webView is assigned; the fragment counts as added during onCreateView, so
        // the load goes ahead.
        loadUacPage();
        setButtonText(buttonText);
        // Only a pending true is replayed; false leaves the overlay as the layout defines it.
        if (inProgress) showProgress(inProgress);
        // An empty status is not applied here, so the status view keeps its layout visibility;
        // setStatusText is what hides it.
        if (this.statusText != null && !this.statusText.isEmpty()) {
            statusTextView.setText(this.statusText);
        }

        connectButton.setOnClickListener(v -> {
            if (listener != null) {
                // Sends the text on the button itself, which setButtonText keeps equal to
                // buttonText.
                listener.onConnectClicked(connectButton.getText().toString());
            }
        });

        // The checkbox shows the stored setting, and each click writes the new checked state back.
        connectCheckBox.setChecked(AppSettings.getInstance().isAutoConnect());
        connectCheckBox.setOnClickListener(v -> {
                    AppSettings.getInstance().setAutoConnect(connectCheckBox.isChecked());
                });

        return view;
    }

    public void loadUacPage() {
        // Like the setters below, only while added: the web view outlives a removed fragment.
        if (webView == null || getActivity() == null || !isAdded()) {
            FileLogger.log("ConnectFragment", "loadUacPage() -> mWebView == null or not added");
            return;
        }
        FileLogger.log("ConnectFragment", "loadUacPage() -> " + getString(R.string.bro_vpn_uac_link));
        webView.loadUrl(getString(R.string.bro_vpn_uac_link));
    }

    /**
     * Visibility changes at once and then alpha is animated. The end listener reads inProgress
     * again, so a quick show then hide ends in the last requested state.
     */
    public void showProgress (boolean show) {
        FileLogger.log("ConnectFragment", "showProgress( " + show + " }");
        inProgress = show;
        if (progressView != null && getActivity() != null && isAdded()) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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

    public void setButtonText (String text) {
        FileLogger.log("ConnectFragment", "setButtonText( " + text + " )");
        buttonText = text;
        if (connectButton != null && getActivity() != null && isAdded()) {
            connectButton.setText(text);
            // Only the connect text gets the pulse: alpha goes from 0.2 to 1 over 500 ms,
            // reversing forever. Any other text stops it.
            if (text.equals(getString(R.string.connect_btn))) {
                Animation anim = new AlphaAnimation(0.2f, 1.0f);
                anim.setDuration(500);
                anim.setStartOffset(20);
                anim.setRepeatMode(Animation.REVERSE);
                anim.setRepeatCount(Animation.INFINITE);
                connectButton.startAnimation(anim);
            } else {
                connectButton.clearAnimation();
            }

            // The disconnect text gets the blue background; every other text, connect included,
            // gets orange.
            if (text.equals(getString(R.string.disconnect_btn))) {
                connectButton.setBackgroundColor(connectButton.getContext().getResources().getColor(R.color.bro_blue));
            } else {
                connectButton.setBackgroundColor(connectButton.getContext().getResources().getColor(R.color.bro_orange));
            }

            // Clicks are off for 500 ms after each text change, so a tap right after a state
            // switch is dropped.
            connectButton.setClickable(false);
            connectButton.postDelayed(() -> { connectButton.setClickable(true); },500);
        }
    }

    public void setStatusText (String text) {
        FileLogger.log("ConnectFragment", "setTextStatus( " + text + " )");
        this.statusText = text;
        if (statusTextView != null && getActivity() != null && isAdded()) {
            statusTextView.setText(this.statusText);
            // The status line is hidden when the text is empty and shown otherwise.
            statusTextView.setVisibility(this.statusText.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

}
