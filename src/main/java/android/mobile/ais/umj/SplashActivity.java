/*
 * Chooses the first screen at launch from the stored preferences. If a server and the login flag
 * are both stored, it logs in again with the saved credentials. If only a server is stored, it
 * opens LoginActivity. If no server is stored, it probes a built-in address and saves that address
 * on success. LoginTask requests the login path, rejects known failure texts, parses menus and
 * user data from JSON, and downloads the menu icons. It then hands the menus and the user to
 * MainActivity in a Bundle and sets the login flag.
 */
package android.mobile.ais.umj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.mobile.ais.ecampus.LoginActivity;
import android.mobile.ais.ecampus.MainActivity;
import android.mobile.ais.ecampus.StartupActivity;
import android.mobile.ais.ecampus.model.EcMenu;
import android.mobile.ais.ecampus.model.User;
import android.mobile.ais.ecampus.util.Constants;
import android.mobile.ais.ecampus.util.Preferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Stateless wrapper that is also passed to LoginTask through its constructor.
     */
    Preferences pref = new Preferences();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Three cases: server and login flag lead to automatic login; server only leads to
        // LoginActivity; no server leads to probing the default address.
        if (pref.getServer(getApplicationContext()) != null) {
            if (pref.getLogin(getApplicationContext())) {
                String[] usernamePassword = pref.getUserNamePassword(getApplicationContext());
                // Either element can be null if credentials were never stored.
                login(usernamePassword[0], usernamePassword[1]);
            } else {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            }
        } else {
            // Default address probed on first launch instead of asking the user; StartupActivity
            // is the screen where an address is entered by hand.
            String serverName = "http://portal.example/site";
            if (!serverName.equals("")) {
                new CheckServerTask().execute(serverName + "/index.jsp", serverName);
            } else {
                Toast.makeText(getApplicationContext(), "Harap isi kolom Server", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void login(String username, String password) {
        String server = pref.getServer(getApplicationContext());
        // With no stored server, the user is sent to StartupActivity to enter one.
        if (server == null) {
            startActivity(new Intent(getApplicationContext(), StartupActivity.class));
            finish();
        }

        // Uri.encode percent-escapes reserved characters so that each value stays one path
        // segment; for example, "a/b c" becomes "a%2Fb%20c".
        String urlLogin = server + Constants.PATH_LOGIN + Uri.encode(username) + "/" + Uri.encode(password);
        // The logged form ends at the raw username and leaves out the password segment.
        Log.d("URL", server + Constants.PATH_LOGIN + username);
        new LoginTask(this, pref).execute(urlLogin);
    }

    /**
     * Same probe logic as in StartupActivity: only a 200 from index.jsp counts as online, and on
     * success the bare address is saved and LoginActivity opens.
     */
    class CheckServerTask extends AsyncTask<String, Void, Boolean> {
        String serverName = "";

        protected Boolean doInBackground(String... param) {
            boolean isOnline = true;
            try {
                serverName = param[1];
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(param[0]).build();
                Response response = client.newCall(request).execute();
                int rspCode = response.code();
                response.close();
                if (rspCode != 200) isOnline = false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return isOnline;
        }

        protected void onPostExecute(Boolean isOnline) {
            if (isOnline) {
                Preferences pref = new Preferences();
                pref.setServer(getApplicationContext(), serverName);
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Server salah, harap periksa kembali", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static nested class, so it carries no implicit reference to the outer activity; the activity
     * arrives through the constructor instead.
     */
    private static class LoginTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Used for the ProgressDialog and for preference access, both of which need the activity
         * rather than just the application context.
         */
        Context context;
        private WeakReference<SplashActivity> activityReference;
        /**
         * Built in doInBackground and read in onPostExecute; the keys are the positions 0 to n-1
         * of the entries in the JSON array.
         */
        SparseArray<EcMenu> menus;
        User user;
        Preferences preferences;

        LoginTask(SplashActivity context, Preferences preferences) {
            this.context = context;
            this.preferences = preferences;
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Mohon tunggu sedang memproses..");
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // dismisses it on both branches.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).build();
            try {
                Response rsp = client.newCall(request).execute();
                // string() reads the whole body into memory before close releases the connection.
                String response = rsp.body().string();
                rsp.close();
                // These three server texts mean failure and are returned unchanged; onPostExecute
                // recognises the same texts to show the error.
                if (response.trim().equals("Proses gagal dilakukan") ||
                        response.trim().equals("Login gagal dilakukan") ||
                        response.trim().contains("Sistem sedang dalam maintenance, terimakasih telah menunggu.."))
                    return response;

                menus = new SparseArray<>();
                user = new User();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The menu list arrives as a JSON string inside field info10, so it is parsed
                    // twice: first the outer object, then this string as an array.
                    String stringMenuJson = jsonObject.getString("info10");
                    Log.d("STRING JSON MENU", stringMenuJson);

                    JSONArray menuJson = new JSONArray(stringMenuJson);
                    Log.d("MENU ARRAAAAAAY", "" + menuJson.length());

                    for (int i = 0; i < menuJson.length(); i++) {
                        EcMenu ecMenu = new EcMenu();
                        // kode and nama are required; if either is missing, a JSONException aborts
                        // the whole login with the generic failure text.
                        ecMenu.setCode(menuJson.getJSONObject(i).getInt("kode"));
                        ecMenu.setName(menuJson.getJSONObject(i).getString("nama"));

                        String urlIcon = menuJson.getJSONObject(i).getString("icon");
                        if (urlIcon.startsWith("http")) {
                            ecMenu.setUrlIcon(urlIcon);
                            try {
                                URL url = new URL(urlIcon);
                                // Icons are downloaded here on the worker thread, one per menu
                                // entry; a failed download leaves the icon unset but keeps the
                                // entry.
                                InputStream stream = url.openConnection().getInputStream();
                                Bitmap bmp = BitmapFactory.decodeStream(stream);
                                stream.close();
                                ecMenu.setIcon(bmp);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            urlIcon = preferences.getServer(context) + urlIcon;
                            ecMenu.setUrlIcon(urlIcon);

                            try {
                                URL url = new URL(urlIcon);
                                InputStream stream = url.openConnection().getInputStream();
                                Bitmap bmp = BitmapFactory.decodeStream(stream);
                                stream.close();
                                ecMenu.setIcon(bmp);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // url and parent are optional; a relative url gets the same server prefix
                        // as the icon.
                        if (menuJson.getJSONObject(i).has("url")) {
                            String urlMenu = menuJson.getJSONObject(i).getString("url");
                            if (urlMenu.startsWith("http")) {
                                ecMenu.setUrl(urlMenu);
                            } else {
                                ecMenu.setUrl(preferences.getServer(context) + urlMenu);
                            }
                        }

                        if (menuJson.getJSONObject(i).has("parent")) {
                            ecMenu.setParent(menuJson.getJSONObject(i).getInt("parent"));
                        }

                        // Keys are appended in increasing order, which keeps the SparseArray in
                        // entry order.
                        menus.append(i, ecMenu);
                    }

                    // info1 goes to setNama, info6 to setUrlProfile and info5 to setEmail; if any
                    // of them is missing, the login ends with the generic failure.
                    String nama = jsonObject.getString("info1");
                    String urlProfile = jsonObject.getString("info6");
                    String email = jsonObject.getString("info5");
                    user.setNama(nama);
                    user.setUrlProfile(urlProfile);
                    user.setEmail(email);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors are mapped to the generic failure text, so onPostExecute handles
                    // them like a server-reported failure.
                    return "Proses gagal dilakukan";
                }

                // On success the raw body is returned; onPostExecute only checks that it is not a
                // failure text, then logs it.
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when the login request itself throws an IOException.
            return "Proses gagal dilakukan";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // These checks must match the texts tested in doInBackground; contains lets the
            // maintenance message carry extra text around it. Every failure shows the same generic
            // toast.
            if (s.trim().equals("Proses gagal dilakukan") || s.trim().equals("Login gagal dilakukan") || s.trim().contains("Sistem sedang dalam maintenance, terimakasih telah menunggu..")) {
                Toast.makeText(activityReference.get().getApplicationContext(), "Proses gagal dilakukan", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            } else {
                Log.d("RESPONSE", s);

                // onPostExecute already runs on the main thread, so runOnUiThread executes this
                // block immediately.
                activityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mainIntent = new Intent(activityReference.get().getApplicationContext(), MainActivity.class);
                        Bundle mBundle = new Bundle();
                        // MainActivity is expected to read the menus and the user back under these
                        // same Constants keys.
                        mBundle.putSparseParcelableArray(Constants.KEY_MAIN_MENU, menus);
                        mBundle.putParcelable(Constants.KEY_USER, user);
                        mainIntent.putExtras(mBundle);

                        progressDialog.dismiss();
                        Preferences preferences = new Preferences();
                        // The flag is set only after a successful parse, so the next launch takes
                        // the automatic-login branch in onCreate.
                        preferences.setLogin(context, true);
                        activityReference.get().startActivity(mainIntent);
                        // Finishing keeps Back in MainActivity from returning to the splash
                        // screen.
                        activityReference.get().finish();
                    }
                });
            }
        }
    }
}
