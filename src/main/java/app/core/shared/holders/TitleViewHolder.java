package app.core.shared.holders;

import android.view.View;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Range heading of the expandable episode list ("Del 1 al 50"); a tap on it opens or closes the range.
 */
public class TitleViewHolder extends GroupViewHolder {
    private TextView title;

    public TitleViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.tv_title);
    }

    public void bind(ExpandableGroup group) {
        title.setText(group.getTitle());
    }
}
