/*
 * Signs a user in against the configured server and, on success, passes the parsed menu and user
 * profile to MainActivity. A button click stores the typed credentials in Preferences, then login
 * builds the request URL from the stored server and starts LoginTask. LoginTask shows a blocking
 * progress dialog and fetches the response off the main thread. It treats three fixed server texts
 * as failure, and otherwise parses the JSON into a SparseArray of EcMenu, downloading each icon,
 * and a User. onPostExecute then either shows a failure toast or marks the session as logged in
 * and starts MainActivity with both objects as intent extras.
 */
package android.mobile.ais.ecampus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.mobile.ais.ecampus.model.EcMenu;
import android.mobile.ais.ecampus.model.User;
import android.mobile.ais.ecampus.util.Constants;
import android.mobile.ais.ecampus.util.Preferences;
import android.mobile.ais.umj.R;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance; onCreate replaces it with a new empty list each
     * time this screen is created.
     */
    public static ArrayList<EcMenu> menus;//tampung menu
    Button buttonLogin;
    EditText editTextPassword, editTextUsername;
    Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        preferences = new Preferences();

        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        buttonLogin = (Button) findViewById(R.id.button_login);
        menus = new ArrayList<>();

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();
                // The credentials are saved before the request is sent, so they are stored whether
                // or not the login succeeds.
                preferences.setUserNamePassword(getApplicationContext(), username, password);
                login(username, password);
            }
        });
    }

    public void login(String username, String password) {
        String server = preferences.getServer(getApplicationContext());
        // With no server configured the user is sent to StartupActivity and this screen closes, so
        // no login URL is built at all.
        if (server == null) {
            startActivity(new Intent(getApplicationContext(), StartupActivity.class));
            finish();
            return;
        }
        // Uri.encode escapes each credential so characters such as "/" cannot split the path; for
        // example, the username "a/b" becomes "a%2Fb", giving server + PATH_LOGIN + "a%2Fb/" + the
        // encoded password.
        String urlLogin = server + Constants.PATH_LOGIN + Uri.encode(username) + "/" + Uri.encode(password);
        // Only the server, path and username are logged; the password segment is left out.
        Log.d("URL", server + Constants.PATH_LOGIN + username);
        new LoginTask(this, preferences).execute(urlLogin);
    }

    /**
     * Static nested class, so it holds no implicit link to the activity. UI work such as toasts
     * and navigation goes through activityReference, while context serves the dialog and
     * Preferences lookups.
     */
    private static class LoginTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginActivity> activityReference;
        ProgressDialog progressDialog;
        Context context;
        Preferences preferences;
        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        SparseArray<EcMenu> menus;
        User user;

        LoginTask(LoginActivity context, Preferences preferences) {
            this.context = context;
            this.preferences = preferences;
            activityReference = new WeakReference<>(context);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Sign in..");
            // Not cancelable, so the user cannot interact with the screen until onPostExecute
            // dismisses the dialog on either the success or the failure branch.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).build();

            try {
                Response response = client.newCall(request).execute();
                String responseString = response.body().string();
                response.close();
                // These three server replies are plain text, not JSON, so they are returned
                // unchanged and onPostExecute recognises them with the same test. The maintenance
                // text is matched with contains, so surrounding text still counts as a failure.
                if (responseString.trim().equals("Proses gagal dilakukan") || responseString.trim().equals("Login gagal dilakukan") || responseString.trim().contains("Sistem sedang dalam maintenance, terimakasih telah menunggu..")) {
                    return responseString;
                } else {
                    menus = new SparseArray<>();
                    user = new User();
                    try {
                        JSONObject mainMenuObject = new JSONObject(responseString);
                        // The menu list arrives as a JSON string inside field "info10", so it is
                        // parsed a second time as an array.
                        String string = mainMenuObject.getString("info10");
                        Log.d("STRING JSON MENU", string);
                        JSONArray arrayMenu = new JSONArray(string);
                        Log.d("MENU ARRAAAAAAY", "" + arrayMenu.length());

                        // Each entry must carry "kode", "nama" and "icon"; if one is missing, a
                        // JSONException is thrown and the catch below turns the whole login into a
                        // failure.
                        for (int i = 0; i < arrayMenu.length(); i++) {
                            EcMenu ecm = new EcMenu();
                            ecm.setCode(arrayMenu.getJSONObject(i).getInt("kode"));
                            ecm.setName(arrayMenu.getJSONObject(i).getString("nama"));
                            String icon = arrayMenu.getJSONObject(i).getString("icon");
                            // Absolute icon URLs are used as they are; others are prefixed with
                            // the server, so "/img/a.png" becomes server + "/img/a.png". Each icon
                            // is downloaded here, and an IOException from any of them reaches the
                            // outer catch and fails the login.
                            if (icon.startsWith("http")) {
                                ecm.setUrlIcon(icon);
                                URL url = new URL(icon);
                                InputStream stream = url.openConnection().getInputStream();
                                Bitmap bmp = BitmapFactory.decodeStream(stream);
                                stream.close();
                                ecm.setIcon(bmp);
                            } else {
                                icon = preferences.getServer(context) + icon;
                                ecm.setUrlIcon(icon);
                                URL url = new URL(icon);
                                InputStream stream = url.openConnection().getInputStream();
                                Bitmap bmp = BitmapFactory.decodeStream(stream);
                                stream.close();
                                ecm.setIcon(bmp);
                            }
                            // "url" and "parent" are optional; when "url" is absent the menu keeps
                            // no URL, and MainActivity builds such top-level entries as submenu
                            // headers.
                            if (arrayMenu.getJSONObject(i).has("url")) {
                                String urlMenu = arrayMenu.getJSONObject(i).getString("url");
                                if (urlMenu.startsWith("http")) {
                                    ecm.setUrl(urlMenu);
                                } else {
                                    ecm.setUrl(preferences.getServer(context) + urlMenu);
                                }
                            }
                            if (arrayMenu.getJSONObject(i).has("parent")) {
                                ecm.setParent(arrayMenu.getJSONObject(i).getInt("parent"));
                            }
                            // The keys are the array positions 0..n-1, which lets MainActivity
                            // walk the menus with get(i).
                            menus.append(i, ecm);
                        }

                        // The profile fields are read after all menus; a missing one also ends in
                        // the JSONException failure path.
                        String name = mainMenuObject.getString("info1");
                        String urlIconUser = mainMenuObject.getString("info6");
                        String email = mainMenuObject.getString("info5");
                        user.setNama(name);
                        user.setUrlProfile(urlIconUser);
                        user.setEmail(email);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "Proses gagal dilakukan";
                    }
                }
                // On success the raw JSON is returned; onPostExecute only checks that it differs
                // from the failure texts.
                return responseString;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException from the login request or from an icon download.
            return "Proses gagal dilakukan";
        }

        @Override
        protected void onPostExecute(final String s) {
            super.onPostExecute(s);

            // The same three tests as in doInBackground; whichever failure text came back, the
            // user sees the same generic message.
            if(s.trim().equals("Proses gagal dilakukan")|| s.trim().equals("Login gagal dilakukan") || s.trim().contains("Sistem sedang dalam maintenance, terimakasih telah menunggu..")){
                Toast.makeText(activityReference.get().getApplicationContext(),"Proses gagal dilakukan",Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            } else {
                Log.d("RESPONSE", s);

                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // Runnable immediately.
                activityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(activityReference.get().getApplicationContext(), MainActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSparseParcelableArray(Constants.KEY_MAIN_MENU, menus);
                        mBundle.putParcelable(Constants.KEY_USER, user);
                        mainIntent.putExtras(mBundle);

                        progressDialog.dismiss();

                        Preferences pref = new Preferences();
                        // The logged-in flag is set only here, after the menus and user have been
                        // parsed successfully.
                        pref.setLogin(context, true);

                        activityReference.get().startActivity(mainIntent);
                        // Finishing removes the login screen, so pressing back in MainActivity
                        // does not return to it.
                        activityReference.get().finish();
                    }
                });
            }
        }
    }

}
