/*
 * Runs one playlist screen of an audio player. The playlist is built directly from resource
 * arrays, or, when it is expandable, loaded from a saved file or expanded by a separate playlist
 * manager service. Playback is driven by intents sent to a bound AudioService. The service and the
 * manager report back through local broadcasts: AudioServiceReceiver updates the seek bar, the
 * times, the title and the play and pause buttons, and PlaylistManagerReceiver swaps in new
 * playlists and hands them to the service. A bound AudioCacheService keeps download records, which
 * CacheSyncTask checks against files on disk. onStart binds both services and registers the
 * receivers, and onStop undoes all of it.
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

public class Audioplayer_1577710182_88a637e987 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

  /**
   * Type, action and label passed to Analytics.logEvent for play and refresh events. The type is
   * also returned by getActivityTypeForAnalytics.
   */
  private static final String ANALYTICS_TYPE = "Audio";
  private static final String ANALYTICS_ACTION_PLAY = "Play";
  private static final String ANALYTICS_ACTION_REFRESH = "Refresh";
  private static final String ANALYTICS_LABEL = "Audioplayer_1577710182_88a637e987";

  /**
   * Keys in the player preferences file. Shuffle and repeat modes are stored by their enum name()
   * and parsed back with valueOf in getSavedShuffleMode and getSavedRepeatMode.
   */
  private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * File name given to the playlist manager for every load, save and expand request. PLAYLIST_ID
   * is the id set on each playlist this screen builds from resources or seeds for expansion.
   */
  private static final String PLAYLIST_FILENAME = "Audioplayer_1577710182_88a637e987_playlist.json";
  private static final String PLAYLIST_ID = "Audioplayer_1577710182_88a637e987/playlist_6";
  private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
      "com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME";

  /**
   * Extras put on intents sent to the audio service and the cache service. The player type is sent
   * as 0 wherever this code sets it.
   */
  private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev127586.app1073609.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev127586.app1073609.extra.FROM_URI";

  /**
   * Actions that AudioServiceReceiver is registered for in onStart. Its onReceive handles state,
   * position, now-playing text and error, and nothing else.
   */
  private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
      "com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev127586.app1073609.broadcast.ERROR";

  /**
   * Result actions of SetRingtoneService that SetRingtoneReceiver listens for. Neither one leads
   * to any visible feedback here.
   */
  private static final String ACTION_RINGTONE_SET = "com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET";
  private static final String ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR";

  /**
   * Replies of this screen's playlist manager, handled by PlaylistManagerReceiver. A load answers
   * with LOADED or NOT_LOADED, and an expand answers with EXPANDED or ERROR.
   */
  private static final String PLAYLIST_LOADED =
      "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED =
      "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED =
      "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED =
      "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR =
      "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.broadcast.ERROR";

  /**
   * Maximum age for a saved playlist file, 24 * 60 * 60 * 1000 = 86,400,000 ms, passed to
   * loadPlaylist from onCreate and onRestart.
   */
  private static final long ONE_DAY_MILLIS = 86400000L;

  /**
   * Ids for the managed dialogs shown with showDialog. D_GETTING_TRACK_INFO is the progress
   * dialog, and D_TRACK_INFO is the dialog that shows the fetched details.
   */
  private static final int D_GETTING_TRACK_INFO = 3;
  private static final int D_TRACK_INFO = 2;
  /**
   * The permission types double as request codes for requestPermissions, so
   * onRequestPermissionsResult can tell which system sound to set from the request code alone.
   */
  private static final int RINGTONE_PERMISSION_TYPE = 1;
  private static final int NOTIFICATION_PERMISSION_TYPE = 2;
  private static final int ALARM_PERMISSION_TYPE = 3;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult to resume a
   * pending sound assignment.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  private static boolean sFirstRun = true;

  /**
   * Static, so every instance of this screen shares one checker. It is used only by
   * isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Holds the boolean returned by bindService in onStart, not proof of a live connection. It is
   * cleared on disconnect and in onStop.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 is replaced in onCreate by DefaultTitles.getDefaultIndex. The index picks the fallback
   * title used in share text when no track text exists.
   */
  int titleResId = -1;
  /**
   * Mirrors the last text given to setTrackTitle. It is saved in instance state and compared
   * against the no_track string to decide whether a new title may overwrite it.
   */
  private String statusText;

  /**
   * The sound type and track position of a ringtone, notification or alarm request. They must
   * survive a rationale dialog, a runtime permission prompt or a trip to the write-settings
   * screen. -1 in either field means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * One reused toast, so rapid mode toggles replace the text instead of queueing several toasts.
   */
  private Toast toast = null;

  private int swatchColor;
  /**
   * Starting tints for controls, replaced by applyThemeColors once it runs in onCreate and again
   * when the toolbar swatch is ready.
   */
  private int tintColor = -536870913;
  private int secondaryTintColor = -536870913;

  // Async task to sync playlist and cache service
  private CacheSyncTask cacheSyncTask;
  /**
   * Set from the binder in onServiceConnected. It is not cleared in onStop or on disconnect, only
   * in onDestroy, so most users check it for null and some may see an instance from before a stop.
   */
  private AudioService audioService;

  /**
   * bindPending stops onStart from issuing a second bindService while one is outstanding. onStop
   * unbinds when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Gate the context-menu entries for sounds and sharing, and the share action in the options
   * menu. The ringtone entry also needs a phone radio.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * Inflated when the D_TRACK_INFO dialog is created and filled each time it is prepared.
   * onSaveInstanceState reads its scroll view.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info text, saved only while the dialog is shown and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog. setTrackInfo fills them, and they survive recreation
   * through instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched. It is parcelled on save, and its presence makes
   * onCreate treat track info as being restored.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a live stream whose page could not be parsed. It is written by
   * TrackInfoHandler.onBadHtml, which may run off the main thread, hence volatile. isNewBadHtml
   * compares against it to skip repeat fetches.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resource arrays describe a list that the playlist manager must expand. It
   * switches on loading, saving, refresh and onRestart re-expansion.
   */
  private boolean playlistExpandable;

  /**
   * The screen's own playlist. onServiceConnected may replace it with the service's object when
   * both describe the same list, so both then share one instance.
   */
  private Playlist playlist;
  private CacheCallback cacheConnectionHolder;
  // So the current time can be made to blink
  private boolean timeVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that created it. Background
   * track-info callbacks use it to touch dialogs and toasts.
   */
  private final Handler handler = new Handler();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu exists, or when the refresh action is removed.
   * startRefreshAnimation falls back to the startProgressWhenReady flag in that case.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh progress was requested before the menu item existed, so
   * onCreateOptionsMenu can start it. It is saved in instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up. The dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * Asks for track 0 to start once both playlist and service are present. It is consumed by
   * onServiceConnected or refreshPlaylistView.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  // If we are supposed to start playing a track automatically, track the index of that track
  private int autoPlayTrack = -1;

  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;

  /**
   * On connect, the controls are refreshed first and then the playlists are reconciled. Any
   * pending autoplay runs last, because playTrackAt needs both the service and the playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // serviceRef.get() can yield null, which the null checks below allow for.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateControls();
      // A paused service playing this playlist makes the current time blink straight away, which
      // also restarts the blink that onStop stopped.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      // Apply our playlist to the service, or adopt the service's copy of it
      if (playlist != null && audioService != null) {
        // An empty service playlist counts as missing, so the else branch below hands ours over.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already holds this list, its object is adopted, so the current index
          // and player state shown match what is playing. A different non-empty list in the
          // service is left alone, and isCurrentPlaylistPlaying then stays false.
          if (playlist.isSameList(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Update adapter with service playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // With an empty or missing service playlist, ours is handed over. Whenever a playlist is
          // handed over or adopted, startPosition is reset and auto resume is turned off.
          audioService.setPlaylist(playlist);
          // The hand-over path mirrors the adopt path: position reset and auto resume off.
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // A track index from the launching intent takes priority over the generic pending flag.
        // Both are reset so a later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Run last, because getShuffleMode and getRepeatMode may fall back to the service's values
      // when no playlist exists.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes. audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder's target becomes the cache service. The sync task started here needs
      // audioCacheService, so it is started only after the field is set.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is selected before this screen's own cache file is passed to
      // mergeAndDelete. The sync task runs after both calls.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audioplayer_1577710182_88a637e987_cache.dat");
      // A fresh task runs on each connection. onStop cancels it, and the task reads the activity's
      // fields through the reference set next.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audioplayer_1577710182_88a637e987.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheConnectionHolder = null;
      audioCacheService = null;
    }
  };

  /**
   * Each tick flips timeVisible after using it, so the current time alternates between visible and
   * invisible. stopTimeBlink forces it back to visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // The first tick after start uses the current value of timeVisible, which starts false and
        // so hides the text first.
        int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(visibility);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Ticks once a second while the service reports playing, rescheduling itself on the seek bar.
   * Once playback stops it is not reposted, so the UI freezes at the last position.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        String timeText;
        // -1 means the service has no position. SeekBar clamps a negative progress to its minimum,
        // and the text shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          timeText = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(position);
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);
        // Posting only while playing keeps one chain of callbacks alive per playback run.
        // updateControls starts a new chain.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the share or status line for a track. Example: title "Song", artist "A", no album, year
   * "1999" gives "Song (A, 1999)". A web link appends a space and the uri. With no title, the uri
   * alone, or an empty string, is used. The result is wrapped by the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesised details appear only when at least one of artist, album or year is
        // non-empty. Missing parts are skipped without leaving separators behind.
        if (hasArtist || hasAlbum || hasYear) {
          String trackDetails = title + " (";
          if (hasArtist) {
            trackDetails = trackDetails + artist;
            if (hasAlbum) {
              trackDetails = trackDetails + ", " + album;
            }
            if (hasYear) {
              trackDetails += ", " + year;
            }
          } else if (hasAlbum) {
            trackDetails = trackDetails + album;
            if (hasYear) {
              trackDetails += ", " + year;
            }
          } else if (hasYear) {
            trackDetails = trackDetails + year;
          }
          trackDetails += ")";
          title = trackDetails;
        }
        // For web links the uri follows the title. The space is added only when the title is
        // non-empty, which it is on this branch.
        if (item.isWebLink()) {
          text = title.length() > 0 ? title + " " : title;
          text += item.uri;
        } else {
          text = title;
        }
      } else {
        // With no title, only the uri is used. An empty or missing uri leaves the text empty
        // before formatting.
        String url = item.uri;
        text = url != null && url.length() > 0 ? item.uri : "";
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * The pause button shows only when playback is on and the service is playing this playlist. In
   * any other case the play button shows. Buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean visible = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Starts the blink only. Visibility is toggled by the timer callback.
   */
  private void startTimeBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Needs currentTimeView to restore visibility, so with no cached view the timer keeps running.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Null or empty text is ignored. The single toast is created lazily with empty text and then
   * reused.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created on the first call and reused after that.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so the saved state still holds
   * the latest text.
   */
  private void setTrackTitle(String title) {

    // Kept in step with the visible title. updateControls and the receivers compare it against
    // no_track before overwriting.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }

  }

  /**
   * The view reference is cached. onStop does not clear this one, unlike trackTitleView and
   * seekBar.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes both bar and time text.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Dispatches the transport buttons and the two mode indicators by view id. Playback commands go
   * to the service as start intents with the service's own action strings, and nothing happens
   * while it is unbound.
   */
  @Override
  public void onClick(View v) {

    if (v != null) {

      int viewId = v.getId();

      // Play hands the whole playlist to the service and asks for its current index, so a track
      // chosen with prev or next while stopped is the one that starts.
      if (viewId == R.id.play) {

        if (audioService != null) {
          // The service receives the screen's playlist even when it was playing another list,
          // which makes this list the current one.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist the track index falls back to 0.
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
          // The play click is logged to analytics only when the service is bound.
          intent.putExtra(EXTRA_PLAYER_TYPE, 0);
          startService(intent);

          getAudioEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent(ANALYTICS_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
        }

      } else if (viewId == R.id.pause) {

        if (audioService != null) {
          // Just make this call on service, and it will do its thing
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          // Pause is sent to the service as a start intent carrying its pause action. The button
          // state updates later, when the STATE_CHANGED broadcast arrives.
          startService(intent);
        }

      } else if (viewId == R.id.stop) {

        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

      } else if (viewId == R.id.prev) {

        // While the service plays another list or nothing of ours, prev only moves the local
        // selection and redraws the list. Otherwise the service skips. isCurrentPlaylistPlaying
        // being true guarantees audioService is non-null there.
        if (!isCurrentPlaylistPlaying()) {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
          // The service changes track itself, and the UI follows its STATE_CHANGED broadcast.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }

      } else if (viewId == R.id.next) {

        if (!isCurrentPlaylistPlaying()) {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }

      } else if (viewId == R.id.indicator_shuffle) {

        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. Any other mode counts as
        // not sequential and switches to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (viewId == R.id.indicator_repeat) {

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
        // toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }

      }

    }
  }

  /**
   * Rebuilds all playback controls from the service. It is enabled only when the service plays
   * this playlist. Otherwise everything resets to the no-track state and the list redraws.
   */
  private void updateControls() {

    // Looked up on every call, because onStop clears the cached seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int length = audioService.getDuration();
          seekBar.setMax(length);
          // The service's now-playing text replaces the title only when no title view is cached
          // yet, no status is known, or the placeholder is shown, so an error message stays in
          // place.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPos = audioService.getCurrentPosition();
          String currentPosString;
          // A position of -1 from the service is shown as 0:00 with an empty bar.
          if (currentPos != -1) {
            seekBar.setProgress(currentPos);
            currentPosString = TimeFormatter.format(currentPos);
          } else {
            seekBar.setProgress(0);
            currentPosString = "0:00";
          }
          setCurrentTimeText(currentPosString);
          // The duration is read a second time for the label. -1 shows as 0:00.
          int duration = audioService.getDuration();
          String durationString = "0:00";
          if (duration != -1) {
            durationString = TimeFormatter.format(duration);
          }
          setTotalTimeText(durationString);
          // Starts the once-a-second updater only while playing. A paused track keeps the values
          // just set.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is attached on each call. A user drag seeks the service only when it
        // plays this playlist, but the time label follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser filters out progress changes made by the code itself, so programmatic
            // updates never trigger a seek.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // audioService is known to be non-null here because of the enclosing check.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        // Disabled state: bar, times and buttons reset, the title shows no_track, and the blink
        // stops. The list redraws, which requires recyclerView from onCreate.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        // Redraws the list so rows lose any playing marker.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Starts an asynchronous expansion in the playlist manager. The result arrives as
   * PLAYLIST_EXPANDED or ERROR, handled by PlaylistManagerReceiver.
   */
  private void expandPlaylist() {

    // The manager action string is built here, and the target is the manager service for this
    // screen.
    Intent expandIntent = new Intent(
        "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1577710182_88a637e987_PlaylistManager.class);
    // Add playlist initial values
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // The seed playlist carries id, source, current modes and owner class. It is handed over
    // through the manager's static setCurrentPlaylist before the intent is sent.
    expander.id = PLAYLIST_ID;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // Must happen before startService, so the manager finds the seed when it handles the intent.
    Audioplayer_1577710182_88a637e987_PlaylistManager.setCurrentPlaylist(expander.build());

    // Resource array ids for files, titles, descriptions and track types, from which the manager
    // builds the expanded list.
    expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1577710182_88a637e987_track_files);
    expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1577710182_88a637e987_track_titles);
    expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1577710182_88a637e987_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1577710182_88a637e987_track_types);
    expandIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
    // Asks the manager to write the expanded list to PLAYLIST_FILENAME, so a later load can use
    // it.
    expandIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // The refresh progress runs until the receiver sees EXPANDED or ERROR_EXPANDING.
    startRefreshAnimation();

  }

  /**
   * SEQUENTIAL and unknown modes reset the icon and use the secondary tint. SHUFFLE only switches
   * the tint to the primary colour and keeps the drawable it already has.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE uses the primary tint.
        case SHUFFLE:
          shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both the screen's and the service's playlist, updates the indicator,
   * persists the mode and shows the toast.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

    if (playlist != null) {
      // Applying SHUFFLE reshuffles the local list on every call, even when it was already
      // shuffled.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list gets the same mode. It is reshuffled only when its order differs from
    // ours, so a shared or already matching list keeps the order just produced.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // On this branch the service list is switched to SHUFFLE.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Do not shuffle again if it already has our order
        boolean skipShuffle = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
        if (!skipShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // The mode is persisted by enum name, so getShuffleMode returns it on later visits even
    // without a playlist.
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
        // commit writes synchronously, so the stored value is in place before any following read.
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * ALL_TRACKS sets a filter twice. The second call, with SRC_IN and tintColor, is the one that
   * stays in effect.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
   * the mode by name and shows the toast if one was given.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

    // The service receives the mode directly, so it applies even when the service plays another
    // list.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Refreshes both indicators from the effective modes, as resolved by getShuffleMode and
   * getRepeatMode.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Both buttons share one listener that tells them apart by which. Dismissing with back goes to
   * the cancel listener instead, and each caller uses it to clear pending state.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Plays the tapped row and logs a play event. Negative positions are dropped.
   */
  @Override
  public void onTrackClick(int position) {
    // Negative positions return without playing or logging.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(ANALYTICS_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
  }

  /**
   * Menu group ids encode the action and item ids encode the track position, and
   * onContextItemSelected decodes both. Nothing is added for an invalid position.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // The track-info entry appears only when the track exists. For a null item the generic
        // header is used instead.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone radio, as reported by hasPhoneService.
      if (showRingtoneOption && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns the lowercased type with an "_event" suffix.
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Decodes the context-menu selection: the item id is the track position and the group id is the
   * action. Groups 1–4 and 6 come from onCreateTrackContextMenu, and groups 11–19 cover downloads
   * and playback. Unknown groups and a position of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is read as the track position.
    int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      switch (group) {
        // Groups 1–3 share one flow. Without write-settings access the settings screen is
        // requested first. With it, the storage permission step runs next.
        case 1:
          if (showRingtoneOption) {
            // canWriteSettings is true before Android M, so older devices go straight to the
            // storage permission step.
            if (canWriteSettings()) {
              setSoundWithPermission(RINGTONE_PERMISSION_TYPE, position);
            } else {
              requestWriteSettingsAndSet(RINGTONE_PERMISSION_TYPE, position);
            }
          }
          break;
        case 2:
          if (showNotificationOption) {
            if (canWriteSettings()) {
              setSoundWithPermission(NOTIFICATION_PERMISSION_TYPE, position);
            } else {
              requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_TYPE, position);
            }
          }
          break;
        case 3:
          if (showAlarmOption) {
            if (canWriteSettings()) {
              setSoundWithPermission(ALARM_PERMISSION_TYPE, position);
            } else {
              requestWriteSettingsAndSet(ALARM_PERMISSION_TYPE, position);
            }
          }
          break;
        // Share builds a plain-text send intent from buildNowPlayingText for the chosen track, not
        // the playing one.
        case 4:
          if (showShareOption) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                String message = buildNowPlayingText(track);
                // An empty result falls back to the listening_to text with the default title.
                String url = message;
                // Only an empty result triggers the default-title fallback.
                if (url.length() == 0) {
                  url = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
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
        // Showing the progress dialog is what starts the fetch: onPrepareDialog for
        // D_GETTING_TRACK_INFO launches the matching task.
        case 6:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              gettingTrackInfoItem = track;
              // The fetch begins when the dialog is prepared.
              showDialog(D_GETTING_TRACK_INFO);
            }
          }
          break;
        // Download-then-play. A service play intent is wrapped in a PendingIntent and given to the
        // cache service, so playback of this position starts after the download. It applies only
        // to downloadable, non-live tracks.
        case 11:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              // Separate request codes from IdGenerator keep this PendingIntent and the nested
              // load one distinct, so neither replaces the other.
              int requestCode = IdGenerator.next();
              Playlist trackPlaylist = playlist;
              String trackName = track.title;
              Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY", null, this,
                  AudioService.class);
              intent.putExtra(EXTRA_TRACK_INDEX, position);
              intent.putExtra(EXTRA_PLAYER_TYPE, 0);
              // The playlist id, manager prefix and playlist load intent let the service rebuild
              // and play the right list even after this activity is gone.
              if (trackPlaylist != null) {
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", trackPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
                  Audioplayer_1577710182_88a637e987_PlaylistManager.getPrefix());
              if (trackName != null && !trackName.isEmpty()) {
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", trackName);
              }
              // The nested load intent is wrapped with its own request code and passed as an
              // extra.
              Intent loadIntent = Audioplayer_1577710182_88a637e987_PlaylistManager.createLoadIntent(this,
                  PLAYLIST_FILENAME);
              intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              // Flags 0 with a fresh request code gives a new PendingIntent for this request.
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly. Otherwise the same request is sent as
                // a DOWNLOAD start intent with AUTOPLAY set and the PendingIntent attached.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                  downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getAudioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Queue-only download of downloadable non-live tracks, again direct when bound or by
        // intent with AUTOPLAY false.
        case 12:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(track.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, track.uri);
                intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service. There is no intent fallback.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrackAt(position);
          getAudioEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent(ANALYTICS_TYPE, ANALYTICS_ACTION_PLAY, ANALYTICS_LABEL);
          break;
        // Pause and stop act only when the position is the current track of the list the service
        // is playing, and they clear startPosition and auto resume first.
        case 16:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Both conditions are needed: the same list in the service and this position as its
            // current index.
            if (playlist.isSameList(servicePlaylist) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameList(servicePlaylist) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // For the playing track, seeks back to 0 and zeroes its cached size. For any other track,
        // only the cached size is zeroed, and only when the cache service is bound. The list
        // redraws only if something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean redraw = false;
            Playlist servicePlaylist = audioService.getPlaylist();
            // Matching list and current index rewind and reset the playing track.
            if (playlist.isSameList(servicePlaylist) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getItemKey(position), 0);
              }
              redraw = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemKey(position), 0);
              redraw = true;
            }
            if (redraw) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes a cached file directly when bound, otherwise by a DELETE intent to the cache
        // service.
        case 19:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_FROM_URI, track.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          // Unknown groups are passed to the superclass. Every handled group returns true below.
          return super.onContextItemSelected(item);
      }
      // Handled groups report true even when their guards skipped the action.
      return true;
    }

    // Reached only when the item id is -1.
    return super.onContextItemSelected(item);
  }

  /**
   * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. Checks
   * run in order: external storage mounted, playlist present, valid index, not a live stream, and
   * a phone radio for ringtones. Each failure shows its own toast.
   */
  private void setSystemSound(int position, int type) {
    // External storage must be mounted before any other check runs.
    if (isExternalStorageMounted()) {
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem track = null;
        if (playlist.isValidIndex(position)) {
          track = playlist.getItem(position);
        }
        if (track != null) {
          // Live streams are refused, with the sound type name in the message.
          if (track.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The item, playlist folder and RingtoneManager type travel as extras. Results come
            // back as broadcasts to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names. Any other value throws, and the callers
   * here pass only those three.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        // Thrown for any type outside the three RingtoneManager constants.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Selects the track locally, then asks the service to play it. The item comes from the adapter,
   * so a position outside the adapter's list does nothing beyond moving the local index.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      // Moves the local selection first, so the handed-over playlist carries the new index.
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter's item is used as the existence check for this position.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      // EXTRA_TRACK_INDEX carries the position itself, so the service starts at it.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(EXTRA_TRACK_INDEX, position);
      startService(intent);
      // Clear cached value
      trackTitleView = null;
      // If unbound, the service is also bound with the play intent. Otherwise the controls refresh
      // at once, and the receivers keep them current.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  /**
   * Saves through the manager's static current-playlist slot, which must be filled before the SAVE
   * intent is sent. PLAYLIST_SAVED is the reply.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent(
        "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1577710182_88a637e987_PlaylistManager.class);
    intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
    // Must happen before startService, so the manager saves this playlist.
    Audioplayer_1577710182_88a637e987_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);

  }

  /**
   * Second step of setting a system sound: WRITE_EXTERNAL_STORAGE. When granted, the sound is set
   * at once. Otherwise a rationale dialog or the system prompt follows, and
   * onRequestPermissionsResult finishes the job.
   */
  private void setSoundWithPermission(int type, int position) {
    pendingPermissionType = type;
    pendingTrackIndex = position;
    // The pending fields are set above first, because every asynchronous path reads them later.
    boolean hasPermission = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!hasPermission) {
      // When a rationale is due, the system prompt is shown only after the user confirms. Cancel
      // or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audioplayer_1577710182_88a637e987.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // The permission type is the request code, which onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // With the permission already held, pendingTrackIndex equals the position just stored.
      switch (type) {
        case RINGTONE_PERMISSION_TYPE:
          // The pending index stored above is the position to use.
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_PERMISSION_TYPE:
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_PERMISSION_TYPE:
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after a direct run, so a later permission result cannot repeat it.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * First step when the app may not write system settings: asks for confirmation, then opens the
   * system write-settings screen for this package. onActivityResult continues with
   * REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsAndSet(int permissionType, int trackPosition) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackPosition;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // ACTION_MANAGE_WRITE_SETTINGS opens the system settings screen where the user
                // grants this permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI points the screen at this app's own entry.
                intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Asks the playlist manager to load the saved file. The reply PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED reaches PlaylistManagerReceiver, and NOT_LOADED triggers an expand.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev127586.app1073609.Audioplayer_1577710182_88a637e987.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1577710182_88a637e987_PlaylistManager.class);
    loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
    // The maximum age travels with the load request: one day normally, 0 from onCreate when track
    // info is being restored.
    loadIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);

  }

  /**
   * Tints the controls. An accent of -1 means use the toolbar theme's primary colour, and an attr
   * of 0 means no toolbar theme, which leaves tintColor unchanged. The secondary tint is derived
   * from the primary one.
   */
  private void applyThemeColors(int accentColor) {
    // -1 is the no-accent value. Any other value is used directly as the tint.
    if (accentColor == -1) {
      int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attr));
      }
    } else {
      tintColor = accentColor;
    }

    // The secondary tint starts equal to the primary and changes only when a toolbar theme exists.
    secondaryTintColor = tintColor;
    int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attr), tintColor);
    }

    // Views are looked up fresh here rather than through the cached fields. Shuffle and repeat get
    // the secondary tint no matter which mode is on, until updateModeIndicators runs again.
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(tintColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(tintColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(tintColor);
    }
  }

  /**
   * Binds the playlist to the list, restores the saved scroll, and runs a pending autoplay once
   * the service is available.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created on the first call. Later calls only swap its playlist, so scroll and
    // item views are reused.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter playlistAdapter =
          new PlaylistAdapter(this, this,
              this, playlist,
              R.layout.audio_list_row_audioplayer_1577710182_88a637e987);
      recyclerView.setAdapter(playlistAdapter);
    } else {
      PlaylistAdapter playlistAdapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // The scroll comes from the activity preferences written by saveScrollPosition.
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      boolean isSamePlaylist;
      // Autoplay fires when the service is stopped, or when it is paused on a different list. The
      // && binds tighter than ||, so a paused service on this same list is left alone. Example:
      // paused on another screen's list gives stopped=false, paused=true, same=false, so it plays.
      if (autoPlayTrack >= 0) {
        isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
        // Same rule as the pending branch: a stopped service, or a paused one on another list.
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrackAt(autoPlayTrack);
        }
        // The requested index is consumed whether or not it played.
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
          playTrackAt(0);
        }
      } else {
        // No autoplay was requested, so autoPlayPending stays as it is.
        return;
      }
      // Reached only after one of the two autoplay branches.
      autoPlayPending = false;
    }
  }

  /**
   * The file name is a fixed literal rather than one per screen.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved preference wins. getString has a default, so the fallbacks to playlist, service or
   * OFF run only if the preferences object is null. valueOf throws for a stored name that is not a
   * RepeatMode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Reads the saved mode first. The fallback chain below runs only when it is null.
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same resolution as getRepeatMode: stored name, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Returns OFF when nothing is stored, and null only when no preferences object is available.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPlayerPreferences();
    // valueOf parses the stored enum name.
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPlayerPreferences();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A null service or null playlist does nothing. A service without a playlist simply receives
    // the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Called before the comparisons below.
        Playlist.checkConsistency();
        // The comparison uses the playlist field, which every caller passes in as newPlaylist.
        // When the service's list already equals it, the index work is skipped and only the player
        // state is copied.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A service playing a different list is not disturbed, and nothing is handed over.
          if (!servicePlaylist.isSameList(newPlaylist)) {
            return;
          }
          // Example: the service plays index 3, and the new list has the same item at 3, so 3 is
          // kept. If the item moved to 5, indexOf finds 5.
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept only if it points at the new list's item the service is
          // playing. Otherwise the item is looked up in the new list, first as an item and then by
          // URL. A missing item or nothing playing gives -1. setCurrentIndex runs only when
          // isValidIndex accepts the result.
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 fails this check, so the new list keeps its own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the list before hand-over, so rows can show it.
        newPlaylist.playerState = audioService.getState();
      }
      // Every path that gets this far hands the list over and resets startPosition.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Needs the bound cache service to resolve the path. A null or empty name counts as absent. The
   * file check runs on the calling thread, which is the background thread in CacheSyncTask.
   */
  boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Keeps the controls in step with audio service broadcasts. Every broadcast is dropped unless
   * the service plays this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another screen's playlist are ignored.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if (BROADCAST_STATE_CHANGED.equals(action)) {
        // valueOf is called with the STATE extra, so the state name must match a PlaybackState
        // constant.
        String playerStateString = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

        // Parses the state name sent by the service.
        switch (AudioService.PlaybackState.valueOf(playerStateString)) {
          // Preparing shows the pause button right away and resets position and time, with the
          // title taken from the service.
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
          // Stopped resets the seek bar and buttons and clears any real title. The no_track
          // placeholder is left as it is.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // The no_track placeholder is not cleared.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing runs the full updateControls, which also restarts the progress updater.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // Paused keeps the position and starts blinking the current time.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }

        // Every state change redraws the rows, so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        // Position broadcasts update the bar and time only while a seek bar is cached.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
        // Empty or missing text becomes the no_track string.
        String formatted = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
        if (formatted != null && formatted.length() != 0) {
          // While stopped, keep an error message that is already shown
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // Set when the service is stopped and a non-placeholder title is shown. The empty
            // string is then passed to setTrackTitle.
            formatted = "";
          }
        } else {
          // The placeholder is used when the text is empty.
          formatted = getString(R.string.no_track);
        }
        setTrackTitle(formatted);
      } else if (BROADCAST_ERROR.equals(action)) {
        // A null message leaves the title untouched.
        String errorMessage = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Only the MEDIA_MOUNTED state counts. Read-only storage fails this check.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The gate for most control updates: bound service and playlist present, with the service's list
   * the same as this one.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSameList(audioService.getPlaylist());
  }

  /**
   * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE reports no phone
   * service.
   */
  private boolean hasPhoneService() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Without a TelephonyManager the result stays true.
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    return result;
  }

  /**
   * Before Android M, writing system settings needs no runtime grant, so the result is true there.
   */
  private boolean canWriteSettings() {
    boolean retValue = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retValue = Settings.System.canWrite(this);
    }
    return retValue;
  }

  /**
   * Receives the outcome of SetRingtoneService. Both outcomes are accepted and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_RINGTONE_SET.equals(action)) {
        // No feedback is shown once the sound is set
      } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
        // No feedback is shown on errors either
      }
    }
  }

  /**
   * Inflates the shared audio layout into which the music controls stub is later inflated.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The same title resource is used for the toolbar in onCreate.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1577710182_88a637e987_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent screen class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared static checker with the literal "material".
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * -1 means no swatch colour, so the controls background is left as it is. The accent is applied
   * in both cases.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int accentColor) {
    // Colours the music controls background.
    if (color != -1) {
      swatchColor = color;

      LinearLayout musicControlsBackground =
          (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsBackground != null) {
        musicControlsBackground.setBackgroundColor(swatchColor);
      }
    }
    // applyThemeColors treats an accent of -1 as no accent.
    applyThemeColors(accentColor);
  }

  /**
   * Wires the views, restores saved state, and picks where the playlist comes from. Load or expand
   * is asynchronous for expandable lists, and a plain list is built on the spot. The services are
   * bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The broadcast manager is set up before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1577710182_88a637e987_activity_title);

    // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) leaves the inflated
    // root's own id in place, and a failed inflate hides the stub.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated root's own id.
      musicControls.setInflatedId(ViewStub.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Transport and indicator buttons share this activity as their click listener, and onClick
    // dispatches on their ids.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // The list size does not change with item content. The layout manager is kept for saving and
    // restoring the scroll.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 is the unset value.
    if (titleResId == -1) {
      titleResId = DefaultTitles.getDefaultIndex(this);
    }

    boolean restoringTrackInfo;
    // The track info dialog counts as being restored when it was showing, or when a fetch was in
    // progress, shown by a parcelled item.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(InstanceState.SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      // The bad-html marker survives recreation, so a known-bad stream page is not fetched again.
      lastBadHtml = savedInstanceState.getString(InstanceState.LAST_BAD_HTML);
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(InstanceState.GETTING_TRACK_INFO);
      // A fetch in progress also counts as restoring track info.
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(InstanceState.TITLE_TEXT);
      trackInfoAlbum = savedInstanceState.getString(InstanceState.ALBUM_TEXT);
      trackInfoArtist = savedInstanceState.getString(InstanceState.ARTIST_TEXT);
      trackInfoYear = savedInstanceState.getString(InstanceState.YEAR_TEXT);
      trackInfoShoutcast = savedInstanceState.getString(InstanceState.SHOUTCAST_TEXT);
      trackInfoDescription = savedInstanceState.getString(InstanceState.DESCRIPTION_TEXT);
      trackInfoScrollY = savedInstanceState.getInt(InstanceState.SCROLL_Y, 0);
      // The saved title is shown straight away, before any service connection.
      statusText = savedInstanceState.getString(InstanceState.STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(InstanceState.START_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(InstanceState.NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(InstanceState.PLAYLIST_IS_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // The autoplay index is read from the launching intent only on a fresh start, so rotation does
    // not replay a track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(InstanceState.AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Reset on every creation.
    autoPlayPending = false;

    // If the manager is not already busy, this starts the load or builds the list. If it is busy,
    // the reply arrives through PlaylistManagerReceiver, which onStart registers.
    if (!Audioplayer_1577710182_88a637e987_PlaylistManager.isLoading(this)) {

      // Expandable lists are loaded from the saved file, within the age limit, and the refresh
      // action is enabled.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1577710182_88a637e987_track_types,
          R.array.Audioplayer_1577710182_88a637e987_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis;
        // Example: on a fresh start, or with no track info pending, a saved list up to 86,400,000
        // ms old is accepted. While restoring track info, 0 is passed instead.
        if (!showingTrackInfo && !restoringTrackInfo) {
          // Refresh once a day
          maxAgeMillis = ONE_DAY_MILLIS;
        } else {
          maxAgeMillis = 0L;
        }

        // The manager replies with LOADED or NOT_LOADED.
        loadPlaylist(maxAgeMillis);
      } else {
        // Plain lists are built synchronously from the four resource arrays, with the current
        // modes, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        Playlist.PlaylistExpander tracks = expander.fromResources(this,
            R.array.Audioplayer_1577710182_88a637e987_track_files,
            R.array.Audioplayer_1577710182_88a637e987_track_titles,
            R.array.Audioplayer_1577710182_88a637e987_track_descriptions,
            R.array.Audioplayer_1577710182_88a637e987_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        // Assigned before refreshPlaylistView, which reads the field.
        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the flags are recomputed only on a fresh start, because a
      // recreated activity restored them from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1577710182_88a637e987_track_types,
            R.array.Audioplayer_1577710182_88a637e987_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If the busy manager is expanding, the refresh progress shows again.
      if (Audioplayer_1577710182_88a637e987_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Rotation at creation time is stored in displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Tints from the toolbar theme until onToolbarSwatchReady supplies an accent.
    applyThemeColors(-1);

  }

  /**
   * Sets up the share and refresh actions. A refresh requested before the menu existed is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is shown as an always-visible action with its own icon, or removed when the share
    // action is off.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A null refreshMenuItem sends later
    // animation requests to the flag.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Picks up a refresh that started before the menu existed.
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass's three-argument variant receives the inflater and menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Saves track-info dialog state, refresh flags and the status text. The scroll offset is read
   * from the dialog only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only while a fetch is in progress.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(InstanceState.GETTING_TRACK_INFO, gettingTrackInfoItem);
    }
    outState.putString(InstanceState.LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(InstanceState.SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the dialog's scroll view only while it is shown.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(InstanceState.SCROLL_Y, trackInfoScrollY);
      }
    }
    // The texts are saved even when the dialog is closed, so a reopened dialog can use them.
    outState.putString(InstanceState.TITLE_TEXT, trackInfoTitle);
    outState.putString(InstanceState.ALBUM_TEXT, trackInfoAlbum);
    outState.putString(InstanceState.ARTIST_TEXT, trackInfoArtist);
    outState.putString(InstanceState.YEAR_TEXT, trackInfoYear);
    outState.putString(InstanceState.SHOUTCAST_TEXT, trackInfoShoutcast);
    outState.putString(InstanceState.DESCRIPTION_TEXT, trackInfoDescription);
    outState.putBoolean(InstanceState.START_PROGRESS, startProgressWhenReady);
    outState.putBoolean(InstanceState.NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(InstanceState.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(InstanceState.STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Creates the managed dialogs. Their content is filled or their work started in onPrepareDialog,
   * which runs each time showDialog is called.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog;

    switch (id) {

      // The info dialog keeps trackInfoView, which onPrepareDialog and onSaveInstanceState read.
      // OK and cancel both clear showingTrackInfo.
      case D_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        // Cancel clears showingTrackInfo the same way as OK.
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, onOk)
            .setOnCancelListener(onCancel)
            .create();
        break;

      // An indeterminate progress dialog. Cancelling it stops the running task and discards the
      // dialog with removeDialog, but only when a task exists.
      case D_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running task and drops the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(D_GETTING_TRACK_INFO);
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

  /**
   * Fills the track info dialog, or starts the track-info fetch for the progress dialog. It runs
   * each time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case D_TRACK_INFO:
        // Each of the five sections is shown only when its text is non-empty. Empty ones have
        // heading, divider and text hidden. The title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {

          // The title view falls back to a placeholder text when the title is empty.
          TextView title = trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            title.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = trackInfoView.findViewById(R.id.artist_text);
          // An empty artist hides the whole section.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text is laid out. Done directly, it
              // could be clamped against the old content height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Runs after the text is laid out.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Starts the fetch that matches the track type: a live-stream page, an asset file, or a
      // remote file. Each task reports back through a callback that holds this activity.
      case D_GETTING_TRACK_INFO:
        final AudioItem trackItem = gettingTrackInfoItem;

        if (trackItem != null) {

          // Live streams are fetched only when their uri is not the last one found unparsable.
          // Otherwise the stored runnable is posted instead of a network fetch.
          if (trackItem.type.isLiveStream()) {
            // The same uri as lastBadHtml skips the fetch.
            if (isNewBadHtml(trackItem.uri)) {
              gettingTrackInfoItem = trackItem;
              TrackInfoFetcher fetcher = new TrackInfoFetcher(new Audioplayer_1577710182_88a637e987DownloadListener(this, trackItem));
              trackInfoTask = fetcher;
              fetcher.execute(trackItem.uri);
            } else {
              // Posted rather than run inline, so it runs after this prepare call returns.
              handler.post(new Audioplayer_1577710182_88a637e987TrackInfoRunnable(this, trackItem));
            }
          } else {
            gettingTrackInfoItem = trackItem;
            Audioplayer_1577710182_88a637e987TrackInfoCallback trackInfoHandler = new Audioplayer_1577710182_88a637e987TrackInfoCallback(this, trackItem);
            // Assets are opened through the AssetManager with a file descriptor, while other
            // tracks go to RemoteInfoTask with their uri.
            if (trackItem.isAsset()) {
              AssetInfoTask assetTrackInfoTask = new AssetInfoTask(trackInfoHandler);
              trackInfoTask = assetTrackInfoTask;
              try {
                String trackName = trackItem.uri;
                // A missing playlist is routed into the IOException path, so it gets the same
                // cleanup and toast.
                if (playlist == null) {
                  throw new IOException("Playlist not loaded");
                }
                String folder = playlist.folder;
                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                // folder gives "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + trackName : trackName;
                assetTrackInfoTask.execute(getAssets().openFd(path));
              } catch (IOException e) {
                // Clears the task state, then posts removal of the progress dialog and an error
                // toast naming the track.
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(D_GETTING_TRACK_INFO);
                      String message = getString(R.string.error_getting_track_info_message, trackItem.title);
                      Toast.makeText(Audioplayer_1577710182_88a637e987.this, message, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              // Non-asset tracks are read by RemoteInfoTask from their uri.
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(trackItem.uri);
            }
          }
        } else {
          // With no item to fetch, the error runnable is posted instead.
          if (handler != null) {
            handler.post(new Audioplayer_1577710182_88a637e987ErrorRunnable(this));
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * True for any non-null uri that differs from the last unparsable one. A null uri gives false.
   */
  protected boolean isNewBadHtml(String sourceUrl) {
    return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
  }

  /**
   * Resumes a sound assignment after the write-settings screen. Access granted and a pending
   * request move on to the storage permission step, and a refusal drops the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings request code is handled here. All codes still reach the superclass
    // below.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both pending fields must be set, so a returned screen with nothing pending does nothing.
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        // Access was not granted, so the request is dropped.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }

    // Runs for every request code, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the permission type set in setSoundWithPermission. A grant sets that sound
   * for pendingTrackIndex, and a denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_PERMISSION_TYPE:
        // An empty result array, which the system gives when the request is interrupted, is
        // treated as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSION_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSION_TYPE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending state is cleared after every result, including unrelated request codes that were
    // passed to the superclass.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Handles the options menu. Shuffle items apply their mode but report unhandled, so the
   * superclass also sees them. Repeat items need a playlist, or they fall through to the
   * superclass too.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {

      // The go-to-current-track action only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The scroll is saved before expansion, so refreshPlaylistView restores it when the expanded
      // list arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_TYPE, ANALYTICS_ACTION_REFRESH, ANALYTICS_LABEL);
        break;
      // The repeat items go through applyRepeatMode with no toast.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // Share prefers what the service is playing. Otherwise it uses this playlist's current item.
      // With neither, it uses the default title.
      case R.id.share:
        String shareText = "";
        // The service's text is used unless it is empty or the no_track placeholder. Web links add
        // their uri after a space.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The placeholder is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Example: nothing playing and no current index leaves shareText empty, so the default
        // title is used.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      // Shuffle items apply their mode without a toast.
      case R.id.shuffle_mode_off:
        this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Left false, so the superclass also receives this item.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Stop sends the service's stop action when bound.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
    }

    // Anything unhandled goes to the superclass.
    if (!handled) {

      handled = super.onOptionsItemSelected(item);

    }

    return handled;
  }

  /**
   * Checks the submenu entries matching the current effective modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu shuffles = shuffleMode.getSubMenu();
      if (shuffles != null) {
        // The shuffle entry is off for SEQUENTIAL and on for every other mode.
        MenuItem selectedShuffle = shuffles.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedShuffle != null) {
          selectedShuffle.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeat = repeatModeItem.getSubMenu();
      if (repeat != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Defaults to the off entry unless the mode is ONE_TRACK or ALL_TRACKS.
        int menuItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem selectedRepeat = repeat.findItem(menuItemId);
        if (selectedRepeat != null) {
          selectedRepeat.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves the list scroll and the playlist's current track whenever the screen loses focus.
   */
  @Override
  public void onPause() {
    super.onPause();
    // The scroll is saved on every pause.
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Set when the activity is being kept across a configuration change. onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the first fully visible row, and the playlist's player state and current index, to this
   * activity's private preferences.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // NO_POSITION (-1), which occurs with no fully visible row, is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      // getPreferences gives a file private to this activity class, separate from the player
      // preferences.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(InstanceState.LIST_INDEX, index);
          if (playlist != null) {
            // Saved with the scroll, so the current track and state persist across visits.
            editor.putString(InstanceState.PLAYER_STATE, playlist.playerState.name());
            editor.putInt(InstanceState.CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls to the saved row. Row 0 is used when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(InstanceState.LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * For expandable playlists, catches up with work the manager finished while the screen was
   * stopped: re-expands after an expansion, reloads after a save, and does nothing for other
   * statuses.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists catch up here.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audioplayer_1577710182_88a637e987_PlaylistManager.readStatus(this);
      // An EXPANDED status triggers a fresh expansion, and the load below is skipped.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      // A SAVED status reloads the file with the one-day age limit.
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Binds both services and registers the three receivers, each only if not done yet. onStop
   * reverses every step.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is read on each start.
    streamType = PodcastPreferences.getPlayerType(this);

    // The bind uses the service's START action with player type 0. bindPending stops a second bind
    // before the connection arrives.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // bindService's result is stored, so a failed bind leaves the flag false and is retried on the
    // next start.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created once per start. onStop unregisters them and nulls the fields.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
      filter.addAction(ACTION_SET_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
      filter.addAction(PLAYLIST_NOT_LOADED);
      filter.addAction(PLAYLIST_SAVED);
      filter.addAction(PLAYLIST_EXPANDED);
      filter.addAction(PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the service connects. audioService may still be the instance from before the
    // stop, or null on first start, which gives the disabled state.
    updateControls();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync,
   * unbinds, unregisters receivers, stops the blink and drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();
    // A save already in progress is not duplicated.
    if (playlistExpandable && !Audioplayer_1577710182_88a637e987_PlaylistManager.isSaving(this)) {
      savePlaylistFile();
    }

    // Cancelling here keeps the task from touching a list or adapter after the activity stops.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even while a bind is still pending, so the binding is not left behind.
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Each receiver is unregistered and nulled, so onStart registers a fresh one.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The blink restarts from onServiceConnected when the service is bound again.
    if (blinkTimer != null) {
      // onServiceConnected restarts the blink on rebind.
      blinkTimer.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // Null out cached values
    trackTitleView = null;
    // updateControls looks these views up again.
    seekBar = null;

    // Collapses any refresh progress and clears the pending start.
    stopRefreshAnimation();

  }

  /**
   * Cancels a running track-info task and drops the service reference before the superclass tears
   * down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    // Cleared together with the task, so nothing is left pending.
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise it records the request,
   * and onCreateOptionsMenu performs it.
   */
  private void startRefreshAnimation() {
    boolean needStart;
    // Without a menu item, the request waits in the flag.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needStart = false;
    } else {
      needStart = true;
    }
    // Cleared once the animation starts, set when it had to wait.
    startProgressWhenReady = needStart;
  }

  /**
   * Collapses the action view and clears any waiting start.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Called with the fetched metadata. It clears the task state at once, then posts to the handler
   * to close the progress dialog, fill the texts and show the info dialog with its scroll reset.
   */
  private void startTrackInfoLoad(final AudioItem item, final TrackMetadata metadata) {
    // Cleared before posting, so a cancel of the progress dialog in between finds no task to
    // cancel.
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      // Posted, so dialog work runs on the handler's thread even when the caller is a background
      // task.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(D_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(D_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }

  }

  // The steps of startTrackInfoLoad, for the track-info helpers (DownloadListener .. ErrorRunnable).
  static void startTrackInfoLoad(Audioplayer_1577710182_88a637e987 activity, AudioItem item, TrackMetadata metadata) {
    // Lets the track-info helper classes reach this private method.
    activity.startTrackInfoLoad(item, metadata);
  }

  /**
   * Clears the running task and the pending item without touching the dialogs.
   */
  static void clearTrackInfoState(Audioplayer_1577710182_88a637e987 activity) {
    activity.trackInfoTask = null;
    activity.gettingTrackInfoItem = null;
  }

  /**
   * Resets the scroll offset the info dialog restores.
   */
  static void prepareTrackInfoDialog(Audioplayer_1577710182_88a637e987 activity) {
    activity.trackInfoScrollY = 0;
  }

  // Dialog 2's views are filled by onPrepareDialog, which the showDialog(2) that follows runs.
  static void updateTrackInfoViews(Audioplayer_1577710182_88a637e987 activity) {
  }

  /**
   * Fills the info dialog texts from the item and, for streams, from metadata. Artist, album and
   * year are set empty, so those sections are hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    // TrackMetadata.empty() is compared by identity. With metadata, the title is the item title,
    // two line separators and the song title. The stream block has five lines: status, current and
    // unique listeners, peak, maximum and bitrate. A status of 0 counts as offline.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String line = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + line + line + metadata.getSongTitle() : item.title;
      shoutcast = getString(metadata.status != 0
          ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
          + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line
          + getString(R.string.metadata_max_listeners, metadata.maxListeners) + line
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      // Without metadata, the plain title is used and the stream block stays empty.
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Set empty, so onPrepareDialog hides these three sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the item whether or not metadata exists.
    trackInfoDescription = item.description;
  }

  /**
   * Callbacks for one track-info fetch. Success goes to startTrackInfoLoad, a bad page is
   * remembered in lastBadHtml, errors post a toast naming the track, and finishing clears
   * trackInfoTask.
   */
  private class TrackInfoHandler {

    private AudioItem item;

    public TrackInfoHandler(AudioItem item) {
      this.item = item;
    }

    public void onSuccess(TrackMetadata metadata) {
      startTrackInfoLoad(item, metadata);
    }

    /**
     * Remembering the uri makes isNewBadHtml false for it, so the next request for that stream
     * skips the fetch.
     */
    public void onBadHtml(String sourceUrl) {
      lastBadHtml = sourceUrl;
    }

    /**
     * Posted to the handler, since it may be called off the main thread.
     */
    public void onError(final Exception e) {
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            String message = getString(R.string.error_getting_track_info_message, item.title);
            Toast.makeText(Audioplayer_1577710182_88a637e987.this, message, Toast.LENGTH_LONG).show();
          }
        });
      }
    }

    /**
     * Clears only the task. gettingTrackInfoItem is left for others to clear.
     */
    public void onFinish() {
      trackInfoTask = null;
    }
  }

  /**
   * Keys for the saved-state bundle, for the activity preferences written by saveScrollPosition,
   * and for the autoplay extra of the launching intent.
   */
  private static class InstanceState {
    public static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String LAST_BAD_HTML = "LastBad7Html";
    public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String TITLE_TEXT = "TrackInfoTitle";
    public static final String ALBUM_TEXT = "TrackInfoAlbum";
    public static final String ARTIST_TEXT = "TrackInfoArtist";
    public static final String YEAR_TEXT = "TrackInfoYear";
    public static final String SHOUTCAST_TEXT = "TrackInfoShoutcast";
    public static final String DESCRIPTION_TEXT = "TrackInfoDescription";
    public static final String SCROLL_Y = "TrackInfoScrollY";
    public static final String START_PROGRESS = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATUS_TEXT = "StatusText";
    /**
     * Read from the launching intent in onCreate, not from a bundle.
     */
    public static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * The last three keys are used in the activity's private preferences, not the bundle.
     */
    public static final String PLAYER_STATE = "playerState";
    public static final String CURRENT_TRACK = "currentTrack";
    public static final String LIST_INDEX = "listIndex";
  }

  /**
   * Loads the ad into the same container used in onCreate once the superclass signals a delayed
   * load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Handles the playlist manager's replies. New playlists are taken from the manager's static
   * current-playlist slot, given the saved modes, synced to the service and shown.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Loaded: adopt, sync, show, save the file again, and refresh the controls.
      if (PLAYLIST_LOADED.equals(action)) {
        // Computed before the field is replaced. True when the service has no list or holds the
        // old one, and false when the service is unbound.
        boolean isSamePlaylist = (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1577710182_88a637e987_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded object becomes the screen's list, with the modes resolved just above.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Keeps the service's current track selected in the new list when the service plays the
          // same list.
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIndicators();

          // The loaded list, now carrying the current modes, is written back to the file.
          savePlaylistFile();

          // The list is handed to the service again, so a service with no list, or with the old
          // one, gets the new one. audioService is non-null whenever the flag is true.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Then the controls and the blink are brought up to date.
          updateControls();

          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      } else if (PLAYLIST_NOT_LOADED.equals(action)) {

        // No usable saved file, so expansion is started.
        expandPlaylist();

      } else if (PLAYLIST_EXPANDED.equals(action)) {
        // Expanded: the same steps as loaded, except there is no save, because the manager was
        // asked to save after expanding, and no controls refresh.
        boolean isSamePlaylist = (audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audioplayer_1577710182_88a637e987_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIndicators();

          // As in the loaded case, the list is handed over only when the flag was true.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Runs even when no expanded playlist was available.
        stopRefreshAnimation();

      } else if (PLAYLIST_SAVED.equals(action)) {
        // Nothing to do once the playlist is saved
      } else if (PLAYLIST_ERROR.equals(action)) {
        // valueOf throws for a status name that is not a PlaylistStatus. A missing extra is
        // skipped.
        String statusString = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Only ERROR_EXPANDING reacts, by stopping the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }

  }

  /**
   * Reconciles the cache service's records for each track with the files on disk and with what the
   * audio service is playing. It runs on a background thread, reads the activity's fields
   * directly, and redraws the list only if something changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

    Audioplayer_1577710182_88a637e987 activity;

    @Override
    protected Object doInBackground(Object... params) {
      // The list is read once. A playlist swapped later by a receiver is not seen by this run.
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist != null && activity.audioCacheService != null) {

        // Network type is checked once per run. Queued downloads are re-enqueued only on Wi-Fi.
        boolean wifiConnected = NetworkUtils.isWifi();

        AudioService audioService = activity.audioService;
        if (audioService != null) {
          // For another list, the current item is AudioItem.empty(), and this code only compares
          // it through isSameAs.
          boolean isThisPlaylist = currentPlaylist.isSameList(audioService.getPlaylist());
          AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = currentPlaylist.size();
          // Each item is checked for cancellation, so onStop stops the loop early.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isThisItem = item.isSameAs(currentItem);

              // Sync data
              if (activity.audioCacheService.isKnown(fromUri)) {

                // Only tracks the cache service knows have records to fix.
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                // A record marked cached whose file is gone loses the flag. A DOWNLOADED record
                // without the flag gets it when its file exists, and is reset to NONE when it does
                // not.
                if (cacheItem.cached) {
                  // If we show that it is cached, validate we have an accessible file
                  if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // The flag is set when the file exists, and the record is reset to NONE when it
                  // does not.
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Taken from the record fetched above.
                CacheItem.CacheState state = cacheItem.state;

                // A record still PLAYING or STREAMING for a track that is not the service's
                // current one becomes STOPPED.
                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isThisPlaylist || !isThisItem)) {
                  // Mark items that are no longer playing as stopped
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Sync current state
              if (isThisPlaylist && isThisItem) {
                // The current track's record mirrors the service: STREAMING or PLAYING while
                // playing, PAUSED while paused. Any other service state is skipped.
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  newState = audioService.isStreaming()
                      ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  // Stopped or preparing service states leave the record and the changed flag
                  // alone.
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(fromUri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the file and flag checks run. Playback states are left as they
          // are.
          int trackCount = currentPlaylist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;

              // Sync data
              if (activity.audioCacheService.isKnown(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                // A cached record with its file still present needs no change, so the item is
                // skipped.
                if (cacheItem.cached) {
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(fromUri, false);
                } else {
                  // Only DOWNLOADED records are checked further here.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      // Returned boxed as a Boolean. onPostExecute unboxes it.
      return changed;
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Runs on the main thread and redraws only when not cancelled, something changed, and the list
     * view exists.
     */
    @Override
    protected void onPostExecute(Object isChanged) {
      Boolean changed = (Boolean) isChanged;

      // A cancelled task skips the redraw even when records changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
