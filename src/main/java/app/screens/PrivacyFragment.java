package app.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;

/**
 * The privacy-policy page of the drawer: the policy itself opens in the browser, and this page
 * keeps its address at hand.
 */
public class PrivacyFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plain_text, container, false);
        TextView text = view.findViewById(R.id.tv_plain_text);
        text.setText("Política de privacidad\n\nLa política de privacidad de la aplicación se abrió en el navegador. "
                + "También puede consultarla en https://www.privacy.example/politica");
        return view;
    }
}
