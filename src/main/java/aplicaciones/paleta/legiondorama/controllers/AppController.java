/*
 * Sets up the app process: at start it opens the Realm file "legion.realm" with a migration so its
 * schema reaches version 5, closes it, then rewrites the file through a compacted copy. It then
 * starts OneSignal push handling. OneSignal's open handler turns a tapped notification into an
 * intent for NotificationReceivedActivity, and the push user id is stored in AppPrefs once
 * OneSignal reports it. The default Realm configuration set here is what
 * Realm.getDefaultInstance() returns elsewhere, so it must be set before any other code opens
 * Realm.
 */
package aplicaciones.paleta.legiondorama.controllers;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import aplicaciones.paleta.legiondorama.activities.ui.NotificationReceivedActivity;

import app.ads.AppPrefs;

import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.Random;

public class AppController extends MultiDexApplication {

    /**
     * Builds a config with only a file name and the schema version onCreate sets, with no
     * migration: Realm refuses a version lower than the file's. compactRealm uses it for both
     * copies, after onCreate has opened and migrated the file.
     */
    private RealmConfiguration buildRealmConfig(String fileName) {
        RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder();
        configBuilder.name(fileName);
        configBuilder.schemaVersion(5);
        return configBuilder.build();
    }

    /**
     * Shrinks a Realm file by writing a compacted copy to "default-compacted.realm" in the same
     * directory, deleting the original and copying the compacted data back under the original
     * name. The temporary file is then removed. Any exception is printed and swallowed, and the
     * steps after the failing one are skipped.
     */
    public void compactRealm(final String fileName) {
        try {
            Realm realm = Realm.getInstance(buildRealmConfig(fileName));
            File compactedFile = new File(realm.getConfiguration().getRealmDirectory(), "default-compacted.realm");
            // writeCopyTo refuses a target file that already exists, so a temporary file left by
            // an earlier run is removed first.
            compactedFile.delete();
            realm.writeCopyTo(compactedFile);
            // The source instance is closed before its file is deleted and overwritten below.
            realm.close();

            Realm compactedRealm = Realm.getInstance(buildRealmConfig("default-compacted.realm"));
            File originalFile = new File(compactedRealm.getConfiguration().getRealmDirectory(), fileName);
            // The original is removed so that writeCopyTo can create it again with the compacted
            // contents.
            originalFile.delete();
            compactedRealm.writeCopyTo(originalFile);
            compactedRealm.close();

            // The compacted instance is closed just above, so its file can be dropped here.
            compactedFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Realm.init must run before any RealmConfiguration is built or any instance opened.
        Realm.init(this);
        RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder();
        configBuilder.name("legion.realm");
        // This must equal the version LegionMigration finally reaches, and buildRealmConfig's.
        // Raising it needs a matching new step there.
        configBuilder.schemaVersion(5);
        configBuilder.migration(new LegionMigration());
        RealmConfiguration config = configBuilder.build();
        Realm.setDefaultConfiguration(config);
        // Opening runs the migration; the instance is closed so that compactRealm may open the
        // file with its own configuration, which Realm refuses while this one holds it.
        Realm.getInstance(config).close();

        // Compaction runs on every start, on the thread that runs onCreate, after the migration
        // has brought the file to version 5.
        compactRealm("legion.realm");


        // Any exception during push setup is swallowed, so the app still starts, just without push
        // handling.
        try {
            OneSignal.Builder builder = OneSignal.startInit(this);

            builder.setNotificationOpenedHandler(new PushNotificationHandler());
            // Notifications that arrive while the app is in the foreground are still shown as
            // system notifications.
            builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
            builder.unsubscribeWhenNotificationsAreDisabled(true);
            builder.disableGmsMissingPrompt(true);
            builder.init();

            // The callback may run after onCreate returns; it stores the OneSignal user id as the
            // player id in AppPrefs.
            OneSignal.idsAvailable((userId, registrationId) -> {
                new AppPrefs().setPlayerId(getApplicationContext(), userId);
            });
        }catch (Exception e){

        }
    }


    @Override
    public void onTerminate() {
        Realm.getDefaultInstance().close();

        super.onTerminate();
    }

    /**
     * Opens NotificationReceivedActivity with the title, message and extra data of a push notification.
     */
    private class PushNotificationHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            // Only the title and body are read here; the optional keys come from additionalData
            // below.
            OSNotificationPayload payload = result.notification.payload;

            String message = payload.body;
            String titleMessage = payload.title;

            Intent pushIntent = new Intent(getApplicationContext(), NotificationReceivedActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            pushIntent.putExtra("push_title", titleMessage);
            pushIntent.putExtra("push_message", message);

            int idEpisode = 0;
            // If additionalData is null or a read fails, the outer catch ends the extra parsing;
            // the intent still carries the title and message, plus any extras already added.
            try {
                if (result.notification.payload.additionalData.has("kind") &&
                        !TextUtils.isEmpty(result.notification.payload.additionalData.getString("kind"))) {
                    pushIntent.putExtra("push_kind", result.notification.payload.additionalData.getString("kind"));
                }

                if (result.notification.payload.additionalData.has("id_ep") &&
                        !TextUtils.isEmpty(result.notification.payload.additionalData.getString("id_ep"))) {
                    // A non-numeric id_ep such as "12a" leaves idEpisode at 0, but the raw string
                    // is still passed on as push_idEp.
                    try {
                        idEpisode = Integer.parseInt(result.notification.payload.additionalData.getString("id_ep"));
                    }catch (Exception e){

                    }
                    pushIntent.putExtra("push_idEp", result.notification.payload.additionalData.getString("id_ep"));
                }
                if (result.notification.payload.additionalData.has("id_anime") &&
                        !TextUtils.isEmpty(result.notification.payload.additionalData.getString("id_anime"))) {
                    pushIntent.putExtra("push_idAnime", result.notification.payload.additionalData.getString("id_anime"));
                }

            }catch (Exception e){

            }

            int notificationID;
            // For example, id_ep "57" gives 57; a missing or unparsable id_ep gives a random value
            // from 0 to 999.
            if(idEpisode != 0){
                notificationID = idEpisode;
            }else{
                notificationID = new Random().nextInt(1000);
            }

            // The request code is OneSignal's Android notification id, and FLAG_UPDATE_CURRENT
            // replaces the extras of an existing PendingIntent with that code.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), result.notification.androidNotificationId, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            startActivity(pushIntent);
        }
    }
}
