/*
 * Lists the city map files reported by a server request and lets the driver download, pause,
 * resume, update or delete each one, and switch between online and offline map modes. loadMaps
 * fills the shared maps list, which the adapter displays. Per-item actions become commands to
 * MapDownloaderService, whose progress comes back through onMapDownloadStatus and updates the same
 * records in place. After each change, refreshMapsState picks which downloaded day and night files
 * the offline settings point at. On API 21+, writing to a secondary volume needs a persisted tree
 * URI under "sdcard_uri", obtained through a document-tree picker.
 */
package com.priravik.driver.ui.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppSettings;
import com.priravik.driver.app.FontUtils;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.data.DriverHelper;
import com.priravik.driver.model.ChatItem;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.service.DriverService;
import com.priravik.driver.service.MapDownloaderService;
import com.priravik.driver.ui.adapters.CityAdapter;
import com.priravik.driver.ui.utils.DialogHelper;
import com.priravik.driver.ui.utils.DialogParams;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver.util.MapFileScanner;
import com.priravik.driver.util.StorageUtils;
import com.priravik.driver5.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.UiThread;

/**
 * Screen listing downloadable city map files, with a switch between online and offline map modes.
 * Downloads, pauses and deletions are delegated to MapDownloaderService, and progress comes back
 * through onMapDownloadStatus.
 */
public class CitiesMapsActivity extends BaseActivity implements AppConstants {
    /**
     * Request code for the picker opened before a download; a successful result resumes the
     * download of pendingMap.
     */
    static int REQUEST_SDCARD;
    /**
     * Request code for the picker opened from the delete path; a successful result only stores the
     * permission.
     */
    static int REQUEST_SDCARD_ALT;

    static {
        // Runs once when the class is initialised, so DriverService is pointed at this activity
        // before any instance exists.
        DriverService.notificationActivity = CitiesMapsActivity.class;
        REQUEST_SDCARD = 123;
        REQUEST_SDCARD_ALT = 124;
    }

    private RecyclerView recyclerView;
    private CityAdapter mapsAdapter;
    /**
     * Records from the last successful load, in the same order the adapter shows them, so a list
     * index is also an adapter position; set to null in onDestroy.
     */
    private List<MapFileRecord> maps;
    /**
     * Record waiting on a storage choice or SD-card permission; set by StorageChoiceListener and
     * read back in onActivityResult.
     */
    private MapFileRecord pendingMap;
    private RadioButton onlineRadio, offlineRadio;
    /**
     * Current mode: true for online maps, false for offline files; restored from the saved state
     * on recreation.
     */
    private boolean online;

    /**
     * Shows the progress indicator, then requests the map list asynchronously; every response path
     * ends in refreshMapsState(false) and hides the indicator, even after a failed request.
     */
    private void loadMaps() {
        setProgressVisible(true);
        new DriverHelper<MapFileRecord[]>(this, MapFileRecord[].class) {
            @Override
            protected void onResponse(MapFileRecord[] maps, RequestState state) {
                // A response arriving after the activity is destroyed is ignored, so nothing
                // touches released views.
                if (!destroyed) {
                    CitiesMapsActivity.this.detachHelper(this);
                    if (state.isLoaded && maps != null) {
                        // The list object is reused on reload, so the adapter, which was handed
                        // this same list, keeps a valid reference.
                        if (CitiesMapsActivity.this.maps == null) {
                            CitiesMapsActivity.this.maps = new ArrayList<>(maps.length);
                        } else {
                            CitiesMapsActivity.this.maps.clear();
                        }
                        MapFileRecord next;
                        String endpoint;
                        String city;
                        for (int i = 0; i < maps.length; i++) {
                            next = maps[i];
                            // Records missing a url, id or name are dropped, so indexOfMap can
                            // call id.equals without a null check.
                            if ( next != null && ( endpoint = next.url) != null && ( city = next.id ) != null && next.name != null ) {
                                // Lower-cased before storing, so later comparisons against the url
                                // are case-insensitive.
                                next.url = endpoint.toLowerCase();

                                // The stored offline source only has its display name refreshed
                                // when the id matches but the saved name differs, so unchanged
                                // entries cause no settings writes.
                                if (city.equals( AppSettings.offlineMapsSource ) && !next.name.equals(AppSettings.offlineMapsSourceName) ) {
                                    // set offline map source
                                    AppSettings.setOfflineMapsSource( getAppContext(), city, next.name);
                                }
                                if ( city.equals( AppSettings.offlineMapsSourceNight ) && !next.name.equals(AppSettings.offlineMapsSourceNameNight)) {
                                    // set night map source
                                    AppSettings.setNightMapsSource(getAppContext(), city, next.name);
                                }

                                CitiesMapsActivity.this.maps.add(next);
                            }
                        }
                        // The adapter is created in setupViews during onCreate, before
                        // onPostCreate starts this load, so this branch normally runs; the scanner
                        // merges local file state into the records before display.
                        if (mapsAdapter != null) {
                            new MapFileScanner().mergeMaps(CitiesMapsActivity.this.maps);
                            mapsAdapter.setItems(CitiesMapsActivity.this.maps);
                            mapsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        showRequestError( state );
                    }

                    refreshMapsState(false);
                    setProgressVisible(false);
                }
            }
        }.execute();
    }

    /**
     * The annotation marks the call as API 21+; it always opens the picker in download mode, not
     * delete mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void promptSdCardPermission() {
        showSdCardPermissionDialog(false);
    }

    /**
     * Stores the chosen online source code, redraws the list so the selection shows, and reports
     * RESULT_OK to the caller.
     */
    private void onOnlineItemSelected(ChatItem service) {
        AppSettings.setOnlineMapsSource(this, service.code );
        if (mapsAdapter != null) mapsAdapter.notifyDataSetChanged();
        setResult(RESULT_OK);
    }

    /**
     * Picks what tapping a map does, checked in this order: a pending update offers Update/Delete;
     * a locked file shows a notice; no progress or no directory starts a fresh download; progress
     * at or past size asks to delete; otherwise offers Pause or Resume plus Delete. Example: size
     * 100, progress 40, paused false gives Pause, Delete.
     */
    private void showMapActions(MapFileRecord map) {
        int[] actions;
        if (map != null) {
            if (!TextUtils.isEmpty(map.updateUrl)) {
                actions = new int[] { R.string.DoUpdate, R.string.Delete };
            } else {
                if (map.locked) {
                    showLockedMapDialog( map );
                    return;
                }
                if (map.progress == 0 || TextUtils.isEmpty(map.directory)) {
                    // Progress is zeroed even when only the directory is missing, so a stale count
                    // does not carry into the new download.
                    map.progress = 0;
                    chooseStorageAndDownload( map );
                    return;
                } else  if ( map.progress >= map.size ) {
                    confirmDeleteMap( map );
                    return;
                }
                actions = new int[] { map.paused ? R.string.Resume : R.string.Pause, R.string.Delete };
            }

            dismissCurrentDialog();

            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
                builder.setTitle(map.name);
                // String resource ids serve both as labels here and as action keys in
                // MapActionListener, which maps the clicked index back to the same array.
                CharSequence[] names = new CharSequence[actions.length];
                for ( int i = 0; i < names.length; i++ ) {
                    names[i] = getString(actions[i]);
                }
                builder.setItems( names, new MapActionListener(actions, map) );
                builder.setNeutralButton(R.string.CancelCaps, new RetryClickListener());
                AlertDialog dialog = builder.show();
                // Kept in the inherited dialog field alongside the calls to dismissCurrentDialog.
                this.dialog = dialog;
                DialogHelper.setCancelable(dialog,false);
                DialogHelper.applyNightMode(dialog, AppSettings.theme == R.string.abc_activitychooserview_choose_application);
                DialogHelper.applyDefaults( this, dialog);
            } catch (WindowManager.BadTokenException ignored) {
            } catch ( Throwable e ) {
                ToastUtils.showToast(this, R.string.ErrorTryAgain,false);
                dismissCurrentDialog();
            }
        }
    }

    /**
     * Only works in offline mode. The day file is named from the current city id, e.g. city 7
     * gives "7.mbtiles", and the night file name comes from toNightFileName. A complete file on
     * one side is used for both day and night; with neither complete and prompt set, the user is
     * told no offline maps were found.
     */
    private void refreshMapsState(boolean prompt) {
        if ( !online ) {
            final String mapsName = String.valueOf(TrackingStore.cityId) + ".mbtiles";
            final MapFileRecord onlineMap = findMap(mapsName);
            final MapFileRecord nightMap = findMap( MapFileRecord.toNightFileName(mapsName) );

            // When neither file has a directory and full progress, the online source is cleared.
            if ((onlineMap == null || TextUtils.isEmpty(onlineMap.directory) || onlineMap.progress < onlineMap.size)
                    && (nightMap == null || TextUtils.isEmpty(nightMap.directory) || nightMap.progress < nightMap.size)) {
                // maps are not downloaded
                AppSettings.setOnlineMapsSource(this, null);
            }

            // The branches below judge completeness by progress against size only, not by
            // directory.
            if (onlineMap != null && onlineMap.progress >= onlineMap.size  && nightMap != null && nightMap.progress >= nightMap.size) {
                // both maps downloaded
                AppSettings.setOfflineMapsSource(this, onlineMap.getFileName(), onlineMap.name);
                AppSettings.setNightMapsSource(this, nightMap.getFileName(), nightMap.name);
            } else if (onlineMap != null && onlineMap.progress >= onlineMap.size&& (nightMap == null || nightMap.progress < nightMap.size)) {
                // have only online map
                AppSettings.setOfflineMapsSource(this, onlineMap.getFileName(), onlineMap.name);
                AppSettings.setNightMapsSource(this, onlineMap.getFileName(), onlineMap.name);
            } else if ((onlineMap == null || onlineMap.progress < onlineMap.size) && (nightMap != null && nightMap.progress >= nightMap.size)) {
                // have only night map
                AppSettings.setOfflineMapsSource(this, nightMap.getFileName(), nightMap.name);
                AppSettings.setNightMapsSource(this, nightMap.getFileName(), nightMap.name);
            } else {
                // offline maps are not downloaded
                if (prompt) {
                    AppSettings.setOnlineMapsSource(this, null);
                    DialogParams params = new DialogParams();
                    params.negativeText = getString(R.string.OfflineMapsNotFound);
                    showItem(params);
                }
            }
        }
    }

    /**
     * Carries the action ids shown in the dialog, so a clicked index can be mapped back to its
     * action.
     */
    private class MapActionListener implements DialogInterface.OnClickListener {
        private final int[] actionIds;
        private MapFileRecord map;

        MapActionListener(int[] actionIds, MapFileRecord map) {
            this.actionIds = actionIds;
            this.map = map;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final int[] actionIds = this.actionIds;
            // An index outside the array, e.g. from a neutral button, performs no action but still
            // closes the dialog.
            if (which >= 0 && which < actionIds.length) {
                int item = actionIds[which];
                if (item == R.string.Delete) {
                    // The service is told to delete, then the record is reset locally and the file
                    // removed here as well, so the list reflects the deletion before any status
                    // arrives.
                    startService(MapDownloaderService.createIntent(CitiesMapsActivity.this, map, MapDownloaderService.DownloadCommand.DELETE));
                    map.updateUrl = "";
                   map.progress = 0;
                    map.paused = false;
                    deleteMapFile( map );
                } else if (item == R.string.Resume) {
                    startService(MapDownloaderService.createIntent(CitiesMapsActivity.this, map, MapDownloaderService.DownloadCommand.DOWNLOAD));
                } else if (item == R.string.Pause) {
                    // Pause is sent as a CANCEL command; the paused flag is set later from the
                    // status broadcast.
                    startService(MapDownloaderService.createIntent(CitiesMapsActivity.this, map, MapDownloaderService.DownloadCommand.CANCEL));
                } else  if ( item == R.string.DoUpdate ) {
                    // The old file is removed before the record takes the update url and restarts
                    // from zero progress.
                    deleteMapFile( map );
                    map.url = map.updateUrl;
                    map.updateUrl = "";
                    map.progress = 0;
                    startService(MapDownloaderService.createIntent(CitiesMapsActivity.this, map, MapDownloaderService.DownloadCommand.DOWNLOAD));
                }
            }
            dismissCurrentDialog();
        }
    }

    /**
     * True when the last path segment has no text after a colon. Example: "ABCD-1234:" splits to
     * one part, because split drops trailing empty strings, while "ABCD-1234:maps" splits to two.
     */
    private boolean isPrimaryStorageUri( List<String> pathSegments ) {
        return pathSegments.get( pathSegments.size() - 1 ).split( ":" ).length <= 1;
    }

    /**
     * A secondary-volume file on API 21+ cannot be deleted without the stored tree URI, so the
     * permission picker is opened in delete mode and nothing is deleted on this call.
     */
    private void deleteMapFile(MapFileRecord map) {
        if ( map.storageType == 1 && Build.VERSION.SDK_INT >= 21 && TextUtils.isEmpty( getPreferences().getString( "sdcard_uri", null) ) ) {
            showSdCardPermissionDialog( true );
        } else {
            File dir = new File(map.directory);
            if (map.storageType == 1 && Build.VERSION.SDK_INT >= 21) {
                // directory must contain "PriravikDriver/maps". For example
                // "/storage/ABCD-1234/PriravikDriver/maps" gives base "/storage/ABCD-1234/".
                String base = map.directory.substring(0, map.directory.indexOf("PriravikDriver/maps") );
                // DocumentFile access goes through the stored tree URI for the volume root, since
                // plain File deletion is not used for storage type 1 here.
                android.support.v4.provider.DocumentFile df = StorageUtils.getDocumentFile( base, new File( dir, map.getFileName() ), false );
                if (df != null) df.delete();
            } else {
                File file = new File(dir, map.getFileName());
                file.delete();
            }
            // Settings are recomputed after every deletion, so a removed file stops being the
            // offline source.
            refreshMapsState(false);
        }
    }

    /**
     * Asks before deleting a fully downloaded map; an empty name falls back to the record id.
     */
    private void confirmDeleteMap(MapFileRecord map) {
        final MapFileRecord record = map;
        String name = map.name;
        DialogParams params = new DialogParams();
        params.positiveText = TextUtils.isEmpty(name) ? map.id : name;
        Resources r = getResources();
        params.negativeText = r.getString(R.string.DeleteMapFileQst);
        params.neutralText = r.getString(R.string.DeleteCaps);
        params.hint = r.getString(R.string.CancelCaps);
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same permission check as in deleteMapFile, done first so the service is not told
                // to delete when the local file cannot be removed.
                if ( record.storageType == 1 && Build.VERSION.SDK_INT >= 21 && TextUtils.isEmpty( getPreferences().getString( "sdcard_uri", null) ) ) {
                    showSdCardPermissionDialog( true );
                } else {
                    startService(MapDownloaderService.createIntent(CitiesMapsActivity.this, record, MapDownloaderService.DownloadCommand.DELETE));
                    deleteMapFile( record );
                }
            }
        };
        showItem( params );
    }

    /**
     * Only informs the user; no download command is sent for a locked file.
     */
    private void showLockedMapDialog(MapFileRecord map) {
        DialogParams params = new DialogParams();
        final String name = map.name;
        params.positiveText = TextUtils.isEmpty(name) ? map.id : name;
        params.negativeText = getString(R.string.FileLockedByOtherApplication);
        showItem(params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showSdCardPermissionDialog(boolean secondary) {
        final boolean forSecondary = secondary;
        DialogParams params = new DialogParams();
        params.positiveText = getString(R.string.WarningExcl);
        params.negativeText = getString(R.string.NeedPermission);
        params.neutralText = getString(R.string.Select).toUpperCase();
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if ( forSecondary ) {
                    startActivityForResult(intent, REQUEST_SDCARD_ALT);
                } else {
                    startActivityForResult(intent, REQUEST_SDCARD);
                }
            }
        };
        params.hint = getString(R.string.CancelCaps);
        // The dialog is only queued when a controller exists; otherwise no prompt appears.
        if ( getController() != null ) {
            getController().enqueueItem( params );
        }
    }

    /**
     * A null volume list does nothing; every non-null outcome either opens a chooser, starts a
     * download or shows the error toast.
     */
    private void chooseStorageAndDownload(MapFileRecord map) {
        List<StorageUtils.StorageVolume> volumes = StorageUtils.getStorageVolumes(this);
        if (volumes != null) {
            try {
                // Several volumes open a chooser, and a single volume downloads straight into its
                // PriravikDriver/maps. An empty list throws on get(0), which the Throwable catch turns
                // into the retry toast.
                if (volumes.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext());
                    builder.setTitle(getString(R.string.SelectSDDrive));
                    CharSequence[] names = new CharSequence[volumes.size()];
                    for ( int i = 0; i < volumes.size(); i++ ) {
                        File f = volumes.get(i).file;
                        // Bytes divided by 2^30 give gigabytes for the label, e.g. 5368709120 free
                        // bytes shows as 5.00 Gb.
                        final double freeSpaceGb = ((double) f.getFreeSpace()) / 1073741824;
                        final double totalSpaceGb = ((double) f.getTotalSpace()) / 1073741824;

                        // The first volume is labelled internal and every later one external.
                        CharSequence name = getString( i > 0 ? R.string.ExternalDir : R.string.InternalDir ) +
                                String.format(" (%1$.2f Gb/%2$.2f Gb)", freeSpaceGb, totalSpaceGb );
                        names[i] = name;
                    }
                    builder.setItems( names, new StorageChoiceListener(map, volumes) );
                    builder.setNeutralButton(R.string.CancelCaps, new RetryClickListener());
                    AlertDialog dialog = builder.show();
                    this.dialog = dialog;
                    DialogHelper.setCancelable(dialog,false);
                    DialogHelper.applyNightMode(dialog, AppSettings.theme == R.string.abc_activitychooserview_choose_application);
                    DialogHelper.applyDefaults( this, dialog);
                } else {
                    File dir = new File(volumes.get(0).file, "PriravikDriver/maps");
                    map.directory = dir.toString();
                    // The single-volume path takes storage type from the volume itself, whereas
                    // StorageChoiceListener derives it from the list index.
                    map.storageType = volumes.get(0).getType();
                    startService( MapDownloaderService.createIntent(this, map, MapDownloaderService.DownloadCommand.DOWNLOAD));
                }
            } catch ( WindowManager.BadTokenException ignored ) {
            } catch ( Throwable e ) {
                ToastUtils.showToast(this, R.string.ErrorTryAgain,false);
                dismissCurrentDialog();
            }
        }
    }

    /**
     * Matches on the record's fileName field; returns the first match or null if nothing matches
     * or the list is not loaded.
     */
    private MapFileRecord findMap(String fileName) {
        if (maps != null) {
            for (MapFileRecord map : maps) {
                if (fileName.equals(map.fileName)) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Matches on id rather than fileName, because status broadcasts identify maps by id.
     */
    private int indexOfMap(String fileName) {
        if ( maps != null ) {
            for ( int i = 0; i < maps.size(); i++ ) {
                if (maps.get(i).id.equals(fileName)) {
                    return i;
                }
            }
        }
        // A name not in the list yields -1.
        return -1;
    }

    /**
     * Remembers the offered volumes so the clicked index selects the same volume that was
     * labelled.
     */
    private class StorageChoiceListener implements DialogInterface.OnClickListener {
        private final List<StorageUtils.StorageVolume> volumes;

        StorageChoiceListener(MapFileRecord map, List<StorageUtils.StorageVolume> volumes) {
            this.volumes = volumes;
            // Written to the outer field at construction, so the record is still available after
            // the permission picker returns.
            pendingMap = map;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            StorageUtils.StorageVolume volume = volumes.get(which);
            File dir = new File( volume.file, "PriravikDriver/maps" );
            // Index 0 is treated as internal (type 0) and any later index as external (type 1).
            pendingMap.storageType = which > 0 ? 1 : 0;
            pendingMap.directory = dir.toString();
            // A volume of type 1 on API 21+ without a stored tree URI goes through the picker
            // first; onActivityResult then starts the download.
            if ( volume.getType() == 1 && Build.VERSION.SDK_INT >= 21 && TextUtils.isEmpty( getPreferences().getString( "sdcard_uri", null) ) ) {
                promptSdCardPermission();
            } else {
                startService( MapDownloaderService.createIntent(CitiesMapsActivity.this, pendingMap, MapDownloaderService.DownloadCommand.DOWNLOAD));
            }
        }
    }

    @Override
    public void onMapDownloadStatus(Intent extras) {
        if ( maps != null ) {
            String name = extras.getStringExtra("NAME_MAP");
            long progress = extras.getLongExtra("PROGRESS_MAP", 0);
            int status = extras.getIntExtra("STATUS", 0);
            int index = indexOfMap(name);
            MapFileRecord map = index >= 0 ? maps.get(index) : null;
            if (map != null) {
                // Progress is written first for every status; statuses 3 and 4 then override it
                // with 0.
                map.progress = progress;
                switch (status) {
                    case 0:
                        map.paused = false;
                        break;
                    case 1:
                        map.paused = true;
                        break;
                    case 2:
                        map.paused = false;
                        map.pending = false;
                        refreshMapsState(false);
                        setResult(RESULT_OK);
                        break;
                    case 3:
                        map.progress = 0;
                        map.directory = "";
                        refreshMapsState(false);
                        setResult(RESULT_OK);
                        break;
                    case 4:
                        // The file is deleted while directory still holds its path; clearing
                        // directory first would lose the location.
                        deleteMapFile( map );
                        map.progress = 0;
                        map.directory = "";
                        break;
                    case 5:
                        map.pending = true;
                        break;
                    default:
                        break;
                }
                // Valid as an adapter position because the adapter was given this same list in the
                // same order.
                mapsAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Routes adapter callbacks to the activity: online entries change the source, and map entries
     * open the action dialog.
     */
    private class MapItemListener implements CityAdapter.ItemSelectListener {

        @Override
        public void onOnlineItemSelected(ChatItem service) {
            CitiesMapsActivity.this.onOnlineItemSelected( service );
        }

        @Override
        public void onItemSelected(MapFileRecord map) {
            showMapActions(map);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if ( requestCode == REQUEST_SDCARD ) {
            if (resultCode == RESULT_OK) {
                Uri uri = resultData.getData();
                if (isPrimaryStorageUri(uri.getPathSegments())) {
                    getPreferences().edit().putString("sdcard_uri", uri.toString()).apply();
                    // Only the read and write grant bits are kept, because those are what
                    // takePersistableUriPermission accepts.
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Persisting the grant keeps it usable after restarts, matching the URI saved
                    // in preferences.
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);

                    // start download
                    if ( pendingMap != null ) {
                        startService( MapDownloaderService.createIntent(this, pendingMap, MapDownloaderService.DownloadCommand.DOWNLOAD));
                    }
                } else {
                    promptSdCardPermission();
                }
            }
        } else if ( requestCode == REQUEST_SDCARD_ALT ) {
            if (resultCode == RESULT_OK) {
                Uri uri = resultData.getData();
                if (isPrimaryStorageUri(uri.getPathSegments())) {
                    getPreferences().edit().putString("sdcard_uri", uri.toString()).apply();
                    int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } else {
                    showSdCardPermissionDialog( true );
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start takes the mode from settings; a recreation restores the value written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            online = AppSettings.useOnlineMapsSource;
        } else {
            online = savedInstanceState.getBoolean("online");
        }
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so onMapDownloadStatus and findMap treat a destroyed screen as having no
        // list.
        maps = null;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setRawTitleResource(R.string.CitiesMaps);
        // Started after onCreate has built the views, so the response finds a non-null adapter.
        loadMaps();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("online", online);
    }

    public void setupViews() {
        setLayoutResource(R.layout.actionbar_recyclerview);
        ViewGroup container = (ViewGroup) findViewById( R.id.root );
        // The mode radios are inserted as the second child of the root container.
        container.addView( getLayoutInflater().inflate( R.layout.cities_maps_radios, container, false ), 1 );

        onlineRadio = (RadioButton) findViewById( R.id.online );
        offlineRadio = (RadioButton) findViewById( R.id.offline );

        recyclerView = (RecyclerView) findViewById(R.id.listview);

        // Starts with an empty list; loadMaps later replaces it with the shared maps list.
        mapsAdapter = new CityAdapter(this, Collections.emptyList(), new MapItemListener());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(mapsAdapter);
        mapsAdapter.setOnlineMode( online );

        // The initial check is set before the listeners are attached, so restoring the mode does
        // not trigger a mode switch.
        if ( online ) {
            onlineRadio.setChecked( true );
        } else {
            offlineRadio.setChecked( true );
        }
        onlineRadio.setOnCheckedChangeListener( new ModeSwitchListener( true, offlineRadio ) );
        offlineRadio.setOnCheckedChangeListener( new ModeSwitchListener( false, onlineRadio ) );
        FontUtils.applyRegularFontScale(true, new TextView[]{onlineRadio, offlineRadio});

        onlineRadio.setVisibility(View.VISIBLE);
        offlineRadio.setVisibility(View.VISIBLE);
    }

    /**
     * One instance per radio: online says which mode the radio stands for, and otherRadio is the
     * button to uncheck, or to re-check when offline mode cannot be used.
     */
    private class ModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final boolean online;
        private final RadioButton otherRadio;

        public ModeSwitchListener(boolean online, RadioButton otherRadio) {
            this.online = online;
            this.otherRadio = otherRadio;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked radio acts; the callback for the radio being unchecked does
            // nothing.
            if ( isChecked ) {
                CitiesMapsActivity.this.online = this.online;
                if ( mapsAdapter != null ) mapsAdapter.setOnlineMode( this.online );
                // Switching to online, or to offline while an offline source is set, clears the
                // online source and reports RESULT_OK.
                if ( this.online || !TextUtils.isEmpty( AppSettings.offlineMapsSource ) ) {
                    // reset the map source
                    AppSettings.setOnlineMapsSource( CitiesMapsActivity.this, null);
                    setResult(RESULT_OK);
                }
                // Offline settings are only recomputed once the list has loaded; before that there
                // is nothing to match.
                if ( !this.online && maps != null ) {
                    refreshMapsState( true );
                    setResult(RESULT_OK);
                }
                // Without an SD card the message is shown and the other radio is re-checked in a
                // posted task, after this callback returns; its listener then switches the mode
                // back.
                if ( !this.online && !CellUtils.isSdCardAvailable() ) {
                    DialogParams params = new DialogParams();
                    params.negativeText = getString(R.string.SDCardIsUnavailable);
                    showItem(params);
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            otherRadio.setChecked( true );
                        }
                    });
                } else {
                    otherRadio.setChecked( false );
                    CitiesMapsActivity.this.online = this.online;
                    if ( mapsAdapter != null ) mapsAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
