/*
 * Lets the user type a server address, checks that the server answers, and only then stores the
 * address and opens the login screen. Clicking OK adds an http scheme if none was typed. It then
 * starts a background task that requests the server's index.jsp page. A 200 status saves the bare
 * address through Preferences and opens LoginActivity; any other result shows a toast and leaves
 * the user here to correct the address.
 */
package android.mobile.ais.ecampus;

import android.content.Intent;
import android.mobile.ais.ecampus.util.Preferences;
import android.mobile.ais.umj.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StartupActivity extends AppCompatActivity {

    Button buttonOk;
    EditText editTextServer;
    /**
     * Holds the address built by the last click, after the scheme has been added.
     */
    String serverName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        editTextServer = (EditText) findViewById(R.id.editTextServer);
        buttonOk = (Button) findViewById(R.id.buttonOK);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverName = editTextServer.getText().toString();
                if (!serverName.equals("")) {
                    if (!serverName.startsWith("http://") && !serverName.startsWith("https://")) serverName = "http://" + serverName;

                    // The first parameter is the probe URL and the second is the bare address, so
                    // the address that gets saved never includes /index.jsp.
                    new CheckServerTask().execute(serverName + "/index.jsp", serverName);
                } else {
                    Toast.makeText(getApplicationContext(), "Harap isi kolom Server", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * doInBackground fills serverName on a worker thread, and onPostExecute reads it afterwards on
     * the main thread.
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
                // Only exactly 200 counts as online; for example, 404 or 500 marks the server as
                // wrong.
                if (rspCode != 200) isOnline = false;
            } catch (IOException e) {
                e.printStackTrace();
                // An unreachable host or a timeout is reported the same way as a wrong status
                // code.
                return false;
            }
            return isOnline;
        }

        protected void onPostExecute(Boolean isOnline) {
            if (isOnline) {
                Preferences pref = new Preferences();
                // The address is stored only after a successful probe.
                pref.setServer(getApplicationContext(), serverName);
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                // finish removes this screen so that Back from the login screen does not return
                // here.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Server salah, harap periksa kembali", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
