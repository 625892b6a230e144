/*
 * Runs the launch screen: an icon zoom-in and text fade-in, then a switch to MainActivity that
 * closes this screen. While the views animate, loaderPreferences clears stored page state and
 * search filters, fetches device info if none is stored, and may start AutoCompleteService. In one
 * branch it also starts an ApiRequestTask and sets isFan, so the end of the intro's text fade does
 * not navigate. Instead, the request callbacks store the result and rerun the fade with pause set,
 * which navigates. Pending requests are cancelled whenever the activity pauses, stops or is
 * destroyed.
 */
package aplicaciones.paleta.legiondorama.activities.splash;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.services.AutoCompleteService;

import app.net.request.ApiRequestTask;
import app.ads.ResponseParser;
import app.ads.AppPrefs;
import app.ads.DateUtils;
import app.ads.NetworkUtils;
import app.ads.CatalogUtils;

import lib.device.info.client.DeviceInfoClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements ApiRequestTask.RequestCallback {
    private Context mContext = this;
    ImageView bgImageView, iconImageView;
    TextView nameTextView, exploreButton;


    /**
     * isRunning makes the intro start on the first focus change only; isFan holds navigation until
     * a request callback arrives.
     */
    Boolean isRunning = false, isFan = false;
    private AppPrefs uPreferences;
    private ApiRequestTask asyncFanConnector;



    /**
     * Finishing after startActivity takes the splash off the back stack, so Back from MainActivity
     * does not return here.
     */
    private void changeActivity() {
        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    private void doConnection() {
        // This activity is the callback, so the request ends in asyncRequestCompleted or
        // asyncRequestWithError, and each of them reruns finalAnimation with pause set.
        asyncFanConnector = new ApiRequestTask(this, mContext, 7, 8);
        asyncFanConnector.execute();

    }
    /**
     * Fades the explore button in over 400 ms and the name text over 800 ms, and only the name
     * fade's end decides navigation. It navigates when isFan is false or pause is true. For
     * example, with isFan true, the call from the intro passes pause false, so it only shows the
     * texts.
     */
    private void finalAnimation(final boolean pause) {
        //texts
        exploreButton.animate()
                .alpha(1f)
                .setDuration(400)
                .start();

        nameTextView.animate()
                .alpha(1f)
                .setDuration(800)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (!isFan || pause) {
                            changeActivity();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
    }
    private void initDataBindings() {
        CatalogUtils.loadImage(this, bgImageView, R.drawable.star_bg);
    }
    private void initUI() {
        iconImageView = findViewById(R.id.iconImageView);
        nameTextView = findViewById(R.id.nameTextView);
        exploreButton = findViewById(R.id.exploreButton);
        bgImageView = findViewById(R.id.s2bgImageView);
    }
    private void loaderPreferences() {
        uPreferences = new AppPrefs();
        uPreferences.clearPageState(mContext);
        uPreferences.clearSearchFilters(mContext);
        NetworkUtils networkUtils = new NetworkUtils();
        DateUtils dateUtils = new DateUtils(mContext);

        String[] deviceInfo = uPreferences.getDeviceInfo(mContext);

        // Device info is fetched only when all five stored fields are empty. The fetch is
        // asynchronous and is saved only when no error is reported, so this method does not wait
        // for it.
        if (deviceInfo[0].equals("") && deviceInfo[1].equals("") && deviceInfo[2].equals("") && deviceInfo[3].equals("") && deviceInfo[4].equals("")) {
            DeviceInfoClient deviceInfoClient = DeviceInfoClient.getInstance(mContext);
            deviceInfoClient.fetch((info, e) -> {
                if (e == null) {
                    uPreferences.saveDeviceInfo(mContext, info.token, info.instanceId, info.appId, info.sender, info.getApiKey());
                }
            });
        }

        // Both branches need daytime per DateUtils and a connection. The first runs when the time
        // under key 5 equals 1 or is not within 7 days, and it records a new key 5 time at once.
        // The second is tried only when the first does not run. It also needs update mode 0 and a
        // key 1 time equal to 1 or older than one day, and that time is recorded later by the
        // callbacks.
        if (!dateUtils.isNightHours() && networkUtils.isNetworkConnected(mContext) && (uPreferences.getTimeUpdate(mContext, 5) == 1 || !dateUtils.isWithin(uPreferences.getTimeUpdate(mContext, 5), 7, "dias"))) {
            startService(new Intent(this, AutoCompleteService.class));
            uPreferences.setTimeUpdate(mContext, 5);
        }
        //Fan.
        else if (!dateUtils.isNightHours() && networkUtils.isNetworkConnected(mContext) && uPreferences.getUpdateMode(mContext) == 0 && (uPreferences.getTimeUpdate(mContext, 1) == 1 || !dateUtils.isWithin(uPreferences.getTimeUpdate(mContext, 1), 1, "dias"))) {
            // Set before the request starts, so the intro's finalAnimation(false) cannot navigate
            // ahead of the response.
            isFan = true;
            startService(new Intent(this, AutoCompleteService.class));
            doConnection();
        }
    }
    private void removeAsyncProccess() {
        try {
            if (asyncFanConnector != null) asyncFanConnector.cancel(true);
        } catch (Exception e) {
        }
    }



    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        // The parsed list holds a success flag first and, on success, a second item read as the
        // new update mode integer.
        ArrayList<Object> result = new ResponseParser(mContext).parse(String.valueOf(response), 0, "");
        if ((Boolean) result.get(0)) {
            uPreferences.setUpdateMode(mContext, Integer.parseInt(result.get(1).toString()));
            uPreferences.setTimeUpdate(mContext, 1);
        }
        else uPreferences.setTimeUpdate(mContext, 1);
        finalAnimation(true);
    }
    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        uPreferences.setTimeUpdate(mContext, 1);
        finalAnimation(true);
    }
    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {

    }
    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        initUI();
        initDataBindings();
        // Any exception while reading preferences or starting work skips the animation wait and
        // opens MainActivity directly.
        try {
            loaderPreferences();
        }
        catch (Exception e) {
            changeActivity();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeAsyncProccess();
    }
    @Override
    public void onPause() {
        super.onPause();
        removeAsyncProccess();
    }
    @Override
    public void onStop() {
        super.onStop();
        removeAsyncProccess();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isRunning) {
            isRunning = true;

            // A zero-length animation first jumps the icon to 4x scale and transparent. Its end
            // listener then animates the icon back to full size and opacity over 1500 ms, after
            // which the texts fade in.
            iconImageView.animate()
                    .scaleX(4f).scaleY(4f)
                    .alpha(0)
                    .setDuration(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            iconImageView.animate()
                                    .scaleX(1f).scaleY(1f)
                                    .alpha(1)
                                    .setDuration(1500)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            finalAnimation(false);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    }).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }
}
