/*
 * Finds .mp4 files on device storage and lists them. A chosen file can be played in the in-app
 * player, through a system chooser, or in a specific external player. onCreateView caches three
 * theme colours and the separation setting. onResume then fills the list once storage permission
 * is held, and otherwise asks for it. When the user comes back from the settings screen opened
 * from the menu, onResume compares the cached colours, separation and storage type with the
 * current preferences. It then reapplies the background, margins or adapter colours, or rescans
 * storage.
 */
package app.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import aplicaciones.paleta.legiondorama.R;
import aplicaciones.paleta.legiondorama.activities.ui.ExoPlayerActivity;
import aplicaciones.paleta.legiondorama.activities.ui.SettingsActivity;
import aplicaciones.paleta.legiondorama.adapters.VideoAdapter;
import aplicaciones.paleta.legiondorama.models.VideoItem;

import app.ads.AdManager;
import app.ads.AppPrefs;
import app.ads.ResponseParser;
import app.ads.StorageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyVideosFragment extends Fragment {


    private RecyclerView recyclerView;
    private LinearLayout ll_shell;
    private List<VideoItem> videoItems;
    private VideoAdapter adapter;
    private Context context;
    /**
     * The cached separation value is compared in onResume to detect a change made in settings.
     */
    private int separation = 0;
    private View rootView;
    private AppPrefs appPrefs;
    private AdManager adManager;
    private ResponseParser responseParser;
    /**
     * Entry i-1 holds the colour of theme group i for groups 1 to 3. Entry 0 is also the screen
     * background colour.
     */
    private ArrayList<Integer> colorSet = new ArrayList<>();
    /**
     * The flag is set only when the paint menu item opens settings, and it is consumed by the next
     * onResume.
     */
    private boolean returned = false;
    /**
     * This holds the storage type used for the last scan, so onResume can tell when the preference
     * has changed.
     */
    int storageType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the R.id.paint item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.paint, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_myvideos, container, false);
        context = getContext();
        appPrefs = new AppPrefs();

        adManager = new AdManager(context);


        // The list starts empty, which makes the size check in onResume trigger the first scan.
        videoItems = new ArrayList<>();

        // setupList finds the RecyclerView on the inflated view directly because the recyclerView
        // field is not assigned until after this call.
        setupList(rootView);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        ll_shell = rootView.findViewById(R.id.general_bg);

        // This must run after ll_shell and colorSet are set. With branch 0, an unset colour leaves
        // the layout's own background in place.
        applyBackground(0, true);

        return rootView;

    }

    private void setupList(View inflated) {

        adManager.applyMargin(inflated.findViewById(R.id.recyclerView), 1, false);

        colorSet.clear();
        for (int i = 1; i <= 3; i++) {
            colorSet.add(appPrefs.getThemeColorByGroup(context, i, 8));
        }

        separation = appPrefs.getSeparationScreen(context);

    }

    private void loadVideos() {

        try {

            // The storage type picks which roots are scanned. With 0, only Downloads is scanned.
            // With 1, the whole primary external storage is scanned. With 2, the secondary volume
            // root is scanned when a path is reported, followed by primary storage. Any exception
            // falls back to scanning primary storage.
            storageType = appPrefs.getFormatValue(context, 6);

            if (storageType == 2 && !TextUtils.isEmpty(new StorageInfo().getExternalStoragePaths())) {

                // Index 0 is the primary volume's app directory and index 1 the first secondary
                // volume's, so the length check guards against devices with only one volume.
                File fs[] = ContextCompat.getExternalFilesDirs(context, null);

                if (fs.length > 1) {

                    String path = "file://" + fs[1].toString().replace("Android/data/aplicaciones.paleta.legiondorama/files", "");
                    Uri uri = Uri.parse(path);
                    scanDirectory(new File(uri.getPath()));
                }
            }

            if (storageType >= 1)
                scanDirectory(Environment.getExternalStorageDirectory());

            if (storageType == 0)
                scanDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

        } catch (Exception e) {
            scanDirectory(Environment.getExternalStorageDirectory());
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // Each load builds a new adapter over the current videoItems list, which replaces the old
        // adapter and its listeners.
        adapter = new VideoAdapter(getActivity(), videoItems);
        recyclerView.setAdapter(adapter);

        adManager.applyMargin(recyclerView, 1, false);

        adapter.setOnItemClickListener((view, viewModel, pos) -> {
            playInApp(viewModel.path);
        });

        adapter.setOnMenuListener((view, viewModel, item) -> {

            // The action is chosen by the menu item's order value: 1 plays in the app, 2 opens a
            // chooser, and 3 tries the specific external player. Any other order does nothing.
            switch (item.getOrder()) {
                case 1:
                    playInApp(viewModel.path);
                    break;
                case 2:
                    playExternal(viewModel.path);
                    break;
                case 3:
                    playWithMx(viewModel.path);
                    break;
            }

        });
    }

    private void playExternal(String path) {
        try {
            Uri videoUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // From API 24 another app reads the file through the app's file provider.
                videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));

            } else {

                videoUri = Uri.fromFile(new File(path));
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
            intent.setDataAndType(videoUri, "video/*");
            // GRANT_READ_URI_PERMISSION lets the chosen app open the content URI that the provider
            // issued.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Elija app de reproducción preferida"));
        } catch (Exception e) {
            Toast.makeText(context, "No se encontró app de reproducción externa, se recomienda instalar una como Reproductor MX " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {

        // The parser is created on every resume. playWithMx relies on this field having been set
        // before any list item can be tapped.
        responseParser = new ResponseParser(context);

        if (responseParser.hasStoragePermission(context)) {

            // Scanning happens only while the list is empty, so ordinary resumes do not rescan. An
            // empty result is retried on every resume.
            if (videoItems == null || videoItems.size() == 0)
                loadVideos();

        } else {
            showPermissionDialog();
        }

        if (returned) {

            boolean refresh = false;
            boolean refreshAdapter = false;

            for (int i = 1; i <= 3; i++) {

                int index = i - 1;

                // Each cached colour is compared with the current preference. When they differ,
                // the cached entry is updated so the same change is not handled twice.
                if (colorSet.get(index) != appPrefs.getThemeColorByGroup(context, i, 8)) {
                    colorSet.set(index, appPrefs.getThemeColorByGroup(context, i, 8));

                    if (index < 3)
                        refreshAdapter = true;
                    // Only a change in group 1 (entry 0) repaints the background. Any change in
                    // groups 1 to 3 refreshes the adapter colours.
                    if (index == 0)
                        refresh = true;

                }
            }

            if (refresh)
                applyBackground(1, false);

            // When the separation setting changes, the margin is applied again with the third
            // argument true.
            if (separation != appPrefs.getSeparationScreen(context)) {

                separation = appPrefs.getSeparationScreen(context);

                adManager.applyMargin(recyclerView, 1, true);

            }

            if (refreshAdapter && adapter != null) {
                adapter.loadColors();
                adapter.notifyDataSetChanged();
            }

            // A different storage type discards the old list and rescans with the new roots.
            if (storageType != appPrefs.getFormatValue(context, 6)) {
                videoItems = new ArrayList<>();
                loadVideos();
            }


            returned = false;
        }

        super.onResume();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The flag is cleared first so that any menu item other than paint leaves it false.
        returned = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.paint:
                returned = true;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // The extra "section" with value 9 tells SettingsActivity which section to show.
                intent.putExtra("section", 9);
                getActivity().startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Branch 0 comes from onCreateView and branch 1 from onResume. When the colour is the unset
     * marker, only branch 1 resets the background to white, so clearing the colour in settings
     * undoes an earlier custom colour.
     */
    private void applyBackground(int branch, boolean createDrawable) {

        try {

            // -999999 marks an unset background color
            if (colorSet.get(0) != -999999) {
                ll_shell.setBackgroundColor(colorSet.get(0));
            } else {
                if (branch == 1 && colorSet.get(0) == -999999) {
                    ll_shell.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                }
            }

        } catch (Exception e) {

        }

    }

    private void showPermissionDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle("");

        dialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {

            // Pressing OK requests both storage permissions with request code 2. Once permission
            // is held, the next onResume check passes and the list is loaded.
            if (getActivity() != null)
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2);

        });

        dialogBuilder.setMessage("Cuando haya autorizado el permiso de multimedia la app podrá reconocer la ubicación de los vídeos, gracias por su comprensión");
        dialogBuilder.create().show();
    }

    /**
     * Walks the directory tree depth-first and appends matching files in listing order without
     * sorting. listFiles returns null for unreadable paths, which are skipped. The suffix test is
     * case-sensitive, so "clip.MP4" is left out.
     */
    public void scanDirectory(File directory) {

        File[] mFileList = directory.listFiles();

        if (mFileList != null) {
            for (int i = 0; i < mFileList.length; i++) {
                if (mFileList[i].isDirectory()) {
                    scanDirectory(mFileList[i]);
                } else {
                    if (mFileList[i].getName().endsWith(".mp4")) {
                        VideoItem viewModel = new VideoItem();
                        viewModel.name = mFileList[i].getName();
                        viewModel.path = mFileList[i].getAbsolutePath();
                        videoItems.add(viewModel);
                    }
                }
            }
        }

    }

    private void playInApp(String url) {

        try {
            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            // The in-app player receives the file path under the "url" extra.
            intent.putExtra("url", url);
            startActivity(intent);
        } catch (Exception e) {

        }

    }

    private void playWithMx(String path) {

        Intent mxIntent = new Intent(Intent.ACTION_VIEW);

        try {
            // startActivity throws when no app with this package is installed, which moves on to
            // the second package name. If that also fails, a dialog offers to install the first
            // package.
            mxIntent.setPackage("com.mxtech.videoplayer.ad");

            mxIntent.setDataAndType(Uri.parse(path),
                    "video/mp4");
            startActivity(mxIntent);
        } catch (Exception e) {
            try {
                mxIntent.setPackage("com.mxtech.videoplayer.pro");

                mxIntent.setDataAndType(Uri.parse(path),
                        "video/mp4");
                startActivity(mxIntent);
            } catch (Exception ex) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    responseParser.installApp(context, "com.mxtech.videoplayer.ad");
                    dialogInterface.cancel();
                });

                builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
                builder.setTitle("Upps");
                builder.setMessage("Parece ser no tienes instalado Reproducto MX,¿ deseas instalarlo ?");
                builder.create().show();

            }
        }
    }
}
