/*
 * Shows the app's commercial name in the shared plain-text layout, for a drawer item that has no
 * page of its own.
 */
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
 * Content shown for a drawer item that has no page of its own.
 */
public class DefaultFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_plain_text, container, false);
        TextView text = view.findViewById(R.id.tv_plain_text);
        text.setText(R.string.app_comercial_name);
        return view;
    }
}
