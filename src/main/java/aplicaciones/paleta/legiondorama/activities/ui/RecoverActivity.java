/*
 * Takes the mailed code and a new password, checks them locally and sends them with
 * ApiRequestTask, which answers through the RequestCallback methods. The email field starts from
 * the "email" extra. While a request runs, the form is hidden behind a progress view; both result
 * callbacks bring the form back. A success opens LoginActivity and closes this screen, while an
 * error leaves the form for another try.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.net.request.ApiRequestTask;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Second step of the password recovery that LoginActivity starts (request 16 mails a code to the
 * address): the code and a new password are sent with request 17, and on success the user logs in
 * again.
 */
public class RecoverActivity extends ToolbarActivity implements ApiRequestTask.RequestCallback {

    private EditText emailField, tokenField, passwordField;
    private View formLayout, progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        setUpToolbar(new AppPrefs(this).getThemeColor(0), "Recuperar contraseña", true);

        emailField = findViewById(R.id.et_recover_email);
        tokenField = findViewById(R.id.et_recover_token);
        passwordField = findViewById(R.id.et_recover_password);
        formLayout = findViewById(R.id.ll_recover_form);
        progressView = findViewById(R.id.pb_recover);
        emailField.setText(getIntent().getStringExtra("email"));
        findViewById(R.id.bn_recover_send).setOnClickListener(view -> submit());
    }

    /**
     * Email and code must be non-empty and the password at least 8 characters: "abc12345" passes,
     * while "abc1234" gets a field error and nothing is sent.
     */
    private void submit() {
        String email = emailField.getText().toString();
        String token = tokenField.getText().toString();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(token)) {
            Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_LONG).show();
        } else if (password.length() < 8) {
            passwordField.setError(getString(R.string.error_invalid_password));
        } else {
            showProgress(true);
            // Parameters go in the order email, password, code.
            new ApiRequestTask(this, this, 7, 17, 1,
                    new ArrayList<>(Arrays.asList(email, password, token))).execute();
        }
    }

    private void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        formLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int requestId, int requestSubId) {
        showProgress(false);
        // String.valueOf turns a null response into the text "null" instead of failing; element 0
        // of the parsed list is read as the success flag and element 1 as the message shown in
        // both cases.
        ArrayList<?> result = new ResponseParser(this).parse(String.valueOf(response), 0,
                "No fue posible cambiar la contraseña. Intente nuevamente");
        Toast.makeText(this, result.get(1).toString(), Toast.LENGTH_LONG).show();
        if ((Boolean) result.get(0)) {
            // On success the user logs in again with the new password; finish removes this screen
            // from the back stack.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void asyncRequestWithError(String error, int requestId, int requestSubId) {
        showProgress(false);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * Start and retry notices need nothing here, since submit already shows the progress view.
     */
    @Override
    public void asyncRequestStarted(int requestId, int requestSubId) {
    }

    @Override
    public void asyncRequestTryAgain(int requestId, int requestSubId, int requestType) {
    }
}
