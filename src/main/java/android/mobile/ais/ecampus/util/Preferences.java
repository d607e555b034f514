/*
 * Wraps one private SharedPreferences file that holds the server address, the login flag, the
 * username and the password. Each getter and setter opens the file again from the Context it is
 * given, so instances hold no state and any instance sees the same values. Setters use apply,
 * which writes to disk in the background but updates the in-memory values at once, so a getter
 * called right after a setter sees the new value.
 */
package android.mobile.ais.ecampus.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    /**
     * Name of the SharedPreferences file; the other four constants are keys inside it.
     */
    public static String PREFERENCES_ECAMPUS = "ecampus_pref";
    public static String PREFERENCES_SERVER = "ecampus_server";
    public static String PREFERENCES_LOGIN = "ecampus_login";
    public static String PREFERENCES_USERNAME = "ecampus_username";
    public static String PREFERENCES_PASSWORD = "ecampus_password";

    public String getServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        // Returns null until setServer has been called; callers treat null as meaning no server
        // has been configured yet.
        String serverName = prefs.getString(PREFERENCES_SERVER, null);
        return serverName;
    }

    public void setServer(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCES_SERVER, value);
        editor.apply();
    }

    public String[] getUserNamePassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        String username = prefs.getString(PREFERENCES_USERNAME, null);
        String password = prefs.getString(PREFERENCES_PASSWORD, null);

        // Always a two-element array with the username first; either element is null if nothing
        // was stored under its key.
        return new String[]{username, password};
    }

    public void setUserNamePassword(Context context, String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCES_USERNAME, username);
        editor.putString(PREFERENCES_PASSWORD, password);

        editor.apply();
    }

    public boolean getLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install is treated as logged out.
        boolean isLogin = prefs.getBoolean(PREFERENCES_LOGIN, false);

        return isLogin;
    }

    public void setLogin(Context context, boolean isLogin) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ECAMPUS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFERENCES_LOGIN, isLogin);
        // Only the flag is written here; the stored username and password are left unchanged.
        editor.apply();
    }
}
