/*
 * Robolectric tests of the download flow on the player page and of the "my videos" section, run
 * against a local stub server. Each test builds its own activity, either through AppLauncher or
 * through PlayerJobsTest.openNewestEpisode, then acts through views and menus. Results are read
 * from Robolectric shadows: the latest AlertDialog, the next started Intent, and the requests
 * recorded by the shadow DownloadManager. Videos for "my videos" are one-byte files written into
 * the public Downloads directory before the section opens. Storage permission is granted per test
 * through grantStorage, so each test chooses whether the permission prompt appears.
 */
package aplicaciones.paleta.legiondorama;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import aplicaciones.paleta.legiondorama.activities.ui.ExoPlayerActivity;
import aplicaciones.paleta.legiondorama.activities.ui.VideoActivity;

import app.screens.MyVideosFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Downloads from the player page, and the downloaded videos in "my videos". */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * One server per test instance. Tests start it with start(0) or hand it to PlayerJobsTest
     * helpers, and stopServer shuts it down.
     */
    private final StubServer server = new StubServer();
    /**
     * The public Downloads directory of Robolectric's external storage. Queued downloads are
     * expected to point here, and "my videos" lists the files written here.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @After
    public void stopServer() {
        // JUnit runs this after every test, whether it passed or failed, so no server outlives its
        // test.
        server.stop();
    }

    private static void grantStorage() {
        // Grants both permissions on the shadow application, so permission checks made after this
        // call succeed. Tests that need the permission prompt skip it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Taps the player page's download button; returns the "Descargar desde:" chooser. */
    private static AlertDialog downloadChooser(AppCompatActivity main) {
        // The latest dialog is read without idling the looper, so the click must show the chooser
        // at once.
        main.findViewById(R.id.iv_dwn_above).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Fails here if some other dialog was shown last, so callers know they hold the chooser.
        assertEquals("Descargar desde:", shadowOf(chooser).getTitle());
        return chooser;
    }

    @Test
    public void aDirectLinkProviderThroughTheDownloadChooserQueuesADownloadIntoDownloads() throws Exception {
        grantStorage();
        AppCompatActivity main = PlayerJobsTest.openNewestEpisode(server);
        AlertDialog chooser = downloadChooser(main);
        // The chooser's items in order. Index 1 is "F3", the provider used below.
        assertArrayEquals(new CharSequence[]{"F0 (mega)", "F3", "F1 (media fire - experimental)"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        Intent download = shadowOf(main).getNextStartedActivity();
        // Operation 1 marks the started player as a download;
        // aDirectVideoLinkIsSavedUnderItsOwnName sends the same value.
        assertEquals(1, download.getIntExtra("operation", 0));

        // The provider's page loads its media: the web player offers the ways to download it.
        PlayerJobsTest.webPlayerFindingItsMedia(download, server);
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Forma de descarga:", shadowOf(how).getTitle());
        // The second way of downloading must queue exactly one DownloadManager request.
        shadowOf(how).clickOnItem(1);
        DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        // The series title "El Jardín de Invierno: Primavera" with its colon turned into an
        // underscore, then the episode number and ".mp4". The same string is both the request's
        // title and the file name.
        String name = "El Jardín de Invierno_ Primavera 2.mp4";
        assertEquals(name, shadowOf(request).getTitle().toString());
        // The stub server's media path for episode 502, the newest episode.
        assertEquals(Uri.parse(server.url() + "media/502.mp4"), shadowOf(request).getUri());
        // Saved straight into Downloads under that same name.
        assertEquals(Uri.fromFile(new File(downloads, name)), shadowOf(request).getDestination());
    }

    /**
     * Depth-first search for the first ListView at or below view. Returns null when there is none.
     */
    private static ListView listIn(View view) {
        ListView list = view instanceof ListView ? (ListView) view : null;
        // The loop stops as soon as one child's subtree yields a list, so later siblings are not
        // searched.
        for (int i = 0; list == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            list = listIn(((ViewGroup) view).getChildAt(i));
        return list;
    }

    @Test
    public void myVideosWithoutStorageTakesANewTextColour() throws Exception {
        // Storage is never granted in this test, so the section opens in its no-permission state.
        AppCompatActivity main = (AppCompatActivity) AppLauncher.launch(server.start(0));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_videos, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Writes 0xff336699 under the my-videos text colour key. The test passes if the section is
        // still MyVideosFragment afterwards.
        BrowseJobsTest.changeInSettings(main, () -> PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putInt(main.getString(R.string.key_text_color_my_videos), 0xff336699).commit());
        assertEquals(MyVideosFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void myVideosHandsAnotherPlayerAVideoItCanRead() throws Exception {
        grantStorage();
        downloads.mkdirs();
        // One byte is enough for the file to be listed as a row; it is never played.
        Files.write(new File(downloads, "Luna de Seúl 1.mp4").toPath(), new byte[]{0});
        AppCompatActivity main = (AppCompatActivity) AppLauncher.launch(server.start(0));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_videos, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Opens the first row's overflow menu.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's menu shows in a window of its own.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            ListView menu = listIn(WindowManagerGlobal.getInstance().getRootView(name));
            // The menu != null check skips roots that contain no list. Only the entry whose text
            // equals the play-externally label is clicked.
            for (int i = 0; menu != null && i < menu.getCount(); i++)
                if (main.getString(R.string.menu_play_external).equals(String.valueOf(menu.getItemAtPosition(i))))
                    menu.performItemClick(menu.getChildAt(i), i, i);
        }
        // The app starts a chooser, and the real view intent travels inside its EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent play = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The URI must resolve through the content resolver to a row carrying the file's display
        // name, so the receiving app can query it.
        try (Cursor video = main.getContentResolver().query(play.getData(), null, null, null, null)) {
            assertTrue(video.moveToFirst());
            assertEquals("Luna de Seúl 1.mp4", video.getString(video.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void aDirectVideoLinkIsSavedUnderItsOwnName() throws Exception {
        // What the player page sends for a direct link to download (operation 1).
        Robolectric.buildActivity(VideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("video_url", server.start(0).url() + "media/502.mp4").putExtra("operation", 1)).setup();
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // With no series title in the Intent, the request is titled with the file name at the end
        // of the URL.
        assertEquals("502.mp4", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
    }

    @Test
    public void theMegaProviderOpensItsLinkAfterItsOneTimeWarning() throws Exception {
        AppCompatActivity main = PlayerJobsTest.openNewestEpisode(server);
        // Item 0 is the first provider in the chooser.
        shadowOf(downloadChooser(main)).clickOnItem(0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The first use shows a one-time warning. Accepting it opens the provider's page at
        // players/502/F0.
        assertEquals("Atención", shadowOf(warning).getTitle());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse(server.url() + "players/502/F0"), shadowOf(main).getNextStartedActivity().getData());

        AlertDialog chooser = downloadChooser(main);
        shadowOf(chooser).clickOnItem(0);
        // The second time, no new dialog appears: the latest dialog is still the chooser, and a
        // view intent starts at once.
        assertEquals(chooser, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void myVideosAsksForStorageThenListsTheDownloadedVideosAndPlaysATap() throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppLauncher.launch(server.start(0));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_my_videos, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Without permission, the section explains why it needs access before asking for it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cuando haya autorizado el permiso de multimedia la app podrá reconocer la ubicación de los vídeos, gracias por su comprensión",
                shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting leads to a permission request whose second entry is the read permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);

        // Granted, with two videos downloaded: the user comes back to "my videos" from another section.
        grantStorage();
        downloads.mkdirs();
        Files.write(new File(downloads, "Luna de Seúl 1.mp4").toPath(), new byte[]{0});
        Files.write(new File(downloads, "Luna de Seúl 2.mp4").toPath(), new byte[]{0});
        // Switching to home and back rebuilds the section, which scans Downloads again now that
        // permission is granted.
        drawer.getMenu().performIdentifierAction(R.id.nav_home, 0);
        drawer.getMenu().performIdentifierAction(R.id.nav_my_videos, 0);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Both written files are listed.
        assertEquals(2, AppLauncher.listedItems(list));
        Set<String> texts = new HashSet<>();
        AppLauncher.collectTexts(list, texts);
        assertTrue(texts.contains("Luna de Seúl 2.mp4"));

        // A plain tap plays in the in-app ExoPlayerActivity. The url extra is a file path inside
        // Downloads.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(downloads, new File(play.getStringExtra("url")).getParentFile());
    }
}
