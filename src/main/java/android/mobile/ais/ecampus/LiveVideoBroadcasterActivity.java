/*
 * Toggles live publishing with one button and reports each change to the server. A tap while not
 * publishing reads the stream name, publishes to the RTMP base URL plus that name and reports the
 * start. A tap while publishing stops, resets the label and reports the stop. Both reports go
 * through AbsenPertemnuanActivity.ServerTask, which adds the saved username.
 */
package android.mobile.ais.ecampus;

import android.mobile.ais.umj.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.antmedia.android.LiveVideoBroadcaster;

public class LiveVideoBroadcasterActivity extends AppCompatActivity {

    LiveVideoBroadcaster broadcaster = new LiveVideoBroadcaster();
    EditText editTextStream;
    Button buttonLive;
    /**
     * Kept from the start tap so the stop report names the stream that was started, even if the
     * field was edited since.
     */
    String streamName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        editTextStream = (EditText) findViewById(R.id.editTextStream);
        buttonLive = (Button) findViewById(R.id.buttonLive);
        buttonLive.setText("Mulai Live");
        buttonLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (broadcaster.isPublishing()) {
                    broadcaster.stopPublishing();
                    buttonLive.setText("Mulai Live");
                    new AbsenPertemnuanActivity.ServerTask(getApplicationContext()).execute(MainActivity.STOP_LIVE_BASE_URL, streamName);
                    return;
                }
                streamName = editTextStream.getText().toString();
                // An empty name stops here, before any publishing or request; a name made only of
                // spaces passes.
                if (streamName.equals("")) {
                    Toast.makeText(getApplicationContext(), "Harap isi kolom Nama Stream", Toast.LENGTH_SHORT).show();
                    return;
                }
                broadcaster.startPublishing(MainActivity.RTMP_BASE_URL + streamName);
                buttonLive.setText("Stop Live");
                new AbsenPertemnuanActivity.ServerTask(getApplicationContext()).execute(MainActivity.SIMPAN_LIVE_BASE_URL, streamName);
            }
        });
    }
}
