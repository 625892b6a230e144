/*
 * Shows a contact form with mail, country and comment fields and sends the filled-in values to the
 * server through ApiRequestTask. When the view is built, the comment is pre-filled from the
 * "message" argument, and the mail is pre-filled from the stored session when that session is
 * active. A click checks the fields, copies them into member fields and starts the task. The task
 * reports back through the RequestCallback methods below. Any running task is cancelled when the
 * fragment pauses, stops or is destroyed.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;

import app.net.request.ApiRequestTask;
import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener, ApiRequestTask.RequestCallback {

    private String mail, comment, country;
    private View rootView;
    private EditText etMail, etCountry, etComment;
    private Button btnSend;
    private ApiRequestTask apiRequestTask;

    private Context context;

    public ContactFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps apiRequestTask and the copied form values across
        // configuration changes, while onCreateView still builds fresh views each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager adds it to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        context = getContext();
        new AppPrefs();
        new ResponseParser(context);
        initViews(rootView);
        bindListeners();

        // The comment field is pre-filled only when the caller put a "message" string in the
        // arguments; a missing key gives null and leaves the field blank.
        if(getArguments() != null){
            String mensaje = getArguments().getString("message");
            etComment.setText(mensaje);
        }

        // Index 0 must parse as an integer or parseInt throws. When it is nonzero, index 2 is read
        // as the mail, so the list needs at least three entries in that case.
        ArrayList<String> sessionData = new AppPrefs().getSessionInfo(context);

        if (Integer.parseInt(sessionData.get(0)) != 0) {
            etMail.setText(sessionData.get(2));
        }

        return rootView;
    }

    private void initViews(View view) {
        etMail = view.findViewById(R.id.etMail);
        etCountry = view.findViewById(R.id.etCountry);
        etComment = view.findViewById(R.id.etComentario);
        btnSend = view.findViewById(R.id.btn_enviar);

        NestedScrollView scrollView = view.findViewById(R.id.nestedScrollView);
        AdManager adManager = new AdManager(context);
        adManager.applyMargin(scrollView, 2, false);
    }

    private void bindListeners() {
        btnSend.setOnClickListener(this);
    }

    private void submitRequest() {
        // The licence result becomes 1 or 0 and travels as the fourth string, for example "1" when
        // the licence is valid.
        int adsFree = new AdManager(context).hasValidLicense() ? 1 : 0;

        // The list order is mail, comment, country, flag, which differs from the order the form is
        // checked in (mail, country, comment). The receiving task reads the values by position.
        ArrayList<String> data = new ArrayList<>(Arrays.asList(mail, comment, country, "" + adsFree));
        // The reference is kept so cancelRequest can reach it. Each send replaces it, so only the
        // most recent task can be cancelled.
        apiRequestTask = new ApiRequestTask(this, context, 7, 10, 1, data);
        apiRequestTask.execute();
    }

    private void cancelRequest() {
        try {
            // The field is null until the first send, so the null check covers leaving the screen
            // without sending.
            if (apiRequestTask != null)
                apiRequestTask.cancel(true);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause already stops a send in progress, so the later onStop and onDestroy
        // calls usually find a task that is already cancelled.
        cancelRequest();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }


    @Override
    public void onClick(View view) {

        // The checks are nested, so only the first empty field (mail, then country, then comment)
        // gets a Snackbar, and nothing is sent until all three have text.
        if (!TextUtils.isEmpty(etMail.getText().toString())) {
            if (!TextUtils.isEmpty(etCountry.getText().toString())) {
                if (!TextUtils.isEmpty(etComment.getText().toString())) {
                    // The values are copied into fields because submitRequest reads them from
                    // there rather than from the views.
                    mail = etMail.getText().toString();
                    comment = etComment.getText().toString();
                    country = etCountry.getText().toString();
                    submitRequest();
                } else {
                    Snackbar.make(rootView, "Favor de proporcionar un comentario.", Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(rootView, "Favor de proporcionar su país.", Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(rootView, "Favor de proporcionar mail", Snackbar.LENGTH_LONG).show();
        }

    }

    @Override
    public void asyncRequestCompleted(JSONObject response, int apiCall, int grouper) {

        // The parser is given the raw JSON text and a fallback error message. Its result holds a
        // Boolean success flag at index 0 and a displayable message at index 1, and the cast below
        // depends on index 0 being a Boolean.
        ArrayList<Object> stringDataObjectArrayList = new ResponseParser(context).parse(String.valueOf(response), 0, "No fue posible enviar sugerencia. Intente nuevamente");

        if ((boolean) stringDataObjectArrayList.get(0)) {
            String message = stringDataObjectArrayList.get(1).toString();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            // rootView is only set in onCreateView, so the failure Snackbar is skipped if no view
            // was ever built.
            if (rootView != null) {
                Snackbar.make(rootView, stringDataObjectArrayList.get(1).toString(), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }

    }

    @Override
    public void asyncRequestStarted(int apiCall, int grouper) {
    }

    @Override
    public void asyncRequestTryAgain(int apiCall, int grouper, int retries) {
    }

    @Override
    public void asyncRequestWithError(String message, int apiCall, int grouper) {
        // Transport errors show the task's own message rather than the parser's fallback text.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
