/*
 * Copies the push_* extras into one bundle that is both saved as a Notification row through
 * Cupboard and given as arguments to the NotificationsFragment shown under a toolbar without an up
 * arrow. Saving and showing both happen only on first creation, so recreating the screen after a
 * rotation does not store the notification twice or replace the fragment.
 */
package aplicaciones.paleta.legiondorama.activities.ui;

import android.os.Bundle;
import android.text.TextUtils;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.models.Notification;

import app.ads.AppPrefs;
import app.anime.database.SqliteHelper;
import app.anime.detail.NotificationsFragment;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Shows the push notification that was opened (the push_* extras AppController puts) as the single
 * item of NotificationsFragment, and keeps it in the notifications list.
 */
public class NotificationReceivedActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setUpToolbar(new AppPrefs(this).getThemeColor(0), "Notificación", false);

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("title", getIntent().getStringExtra("push_title"));
            arguments.putString("msg", getIntent().getStringExtra("push_message"));
            arguments.putString("kind", getIntent().getStringExtra("push_kind"));
            arguments.putString("id_ep", getIntent().getStringExtra("push_idEp"));
            arguments.putString("id_anime", getIntent().getStringExtra("push_idAnime"));
            saveNotification(arguments);
            NotificationsFragment notificationsFragment = new NotificationsFragment();
            notificationsFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, notificationsFragment).commit();
        }
    }

    /**
     * Numeric fields go through toInt, so a missing kind or an id such as "12a" is stored as 0;
     * the row is written through the writable database of a new SqliteHelper.
     */
    private void saveNotification(Bundle push) {
        Notification notification = new Notification(toInt(push.getString("id_ep")), push.getString("title"),
                push.getString("msg"), toInt(push.getString("kind")), toInt(push.getString("id_anime")));
        CupboardFactory.cupboard().withDatabase(new SqliteHelper(this).getWritableDatabase()).put(notification);
    }

    /** Missing or non-numeric ids count as 0, as NotificationsFragment leaves them. */
    private static int toInt(String value) {
        // isDigitsOnly rejects a sign, so "-3" also becomes 0; "42" gives 42.
        return !TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value) ? Integer.parseInt(value) : 0;
    }
}
