/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, a bound AudioCacheService and a playlist manager service that it reaches
 * with startService intents. Results come back as local broadcasts. The playlist manager receiver
 * swaps in newly loaded or expanded playlists, and the audio service receiver mirrors playback
 * state onto the seek bar, time labels, title and play/pause buttons. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so service references are only usable
 * after the connections report back. Context-menu actions cover track info dialogs, sharing,
 * downloads and setting a track as a system sound, behind a settings-write and storage permission
 * chain.
 */
package com.mivorio.dev127586.app1073609;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's track
 * click and context-menu listener, so PlaylistAdapter rows call back into onTrackClick and
 * onCreateTrackContextMenu on this activity.
 */
public class Audioplayer_1577710577_dd0c57d073 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Request codes for the storage permission prompt, reused as the action selector in
     * setAudioTypeWithPermission and onRequestPermissionsResult: 1 ringtone, 2 notification, 3
     * alarm. They are not the sound type codes that setTrackAsSound takes, where alarm is 4.
     */
    private static final int PERMISSIONS_REQUEST_ACTION_RINGTONE = 1;

    private static final int PERMISSIONS_REQUEST_ACTION_NOTIFICATION = 2;

    private static final int PERMISSIONS_REQUEST_ACTION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached under the given theme name.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Last title colour delivered by onToolbarSwatchReady, kept only when it is not -1, and
     * painted onto the controls bar background.
     */
    private int toolbarSwatchColor;

    /**
     * Mirror of the text last written through setTrackTitleText. Comparing it with the no_track
     * string decides whether the title may be replaced or blanked, and it is saved across
     * recreation so the title survives a rotation.
     */
    private String statusText;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds cacheConnection only while it is true.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Started on each cache-service connection and cancelled in onStop, so a stopped screen does
     * not get its list redrawn by a sync that belongs to an earlier start.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * stores them, onCreate reads them back and onPrepareDialog copies them into the views;
     * trackInfoScrollY restores the dialog's scroll offset after recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being looked up while the progress dialog (id 3) is showing. It is saved
     * as a Parcelable so a recreated screen can restart the lookup in onPrepareDialog, and it is
     * cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup for pendingTrackItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A uri equal to this value makes isNewHtml return false, so the live-stream branch of
     * onPrepareDialog shows the item's bare info without fetching. Declared volatile so a write
     * from another thread becomes visible here.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the playlist manager's load, expand and save cycle
     * instead of being built in place from resources; it gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service are available. onCreate sets
     * it false, and whichever of refreshTrackList or onServiceConnected acts on it clears it
     * again.
     */
    private boolean autoPlayPending;

    private boolean inBackground;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then. It is saved with the instance state so a
     * recreated screen keeps spinning.
     */
    private boolean progressShowing;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and the saved state carries it over.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only in that case, and both the dialog's OK button and its cancel clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheCallback connectedState;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * -1 means not chosen yet; onCreate replaces it with DefaultTitles.getDefaultIndex, and the
     * value is passed to DefaultTitles.getTitle for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Action code (1 to 3) and track index waiting on a settings or permission grant; -1 in either
     * means nothing is pending. They survive the trip to the settings screen and the permission
     * prompt, and are reset to -1 when the user declines or a result has been handled.
     */
    private int pendingRequestCode = -1;

    private int pendingItemId = -1;

    /**
     * Player type read from the podcast preferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated mode changes update the same Toast with new text.
     */
    private Toast toast = null;

    /**
     * Tint colours recomputed by applyThemeColors. The transport buttons and time and title texts
     * use primaryColor; the shuffle and repeat indicators use primaryColor when their mode is
     * active and secondaryColor when it is off.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind twice and onStop still unbinds; serviceBound becomes true once
     * onServiceConnected runs.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Feature switches for the context and options menus; each is checked when the menu is built
     * and again when its item is chosen.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareInMenu = true;

    /**
     * Blink phase of the current-time label; the blinker shows or hides the label by it and then
     * flips it on every tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted here by the track info
     * code run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on
     * a fresh start, not after recreation, and reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            // The binder exposes the service through serviceRef. serviceBound is set before
            // the refresh, and the controls then follow the service state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndTimes();
            // A service already paused on this screen's list restarts the blinking time label,
            // which onStop switched off when the screen was last hidden.
            if (audioService != null &&
                    isCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Playlist handoff: if the service has a non-empty list that is the same list as this
            // screen's, the screen adopts the service's instance so index and shuffle order match.
            // If the service has no list or an empty one, it is given this screen's list. When it
            // holds some other list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handoff of a list to the service in this screen is paired with
                        // startPosition 0, and in most places with setAutoResume(false), before
                        // any play request is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index from the intent wins over the generic auto-play of track 0,
                // and both are cleared here so refreshTrackList does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName compName, IBinder binder) {
            // Points the cache service at its shared cache file, folds this screen's own cache
            // file into it, then starts reconciling the list against the disk. The task reads
            // activity as soon as doInBackground starts, so the field is set before execute.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1577710577_dd0c57d073_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1577710577_dd0c57d073.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With audioCacheService null, cachedFileExists returns false and the context-menu
            // cache actions fall back to starting AudioCacheService with intents, or do nothing
            // where no intent route exists.
            cacheServiceBound = false;
            connectedState = null;
            audioCacheService = null;
        }
    };

    /**
     * Each tick makes the current-time label visible or invisible according to timeVisible and
     * then flips it, which produces the paused blink; stopBlinking forces the label back to
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable () {
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the seek bar and label
     * follow playback. Once playback stops the chain ends, and updateSeekBarAndTimes has to post
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then reads 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylistToFile. The new playlist
     * does not travel in the intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service counts as playing this
                // screen's list when it has no list at all or holds the same list as the old
                // playlist, and only then is it handed the new one below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                // Repeat and shuffle are read before the swap, so saved preferences, or the old
                // list's modes when preferences are unavailable, carry over onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1577710577_dd0c57d073_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // A loaded list is saved back straight away. The expanded branch below does
                    // not save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylistToFile();
                    if ( wasPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndTimes();
                    if (audioService != null &&
                            isCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt by expanding the
                // resource arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1577710577_dd0c57d073_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if ( wasPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not the manager had a
                // playlist to hand over.
                hideRefreshItem();
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's list; broadcasts while it plays another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is starting: show its title and the pause button, stop any blink
                    // and show a zeroed position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    // The title is blanked only when it shows something other than the no_track
                    // text, so the placeholder survives a stop.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    } break;
                    case Playing: {
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    } break;
                    default:
                        break;
                }
                // Each state change redraws the whole list, so rows are bound again against the
                // new playback state.
                RecyclerView.Adapter adaptor = trackList.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when missing, which moves the bar back to the start.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A non-empty text
                // arriving while the service is stopped becomes an empty title, unless the title
                // is unset or currently reads no_track, which matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String trackTitle = statusText;
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's records in line
     * with the files on disk and with what the audio service is playing. It returns whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1577710577_dd0c57d073 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed = false;
            // The activity's references are read once here, so later changes to those fields do
            // not redirect this run.
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (list != null && audioCacheService != null) {
                boolean connectedToNetwork = NetworkUtils.isConnected();
                if ( audioService != null ) {
                    // When the service plays another list, sameAsPlaylist alone turns every
                    // PLAYING or STREAMING row into STOPPED and skips the live status update at
                    // the end of the loop.
                    boolean sameAsPlaylist = list.isSameList(audioService.getPlaylist());
                    AudioItem currentItem = sameAsPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int n = list.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // walk early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean sameAsCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isKnown(itemId)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemId);
                                // A kept item stays kept only while its local
                                // file still exists. Otherwise the keep flag is cleared.
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(itemId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resubmitted only with a network connection
                                // and only for downloadable, non-live items. A PLAYING or
                                // STREAMING record becomes STOPPED unless it is the service's
                                // current item on the same list.
                                if (connectedToNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsPlaylist || !sameAsCurrentItem) {
                                        audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its live status whether or not the
                            // cache knew it: STREAMING or PLAYING while playing, PAUSED while
                            // paused; any other state leaves its record alone.
                            if (sameAsPlaylist && sameAsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()){
                                    audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no current item to compare, so only the
                    // file-existence part of the reconciliation runs.
                    int n = list.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (audioCacheService.isKnown(itemId)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(itemId);
                                if (cacheItem.cached) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(itemId, false);
                                    } else {
                                        // Kept, with the file present: nothing to change
                                        // for this row.
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Neither flagged nor DOWNLOADED: nothing to reconcile for
                                    // this row.
                                    continue;
                                } else if (activity.cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {

            // The Boolean comes from doInBackground; the list is redrawn only when some record
            // changed and the list view still exists.
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adaptor = activity.trackList.getAdapter();
                if (adaptor != null) {
                    adaptor.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Resolves the stored file name to a path through the cache service and checks that the file
     * exists. Returns false when the cache service is not connected or the name is null or empty.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True only when both exist and the service's list is the same list as this screen's; most
     * service-driven UI updates and control routing here depend on it.
     */
    private boolean isCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private void startBlinking() {

        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the label visible so a blink stopped mid-phase does not hide the time. If the label
     * has not been looked up yet, the blinker is not stopped either.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again because onStop clears the field.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {

        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays an equal list
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list is not equal to this screen's current playlist, the new
                // list must be the same list as the service's or nothing is handed over. When it
                // is equal, the index search below is skipped and the new list is handed over as
                // it is.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the new list's item at that index equals the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first by item and then by uri. The result is -1 when it is not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 with current item X. If newPlaylist.getItem(3) is
                    // X, the index stays 3. If X moved to index 5, indexOf returns 5, and if only
                    // an entry with X's uri exists, indexOfUri finds it. isValidIndex rejects -1,
                    // so then the list keeps its own index.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, which saveListPosition
                // later stores as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service already had a list or had none; apart from the early
            // return above, the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Priority: saved preference, then the screen's list, then the service, then SEQUENTIAL.
     * loadSavedShuffleMode already defaults to SEQUENTIAL, so the later fallbacks are reached only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Same priority as getShuffleMode: saved preference, screen's list, service, then OFF;
     * loadSavedRepeatMode defaults to OFF, so the fallbacks apply only without a preferences
     * object.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * The playlist reaches the manager through its static current playlist, not the intent; it is
     * set before startService so it is in place when the request is handled.
     */
    private void savePlaylistToFile() {

        Intent saveIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1577710577_dd0c57d073_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577710577_dd0c57d073_playlist.json");
        Audioplayer_1577710577_dd0c57d073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file with maxAgeMilliseconds as the age limit;
     * the answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * onCreate passes 0 after recreation with track info pending and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent loadIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1577710577_dd0c57d073_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577710577_dd0c57d073_playlist.json");
        loadIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Builds the event name audio_event from the lowercased word.
     */
    private static String getAnalyticsEvent() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * showPause is honoured only for this screen's list: when the service plays another list, the
     * play button stays visible. When both buttons are found, exactly one of them is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        boolean isPlaying = showPause && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. With no service, or one playing another list, the
     * bar is disabled and zeroed; otherwise its maximum, position, total time and title come from
     * the current track, and the progress updater is restarted while playing. The seek listener is
     * installed again on each call.
     */
    private void updateSeekBarAndTimes() {

        // Always looked up again, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        // Inactive case: times read 0:00, the title reads no_track, the blink stops and the list
        // is redrawn.
        if (audioService == null || !isCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        boolean existingTrack = audioService.hasTrack();
        if (existingTrack) {
            int totalTime = audioService.getDuration();
            seekBar.setMax(totalTime);
            // The title is taken from the service only when nothing meaningful is shown: no cached
            // view, no text, or the no_track placeholder. playTrackAt and onStop clear
            // trackTitleView to force this rewrite; otherwise an existing title, such as an error
            // message, is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String positionText;
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);
            // Duration is read again for the label; -1 means unknown and shows 0:00.
            totalTime = audioService.getDuration();
            String totalTimeText;
            if (totalTime != -1) {
                totalTimeText = TimeFormatter.format(totalTime);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int positionInMillisecs,
                    boolean fromUser)
            {
                // Only user drags seek, and only on this screen's list; the label still follows
                // the thumb while another list is playing.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylist()) {
                        audioService.seekTo(positionInMillisecs);
                    }
                    String positionText = TimeFormatter.format(positionInMillisecs);
                    setCurrentTimeText(positionText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Sets the index on the screen's list, hands the list to the service and sends a play intent
     * carrying TRACK_INDEX. The item is fetched from the adapter only to check that the index
     * exists; if the adapter or the service is missing, nothing is sent.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", index);
                startService(intent);
                // Forgetting the title view makes the next updateSeekBarAndTimes rewrite the title
                // for the new track.
                trackTitleView = null;
                // Bind to AudioService if we're not bound
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTimes();
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1577710577_dd0c57d073");
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is offered only for a non-null item, and the ringtone entry needs a phone
     * radio. An invalid index gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the track index, and -1 goes straight to the
     * superclass. Unknown groups also go to the superclass, while known ones report the click
     * handled even when a guard stops them. Groups 11 to 19 cover cache and playback actions on
     * the same index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int itemID = item.getGroupId();
            if (itemID != 6) {
                switch (itemID) {
                case 1:
                    if (!ringtoneAllowed) {
                        break;
                    }
                    // On API 23 and up the write-settings grant comes first; the storage
                    // permission follows in setAudioTypeWithPermission, either now or from
                    // onActivityResult after the settings screen.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ACTION_RINGTONE,
                            trackIndex);
                    } else {
                        setAudioTypeWithPermission(PERMISSIONS_REQUEST_ACTION_RINGTONE, trackIndex);
                    }
                    break;
                case 2:
                    if (!notificationAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ACTION_NOTIFICATION,
                            trackIndex);
                    } else {
                        setAudioTypeWithPermission(PERMISSIONS_REQUEST_ACTION_NOTIFICATION,
                            trackIndex);
                    }
                    break;
                case 3:
                    if (!alarmAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ACTION_ALARM,
                            trackIndex);
                    } else {
                        setAudioTypeWithPermission(PERMISSIONS_REQUEST_ACTION_ALARM, trackIndex);
                    }
                    break;
                case 4: {
                    if (!shareAllowed) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    DefaultTitles.getTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                } break;
                // Download then play: the play intent becomes a PendingIntent the cache service is
                // given for autoplay, carrying the track index, playlist id, manager prefix, title
                // and a second PendingIntent that reloads the saved playlist file. Each
                // PendingIntent gets its own request code from IdGenerator so the two do not
                // replace each other.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int pendingIntentId = IdGenerator.next();
                            Playlist downloadList = playlist;
                            String itemTitle = item1.title;
                            Intent playIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                            if (downloadList != null) {
                                playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID",
                                        downloadList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1577710577_dd0c57d073_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", itemTitle);
                            }
                            Intent restoreIntent = Audioplayer_1577710577_dd0c57d073_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1577710577_dd0c57d073_playlist.json");
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), restoreIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the request goes direct; otherwise
                                // it goes as a DOWNLOAD intent with AUTOPLAY true and the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri,
                                        false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI",
                                            item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audioplayer_1577710577_dd0c57d073");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                // Queue for download only, for downloadable non-live items; sent by intent with
                // AUTOPLAY false when the cache service is not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                } break;
                // Cancelling needs the bound cache service; without it this choice does nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                } break;
                // Groups 14 and 15 both play the chosen track and log a Play event.
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audioplayer_1577710577_dd0c57d073");
                    break;
                // Pause and stop act only when the service plays this screen's list and the index
                // is valid. The index itself is not sent, so they apply to whatever track the
                // service is on.
                case 16: {
                    boolean pauseThis = false;
                    if (audioService != null && playlist != null) {
                        pauseThis = playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isValidIndex(trackIndex);
                    }
                    if (!pauseThis) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } break;
                case 17: {
                    boolean stopThis = false;
                    if (audioService != null && playlist != null) {
                        stopThis = playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isValidIndex(trackIndex);
                    }
                    if (!stopThis) {
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } break;
                // On this screen's list the service seeks to 0. In either branch a bound cache
                // service gets the item's size set to 0, and the list is redrawn when anything
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameList(audioService.getPlaylist()) &&
                                playlist.isValidIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                // Deletes the item's cached file, directly through the bound service or by a
                // DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;
                default:
                    return super.onContextItemSelected(item);
                }
            } else {
                // Group 6: remember the item and open the progress dialog; onPrepareDialog then
                // starts the lookup that fits the item.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either forced into the toolbar with its icon or removed from the menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the item existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean menuItemHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            menuItemHandled = true;
            break;
        case R.id.refresh: {
            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
            // scroll back to it.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audioplayer_1577710577_dd0c57d073");
            menuItemHandled = true;
        } break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                menuItemHandled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                menuItemHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                menuItemHandled = true;
            }
            break;
        case R.id.share: {
            // Prefers the service's now-playing text and appends the uri for web links. The
            // screen's list is described only when the service has no track, and an empty result
            // falls back to the default title. Example: now playing "Song" on a web link gives
            // listening_to("Song") followed by a space and the uri.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null) {
                    if (nowPlayingItem.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                }
            } else if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeTrack(audioItem);
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        DefaultTitles.getTitle(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            menuItemHandled = true;
        } break;
        // Shuffle choices do not set menuItemHandled, so they are also passed on to the
        // superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            menuItemHandled = true;
            break;
        default:
            break;
        }
        return menuItemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the entries matching the effective modes from getShuffleMode
        // and getRepeatMode are checked; any repeat mode other than ONE_TRACK or ALL_TRACKS checks
        // the off entry.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleItems = shuffleModeItem.getSubMenu();
            if (shuffleItems != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleItems.findItem(checkedItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatItems = repeatModeItem.getSubMenu();
            if (repeatItems != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatItems.findItem(checkedItem);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 keeps the current controls background. bodyColor goes to
        // applyThemeColors, where -1 means colours from the toolbar theme.
        if (titleColor != -1) {
            toolbarSwatchColor = titleColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the screen's list to the service even if it was playing another list; without
        // a playlist the index defaults to 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1577710577_dd0c57d073");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // On this screen's list the service moves; otherwise only the local list's index moves
            // and the rows redraw, with no playback started.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same routing as previous: the service advances on this screen's list, otherwise the
            // local list advances with the MANUAL reason.
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Modes live in a named preferences file shared by any code that uses this name, while the
     * list position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity",
                    Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a constant; null is
     * returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultStringValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultStringValue);
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultStringValue = Playlist.RepeatMode.OFF.name();
            String repeatModeName = prefs.getString("REPEAT_MODE", defaultStringValue);
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's player
     * state and current index. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int position = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * -1 takes the primary colour from the toolbar theme, and if there is no toolbar theme the
     * previous primaryColor is kept; any other value is used directly. The secondary colour is
     * derived from the primary one through the toolbar theme when it exists and otherwise equals
     * it.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeResId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            primaryColor = accentColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen re-syncs an expandable playlist: expand again when the
        // manager's last status was EXPANDED, or reload the saved file with an 86400000 ms,
        // one-day, limit when it was SAVED.
        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistStatus playlistStatus = Audioplayer_1577710577_dd0c57d073_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }  else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStop() {
        // Mirror of onStart: saves an expandable list unless a save is already running, cancels
        // the sync task, unbinds both services, unregisters the three receivers and forgets cached
        // views so the next start looks them up again.
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1577710577_dd0c57d073_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding covers a bind whose connection has not arrived yet; that bind is unbound
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // The blink restarts from onServiceConnected when the service is bound again.
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flags and null checks let onStart run repeatedly without binding or registering twice;
        // updateSeekBarAndTimes runs now and again when the connection arrives.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's result is kept so a bind that did not succeed is not unbound in
            // onStop.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers go through LocalBroadcastManager, so they hear only broadcasts sent
        // through this app's local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarAndTimes();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a web link adds a space and the uri. Without a title the uri alone
     * is used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {

        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackTitle = title;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577710577_dd0c57d073_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577710577_dd0c57d073_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = DefaultTitles.getDefaultIndex(this);
        }
        boolean haveSavedPlaylist = false;
        if (savedInstanceState != null) {
            // haveSavedPlaylist becomes true when the track info dialog was showing or a lookup
            // was pending; the playlist is then loaded with a max age of 0 below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveSavedPlaylist = showingTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated screen does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load is already running and its reply will reach PlaylistManagerReceiver, so no new
        // request is sent. On a fresh start the expandable flag and refresh action are computed
        // here; after recreation they came from the saved state.
        if (Audioplayer_1577710577_dd0c57d073_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577710577_dd0c57d073_track_types,
                    R.array.Audioplayer_1577710577_dd0c57d073_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1577710577_dd0c57d073_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577710577_dd0c57d073_track_types,
                    R.array.Audioplayer_1577710577_dd0c57d073_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 after recreation with track info showing or pending; 86400000 ms, one day,
                // otherwise.
                long maxAgeMilliseconds = showingTrackInfo || haveSavedPlaylist ?
                        0L : 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once. On a new instance the service is not bound yet, so
                // refreshTrackList leaves any auto-play to onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1577710577_dd0c57d073/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1577710577_dd0c57d073_track_files,
                        R.array.Audioplayer_1577710577_dd0c57d073_track_titles,
                        R.array.Audioplayer_1577710577_dd0c57d073_track_descriptions,
                        R.array.Audioplayer_1577710577_dd0c57d073_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // Dialog 2 is the track info dialog built around trackInfoView; its OK button and its
        // cancel both clear showingTrackInfo. Dialog 3 is the indeterminate progress shown during
        // a lookup; cancelling it stops the task and removes the dialog so it is built fresh next
        // time.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog psdialog = new ProgressDialog(this);
            dialog = psdialog;
            psdialog.setMessage(getString(R.string.getting_track_info));
            psdialog.setIndeterminate(true);
            psdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a cancel while a lookup exists clears the state and removes the dialog.
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        inBackground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inBackground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup still running and drops the service reference before the superclass
        // tears the screen down.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each showDialog. For dialog 2 it copies the trackInfo fields into the views,
        // hiding the heading, line and text of any empty section; for dialog 3 it starts the
        // lookup that matches the item.
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView dimension = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (dimension != null) {
                String dimensionText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);

                dimension.setText(dimensionText);
            }
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the text has been laid out; it
                    // is set up only when there is a description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if ( descriptionHeader != null ) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if ( descriptionLine != null ) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if ( descriptionText != null ) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrackItem;
            if ( trackItem != null )
            {
                // Live streams fetch stream info unless the uri equals lastBadHtml, in which case
                // the bare item is shown at once. Other items read their tags, from an asset
                // descriptor for assets and from the uri otherwise.
                if ( trackItem.type.isLiveStream() )
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(new Audioplayer_1577710577_dd0c57d073DownloadListener(this, trackItem));
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{trackItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback tagListener = new Audioplayer_1577710577_dd0c57d073TrackInfoCallback(this, trackItem);
                    if ( trackItem.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            if (playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            String folder = playlist.folder;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1577710577_dd0c57d073TrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else
            {
                // No pending item, as after a cancel, posts the error runnable instead.
                if (handler != null) {
                    handler.post(new Audioplayer_1577710577_dd0c57d073ErrorRunnable(this));
                }
            }
        }
    }

    // The steps the track-info helpers take, each doing what this screen's own lines
    // do at that point: show the stream's info, forget the lookup, open the dialog at its top.
    static void showTrackInfo(Audioplayer_1577710577_dd0c57d073 activity, AudioItem trackItem, TrackMetadata metadata) {
        activity.showTrackInfo(trackItem, metadata);
    }

    static void clearTrackInfoTask(Audioplayer_1577710577_dd0c57d073 activity) {
        activity.trackInfoTask = null;
    }

    static void prepareTrackInfoDialog(Audioplayer_1577710577_dd0c57d073 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackItem(Audioplayer_1577710577_dd0c57d073 activity) {
        activity.pendingTrackItem = null;
    }

    private boolean isNewHtml(String uri)
    {
        // False for a null uri or for the uri recorded in lastBadHtml.
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {

        // The lookup state is cleared at once; the dialog work is posted so it runs on the main
        // thread even when this is called from a background callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title, shoutcast;
                    // Metadata other than the shared empty instance, compared by reference, adds
                    // the song title below the item title after two line separators, plus status,
                    // listener and bitrate lines. Example: title "Radio" and song "Tune" give
                    // "Radio", a blank line, then "Tune".
                    if ( metadata != null && metadata != TrackMetadata.empty() ) {
                        String separator = System.getProperty("line.separator");
                        title = trackItem.title;
                        if ( metadata.getSongTitle().length() > 0 ) {
                            title += separator + separator + metadata.getSongTitle();
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast = statusText + separator + currentListenersText + separator +
                        peakListenersText + separator + maxListenersText + separator + bitrateText;
                    } else {
                        title = trackItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied here, so those sections stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the screen's list and on the service's list and shuffles each in SHUFFLE
     * mode. The service's list is shuffled only when hasSameOrder says it differs from the
     * screen's newly shuffled list. The mode is then persisted and, with a message, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playListToShuffle = null;
        if (audioService != null) {
            playListToShuffle = audioService.getPlaylist();
        }
        if (playListToShuffle != null) {
            playListToShuffle.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = playlist != null && playListToShuffle.hasSameOrder(playlist);
                if (!alreadyShuffled) {
                    playListToShuffle.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the secondary colour; SHUFFLE keeps the current
     * icon and tints it with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int shuffleColor;
            switch (shuffle) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = secondaryColor;
                break;
            case SHUFFLE:
                shuffleColor = primaryColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the screen's list, updates the indicator, persists the
     * mode and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The filter
     * set in the ALL_TRACKS case is replaced by the SRC_IN filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        int repeatColorId;

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeat) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColorId = secondaryColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColorId = primaryColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatColorId = primaryColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(repeatColorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the manager a playlist built from the expander with only id, source, modes and owner
     * set, through its static current playlist, plus the resource array ids and the file name. The
     * manager replies with PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577710577_dd0c57d073.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1577710577_dd0c57d073_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1577710577_dd0c57d073/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1577710577_dd0c57d073_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577710577_dd0c57d073_track_files);
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577710577_dd0c57d073_track_titles);
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577710577_dd0c57d073_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577710577_dd0c57d073_track_types);
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577710577_dd0c57d073_playlist.json");
        expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter once and afterwards swaps its playlist, then scrolls to the saved row
     * and applies any pending auto-play. Auto-play needs both the playlist and the service;
     * without them the flags stay set for onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1577710577_dd0c57d073));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
            // && binds tighter than ||, so this reads getState() == Preparing || (isPaused() &&
            // !samePlaylist). A preparing service always triggers the auto-play. A paused service
            // triggers it only when it is paused on some other list.
            if ( audioService.getState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !samePlaylist )
            {
                playTrackAt(autoPlayTrack);
            }
            // The explicit index is consumed even when the condition did not start playback.
            autoPlayTrack = -1;
        } else {
            if ( !autoPlayPending ) {
                return;
            }
            boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
            if ( audioService.getState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !samePlaylist ) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * Every write to the title view goes through here, so statusText stays in step with it;
     * statusText is updated even when the view cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Until the refresh item exists, remember to start the progress once it does
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Also cancels a spinner start that was deferred until the menu item existed.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Stores the pending action before asking. OK opens the system write-settings screen for this
     * app's package and the flow continues in onActivityResult; cancel or dismissal clears the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingItemId = -1;
            }

        });
    }

    /**
     * The same listener handles both buttons, and its which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Second gate, the storage permission. When it is granted the action runs at once, mapping
     * request codes 1, 2 and 3 to sound types 1, 2 and 4. Otherwise the rationale dialog or the
     * system prompt runs, and onRequestPermissionsResult continues with the stored index.
     */
    private void setAudioTypeWithPermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode, set at the top of this method, becomes the
                                // request code, so the result lands in the matching case of
                                // onRequestPermissionsResult.
                                ActivityCompat
                                    .requestPermissions(
                                        Audioplayer_1577710577_dd0c57d073.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_ACTION_RINGTONE:
                    setTrackAsSound(itemId, 1);
                    break;
                case PERMISSIONS_REQUEST_ACTION_NOTIFICATION:
                    setTrackAsSound(itemId, 2);
                    break;
                case PERMISSIONS_REQUEST_ACTION_ALARM:
                    setTrackAsSound(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a grant in the first result counts. The pending pair is cleared afterwards in every
        // case, including codes passed on to the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACTION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, 1);
                }
                break;
            case PERMISSIONS_REQUEST_ACTION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, 2);
                }
                break;
            case PERMISSIONS_REQUEST_ACTION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the settings screen: if writing is now allowed and an action is pending,
        // re-enter the storage gate with it; otherwise drop it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setAudioTypeWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {

        // Before API 23 there is no per-app write-settings grant to check, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * type is 1 for ringtone, 2 for notification and 4 for alarm, as getSoundTypeName maps them.
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones. Then SetRingtoneService gets the item, the list's
     * folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int type) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;

            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int typeNameId;

        switch (type) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameId);
    }

    /**
     * Counts as having a radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts
     * as no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which is readable and writable;
     * read-only and absent states fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
