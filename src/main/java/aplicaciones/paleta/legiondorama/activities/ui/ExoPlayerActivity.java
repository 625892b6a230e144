/*
 * Plays one video URL full screen with ExoPlayer, using an HLS source when the URL contains "m3u8"
 * and an extractor source otherwise. The layout and the skip-opening, next-episode and
 * picture-in-picture buttons depend on AdManager's license check and on four stored options read
 * in onCreate. The player is built in onStart or onResume when absent. It is released in onPause,
 * in onDestroy, or when a PiP window closes while stopped. Each release writes the position to
 * AppPrefs, and initPlayer seeks back to it.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import app.ads.ResponseParser;
import app.ads.AppPrefs;
import app.ads.AdManager;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerActivity extends AppCompatActivity {
    private AdManager adManager;
    private String videoUrl, animeId, provider, nextEpisodeId;
    /**
     * Position in milliseconds, held as a float, cast to long for seekTo and written to the bundle
     * with putFloat.
     */
    private float lastPosition = 0;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private AppPrefs preferences;
    /**
     * pipEnabled turns on from the PiP button; stopped is true between onStop and onStart.
     */
    private boolean pipEnabled = false, stopped = false;
    /**
     * Read from options 0 to 3 in onCreate; each one unlocks a feature that is otherwise tied to a
     * valid license.
     */
    boolean controlsEnabled = false, skipOpeningEnabled = false, nextEpisodeEnabled = false, pipButtonEnabled = false;

    /**
     * API 19 and up adds immersive sticky mode, API 16 to 18 gets the same flags without it, and
     * older versions keep only the window fullscreen flag. Errors are ignored.
     */
    private void hideSystemUi() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } catch (Exception e) {
        }
    }
    private void initPlayer() {
        playerView = findViewById(R.id.exoplayer);
        Uri videoUri = Uri.parse(videoUrl);

        // A plain substring test, so any URL containing "m3u8" anywhere, query included, takes the
        // HLS path.
        if (videoUrl.contains("m3u8")) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
            Handler mainHandler = new Handler();
            String userAgent = Util.getUserAgent(this, "User Agent");
            // Read timeout of 1,800,000 ms (30 minutes); the last argument lets redirects cross
            // between http and https.
            DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, 1800000, true);
            HlsMediaSource hlsMediaSource = new HlsMediaSource(videoUri, dataSourceFactory, 1800000, mainHandler, null);
            player.addListener(new PlayerStateListener());
            playerView.setPlayer(player);
            player.prepare(hlsMediaSource);
            player.setPlayWhenReady(true);
        } else {
            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this), new DefaultTrackSelector(), new DefaultLoadControl());
            player.addListener(new PlayerStateListener());
            playerView.setPlayer(player);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "CloudinaryExoplayer"));
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            MediaSource mediaSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        }

        // The saved time is applied only when its flag is set and the value is above 0. The new
        // player always seeks to it, also while PiP is allowed.
        if (preferences.isLastVideoSetTime(this)) {
            float savedTime = preferences.getLastVideoTime(this);

            if (savedTime > 0) {
                lastPosition = savedTime;
                player.seekTo((long) lastPosition);
            }
        }

        // These buttons exist only in the pro layout, which onCreate picks under this same
        // condition, so the lookups find their views.
        if (adManager.hasValidLicense() || controlsEnabled) {
            final ImageView nxt_opening_btn = playerView.findViewById(R.id.exo_opening);
            final ImageView nxt_chapter_btn = playerView.findViewById(R.id.next_chapter);
            final ImageView pip_btn = playerView.findViewById(R.id.pip);

            // Next is hidden without a positive next episode id or when neither the license nor
            // option 1 allows it. PiP is hidden below API 24 or without the license or option 2.
            // Skip opening needs the license or option 3.
            if (TextUtils.isEmpty(nextEpisodeId) || Integer.parseInt(nextEpisodeId) <= 0 || (!adManager.hasValidLicense() && !nextEpisodeEnabled)) {
                nxt_chapter_btn.setVisibility(View.GONE);
            }
            if (Build.VERSION.SDK_INT < 24 || (!adManager.hasValidLicense() && !pipButtonEnabled)) {
                pip_btn.setVisibility(View.GONE);
            }
            if (!adManager.hasValidLicense() && !skipOpeningEnabled) {
                nxt_opening_btn.setVisibility(View.GONE);
            }

            nxt_opening_btn.setOnClickListener(v -> {
                if (adManager.hasValidLicense() || skipOpeningEnabled) {
                    // Jumps 80000 ms ahead, the 1.20 minutes the toast announces.
                    player.seekTo(player.getCurrentPosition() + 80000);
                    Toast.makeText(getApplicationContext(), "Saltando opening/ending (1.20 min)", Toast.LENGTH_SHORT).show();
                }
            });

            nxt_chapter_btn.setOnClickListener(v -> {
                if ((adManager.hasValidLicense() || nextEpisodeEnabled) && !TextUtils.isEmpty(nextEpisodeId) && Integer.parseInt(nextEpisodeId) > 0) {
                    Toast.makeText(getApplicationContext(), "Pasando a siguiente episodio", Toast.LENGTH_SHORT).show();

                    // With a license, MainActivity is brought to the front with the next episode
                    // and anime ids as ints and the provider as prev_player, then this player
                    // closes. Without one, only the jump flag and provider are stored before
                    // closing.
                    if (adManager.hasValidLicense()) {
                        Intent centralActivity = new Intent(this, MainActivity.class);
                        centralActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        centralActivity.putExtra("goTo", "video");
                        centralActivity.putExtra("id_ep", Integer.parseInt(nextEpisodeId));
                        centralActivity.putExtra("id_anime", Integer.parseInt(animeId));
                        centralActivity.putExtra("prev_player", provider);
                        startActivity(centralActivity);
                        finish();
                    }
                    else {
                        preferences.setDoJump(this, true);
                        preferences.setPrevPlayer(this, provider);
                        finish();
                    }
                }
            });

            pip_btn.setOnClickListener(v -> {
                if ((adManager.hasValidLicense() || pipButtonEnabled) && Build.VERSION.SDK_INT >= 24) {
                    // Every press turns pipEnabled on. That flag decides whether releasePlayer
                    // keeps the player alive and whether onUserLeaveHint enters PiP on its own.
                    pipEnabled = true;
                    enterPictureInPictureMode();
                }
            });
        }
    }
    /**
     * True only after the PiP button was pressed and while the license or option 2 still permits
     * PiP.
     */
    private boolean isPipAllowed() {
        return pipEnabled && (adManager.hasValidLicense() || pipButtonEnabled);
    }
    /**
     * Called from onPause. Whenever a player exists, its position is saved along with the flag
     * that lets initPlayer seek to it. The player is kept only when PiP is allowed, the API level
     * is 24 or more and the activity is in PiP, so playback goes on in the small window.
     */
    private void releasePlayer() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            preferences.setLastVideoTime(this, lastPosition);
            preferences.setLastVideoSetTime(this, true);

            if (!isPipAllowed() || Build.VERSION.SDK_INT < 24 || !isInPictureInPictureMode()) {
                player.release();
                player = null;
            }
        }
    }
    /**
     * Runs from onResume. After a pause without a stop, onStart is skipped, so this is where a
     * player released in onPause is rebuilt. Errors from initPlayer are ignored, and the seek is
     * skipped while PiP is allowed, so a kept player is not moved back.
     */
    private void restorePosition() {
        try {
            if (player == null) {
                initPlayer();
            }
        }
        catch (Exception e) {
        }

        if (!isPipAllowed()) {
            if (lastPosition > 0 && player != null) {
                player.seekTo((long) lastPosition);
            }
        }
    }
    private boolean togglePipEnabled() {
        pipEnabled = !pipEnabled;
        return pipEnabled;
    }




    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();

        adManager = new AdManager(this);
        preferences = new AppPrefs();
        controlsEnabled = preferences.isOptionEnabled(this, 0);
        nextEpisodeEnabled = preferences.isOptionEnabled(this, 1);
        pipButtonEnabled = preferences.isOptionEnabled(this, 2);
        skipOpeningEnabled = preferences.isOptionEnabled(this, 3);

        // The basic layout is used only with neither a license nor option 0; otherwise the pro
        // layout with the extra buttons is used.
        if (!adManager.hasValidLicense() && !controlsEnabled) {
            setContentView(R.layout.activity_exo_player);
        }
        else {
            setContentView(R.layout.activity_exo_player_pro);
        }

        // After recreation the bundle supplies the URL, ids, provider and position. A fresh launch
        // reads the same keys from the intent except the position, leaving lastPosition at 0 until
        // initPlayer reads the stored time.
        if (savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("url");
            lastPosition = savedInstanceState.getFloat("last_position");
            animeId = savedInstanceState.getString("anime_id");
            nextEpisodeId = savedInstanceState.getString("next_episode_id");
            provider = savedInstanceState.getString("provider");
        } else {
            Intent intent = getIntent();
            videoUrl = intent.getStringExtra("url");
            animeId = intent.getStringExtra("anime_id");
            nextEpisodeId = intent.getStringExtra("next_episode_id");
            provider = intent.getStringExtra("provider");
        }

        new ResponseParser(this).applyScreenMode(0, this);
    }
    @Override
    public void onDestroy() {
        // Unlike releasePlayer, this releases the player even when it was kept for PiP.
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            preferences.setLastVideoTime(this, lastPosition);
            preferences.setLastVideoSetTime(this, true);
            player.release();
            player = null;
        }

        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // stopped is set in onStop and cleared in onStart. An exit from PiP while stopped (the PiP
        // window was closed) saves the position, releases the player and finishes the activity.
        if (!isInPictureInPictureMode && stopped) {
            try {
                if (player != null) {
                    lastPosition = player.getCurrentPosition();
                    preferences.setLastVideoTime(this, lastPosition);
                    preferences.setLastVideoSetTime(this, true);
                    player.release();
                    player = null;
                }
                finish();
            }
            catch (Exception e) {
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        restorePosition();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onCreate.
        outState.putString("url", videoUrl);
        outState.putFloat("last_position", lastPosition);
        outState.putString("provider", provider);
        outState.putString("anime_id", animeId);
        outState.putString("next_episode_id", nextEpisodeId);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // A player kept alive in PiP is reused, not replaced.
        if (player == null) {
            initPlayer();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
    @Override
    public void onUserLeaveHint() {
        if (isPipAllowed() && Build.VERSION.SDK_INT >= 24) {
            enterPictureInPictureMode();
        }
    }



    private class PlayerStateListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged (boolean playWhenReady, int playbackState) {
            // For example, READY with playWhenReady false, or ENDED, lets the screen turn off,
            // while BUFFERING with playWhenReady true keeps it on.
            if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
                playerView.setKeepScreenOn(true);
            }
            else {
                playerView.setKeepScreenOn(false);
            }
        }

    }

}
