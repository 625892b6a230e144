package app.core.shared.holders;

import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

/**
 * Episode row: name, view count and release date, and the seen icon. -999999 marks a colour the
 * settings leave unset, so the layout's own colour stays; a null filter leaves the icons as drawn.
 */
public class EpisodeViewHolder extends ChildViewHolder {
    private TextView name, seens, releaseDate;
    private int seenColor;

    public EpisodeViewHolder(View itemView, int seenColor, int episodeColor, int titleColor, int tintColor, PorterDuffColorFilter filter) {
        super(itemView);
        this.seenColor = seenColor;
        name = itemView.findViewById(R.id.tv_name);
        seens = itemView.findViewById(R.id.tv_seens);
        releaseDate = itemView.findViewById(R.id.tv_date);
        if (titleColor != -999999)
            name.setTextColor(titleColor);
        if (episodeColor != -999999) {
            seens.setTextColor(episodeColor);
            releaseDate.setTextColor(episodeColor);
        }
        if (filter != null) {
            ((ImageView) itemView.findViewById(R.id.iv_seen)).setColorFilter(filter);
            ((ImageView) itemView.findViewById(R.id.iv_direct_play)).setColorFilter(filter);
        }
        setSeen(false, itemView);
    }

    public void bind(String name, String seens, String releaseDate) {
        this.name.setText(name);
        this.seens.setText(seens);
        this.releaseDate.setText(releaseDate);
    }

    /**
     * The view is the row or its seen icon: the icon is looked up from it, and a seen row takes the
     * seen colour as its background.
     */
    public void setSeen(boolean seen, View view) {
        ((ImageView) view.findViewById(R.id.iv_seen)).setImageResource(seen ? R.drawable.ic_visibility : R.drawable.ic_visibility_off);
        if (seenColor != -999999)
            itemView.setBackgroundColor(seen ? seenColor : 0);
    }
}
