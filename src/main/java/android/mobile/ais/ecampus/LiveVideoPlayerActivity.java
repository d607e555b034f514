/*
 * Plays a live stream chosen by name, reusing the broadcaster's layout with the button relabelled.
 * Each tap with a non-empty name calls play with the RTMP base URL plus that name. Nothing is
 * reported to the server, and no tap stops playback.
 */
package android.mobile.ais.ecampus;

import android.mobile.ais.umj.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import io.antmedia.android.LiveVideoPlayer;

public class LiveVideoPlayerActivity extends AppCompatActivity {

    LiveVideoPlayer player = new LiveVideoPlayer();
    EditText editTextStream;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        editTextStream = (EditText) findViewById(R.id.editTextStream);
        Button buttonPlay = (Button) findViewById(R.id.buttonLive);
        buttonPlay.setText("Tonton");
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String streamName = editTextStream.getText().toString();
                if (streamName.equals("")) {
                    Toast.makeText(getApplicationContext(), "Harap isi kolom Nama Stream", Toast.LENGTH_SHORT).show();
                } else {
                    // Every tap calls play again, even for the stream that is already playing.
                    player.play(MainActivity.RTMP_BASE_URL + streamName);
                }
            }
        });
    }
}
