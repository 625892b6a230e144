/*
 * Shows notifications as cards in a RecyclerView and passes button taps to a NotificationListener.
 * loadColors reads the theme colors into fields once, and onBindViewHolder applies them to every
 * row. Each notification's kind decides which of the two buttons appear and how the action button
 * is labelled.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.controllers.LibraryManager;
import aplicaciones.paleta.legiondorama.models.Notification;

import app.ads.AppPrefs;
import app.ads.ResponseParser;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private List<Notification> items;
    private Context context;
    private NotificationListener listener;
    private AppPrefs settings;
    /* -999999: sin color personalizado */
    private int backgroundColor = -999999,
            textColor = -999999,
            tintColor = -999999;
    /**
     * Built once from tintColor and shared by all bound rows; stays null while no tint is set, and
     * is only used when tintColor is set.
     */
    private PorterDuffColorFilter tintFilter;

    public NotificationAdapter(NotificationListener itemListener, Context ctx, List<Notification> items) {
        this.listener = itemListener;
        // Only the application context is kept, so the adapter does not hold on to an activity.
        this.context = ctx.getApplicationContext();
        this.items = items;
        this.settings = new AppPrefs();
        ResponseParser bitmapConverter = new ResponseParser(this.context);
        LibraryManager imageCache = new LibraryManager(this.context);
        this.loadColors();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface NotificationListener
    {
        /**
         * option is 1 for the action button and 2 for remove; position carries the row only for
         * remove and is 0 for option 1.
         */
        void onItemAction(NotificationHolder mHolder, Notification item, int option, int position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Public so colors can be reloaded; rows already on screen keep their old colors until they
     * are bound again.
     */
    public void loadColors()
    {
        this.backgroundColor = this.settings.getThemeColorByGroup(this.context, 2, 9);
        this.textColor = this.settings.getThemeColorByGroup(this.context, 4, 9);
        this.tintColor = this.settings.getThemeColorByGroup(this.context, 5, 9);

        // SRC_ATOP paints the tint over the icon's opaque pixels only, so the icons keep their
        // shape.
        if(this.tintColor != -999999)
            this.tintFilter = new PorterDuffColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
    }


    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_notification, parent, false);

        return new NotificationHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull NotificationHolder holder, final int position) {

        holder.title.setText(this.items.get(position).getTitle());
        holder.description.setText(this.items.get(position).getDescription());

        // Kinds 0 and 99 have no action button. Kind 2 labels it "Ver Anime", the others "Ver".
        if(this.items.get(position).getKind() != 0 && this.items.get(position).getKind() != 99)
        {
            holder.button.setVisibility(View.VISIBLE);
            if(this.items.get(position).getKind() == 2)
            {
                holder.button.setText("Ver Anime");
            }
            else { holder.button.setText("Ver"); }
        }
        else { holder.button.setVisibility(View.GONE); }

        // Kind 99 hides this button too, leaving such a notification with no buttons. Visibility
        // is set in both branches because a recycled holder may come from a row of another kind.
        if(this.items.get(position).getKind() == 99) { holder.removeButton.setVisibility(View.GONE); }
        else { holder.removeButton.setVisibility(View.VISIBLE); }

        // Each color is applied only when set; otherwise the layout's own colors remain.
        if(this.backgroundColor != -999999)
        {
            holder.card.setBackgroundColor(this.backgroundColor);
            holder.cardLayout.setBackgroundColor(this.backgroundColor);
        }

        if(this.tintColor != -999999)
        {
            holder.removeButton.setColorFilter(this.tintFilter);
            holder.bellIcon.setColorFilter(this.tintFilter);
        }

        if(textColor != -999999)
        {
            holder.title.setTextColor(this.textColor);
            holder.description.setTextColor(this.textColor);
            holder.button.setTextColor(this.textColor);
        }
    }

    public class NotificationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView removeButton, bellIcon;
        public TextView title;
        public TextView description;
        public CardView card;
        public RelativeLayout cardLayout;
        public Button button;

        public NotificationHolder(View itemView) {
            super(itemView);

            this.button = itemView.findViewById(R.id.bn_goto);
            this.title = itemView.findViewById(R.id.tv_title);
            this.description = itemView.findViewById(R.id.tv_description);
            TextView visits = itemView.findViewById(R.id.visitas);
            this.card = itemView.findViewById(R.id.cv_row);
            this.cardLayout = itemView.findViewById(R.id.rl_card);
            this.removeButton = itemView.findViewById(R.id.iv_remove);
            this.bellIcon = itemView.findViewById(R.id.iv_bell);

            // Only the two buttons get the listener; the card itself does not react to taps.
            this.button.setOnClickListener(this);
            this.removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition is -1 (NO_POSITION) while the row is being removed, so taps then
            // are dropped instead of indexing the list with -1.
            if(this.getAdapterPosition() >= 0)
            {
                switch (v.getId())
                {
                    case R.id.bn_goto:

                        listener.onItemAction(this, items.get(this.getAdapterPosition() ), 1, 0);
                        break;

                    case R.id.iv_remove:

                        listener.onItemAction(this, items.get(this.getAdapterPosition() ), 2, this.getAdapterPosition());
                        break;
                }
            }
        }
    }
}
