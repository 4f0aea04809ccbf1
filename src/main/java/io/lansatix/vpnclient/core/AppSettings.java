/*
 * Loads the settings once into a lazily built singleton, which needs the context init stores
 * first. Reads and setters work on the in-memory fields, and saveSettings writes all eight keys
 * together. The install id is read fresh from the system on each call.
 */
package io.lansatix.vpnclient.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The app's settings, kept in SharedPreferences. Setters change the values in memory only;
 * saveSettings() writes them all.
 */
public class AppSettings {
    // The key the server encrypts config_data with (AES, 16 bytes).
    private static final String CIPHER_KEY = "Lx7qVpnCfgKey016";

    /**
     * Set by init; getInstance and getAndroidId both need it to be non-null.
     */
    private static Context context;
    /**
     * Cleared by init, so after a new init the values are read again from the preferences.
     */
    private static AppSettings instance;

    private final SharedPreferences prefs;
    private String login;
    private String password;
    private boolean loginByGoogle;
    private boolean autoLogin;
    private boolean autoConnect;
    private boolean showAgain;
    private int launchCount;
    private long firstLaunchTime;

    /**
     * Must run before any getInstance call; App.onCreate calls it first.
     */
    static void init(Context appContext) {
        context = appContext;
        instance = null;
    }

    /**
     * Synchronized, so two threads calling at the same time still share one instance. Without
     * init, context is null and this throws.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
        }
        return instance;
    }

    /**
     * Defaults when a key is missing: empty login and password, showAgain true, the other flags
     * false, and count and time 0.
     */
    private AppSettings(SharedPreferences prefs) {
        this.prefs = prefs;
        login = prefs.getString("login", "");
        password = prefs.getString("password", "");
        loginByGoogle = prefs.getBoolean("loginByGoogle", false);
        autoLogin = prefs.getBoolean("autoLogin", false);
        autoConnect = prefs.getBoolean("autoConnect", false);
        showAgain = prefs.getBoolean("showAgain", true);
        launchCount = prefs.getInt("launchCount", 0);
        firstLaunchTime = prefs.getLong("firstLaunchTime", 0);
    }

    /**
     * Writes every field, including ones never changed. apply updates the preferences in memory at
     * once and saves to disk in the background.
     */
    public void saveSettings() {
        prefs.edit()
                .putString("login", login)
                .putString("password", password)
                .putBoolean("loginByGoogle", loginByGoogle)
                .putBoolean("autoLogin", autoLogin)
                .putBoolean("autoConnect", autoConnect)
                .putBoolean("showAgain", showAgain)
                .putInt("launchCount", launchCount)
                .putLong("firstLaunchTime", firstLaunchTime)
                .apply();
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A credential login turns the Google flag off, so at most one login kind is recorded.
     */
    public void saveLogin(String login, String password) {
        this.login = login;
        this.password = password;
        loginByGoogle = false;
    }

    public void loginWithGoogle(String idToken) {
        loginByGoogle = true;
    }

    public boolean isLoginByGoogle() {
        return loginByGoogle;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public void setShowAgain(boolean showAgain) {
        this.showAgain = showAgain;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    /**
     * Counts in memory only; saveSettings must follow for the count to last.
     */
    public void incrementLaunchCount() {
        launchCount++;
    }

    public long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    public void setFirstLaunchTime(long firstLaunchTime) {
        this.firstLaunchTime = firstLaunchTime;
    }

    // The install id every request sends.
    public String getAndroidId() {
        // Not cached, so a change to the system value shows on the next call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getCipherKey() {
        return CIPHER_KEY;
    }
}
