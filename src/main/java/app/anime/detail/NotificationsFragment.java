/*
 * Shows notifications in a RecyclerView. On each resume, unless the user is returning from the
 * theme settings, getParam looks at the fragment arguments: if there are any, it shows one entry
 * built from the pushed notification's fields; otherwise it reopens the shared database, loads the
 * stored Notification rows through Cupboard, and shows a welcome entry when there are none. Theme
 * colours are cached in paint by startComponents and checked again by setPaint after settings, so
 * only the changed parts are repainted. Row taps come back through onItemAction, and
 * startComponents must run first because the other methods use its views and colours.
 */
package app.anime.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.MainActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.NotificationAdapter;
import aplicaciones.paleta.legiondorama.models.Notification;

import app.anime.database.SqliteHelper;
import app.ads.AppPrefs;
import app.ads.AdManager;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements NotificationAdapter.NotificationListener {

    /**
     * Static, so one connection is shared by every instance; it is closed and reopened each time
     * getParam loads the stored list, and getDataNotifications and the delete action both read
     * from it.
     */
    static SQLiteDatabase database;
    private String title = "";
    private String msg = "";
    private String str_kind = "";
    private String str_id_ep = "";
    private String str_id_anime = "";
    /**
     * The numeric fields keep 0 when the matching argument string is missing or empty.
     */
    private int kind = 0;
    private int id_ep = 0;
    private int id_anime = 0;
    private View rootView;

    private RecyclerView recyclerView;
    private NotificationAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context mContext;
    private Button bn_back;
    private AdManager util;
    private AppPrefs prefs;
    ArrayList<Notification> notifications;
    private int separation = 0;
    /**
     * Stays true while arguments are present and is set to false in the stored-list branch;
     * onItemAction uses it to decide whether to take ids and kind from these fields or from the
     * tapped row.
     */
    private boolean localNotification = true;

    /**
     * Set when the theme settings are opened from the menu, so the next onResume skips reloading
     * the list and runs setPaint instead; setPaint clears it.
     */
    private boolean isPaintResume = false;
    /**
     * Holds five colours, with theme group i (1 to 5) stored at index i - 1; the value -999999
     * means the group has no custom colour.
     */
    private ArrayList<Integer> paint = new ArrayList<>();

    @SuppressLint({"CutPasteId", "SetTextI18n"})
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.paint, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void getParam() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
            msg = bundle.getString("msg");
            str_kind = bundle.getString("kind") ;
            // A non-numeric string makes parseInt throw; onResume catches this, so the list stays
            // as it was.
            if (!TextUtils.isEmpty(str_kind)) kind = Integer.parseInt(str_kind);
            str_id_ep = bundle.getString("id_ep");
            if (!TextUtils.isEmpty(str_id_ep)) id_ep = Integer.parseInt(str_id_ep);
            str_id_anime = bundle.getString("id_anime");
            if (!TextUtils.isEmpty(str_id_anime)) id_anime = Integer.parseInt(str_id_anime);

            List<Notification> list = new ArrayList<>();
            list.add(new Notification(
                    id_ep,
                    title,
                    msg ,
                    kind,
                    id_anime
            ));
            recyclerView.setNestedScrollingEnabled(false);
            mAdapter = new NotificationAdapter(this, mContext, list);
            recyclerView.setAdapter(mAdapter);
        } else {
            localNotification = false;
            bn_back.setVisibility(View.GONE);
            // The old connection is closed before a new one is opened, because the static field
            // may still hold one from an earlier load.
            if (database != null) database.close();
            SqliteHelper mSqLiteHelper = new SqliteHelper(mContext);
            mSqLiteHelper.onUpgrade(mSqLiteHelper.getWritableDatabase(), 1, 2);
            database = mSqLiteHelper.getWritableDatabase();
            getDataNotifications();
            recyclerView.setNestedScrollingEnabled(false);
            // When nothing is stored, a single welcome entry with id 0 and kind 99 is shown
            // instead of an empty list.
            if (notifications == null || notifications.size() == 0) {
                notifications = new ArrayList<Notification>();
                notifications.add(new Notification(
                        0,
                        "Bienvenido",
                        "Aún no tienes notificaciones nuevas en tu dispositivo," +
                                "puedes activar o desactivarlas desde icono configuración." +
                                "\n\n" +
                                "Para notificaciones de nuevos episodios marcar serie como favorito y tener correcta instalación de " +
                                "Google Play Services ",
                        99,
                        0
                ));
            }
            mAdapter = new NotificationAdapter(this, mContext, notifications);

            recyclerView.setAdapter(mAdapter);

        }
    }

    private void startComponents(View view) {
        //Buttons
        bn_back = view.findViewById(R.id.bn_quit);
        // RecyclerView
        recyclerView = view.findViewById(R.id.rv_notifications_list);
        // The same margin and separation set-up is run again in onCreateView.
        util.applyMargin(recyclerView, 1, false);

        paint.clear();
        // Fills indices 0 to 4 in order, so every later paint.get(0..4) call has a value to read.
        for (int i = 1; i < 6; i++) {
            paint.add(prefs.getThemeColorByGroup(mContext, i, 9));
        }

        separation = prefs.getSeparationScreen(mContext);
    }

    private void setPaint() {
        // Load Theme Colores
        if (isPaintResume) {
            boolean isPaint = false;
            boolean isPaintList = false;
            for (int i = 1; i < 6; i++) {
                // Reads each group again and stores any new value, so the next comparison starts
                // from the current theme.
                if (paint.get(i - 1) != prefs.getThemeColorByGroup(mContext, i, 9)) {
                    paint.set(i - 1, prefs.getThemeColorByGroup(mContext, i, 9));
                    // Only indices 0, 2 and 3 are drawn by applyPaint, so only they trigger a
                    // repaint, and every index except 2 needs the adapter colours reloaded. For
                    // example, if only group 3 changes, it sits at index 2: the button is
                    // repainted and the list is not.
                    if (((i - 1) == 0) || ((i - 1) == 2) || ((i - 1) == 3)) isPaint = true;
                    if ((i - 1) != 2) isPaintList = true;
                }
            }
            // Type 1 makes applyPaint fall back to the default resource colours for groups that
            // are now unset.
            if (isPaint) applyPaint(1, false);
            if (separation != prefs.getSeparationScreen(mContext)) {
                separation = prefs.getSeparationScreen(mContext);
                util.applyMargin(recyclerView, 1, true);
            }

            if (isPaintList) {
                mAdapter.loadColors();
                mAdapter.notifyDataSetChanged();
            }
            isPaintResume = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its fields across configuration changes, including the cached
        // paint list and the isPaintResume flag.
        setRetainInstance(true);
        // Add the following line to enable the options menu
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        rootView = view;
        mContext = getContext();
        prefs = new AppPrefs();
        util = new AdManager(mContext);

        //Get components from layout
        startComponents(view);
        // Type 0 on the first draw leaves unset groups with the layout's own colours instead of
        // forcing the defaults.
        applyPaint(0, true);

        util.applyMargin(recyclerView, 1, false);
        separation = prefs.getSeparationScreen(mContext);

        bn_back.setOnClickListener(v -> {
            assert getActivity() != null;
            getActivity().finish();
        });
        //Retorna el views
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        try {
            // Cleared first, so any item other than paint leaves onResume reloading the list as
            // usual.
            isPaintResume = false;
            int id = item.getItemId();
            if (id == R.id.paint) {
                isPaintResume = true;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // The section extra is read by SettingsActivity to pick which screen to open.
                intent.putExtra("section", 13);
                assert getActivity() != null;
                getActivity().startActivity(intent);
                return true;
            }
        } catch (Exception ignored) {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Returning from settings does not rebuild the list; setPaint then applies only the
            // colour changes.
            if (!isPaintResume) {
                getParam();
            }

            setPaint();
        } catch (Exception ignored) {
        }
    }

    private void applyPaint(int type, boolean normal) {

        try {
            // The layout manager is replaced on every call, including each repaint from setPaint.
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(mLayoutManager);
            RelativeLayout background = rootView.findViewById(R.id.general_bg);

            // -999999 means no custom colour is set
            if (paint.get(0) != -999999) {
                background.setBackgroundColor(paint.get(0));
            } else if ((type == 1) && paint.get(0) == -999999) {
                background.setBackgroundColor(getResources().getColor(R.color.color_gray_alto));
            }

            if (paint.get(2) != -999999) {
                bn_back.setBackgroundColor(paint.get(2));
            } else if ((type == 1) && paint.get(2) == -999999) {
                bn_back.setBackgroundColor(getResources().getColor(R.color.colorPurpleHeart));
            }
            if (paint.get(3) != -999999) {
                bn_back.setTextColor(paint.get(3));
            } else if ((type == 1) && paint.get(3) == -999999) {
                bn_back.setTextColor(getResources().getColor(R.color.colorWhite));
            }

        } catch (Exception e) {
        }

    }

    //Connection DB
    public ArrayList<String> getDataNotifications() {
        // Reads every stored Notification in _id order, which puts the oldest rows first in the
        // list.
        DatabaseCompartment.QueryBuilder<Notification> query = CupboardFactory.cupboard().withDatabase(database).query(Notification.class);
        // Sorting in Ascending order
        query.orderBy("_id");
        // The cast holds because getRecords always builds an ArrayList.
        notifications = (ArrayList<Notification>) getRecords(query.query());
        // Fills the notifications field as a side effect; the title list it returns is not used by
        // the callers in this class.
        ArrayList<String> item_list = new ArrayList<>();
        for (Notification r : notifications) {
            item_list.add(r.getTitle());
        }
        return item_list;
    }

    @Override
    public void onItemAction(NotificationAdapter.NotificationHolder viewHolder, Notification notification, int type, int position) {
        try {
            if (type == 1) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // One received push uses the kind read from the arguments, the list the row's
                // kind. Kind 2 opens the synopsis, and any other value opens the video.
                if ((localNotification ? kind : notification.getKind()) != 2) {
                    intent.putExtra("goTo", "video");
                } else {
                    intent.putExtra("goTo", "synopsis");
                }

                // One pushed notification uses the ids parsed from the arguments, and the stored
                // list uses the tapped row's id and anime id.
                if(localNotification){
                    intent.putExtra("id_ep", id_ep);
                    intent.putExtra("id_anime", id_anime);
                }else{
                    intent.putExtra("id_ep", notification.getId());
                    intent.putExtra("id_anime", notification.getId_anime());
                }

                startActivity(intent);
                // Closes the hosting activity so that going back does not return to this screen.
                if (getActivity() != null) getActivity().finish();

            } else if (type == 2) {
                // Deletes the row by its database _id, then reloads the list from the database
                // instead of removing the item from the adapter.
                CupboardFactory.cupboard().withDatabase(database).delete(Notification.class, notification.get_id().longValue());
                notifications = null;
                getDataNotifications();
                recyclerView.setNestedScrollingEnabled(false);
                // Unlike getParam, this path adds no welcome entry, so deleting the last row
                // leaves the list empty.
                mAdapter = new NotificationAdapter(this, mContext, notifications);

                mAdapter.notifyDataSetChanged();


                recyclerView.setAdapter(mAdapter);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the query results into a list and then closes the iterable, which frees the
     * underlying cursor once every row has been read.
     */
    private static List<Notification> getRecords(QueryResultIterable<Notification> results) {
        List<Notification> records = new ArrayList<>();
        for (Notification b : results) {
            records.add(b);
        }
        results.close();
        return records;
    }


}
