/*
 * Runs the sign-in screen: email and password login, registration with a confirmation field,
 * password recovery, and Facebook login, each ending in an ApiRequestTask whose reply comes back
 * through asyncRequestCompleted or asyncRequestWithError. The registering flag, set by
 * setRegisterMode, decides whether submitForm checks the confirmation field, which operation code
 * it sends and whether a confirmation dialog comes first. Facebook login saves the token, fetches
 * the profile with a Graph request and passes it to buildProfileBundle, which sends its own
 * request. A successful login reply stores the session and calls accountLinker, and
 * onActionReceived, reached through the ActionListener handed to AppDialogs, either uploads the
 * device library or opens the main screen. Any pending request is cancelled on pause, stop and
 * destroy.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.providers.AccountStore;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.CatalogUtils;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;

import app.core.shared.dialogs.AppDialogs;
import app.core.shared.listeners.ActionListener;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ApiRequestTask.RequestCallback, ActionListener, View.OnClickListener {
    static{
        // Lets AppCompat load vector drawables referenced from resources on older platform
        // versions; it sits in a static block so it is set once, when the class loads, before any
        // instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // UI references.
    private ImageView backgroundImage;
    private ImageView logoImage;
    private AppCompatEditText mailField;
    private AppCompatEditText passwordField;
    private AppCompatEditText passwordConfField;
    private TextInputLayout mailLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout passwordConfLayout;
    private View progressView;
    private ConstraintLayout formLayout;
    private AccountStore accountProvider;
    /**
     * Exclusive upper bound passed to nextInt in generateRandomString, so generated lengths run
     * from 0 to 7.
     */
    private static int maxRandomLength = 8;
    private Button loginButton;
    private TextView recoverPasswordView;
    private TextView signUpView;
    private CardView facebookCard;
    private LoginButton facebookLoginButton;
    private CallbackManager callbackManager;
    /**
     * Set at field initialization to the activity itself, so lambdas and anonymous callbacks can
     * reach a Context without qualifying this.
     */
    private Context context = this;
    /**
     * Holds only the latest request: every start point overwrites it, and removeAsyncProccess
     * cancels whatever it holds at that moment.
     */
    private ApiRequestTask asyncRequest;
    private AppDialogs accountLinker;
    /**
     * Created only by trackFacebookLogout after a Facebook login error, and stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Last email read from the form or from the Facebook profile; saveSession and the recovery
     * screen both read it later, so it must be set before those run.
     */
    private String email = "";
    private String libraryJson = "";
    /**
     * True while the form is in register mode; read by submitForm and onBackPressed, and only
     * changed through setRegisterMode.
     */
    private boolean registering = false;

    /**
     * Register mode shows the confirmation field and hides the Facebook card, and login mode does
     * the reverse; the visibility variable is reused with the opposite value for the card.
     */
    private void setRegisterMode(boolean register){
        int visibility = register ? View.VISIBLE : View.GONE;
        passwordConfLayout.setVisibility(visibility);
        visibility = register ? View.GONE : View.VISIBLE;
        String loginButtonText = register ? "Registrarse" : "Iniciar Sesión";
        String signUpText = register ? "Regresar" : "Registrarme";
        facebookCard.setVisibility(visibility);
        signUpView.setText(signUpText);
        loginButton.setText(loginButtonText);
        this.registering = register;
    }

    private boolean isValidEmail(String email) {
        // Empty or null input fails before the pattern is applied.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isValidPassword(String password) {
        // Needs at least eight characters: "abcdefg" (7) fails and "abcdefgh" (8) passes.
        return password.length() > 7;
    }


    private void setupListeners() {
        recoverPasswordView.setOnClickListener(this);
        signUpView.setOnClickListener(this);
        facebookCard.setOnClickListener(this);
        // Only the login IME action or IME_NULL is handled here; returning false when offline or
        // for other actions leaves the key event to default handling.
        passwordField.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                if(!isNetworkAvailable()){
                    showMessage(getString(R.string.error_network));
                    return false;
                }
                submitForm();
                return true;
            }
            return false;
        });


        loginButton.setOnClickListener((view)->{
            if(!isNetworkAvailable()){
                showMessage(getString(R.string.error_network));
                return;
            }
            submitForm();
        });

        // The callback only fires if onActivityResult forwards results to callbackManager, which
        // is why that override exists.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                // The token is stored before the profile is requested, so it is kept even if the
                // profile step later fails.
                accountProvider.saveToken(token);
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                                buildProfileBundle(user);
                            }

                        });

                Bundle parameters = new Bundle();
                // These are the keys buildProfileBundle reads from the returned user object.
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                // Starts a fresh token tracker so that a later change to a null token clears the
                // stored account and logs out of Facebook.
                trackFacebookLogout();
            }
        });
    }



    private void initDataBindings(){
        CatalogUtils.loadImage(getApplicationContext(), backgroundImage, R.drawable.star_bg);
    }

    /**
     * Checks run in the order password, confirmation, email; each failure overwrites focusView, so
     * focus lands on the last failing field. Example: a seven-character password and an empty
     * email both show errors, and focus goes to the mail field.
     */
    private void submitForm(){
        mailLayout.setError(null);
        passwordLayout.setError(null);
        email = mailField.getText().toString();
        String password = passwordField.getText().toString();
        View focusView = null;
        boolean cancel = false;

        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.error_field_required));
            focusView = passwordLayout;
            cancel = true;
        } else if (!isValidPassword(password)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
            focusView = passwordLayout;
            cancel = true;
        }

        if(registering){
            String passwordConf = passwordConfField.getText().toString();

            if (TextUtils.isEmpty(passwordConf)) {
                passwordConfLayout.setError(getString(R.string.error_field_required));
                focusView = passwordConfLayout;
                cancel = true;
            } else if (!isValidPassword(passwordConf)) {
                passwordConfLayout.setError(getString(R.string.error_invalid_password));
                focusView = passwordConfLayout;
                cancel = true;
            }

            // Runs even when the confirmation is empty, so for password "abcdefgh" and an empty
            // confirmation the "required" error is replaced by the mismatch message.
            if(!password.equals(passwordConf)){
                passwordConfLayout.setError(
                        getString(R.string.password_should_be_equal));
                focusView = passwordConfLayout;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(email)) {
            mailLayout.setError(getString(R.string.error_field_required));
            focusView = mailLayout;
            cancel = true;
        } else if (!isValidEmail(email)) {
            mailLayout.setError(getString(R.string.error_invalid_email));
            focusView = mailLayout;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets focusView.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Progress is shown before the confirmation dialog, so the cancel button and a dialog
            // dismissed with back or outside it must hide it again or the form stays hidden.
            showProgress(true);
            String randomStr = generateRandomString();
            // Operation code 22 when registering and 11 when logging in; the parameter list order
            // is email, password, random string, "normal".
            int operation = (registering) ? 22: 11;
            ArrayList<String> params = new ArrayList<String>(Arrays.asList(email, password, randomStr, "normal"));
            if (registering){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                    // The register request is only sent after the user confirms with OK.
                    asyncRequest = new ApiRequestTask(this, context, 7, operation, 1, params);
                    asyncRequest.execute();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                    showProgress(false);
                });
                // Covers dismissal by back or by touching outside, which the negative button does
                // not reach.
                builder.setOnCancelListener(dialog -> showProgress(false));

                builder.setTitle(R.string.warning);
                // Shows the entered email in bold inside the confirmation question.
                builder.setMessage(Html.fromHtml("¿Está seguro desea registrarse con el mail: <b>" + email + " </b>?"));
                AlertDialog dialog = builder.create();
                dialog.show();
            }else{
                asyncRequest = new ApiRequestTask(this, context, 7, operation, 1, params);
                asyncRequest.execute();
            }

        }
    }

    /**
     * Passes the current email to the recovery screen; finish removes this screen from the back
     * stack.
     */
    private void openRecoverScreen(){
        Intent intent = new Intent(this, RecoverActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
        finish();
    }


    /**
     * Any existing tracker is stopped first so only one listens at a time; the Facebook SDK
     * tracker starts tracking as soon as it is constructed.
     */
    private void trackFacebookLogout(){
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken access, AccessToken newAccessToken) {
                if (newAccessToken == null) {
                    accountProvider.clearAccount();
                    LoginManager.getInstance().logOut();
                }
            }
        };
    }

    /**
     * Builds a new LibraryManager on each call and returns its exported JSON text.
     */
    private String getDeviceLibraryJson(){
        LibraryManager libraryManager = new LibraryManager(context);
        return libraryManager.exportLibraryJson();
    }


    private void findViews(){
        backgroundImage = findViewById(R.id.iv_bg);
        mailLayout = findViewById(R.id.til_mail);
        passwordLayout = findViewById(R.id.til_password);
        passwordConfLayout = findViewById(R.id.til_password_conf);
        mailField = findViewById(R.id.acet_mail);
        passwordField = findViewById(R.id.password);
        passwordConfField = findViewById(R.id.password_conf);


        // Relative compound drawables need API 17, so below it the fields show no leading icons;
        // the password icon instance is shared by both password fields.
        if (Build.VERSION.SDK_INT >= 17){
            final Drawable mailImage = AppCompatResources.getDrawable(this, R.drawable.ic_mail_outline);
            final Drawable passwordImage = AppCompatResources.getDrawable(this, R.drawable.ic_lock_outline);
            mailField.setCompoundDrawablesRelativeWithIntrinsicBounds(mailImage, null, null, null);
            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(passwordImage, null, null, null);
            passwordConfField.setCompoundDrawablesRelativeWithIntrinsicBounds(passwordImage, null, null, null);
        }

        logoImage =  findViewById(R.id.iv_logo);
        loginButton =  findViewById(R.id.bn_login);
        facebookCard =  findViewById(R.id.cv_fb);
        formLayout = findViewById(R.id.nsv_login_form);
        progressView = findViewById(R.id.pb_progress);
        recoverPasswordView = findViewById(R.id.tv_recover_password);
        signUpView = findViewById(R.id.tv_sign_up);
        facebookLoginButton = findViewById(R.id.lb_fblogin);
        // The email permission is needed for the email field requested in the Graph call.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        // Logs the signing hash every time the views are looked up, that is once per onCreate.
        printHashKey(context);
    }



    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        // The callback manager must exist before setupListeners registers the Facebook callback
        // with it.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);
        accountProvider = new AccountStore(this);
        accountLinker = new AppDialogs(this, this);

        // findViews must run before the bindings and listeners, which use the fields it fills.
        findViews();
        initDataBindings();
        setupListeners();
    }

    /**
     * Length is nextInt(8), so 0 to 7 characters and possibly empty; each character is nextInt(96)
     * + 32, giving codes 32 to 127, for example 0 gives a space and 95 gives code 127.
     */
    public static String generateRandomString(){
        Random random = new SecureRandom();
        StringBuilder randomStr = new StringBuilder();
        final int maxAscii = 128;
        final int minAscii = 32;

        int length = random.nextInt(maxRandomLength);
        for (int i = 0; i < length; i++) {
            randomStr.append((char) (random.nextInt((maxAscii - minAscii)) + minAscii));
        }
        return randomStr.toString();
    }

    private void openMainScreen(){
        AppPrefs preferences = new AppPrefs();
        // Clears the stored page state and resets the entries stored under 1 and 5 to empty before
        // the main screen opens.
        preferences.clearPageState(context);
        preferences.setLastFavoriteOrSeen(context, "", 1);
        preferences.setLastFavoriteOrSeen(context, "", 5);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Cancels with interruption allowed; any exception from cancel is ignored so lifecycle
     * callbacks never fail here.
     */
    private void removeAsyncProccess() {
        try {
            if (asyncRequest != null) {
                asyncRequest.cancel(true);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the Facebook callback manager so the login callback registered
        // in setupListeners can fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        removeAsyncProccess();
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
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
    public void onBackPressed(){
        // In register mode back only returns to login mode instead of leaving the screen.
        if(registering){
            setRegisterMode(false);
            return;
        }

        // Otherwise leaving goes to the main screen after clearing page state, and finish removes
        // this screen.
        AppPrefs preferences = new AppPrefs();
        preferences.clearPageState(context);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onClick(View view) {
        // The recover case falls into default, so any other view using this listener starts the
        // recovery flow too.
        switch(view.getId()){
            case R.id.cv_fb:
                // The visible card forwards its click to the Facebook LoginButton, which starts
                // the real login.
                facebookLoginButton.performClick();
                break;
            case R.id.tv_sign_up:
                setRegisterMode(!registering);
                break;
            case R.id.tv_recover_password:
            default:
                View focusView = null;
                boolean cancel = false;
                mailLayout.setError(null);
                passwordLayout.setError(null);
                email = mailField.getText().toString();

                if (TextUtils.isEmpty(email)) {
                    mailLayout.setError(getString(R.string.error_field_required));
                    // An empty email also gets a toast explaining that recovery needs the mail
                    // address.
                    showMessage("Favor de proporcionar mail del cual se desea recuperar constraseña");
                    focusView = mailLayout;
                    cancel = true;
                } else if (!isValidEmail(email)) {
                    mailLayout.setError(getString(R.string.error_invalid_email));
                    focusView = mailLayout;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    showProgress(true);
                    ArrayList<String> params = new ArrayList<String>(Arrays.asList(email));
                    // The recovery request carries only the email as parameter.
                    asyncRequest = new ApiRequestTask(this, context, 7, 16, 3, params);
                    asyncRequest.execute();
                }
        }
    }

    @Override
    public void asyncRequestCompleted(JSONObject obj, int idAction, int op){
        ResponseParser uiHelper = new ResponseParser(context);
        if(idAction == 21){
            AdManager adManager = new AdManager(this.context);
            adManager.handleResponse(obj.toString());
            return;
        }

        ArrayList<?> response = uiHelper.parse(String.valueOf(obj), 0, "No fue posible enviar sugerencia. Intente nuevamente");
        // The parser returns a list whose first element is the Boolean success flag and whose
        // second is the message or payload.
        boolean success = (Boolean) response.get(0);
        showProgress(false);

        if(success){
            try {
                // Op 3 is the recovery reply: its message is shown and the recovery screen opened.
                if(op == 3){
                    Toast.makeText(context, response.get(1).toString(), Toast.LENGTH_LONG).show();
                    openRecoverScreen();
                }else{
                    // Other successful replies must be JSON with a "msg" key; any op other than 99
                    // also needs "token_s", and a missing key ends in the link error toast.
                    JSONObject jsonResponse = new JSONObject(response.get(1).toString());
                    String message = jsonResponse.get("msg").toString();
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                    if(op != 99){
                        String linkToken = jsonResponse.get("token_s").toString();
                        AppPrefs preferences = new AppPrefs();
                        // Stores the token together with the email captured earlier and the reply
                        // op, then starts account linking.
                        preferences.saveSession(context, linkToken, email, op);
                        accountLinker.linkAccount();
                    }else{
                        // Op 99 replies open the main screen directly.
                        openMainScreen();
                    }

                }
            } catch (JSONException e) {
                Toast.makeText(context, "No fue posible enlazar cuenta", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(context, response.get(1).toString(), Toast.LENGTH_LONG).show();
        }

    }


    @Override
    public void asyncRequestWithError(String error, int idAction, int op){
        // Progress is hidden for every failed request, but the error toast is suppressed for
        // idAction 21.
        showProgress(false);
        if(idAction != 21) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void asyncRequestStarted(int idAction, int op) {
    }

    @Override
    public void asyncRequestTryAgain(int idAction, int op, int currentTry){
    }


    /**
     * Shows the progress UI and hides the login form.
     */

    private void showProgress(boolean show) {
        // Progress and the form are always in opposite states: showing one hides the logo,
        // background and form.
        progressView.setVisibility( (show) ? View.VISIBLE : View.GONE);
        int visibility = (show) ? View.GONE : View.VISIBLE;
        logoImage.setVisibility(visibility);
        backgroundImage.setVisibility(visibility);
        formLayout.setVisibility(visibility);
    }

    // Logs the Base64 SHA hash of each signing certificate of the app.
    public static void printHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // One hash is logged per signature; "SHA" selects SHA-1 and Base64 flag 0 uses default
            // encoding.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i("LEGION_ANIME", "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("LEGION_ANIME", "printHashKey()", e);
        } catch (Exception e) {
            Log.e("LEGION_ANIME", "printHashKey()", e);
        }
    }

    private void showMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null only when the picture URL is malformed. Any other exception, including a null
     * user or a missing name or email field, lands in the catch, which tells the user the account
     * could not be linked. In that case the partly filled bundle is returned and no login request
     * is sent.
     */
    private Bundle buildProfileBundle(JSONObject user){
        Bundle bundle = new Bundle();
        try {
            String idFacebook = user.getString("id");
            URL profilePictureUrl;
            try {
                // The picture URL is built from the profile id alone.
                profilePictureUrl = new URL("https://graph.facebook.com/" + idFacebook + "/picture?type=large");
                bundle.putString("profile_pic", profilePictureUrl.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            bundle.putString("idFacebook", idFacebook);
            if (user.has("first_name")) {
                bundle.putString("first_name", user.getString("first_name"));
            }
            if (user.has("last_name")) {
                bundle.putString("last_name", user.getString("last_name"));
            }
            if (user.has("email")) {
                bundle.putString("email", user.getString("email"));
            }

            // The account is saved with type "U" and the picture URL before the login request is
            // sent.
            accountProvider.saveAccount(user.getString("first_name"), user.getString("last_name"),
                            user.getString("email"), "U", profilePictureUrl.toString(), idFacebook);



            // Overwrites the email field with the profile email so saveSession later stores it.
            email = user.getString("email");
            // A random value stands in as password for the Facebook login request.
            String pwd = generateRandomString();
            String linkToken = accountProvider.getLinkToken();
            String firstName = user.getString("first_name");
            String lastName = user.getString("last_name");
            ArrayList<String> params = new ArrayList<String>(Arrays.asList(email, pwd, linkToken, idFacebook, firstName, lastName));
            // Sends operation code 11 with six parameters: email, random password, link token,
            // Facebook id, first and last name.
            asyncRequest = new ApiRequestTask(this, context, 7, 11, 2, params);
            asyncRequest.execute();

        } catch (Exception e){
            showMessage("No fue posible enlazar cuenta");
        }
        return bundle;
    }

    @Override
    public void onActionReceived(int action, String response){
        // Action 1 shows progress and uploads the exported device library; any other action opens
        // the main screen.
        if(action == 1){
            showProgress(true);
            // The export is kept in libraryJson before being placed in the request parameters.
            libraryJson = getDeviceLibraryJson();
            ArrayList<String> params = new ArrayList<String>(Arrays.asList(libraryJson));
            asyncRequest = new ApiRequestTask(this, context, 80, 15, 99, params);
            asyncRequest.execute();
        }else{
            openMainScreen();
        }
    }

}
