/*
 * Reads the "video_url" extra and, when the "operation" extra is 1, hands it to DownloadHelper and
 * closes at once; otherwise it plays the link in a VideoView with media controls and hides the
 * spinner once the stream is prepared or fails. The window stays fullscreen and the screen stays
 * on while this screen is open.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import aplicaciones.paleta.legiondorama.R;

import app.net.util.DownloadHelper;

/**
 * Plays an episode's direct video link fullscreen in the platform's video view. Operation 1 (download
 * only) hands the link to the download manager instead.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_native_video);
        String videoUrl = getIntent().getStringExtra("video_url");

        // The download branch returns before videoView is assigned, which is why onPause checks it
        // for null.
        if (getIntent().getIntExtra("operation", 0) == 1) {
            DownloadHelper.downloadFile(this, videoUrl, "video/mp4");
            Toast.makeText(this, "Descargando " + getIntent().getStringExtra("anime") + " - "
                    + getIntent().getStringExtra("episode"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ProgressBar progressBar = findViewById(R.id.pb_video);
        videoView = findViewById(R.id.vv_video);
        videoView.setMediaController(new MediaController(this));
        // Playback starts from the prepared callback, so start is called only once the stream is
        // ready.
        videoView.setOnPreparedListener(player -> {
            progressBar.setVisibility(View.GONE);
            videoView.start();
        });
        videoView.setOnErrorListener((player, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Upps no fue posible reproducir el vídeo.", Toast.LENGTH_LONG).show();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the completion listener is not called.
            return true;
        });
        videoView.setVideoURI(Uri.parse(videoUrl));
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }
}
