/*
 * Records attendance for one meeting. onCreate shows the meeting id from the starting intent, and
 * each button tap starts a new ServerTask. The task fetches a URL built from the saved server, a
 * path, the saved username and one argument off the main thread, then toasts the trimmed reply or
 * a fixed failure text. LiveVideoBroadcasterActivity reuses this task with its own paths.
 */
package android.mobile.ais.ecampus;

import android.content.Context;
import android.mobile.ais.ecampus.util.Constants;
import android.mobile.ais.ecampus.util.Preferences;
import android.mobile.ais.umj.R;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AbsenPertemnuanActivity extends AppCompatActivity {

    String pertemuan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen);

        // The starting intent must carry extras; the meeting id is kept in a field so the click
        // listener can send it.
        pertemuan = getIntent().getExtras().getString(Constants.PERTEMUAN_ID);
        ((TextView) findViewById(R.id.textViewPertemuan)).setText("Pertemuan " + pertemuan);
        findViewById(R.id.buttonAbsen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ServerTask(getApplicationContext()).execute(Constants.PATH_SIMPAN_ABSEN, pertemuan);
            }
        });
    }

    /** GETs server + path + username + "/" + item on the saved server and shows its answer in a Toast. */
    static class ServerTask extends AsyncTask<String, Void, String> {
        Context context;

        ServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            Preferences pref = new Preferences();
            String username = pref.getUserNamePassword(context)[0];
            // Server and path are joined with no separator. Uri.encode turns a username 'a b' and
            // an item '3' into 'a%20b/3', and a '/' inside either becomes %2F rather than a new
            // path segment.
            String url = pref.getServer(context) + strings[0] + Uri.encode(username) + "/" + Uri.encode(strings[1]);
            try {
                // An HTTP error status does not throw here, so its body is toasted just like a
                // success.
                Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                String responseString = response.body().string();
                response.close();
                return responseString.trim();
            } catch (IOException e) {
                e.printStackTrace();
                return "Proses gagal dilakukan";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
        }
    }
}
