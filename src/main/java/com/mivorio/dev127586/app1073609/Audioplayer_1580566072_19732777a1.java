/*
 * Shows an audio playlist in a RecyclerView under a bar of playback controls, and drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads. The playlist is either
 * built at once from resource arrays or loaded and expanded by the PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers three receivers; onStop saves, unbinds and unregisters them, so code that reads
 * audioService or audioCacheService checks for null. Track context menus lead to ringtone setting
 * through a permission chain, sharing, track info dialogs fed by background tasks, and cache
 * actions. Shuffle and repeat modes persist in SharedPreferences.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for every control button and for the adapter's track click and
 * context menu callbacks. Each row tap and button press therefore ends up in onClick, onTrackClick
 * or onCreateTrackContextMenu of this one object.
 */
public class Audioplayer_1580566072_19732777a1 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean isFirstLaunch = true;

    // Checks whether the parent activity listed in the manifest can be used
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * -1 means no value has been chosen yet; onCreate replaces it with
     * DefaultTitles.getDefaultIndex. It is later passed to DefaultTitles.getTitle to build the
     * fallback share text when a track yields no text of its own.
     */
    int themeColor = -1;
    /**
     * Both pending fields carry a ringtone request across the system write-settings screen and the
     * storage permission prompt. The request code is 1 for ringtone, 2 for notification sound and
     * 3 for alarm sound. -1 means nothing is pending, and every path that ends a request, whether
     * granted, denied or cancelled, puts both fields back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily by showToast and reused, so a quick run of shuffle or
     * repeat taps replaces the visible text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyTheme, which onCreate calls before any tinting is done.
     * After that, primaryColor tints active controls and secondaryColor tints inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. bindRequested stops onStart from calling bindService a second time while a bind is
     * still pending. onStop unbinds when either flag is set, because a requested but unconnected
     * binding must still be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * A disabled action is therefore neither offered nor carried out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Flipped on every tick of blinkTimer. It makes the current-time text alternate between
     * visible and invisible while playback is paused.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is made each time the cache service connects, and it is cancelled in onStop so
     * that it stops reading this activity's fields.
     */
    private CacheSyncTask cacheSyncTask;
    private int swatchColor;
    /**
     * Inflated once, when dialog 2 is first created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The track info fields survive recreation through the instance state bundle, so dialog 2 can
     * be rebuilt with the same text and scroll position after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a lookup is under way, and
     * onCreate then treats the dialog as showing, which forces a fresh playlist load with a
     * maximum age of zero.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml. A match skips the network metadata fetch and
     * shows empty metadata instead. The field is volatile, so a write from any thread is visible
     * to the UI thread's reads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. Until the menu exists it is
     * null, and startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Mirrors the text last put into the title view. It is saved in the instance state and also
     * compared against the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
     * consumes it, and it is then reset to -1 so the track is started once only.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Handles the bound AudioService. It adopts or seeds the service's playlist, resumes the pause
     * blink, and starts any pending auto-play.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef may give back null. The checks below allow for this, while
            // serviceBound is set either way so that onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the seek bar, current time, and total time
            updateSeekBarAndTimes();

            if (audioService != null) {
                // If the service is paused on this same list, the time text starts blinking again.
                // onStop stopped the blink when the activity was hidden.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist queuedPlaylist = audioService.getPlaylist();
                    // When the service holds no tracks it takes this activity's list. When it
                    // holds the same list, the activity adopts the service's instance instead and
                    // points the adapter at it, so the current index and player state shown in the
                    // rows match playback.
                    if (queuedPlaylist == null || queuedPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSameList(queuedPlaylist)) {
                            playlist = queuedPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(queuedPlaylist);
                            }
                        }
                    }
                    // A pending auto-play track takes priority over needsRefresh. When it runs,
                    // needsRefresh is cleared as well, so the list does not also restart from
                    // track 0.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsRefresh = false;     // already taken care of
                    } else
                    if (needsRefresh) {
                        playTrackAt(0);
                        needsRefresh = false;
                    }
                }
            }

            // The indicators are redrawn here because the mode fallbacks may now read the adopted
            // playlist or the service.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheCallback cacheServiceHandle;
    /**
     * Handles the bound AudioCacheService. setCurrentFile and mergeAndDelete run before
     * CacheSyncTask starts, and the task reads audioCacheService from this activity, so this order
     * of statements must be kept.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audioplayer_1580566072_19732777a1_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.player = Audioplayer_1580566072_19732777a1.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing audioCacheService sends later cache actions down their fallback paths:
            // those that have one start AudioCacheService by intent, and the rest do nothing.
            cacheBound = false;
            cacheServiceHandle = null;
            audioCacheService = null;
        }
    };
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Each tick swaps the current-time text between visible and invisible. stopTimeBlink stops the
     * timer and makes the text visible again, so a stopped blink never leaves the time hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time, then posts itself again after 1000 ms, but only
     * while the service reports that it is playing. Pausing therefore ends the loop, and
     * updateSeekBarAndTimes starts a new one when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int curPos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The text then shows 0:00
                // rather than a formatted negative time.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * onCreateTrackContextMenu adds every entry with the track index as its item id and the action
     * as its group id. Here the index is read back with getItemId and the action is chosen with
     * getGroupId. An item id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // Groups 1, 2 and 3 set a ringtone, notification sound or alarm sound. With
                // WRITE_SETTINGS granted, the flow goes straight to the storage-permission step;
                // otherwise it passes through the system settings screen first. Example: group 2
                // on track 5 without the grant calls requestWriteSettingsAndSet(2, 5), then
                // onActivityResult(50), then requestStorageForSetting(2, 5), and finally
                // setAsRingtoneOrSound(5, TYPE_NOTIFICATION).
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForSetting(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            // Shares the selected track's text, built by buildNowPlayingText, as plain text. A
            // missing playlist or item shows an error toast and starts no activity.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String shareText = buildNowPlayingText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, this.themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the item and opens progress dialog 3. Its onPrepareDialog starts the
            // background lookup for pendingTrackInfoItem, so the field must be set before
            // showDialog is called.
            case 6: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null) {
                        this.pendingTrackInfoItem = track;
                        showDialog(3);
                        break;
                    }
                }
                break;
            }
            // Downloads a web track and then plays it. Live streams are refused with a true
            // return, because they cannot be downloaded.
            case 11: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null && track.isWebLink()) {
                        if (track.type.isLiveStream()) {
                            return true;
                        }
                        // The two PendingIntents use different IdGenerator request codes.
                        // PendingIntents that differ only in extras would otherwise match each
                        // other, and one would take the place of the other.
                        int intentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1580566072_19732777a1_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", title);
                        }
                        // The PLAY intent also carries a PendingIntent that asks the
                        // PlaylistManager to load the saved JSON playlist. This gives the service
                        // a way to rebuild the playlist named by PLAYLIST_ID.
                        Intent loadIntent = Audioplayer_1580566072_19732777a1_PlaylistManager.createLoadIntent(
                                this, "Audioplayer_1580566072_19732777a1_playlist.json");

                        playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent chain = PendingIntent.getService(this, intentId, playIntent, 0);
                        // The PLAY PendingIntent goes to the cache service as the action to fire
                        // after the download. It is passed by a direct call when the service is
                        // bound, or as the DOWNLOAD intent's AUTOPLAY_INTENT extra when it is not.
                        if (chain != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, chain);
                            } else {
                                Intent intent1 = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
                                intent1.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
                                intent1.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", chain);
                                startService(intent1);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audioplayer_1580566072_19732777a1");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a web track for download without playing it. Live streams are refused as in
            // group 11, and an unbound cache service is reached through a DOWNLOAD intent with
            // AUTOPLAY set to false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null && track.isWebLink()) {
                        if (track.type.isLiveStream()) {
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service. This group has no intent
            // fallback, so while the service is unbound nothing happens.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback of the selected track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1580566072_19732777a1");
                break;
            // Pause (16) and stop (17) act only when the service is playing this list and the
            // selected row is its current track. For any other row they do nothing.
            case 16:
                if (audioService != null && this.playlist != null && this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null && this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                break;
            // Restarts the track from its beginning. When it is the service's current track, the
            // service also seeks to 0. In both cases the cache service stores a size of 0 under
            // the track's key, and the rows are redrawn only if something was changed.
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean updateUi = false;
                    if (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemKey(trackIndex), 0);
                        }
                        updateUi = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemKey(trackIndex), 0);
                            updateUi = true;
                        }
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, through a direct call when the cache service is
            // bound or through a DELETE intent when it is not.
            case 19: {
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the control bar buttons. Play, pause and stop are sent to the service as intents, so
     * nothing happens while it is unbound.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            // The playlist is handed to the service before PLAY, so the TRACK_INDEX extra refers
            // to this list. The extra is the list's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audioplayer_1580566072_19732777a1");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to it. Otherwise only the
            // local cursor moves, and the rows are redrawn to show the new current track without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF, and each step shows its own toast.
            if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode curMode = getRepeatModeOrDefault();
            switch (curMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 match those passed by requestStorageForSetting. The track comes
     * from pendingTrackIndex, which was saved before the prompt. The pending fields are cleared
     * for every result, including denials and other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Order matters here. The controls are inflated and wired, the list view is set up, the saved
     * state is restored, and only then is the playlist source chosen, because refreshPlaylistView
     * needs recyclerView and the load age depends on the restored track-info state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580566072_19732777a1_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1, which is View.NO_ID, the inflated view keeps the id given in its own layout
            // instead of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton bP = (ImageButton) findViewById(R.id.prev);
        if (bP != null) {
            bP.setOnClickListener(this);
        }
        ImageButton bN = (ImageButton) findViewById(R.id.next);
        if (bN != null) {
            bN.setOnClickListener(this);
        }
        ImageButton bS = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bS != null) {
            bS.setOnClickListener(this);
        }
        ImageButton bR = (ImageButton) findViewById(R.id.indicator_repeat);
        if (bR != null) {
            bR.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = DefaultTitles.getDefaultIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        // A lookup in progress at save time (GettingTrackInfo) counts the same as an open info
        // dialog. Both lead to a playlist load with a maximum age of zero further down.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a first creation. Recreation after a rotation has a
        // saved state and does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file. Any other
        // playlist is built from resource arrays right here and shown at once.
        if (!Audioplayer_1580566072_19732777a1_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1580566072_19732777a1_track_types,
                    R.array.Audioplayer_1580566072_19732777a1_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info was showing, and otherwise 1000 × 86400 =
                // 86,400,000 ms. The value is handed to the PlaylistManager with the LOAD request.
                long maxAge = 0L;
                if ((showingTrackInfo) || wasShowingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 1000 * 86400L;  // 24 hours = 86400 x 1000 ms
                }
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1580566072_19732777a1/playlist_1";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1580566072_19732777a1_track_files,
                        R.array.Audioplayer_1580566072_19732777a1_track_titles,
                        R.array.Audioplayer_1580566072_19732777a1_track_descriptions,
                        R.array.Audioplayer_1580566072_19732777a1_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1580566072_19732777a1_track_types,
                        R.array.Audioplayer_1580566072_19732777a1_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1580566072_19732777a1_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then change the music stream while this activity is in front,
        // even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, llAd);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyTheme take its colors from the toolbar theme. onToolbarSwatchReady
        // later calls it again with the real toolbar color.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated trackInfoView. Dialog 3 is the progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so a later recreation neither reopens it nor loads the playlist
                                // with a zero maximum age.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dlg = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running lookup and
                        // removes dialog 3. The next showDialog(3) then creates it afresh, and its
                        // onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * The share item is shown as an action or removed, according to shareAsAction. The refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed (startProgressWhenReady) is started now
            // that refreshMenuItem can be found.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, llAd);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the service reference, so callbacks arriving
        // after destruction find nothing to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580566072_19732777a1_activity_title);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup that will later
     * fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Each of the artist, album, year, status and description sections is shown only when
            // its string is non-empty; otherwise its heading, line and text are set to GONE.
            // Example: showTrackInfoDialog sets artist, album and year to "", so for a stream only
            // the title, status and description can appear.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the ScrollView
                            // has not yet been laid out with the new text, and a scroll set at
                            // once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind. Live streams fetch stream metadata, assets are read
            // through an AssetFileDescriptor, and any other item goes to RemoteInfoTask with its
            // uri. With no pending item, an "unable to get info" runnable is posted instead.
            if (this.pendingTrackInfoItem != null) {
                AudioItem item = this.pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched again. Its dialog opens
                    // with TrackMetadata.empty(), and showTrackInfoDialog then leaves the status
                    // section empty.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataDownloadListener listener = new MetadataDownloadListener(this, item);
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoReceiver listener = new TrackInfoReceiver(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        if (playlist == null) {
                            throw new IOException("Playlist not loaded");
                        }
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item's uri. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty
                        // or null folder leaves the uri as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new ShowTrackInfoWithoutTagsTask(this, item));
                            return;
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new UnableToGetInfoTask(this));
            }
        }
    }

    /**
     * Binds the player and cache services, registers the three local receivers and draws the
     * controls. The receivers are registered only when their field is null, and onStop nulls the
     * fields after unregistering, so each receiver is registered at most once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bind to the player service
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0 so the service can tell
            // what is binding to it. BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so it is true as soon as binding starts,
            // before onServiceConnected runs. This keeps onStart from binding twice and lets
            // onStop unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the player service connects, this draws the disabled state: 0:00 times and the
        // no_track title. onServiceConnected then calls it again with real values.
        updateSeekBarAndTimes();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch color of -1 means none was extracted. The controls background then keeps its
        // layout color, and only the tint colors are updated.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so refreshPlaylistView can restore it after
        // the next load.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's status decides what happens. EXPANDED
        // starts a fresh expansion, SAVED reloads the JSON file with a 24 h (86,400,000 ms)
        // maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1580566072_19732777a1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400L * 1000L); // 24 hours
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which keeps two
        // jobs from writing the same JSON file.
        if (playlistExpandable && !Audioplayer_1580566072_19732777a1_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player service is unbound whether or not its connection completed, because a pending
        // bind also holds a connection that must be released.
        if (serviceBound || bindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // The blink restarts from onServiceConnected when the service is bound again.
        stopTimeBlink();

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updateSeekBarAndTimes look them up
        // again after a restart. A null titleView also lets updateSeekBarAndTimes rewrite the
        // title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything onCreate reads back. The track info scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the key is left out and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu item that matches the current mode. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModes = shuffleMode.getSubMenu();
            if (shuffleModes != null) {
                int itemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode playerShuffleMode = getShuffleModeOrDefault();
                if (playerShuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleModes.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModes = repeatMode.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode playerRepeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (playerRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatModes.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, because the expanded list replaces
            // the adapter's data and refreshPlaylistView then restores the saved position.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audioplayer_1580566072_19732777a1");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, skipping it when it is empty or equals the
            // no_track string, and appends the uri for web links. Without a loaded track it builds
            // the text from the list's current item, and an empty result falls back to the default
            // title.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem nowPlayingTrack = audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.isWebLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + nowPlayingTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentTrack);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds the same list as this activity. Transport
     * controls and broadcasts act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes, which an adapter can report for a row that has lost its position, are
        // ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audioplayer_1580566072_19732777a1");
    }

    /**
     * Entries are added with the track index as item id and the action as group id, so
     * onContextItemSelected can recover both. The info entry (group 6) appears only when the item
     * exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when hasTelephony() returns true, which matches
            // the refusal in setAsRingtoneOrSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
     * keeps its adapter across reloads. After the scroll is restored, a pending auto-play or
     * refresh is acted on only when the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1580566072_19732777a1);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameList(audioService.getPlaylist());

                // The track is started only when the service is stopped, or paused on another
                // list. A session that is running or paused on this list is never interrupted.
                // autoPlayTrack is cleared even when the track is not started.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsRefresh) {
                boolean isPlayingList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            needsRefresh = false;
        }
    }

    /**
     * With prefs present, this returns the stored name or SEQUENTIAL, so the playlist and service
     * fallbacks in getShuffleModeOrDefault apply only when getPrefs returns null. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * As for shuffle, the stored name or OFF is returned whenever prefs exist, and valueOf throws
     * for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Falls back in order: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode playerShuffleMode = getSavedShuffleMode();
        if (playerShuffleMode == null) {
            if (playlist != null) {
                playerShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerShuffleMode = audioService.getShuffleMode();
            } else {
                playerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playerShuffleMode;
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode playerRepeatMode = getSavedRepeatMode();
        if (playerRepeatMode == null) {
            if (playlist != null) {
                playerRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                playerRepeatMode = audioService.getRepeatMode();
            } else {
                playerRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return playerRepeatMode;
    }

    /**
     * The scroll index lives in the activity's own getPreferences file under listIndex, apart from
     * the shared mode file returned by getPrefs, and defaults to the top row.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, NO_POSITION is replaced by
     * 0, so a later scrollToPosition never gets -1. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from API 23 (M). Older versions grant it at
     * install, so true is returned for them.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * The cases match RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4),
     * the only types setAsRingtoneOrSound receives. Any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * When the refresh item exists, its action view is expanded at once. Otherwise
     * startProgressWhenReady is set, and onCreateOptionsMenu starts the spinner once the menu is
     * built.
     */
    private void startRefreshAnimation() {
        boolean needProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the PlaylistManager to load the JSON playlist, passing the maximum age for it to apply.
     * The result comes back to PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.LOAD", null, this, Audioplayer_1580566072_19732777a1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1580566072_19732777a1_playlist.json");
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1580566072_19732777a1_PlaylistManager.class);
        // An empty playlist carrying the current id, source and modes is handed to the manager
        // through setCurrentPlaylist before the service starts, so the manager can expand the
        // resource arrays into it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1580566072_19732777a1/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1580566072_19732777a1_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580566072_19732777a1_track_files);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580566072_19732777a1_track_titles);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580566072_19732777a1_track_descriptions);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580566072_19732777a1_track_types);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1580566072_19732777a1_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist. The spinner started here is stopped by PLAYLIST_EXPANDED or by
        // ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The local cursor moves even when nothing can be played. Playback starts only when the
     * adapter has an item at that index and the service is bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView lets updateSeekBarAndTimes replace the title with the new track's
            // now-playing text.
            titleView = null;
            // If the connection has dropped, the PLAY intent is reused to bind again.
            // onServiceConnected then refreshes the controls, so the refresh is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndTimes();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty part, and appends the uri for
     * web links. For example, title "Song", artist "A", empty album and year "1999" give "Song (A,
     * 1999)". An item without a title uses its uri. The result is always wrapped in the
     * listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (track.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + track.uri;
                }
            } else {
                String desc = track.uri;
                if (desc != null && desc.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When the service is
     * missing or plays another list, every control is reset and the blink stopped, so no stale
     * position is shown.
     */
    private void updateSeekBarAndTimes() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it has not been set or still shows no_track, so
                // an error message set by a broadcast is not overwritten.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curPos = audioService.getCurrentPosition();
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    String curPosText = TimeFormatter.format(curPos);
                    setCurrentTimeText(curPosText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int durationTime = audioService.getDuration();
                // A duration of -1 means the service does not know it, and the total then shows
                // 0:00. A positive duration also starts the once-a-second progress loop while
                // playing.
                String durationText = durationTime != -1 ? TimeFormatter.format(durationTime) : "0:00";
                setTotalTimeText(durationText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every refresh. User drags seek the service only when it
            // plays this list, and the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(position);
                        }
                        String curPosText = TimeFormatter.format(position);
                        setCurrentTimeText(curPosText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Stops the blink only once the time view has been found. The text is then left visible so a
     * stop never freezes it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A color of -1 means the primary color comes from the toolbar theme attribute; any other
     * value is the toolbar's own color. The secondary color is derived from the themed context and
     * the primary color. Play, pause, prev, next and both time texts get the primary color, and
     * the shuffle and repeat indicators get the secondary color until their update methods retint
     * them.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this list. Exactly one of play and pause is
        // visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primary. Any other mode resets the shuffle icon
     * and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playerShuffleMode) {
        ImageButton bS = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bS != null) {
            switch (playerShuffleMode) {
                case SHUFFLE:
                    bS.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    bS.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    bS.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * tinted secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playerRepeatMode) {
        ImageView bS = (ImageView) findViewById(R.id.indicator_repeat);
        if (bS != null) {
            switch (playerRepeatMode) {
                case OFF:
                    bS.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bS.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    bS.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    bS.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    bS.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bS.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    bS.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    bS.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    bS.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, and the SAVE intent
     * names only the target file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.action.SAVE", null, this, Audioplayer_1580566072_19732777a1_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1580566072_19732777a1_playlist.json");
        Audioplayer_1580566072_19732777a1_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A null uri returns false, so a live stream without a uri never starts a metadata fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The request is stored first because the system settings screen returns through
     * onActivityResult with request code 50 and carries no track index. Cancel, dismissal or any
     * button other than OK clears the pending request.
     */
    private void requestWriteSettingsAndSet(int reqCode, int trackIndex) {
        pendingPermissionRequest = reqCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Permission is checked again with canWriteSettings instead of relying on resultCode. A grant
     * resumes the stored request at the storage-permission step, and a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageForSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without storage permission, a rationale dialog or a direct prompt asks for it, using the
     * ringtone request code so onRequestPermissionsResult knows which sound to set. With
     * permission already granted, the sound is set at once and the pending request is cleared.
     */
    private void requestStorageForSetting(int reqCode, int trackIndex) {
        pendingPermissionRequest = reqCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the pending field when the button
                                        // is pressed. It is the same value stored at the top of
                                        // this method, unless another request has replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audioplayer_1580566072_19732777a1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            }
        } else {
            switch (reqCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtones. Each failure shows its own toast. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem selItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selItem = playlist.getItem(trackIndex);
                }
                if (selItem != null) {
                    if (selItem.type.isLiveStream()) {
                        String typeText = getRingtoneTypeName(type);
                        String errMsg = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast.makeText(Audioplayer_1580566072_19732777a1.this, errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused when hasTelephony() is false, that is, when the
                    // device reports PHONE_TYPE_NONE. Notification and alarm sounds are not
                    // affected by this check.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audioplayer_1580566072_19732777a1.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audioplayer_1580566072_19732777a1.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", selItem);
                    intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audioplayer_1580566072_19732777a1.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audioplayer_1580566072_19732777a1.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(type);
            String errMsg = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(Audioplayer_1580566072_19732777a1.this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press dismissal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, dialogListener).
                setNegativeButton(android.R.string.cancel, dialogListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the single shared toast gets the new text and
     * is shown again.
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
     * Sets the mode on both the local playlist and the service's playlist, shuffling each when the
     * mode is SHUFFLE. The service's list is not shuffled a second time when hasSameOrder reports
     * it already matches the local one. The mode is then saved for later launches.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through its setRepeatMode, and the local playlist field is set directly.
     * The mode is then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The shuffle and repeat modes live in a named shared file, apart from the activity-private
     * file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The lookup state is cleared at once so the task is not cancelled again. The dialog work is
     * posted to the UI thread, since callers may run elsewhere, and it closes progress dialog 3
     * before opening dialog 2.
     */
    private void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusLines = "";
                    // TrackMetadata.empty() is compared by identity. For that object, or null,
                    // only the item title is shown and the status section stays empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title is added below the item title after two line
                        // separators. The status text has five lines: online or offline by status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

                        statusLines = getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusLines;
                    // Artist, album and year are cleared so that onPrepareDialog hides their
                    // sections. The description comes from the item, and the scroll is reset to
                    // the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** MetadataDownloadListener hands the stream status of item here. */
    static void showTrackInfo(Audioplayer_1580566072_19732777a1 owner, AudioItem item, TrackMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    /** The lookup has ended, as in showTrackInfoDialog: nothing is left to cancel or to save. */
    static void resetTrackInfo(Audioplayer_1580566072_19732777a1 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    /** A new track's info opens at its top, as in showTrackInfoDialog. */
    static void prepareTrackInfoDialog(Audioplayer_1580566072_19732777a1 owner) {
        owner.trackInfoScrollY = 0;
    }

    // Hands the playlist to the service, keeping the current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list in the service, newPlaylist is handed over as it is. When the service holds
        // a different list that is neither equal to playlist nor the same list as newPlaylist, it
        // returns and leaves the service's list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // checkConsistency is called before isEqualTo and isSameList, and that order is
                // kept.
                Playlist.checkConsistency();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own current index is trusted only if newPlaylist's item at that index is
                    // the one the service reports as playing. Otherwise the index is recovered by
                    // searching newPlaylist, first by item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentIndex = newPlaylist.indexOf(nowPlaying);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service's index is 3, but newPlaylist's item 3 is not the
                    // playing item. indexOf then finds it at 5, and 5 becomes the current index.
                    // If neither search finds it, -1 fails isValidIndex and newPlaylist keeps its
                    // own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list so rows can show it. This
                // happens only when the service already held a list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this list, so playback of another list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
                intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a
                // PlaybackState name, and NullPointerException if it is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and 0:00 with no blink. Playing redraws
                    // from the service. Paused starts the blink. Stopped resets position and
                    // buttons and clears a real title. Every state change then redraws the rows so
                    // the current-track marker follows.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndTimes();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls it and an earlier
                        // redraw may not have run since.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String posStr = TimeFormatter.format(seekPos);
                    setCurrentTimeText(posStr);
                }
            } else if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked if a real title is showing, which keeps the title empty after a stop.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message. A missing message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background to match cache records against files on disk and against playback,
     * for each track in the list. It returns true when any record changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1580566072_19732777a1 player;

        @Override
        protected Boolean doInBackground(Object... params) {
            // The player's fields are read once at the start. A service that disconnects while the
            // task runs is still used through these locals.
            Playlist playlist = player.playlist;
            AudioService audioService = player.audioService;
            AudioCacheService audioCacheService = player.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                return false;
            }
            boolean result = false;
            boolean allowDownload = NetworkUtils.isConnected();
            if (audioService != null) {
                boolean nowPlayingThis = playlist.isSameList(audioService.getPlaylist());
                // When another list is playing, nowThisTrack is still computed, but the
                // nowPlayingThis checks below keep it from changing anything.
                AudioItem nowPlayingTrack = nowPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String url = track.uri;
                    boolean nowThisTrack = track.isSameAs(nowPlayingTrack);
                    if (audioCacheService.isKnown(url)) {
                        CacheItem item = audioCacheService.getCacheItem(url);
                        if (item.cached) {
                            // A flag is cleared only if the file name is empty or the file no
                            // longer exists.
                            // double-check to be sure file really is still there
                            if (audioCacheService == null ||
                                    item.fileName == null || item.fileName.length() <= 0 ||
                                    !new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                audioCacheService.setItemFlag(url, false);
                                result = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            // double-check to be sure file really is still there
                            if (audioCacheService == null ||
                                    item.fileName == null || item.fileName.length() <= 0 ||
                                    !new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            } else {
                                audioCacheService.setItemFlag(url, true);
                            }
                            result = true;
                        }
                        CacheItem.CacheState state = item.state;
                        // Queued downloads are sent again only when the network is connected, and
                        // only for web links that are not live streams.
                        if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                            if (track.isWebLink() && !track.type.isLiveStream()) {
                                audioCacheService.enqueueDownload(track.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A record left as PLAYING or STREAMING for a track that is not the
                            // service's current track in this list is set to STOPPED.
                            if (!nowPlayingThis || !nowThisTrack) {
                                // it appears it's no longer playing
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }
                    // The playing track's record follows the service: STREAMING or PLAYING while
                    // it plays, PAUSED while paused. In any other state it is left unchanged and
                    // does not count as a change.
                    if (nowPlayingThis && nowThisTrack) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                // it's streaming only
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        result = true;
                    }
                }
            } else {
                // Without a service only the file checks run: a cached flag is cleared when its
                // file is missing, and a downloaded record becomes cached or NONE by whether its
                // file exists.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String url = track.uri;
                    if (audioCacheService.isKnown(url)) {
                        CacheItem item = audioCacheService.getCacheItem(url);
                        if (item.cached) {
                            if (audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                // double-check to be sure file really is still there
                                continue;
                            }
                            audioCacheService.setItemFlag(url, false);
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            if (audioCacheService != null &&
                                    item.fileName != null && item.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(item.fileName)).exists()) {
                                // double-check to be sure file really is still there
                                audioCacheService.setItemFlag(url, true);
                            } else {
                                audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }
                        result = true;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean cached) {
            // The rows are redrawn only if the task was not cancelled and changed at least one
            // record.
            if (!isCancelled() && cached) {
                if (player.recyclerView != null) {
                    RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The outcomes of the PlaylistManager's load, expand and save jobs come back here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out against the old list, before the field is replaced.
                // It is true when the service had no list or held the one being replaced, and then
                // the new list goes to the service.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // The loaded list replaces the current one but takes on the saved repeat and
                // shuffle modes, so a stored file cannot override the user's choice.
                Playlist inline = Audioplayer_1580566072_19732777a1_PlaylistManager.getCurrentPlaylist();
                if (inline != null) {
                    playlist = inline;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // The loaded list is saved back to the same JSON file at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndTimes();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from the file is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED, except that no save happens here because the expand
                // request asked the manager to save, and the refresh spinner is stopped whether or
                // not a list came back.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist inline = Audioplayer_1580566072_19732777a1_PlaylistManager.getCurrentPlaylist();
                if (inline != null) {
                    playlist = inline;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1580566072_19732777a1.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name. Of the
                    // statuses, only ERROR_EXPANDING is acted on, by stopping the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
