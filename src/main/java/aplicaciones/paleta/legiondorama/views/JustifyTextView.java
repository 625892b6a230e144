package aplicaciones.paleta.legiondorama.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

/**
 * Text view whose lines are justified (spread to both edges), as the synopsis shows it. The
 * platform justifies text from API 26; older devices show it left-aligned.
 */
public class JustifyTextView extends AppCompatTextView {

    public JustifyTextView(Context context) {
        super(context);
        justify();
    }

    public JustifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        justify();
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        justify();
    }

    private void justify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
    }
}
