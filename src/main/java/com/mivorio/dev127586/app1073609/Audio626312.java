/*
 * Shows one fixed playlist of audio tracks with transport controls and hands playback to
 * AudioService, which it binds in onStart and unbinds in onStop alongside AudioCacheService. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio626312_PlaylistManager through intents, with results coming
 * back as local broadcasts to PlaylistManagerReceiver. The playlist field and audioService are the
 * shared state: service callbacks, broadcast receivers and the cache sync task all read them and
 * reconcile the service's playlist with the activity's. Per-track context menu choices share a
 * track, fetch track info into a progress and info dialog pair, or set a ringtone, notification or
 * alarm sound through SetRingtoneService once write-settings and storage permissions are in place.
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
 * Listens for clicks on its own control buttons and receives track clicks and context menu
 * requests from PlaylistAdapter rows, so all three interfaces point back at this activity.
 */
public class Audio626312
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean sFirstInstance = true;
  /**
   * Static, so one resolver is shared by every instance; isParentReachable queries it with the
   * "material" key.
   */
  private static MivorioActivity.ParentChecker sParentResolver = new MivorioActivity.ParentChecker();
  /**
   * Item whose track info is being looked up. Context menu group 6 sets it, and it is cleared when
   * info is shown, when a lookup ends or when the progress dialog is cancelled. It is saved in the
   * instance state, and a non-null value on restore counts as an open dialog in onCreate.
   */
  AudioItem pendingItem;
  /**
   * Together with the next three flags, decides which context menu entries are added and whether a
   * chosen entry acts. All start true.
   */
  private boolean alarmEnabled = true;
  private SeekBar seekBar;
  private boolean ringtoneEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean notificationEnabled = true;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  /**
   * Colour for inactive shuffle and repeat icons until applyThemeColors derives one from the
   * toolbar theme.
   */
  private int tintColor = 0xDFFFFFFF;
  /**
   * Status bar colour from onToolbarSwatchReady, reused as the music controls background.
   */
  private int toolbarSwatchColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's own playlist. It can be replaced by the service's instance when both hold the
   * same list, or by a playlist the manager has just loaded or expanded.
   */
  private Playlist playlist;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists, so it survives
   * recreation and can be compared with the no_track placeholder.
   */
  private String statusText;
  /**
   * Track index taken from the launching intent, with -1 meaning none. It is consumed once, by
   * onServiceConnected or refreshAdapter, whichever runs with a bound service first.
   */
  private int autoPlayTrack = -1;
  /**
   * When true and no autoPlayTrack is set, the first track is started once the service is
   * available.
   */
  private boolean autoPlayPending;
  /**
   * Scroll offset of the track info dialog, read from its ScrollView on save and reapplied after
   * the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * This field and the five below hold the track info dialog texts. setTrackInfo fills them,
   * onPrepareDialog shows them, and they are saved across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the track info dialog is open; its OK button and cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * Index used with DefaultTitles; -1 until onCreate picks the default.
   */
  int parentRequestCode = -1;
  private int lastRotation = -1;
  /**
   * Request code 1, 2 or 3 of the sound being set, and the track position it applies to. Both are
   * -1 when nothing is pending, and they carry the request across the permission and settings
   * round trips.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionPosition = -1;
  /**
   * Refresh action item from the options menu, or null when the menu is not built or the playlist
   * is not expandable.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh animation was asked for; it is saved so the animation can start once the
   * menu exists.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh action. It is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  /**
   * Label for a RingtoneManager type, used in failure toasts. Any type other than ringtone, alarm
   * or notification throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  /**
   * The running track info lookup. It is cancelled in onDestroy or when the user cancels the
   * progress dialog.
   */
  TrackInfoTask metadataTask;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio626312_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
  private void requestStoragePermissionThenSet(int ringtoneType, int position) {
    // The request is stored before anything else, so both onRequestPermissionsResult and the
    // rationale dialog can find the type and position again.
    pendingPermissionType = ringtoneType;
    pendingPermissionPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // A rationale dialog is shown only when the platform asks for one. OK then requests the
      // permission, and cancel or any other button drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionType doubles as the request code, so the result arrives in
                    // onRequestPermissionsResult as 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio626312.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                    break;
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    break;
                }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
              }
          });
      } else {
        // No rationale is needed, so the permission is requested at once with the sound type as
        // request code.
        ActivityCompat.requestPermissions(Audio626312.this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    } else {
      // The permission is already held: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
      // TYPE_ALARM, and any other value does nothing.
      switch (ringtoneType) {
      case 1:
        setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      // Cleared here because no permission result callback follows this path.
      pendingPermissionType = -1;
      pendingPermissionPosition = -1;
    }
  }

  /**
   * Asks the user to allow modifying system settings. OK opens the system page for this package,
   * and onActivityResult continues with the storage permission once canWriteSettings is true.
   */
  private void requestWriteSettingsThenSet(int ringtoneType, int position) {
    pendingPermissionType = ringtoneType;
    pendingPermissionPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package URI makes the settings screen open on this app's entry.
                intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
                // Request code 50 stays apart from the permission request codes 1 to 3, so
                // onActivityResult can recognise the return.
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              default:
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
                break;
            }
          }
      },
      new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
          }
      });
  }

  /**
   * Named preferences file that holds the shuffle and repeat modes. The list position uses
   * getPreferences, a separate file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as a
   * millisecond limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.action.LOAD", null, this, Audio626312_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Applies a shuffle mode to the activity's playlist and to the service's copy, updates the icon,
   * persists the mode, and shows userMessage when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist copy = audioService != null ? audioService.getPlaylist() : null;
    if (copy != null) {
      copy.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when there is no activity playlist or its order
        // differs from the one just shuffled.
        if (playlist == null || !copy.hasSameOrder(playlist)) {
          copy.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        // Stored by enum name; readShuffleModePref turns it back with valueOf.
        prefsEditor.putString(PREF_SHUFFLE_MODE, mode.name());
        prefsEditor.commit();
      }
    }
    if (userMessage != null && userMessage.length() > 0) {
      showToast(userMessage);
    }
  }

  /**
   * SEQUENTIAL draws the shuffle icon in tintColor. SHUFFLE keeps the current drawable and tints
   * it with accentColor, so the icon is highlighted while shuffle is on.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor, and
   * ALL_TRACKS the plain repeat icon in accentColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Cancelling
   * calls cancelListener instead.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    Dialog alertDialog = builder.setMessage(rationale)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create();
    alertDialog.show();
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and a ringtone is set only on a phone. Each failed check shows
   * its own toast. On success, SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setRingtoneOrSound(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Notification and alarm sounds are allowed on any device; only the ringtone type
            // needs telephony.
            if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  private static final int DIALOG_ID_TRACK_INFO = 2;
  private static final int DIALOG_ID_PREPARING = 3;
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int. It is passed as the load
   * age limit.
   */
  private static final int LONG_REFRESH_MILLISECONDS = 24 * 60 * 60 * 1000;
  private static final String KEY_SHOW_REFRESH_ACTION = "NeedRefreshAction";

  /**
   * One Toast is created lazily and reused, its text replaced on each call. Null or empty messages
   * show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * With -1 the accent colour is the toolbar theme's primary colour, or stays unchanged if there
   * is no toolbar theme; any other value is taken as the accent directly. The tint is the theme's
   * secondary colour for that accent, falling back to the accent itself.
   */
  private void applyThemeColors(int colorToolBar) {
    int color;
    if (colorToolBar == -1) {
      int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (tbTheme != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, tbTheme));
        accentColor = color;
      }
    } else {
      accentColor = colorToolBar;
    }
    tintColor = accentColor;
    int tbTheme2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (tbTheme2 != 0) {
      tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, tbTheme2), accentColor);
    }

    // Play, pause, prev and next, the title and both time labels take the accent colour, while the
    // shuffle and repeat indicators take the tint.
    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    v = (ImageView)findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  /**
   * True from bindService until unbindService. onStart checks it so a bind still waiting to
   * connect is not issued twice.
   */
  private boolean bindRequested = false;
  /**
   * Once the service connects, this refreshes the controls, restarts the blink if the service is
   * paused on this list, reconciles the two playlists, consumes any pending auto-play, and redraws
   * the shuffle and repeat icons.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        // serviceRef.get() can yield null, which is why every use below checks audioService first.
        audioService = (AudioService)binder.serviceRef.get();
        serviceBound = true;
        updateControls();
        if (audioService != null) {
          if (isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
        if (playlist != null) {
          if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            // An empty or missing service playlist is replaced by the activity's, starting from
            // position 0 without auto-resume.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
            } else if (playlist.isSameList(svcPlaylist)) {
              playlist = svcPlaylist;
              audioService.startPosition = 0;
              audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(svcPlaylist);
              }
            }
            // A track index from the intent wins over autoPlayPending. Each is cleared after use,
            // so the auto-play happens once per launch.
            if (autoPlayTrack >= 0) {
              playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayPending = false;
            } else if (autoPlayPending) {
              playTrack(0);
              autoPlayPending = false;
            }
          }
        }
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        serviceBound = false;
      }
  };
  private boolean serviceBound = false;
  private int accentColor = 0xDFFFFFFF;
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_PENDING_ITEM = "GettingTrackInfo";
  private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * The track info dialog's content view, inflated once in onCreateDialog and later read for its
   * ScrollView position.
   */
  private View trackInfoView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean titleBlinkOn = false;
  /**
   * URL compared by differsFromLastBadHtml: a live stream with this URL skips the metadata fetch
   * and shows empty metadata. It is saved and restored with the instance state, and volatile makes
   * a write from another thread visible here.
   */
  volatile String lastBadHtml;
  private AudioService audioService;
  /**
   * Created while the activity is built, so it posts to the main thread's looper. Track info
   * results are posted through it before any dialog is touched.
   */
  private final Handler mainHandler = new Handler();
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheSyncTask cacheSyncTask;
  private CacheCallback unusedItem;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Inflates the controls stub, wires the buttons and list, restores dialog and title state, reads
   * the auto-play index, then picks how the playlist is obtained, before setting the volume
   * stream, loading the ad and applying theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio626312_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the
      // stub's.
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // The local is reused for prev, next, shuffle and repeat; all four route to onClick.
    ImageButton stopButton = (ImageButton)findViewById(R.id.prev);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    stopButton = (ImageButton)findViewById(R.id.next);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    stopButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    stopButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (parentRequestCode == -1) {
      parentRequestCode = DefaultTitles.getDefaultIndex(this);
    }
    // True when a track info dialog was open or a lookup was pending. It forces the playlist load
    // below to accept no cached age.
    boolean hadDialog = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      hadDialog = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_PENDING_ITEM);
      if (pendingItem != null) {
        hadDialog = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(KEY_SHOW_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();
    // Read only on a fresh launch, so recreation after rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
    }
    autoPlayPending = false;
    // When no load is in progress, an expandable playlist is loaded through the manager and any
    // other playlist is built here from four resource arrays. When a load is already running, its
    // broadcast delivers the result, and only the menu flags and animation are restored.
    if (!Audio626312_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio626312_track_types,
          R.array.Audio626312_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A plain start passes 86,400,000 ms; with a dialog open or pending it passes 0.
        long refreshTime = !showingTrackInfo && !hadDialog ? LONG_REFRESH_MILLISECONDS : 0L;
        loadPlaylist(refreshTime);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is given to the playlist built in expandPlaylist, so both builds describe
        // one playlist.
        builder.id = "Audio626312/playlist_13";
        Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio626312_track_files,
            R.array.Audio626312_track_titles, R.array.Audio626312_track_descriptions,
            R.array.Audio626312_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleModeOrDefault();
        trackBuilder.repeatMode = getRepeatModeOrDefault();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    } else {
      // With saved state the flags came from the bundle; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio626312_track_types,
            R.array.Audio626312_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio626312_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 derives colours from the toolbar theme; onToolbarSwatchReady calls this again with the
    // real title bar colour.
    applyThemeColors(-1);
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * The scroll offset is read live from the dialog only while it is showing; otherwise the key is
   * left out and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable(KEY_PENDING_ITEM, pendingItem);
    }
    outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS, refreshAnimating);
    outState.putBoolean(KEY_SHOW_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * The list position and the player state are stored each time the activity leaves the
   * foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For an expandable playlist, EXPANDED status triggers a fresh expansion and SAVED reloads the
   * file with a one-day age limit; other statuses leave the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio626312_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(LONG_REFRESH_MILLISECONDS);
      }
    }
  }

  /**
   * Binds the audio service with player type 0 and the cache service, registers the three local
   * receivers, then refreshes the controls. The null checks keep a repeated onStart from
   * registering a receiver twice, since onStop sets them back to null.
   */
  @Override
  public void onStart() {
    super.onStart();
    audioQuality = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The flag is set before binding so a second onStart does not bind again; the connection
      // callback sets it too.
      cacheServiceBound = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Runs even without a service, in which case the controls are reset to the no_track state.
    updateControls();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
   * both services, unregisters the receivers, and clears cached views so they are looked up again
   * on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio626312_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested counts as well, so a bind that has not yet connected is also undone.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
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
    // The blink restarts from onServiceConnected when the service is bound again.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    // The blink may have stopped with the time hidden, so the label is made visible again.
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // A null title view makes the next updateControls rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so it cannot deliver to a destroyed activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * The share item is forced into the action bar with icon, since 2 is
   * MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is kept only while needRefreshAction is set,
   * and an animation requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(mi, menu, true);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes, as read through
   * the preference-first getters.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share text comes from the service's now-playing text, plus the URL for web links. Without
   * a service track it comes from the playlist's current item, and if still empty the default
   * title is used. Repeat entries act only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio626312");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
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
        String text = shareText.length() == 0
            ? getString(R.string.listening_to, DefaultTitles.getTitle(this, parentRequestCode)) : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Anything not handled here goes to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Hands the manager a seed playlist carrying only id, source, modes and owner, passes the four
   * resource array ids and the file name, and asks it to save after expanding. PLAYLIST_EXPANDED
   * or ERROR ends the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626312_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.id = "Audio626312/playlist_13";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleModeOrDefault();
    builder.repeatMode = getRepeatModeOrDefault();
    builder.ownerClassName = getClass().getName();
    Audio626312_PlaylistManager.setLoadedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626312_track_files);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626312_track_titles);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626312_track_descriptions);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626312_track_types);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private Toast toast = null;
  private static final String PREFS_NAME = "com.mivorio.dev127586.app1073609.AudioActivity";
  /**
   * Scrolls to the index saved by saveListPosition, or to 0 when none is stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * The stored preference wins. The playlist or service modes are consulted only when getPrefs
   * returns null, and an unknown stored name makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatModeOrDefault() {
    Playlist.RepeatMode mode = readRepeatModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the scroll position. A pending auto-play is handled only while the service is known; with no
   * auto-play request it returns early.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    PlaylistAdapter adapter;
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626312);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
          // Reads as isPlaying() || (isPaused() && !samePlaylist), because && binds tighter. A
          // started service always gets the track. A paused one gets it only when it is paused on
          // another playlist.
          if (audioService.isPlaying() || audioService.isPaused() && !samePlaylist) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
          if (audioService.isPlaying() || audioService.isPaused() && !samePlaylist) {
            playTrack(0);
          }
        } else {
          return;
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Moves the activity's playlist to position, then hands the whole playlist to the service with a
   * play intent carrying the index. This happens only when the adapter has an item there and the
   * service is known.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes updateControls rewrite the title for the new track.
      trackTitleView = null;
      // Not yet bound: binding with the play intent and returning lets onServiceConnected refresh
      // the controls later.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  @Override
  protected boolean isParentReachable() {
    return sParentResolver.isReachable(this, "material");
  }

  /**
   * Stops the blink only when the time label exists, and leaves the label visible.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) there is no runtime write-settings permission, so this always returns true
    // there.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean isPhoneDevice() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE, as on devices without
    // telephony, disables ringtone setting.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private final static String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private Playlist.ShuffleMode getShuffleModeOrDefault() {
    Playlist.ShuffleMode mode = readShuffleModePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Player type, refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType audioQuality = PlayerType.STREAM;
  private Playlist.RepeatMode readRepeatModePref() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Defaults to OFF's name, so this returns null only when getPrefs does.
      String key = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(key);
    }
    return mode;
  }

  private Playlist.ShuffleMode readShuffleModePref() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Defaults to SEQUENTIAL's name; a stored name not in the enum makes valueOf throw.
      String key = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(key);
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, using 0 when RecyclerView.NO_POSITION (-1) comes back
   * because no row is fully visible. The playlist's player state name and current index are stored
   * with it.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt(PREF_LIST_INDEX, firstVisible);
          if (playlist != null) {
            prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds the same list, whatever its playback state; paused and stopped
   * count as well.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThisPlaylist = audioService != null && playlist != null
        && playlist.isSameList(audioService.getPlaylist());
    return playingThisPlaylist;
  }

  /**
   * Copies the service position into the seek bar and time label, then reposts itself every 1000
   * ms while the service is playing. It stops rescheduling once playback pauses, or when onStop
   * has cleared seekBar.
   */
  private Runnable seekProgressUpdater = new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              // A -1 position is clamped to the bar's minimum by the SeekBar, and the label shows
              // 0:00.
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(seekProgressUpdater, 1000);
            }
          }
        }
      }
  };

  /**
   * A statusBarColor of -1 leaves the controls background unchanged; the title bar colour always
   * goes to applyThemeColors.
   */
  @Override
  protected void onToolbarSwatchReady(int statusBarColor, int titlebarColor) {
    if (statusBarColor != -1) {
      toolbarSwatchColor = statusBarColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(titlebarColor);
  }

  private void setCurrentTime(String title) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(title);
    }
  }

  private void setTotalTime(String title) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(title);
    }
  }

  /**
   * On connect, selects the shared cache file, merges the older per-screen cache file into it,
   * then starts a CacheSyncTask against this activity. Both cache calls run before the task reads
   * any item state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        audioCacheService = (AudioCacheService)binder.serviceRef.get();
        cacheServiceBound = true;

        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio626312_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio626312.this;
        cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        // Clearing audioCacheService makes the context menu download actions fall back to intents
        // sent to the service.
        cacheServiceBound = false;
        unusedItem = null;
        audioCacheService = null;
      }
  };

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * statusText is recorded even when the view is missing, so instance state and the no_track
   * comparisons still see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Applies the mode to the service and the playlist, redraws the icon, persists the enum name,
   * and shows userMessage when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (userMessage != null && userMessage.length() > 0) {
      showToast(userMessage);
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when showPause is true and the
   * service holds this playlist.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    boolean hasPlayed = showPause && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (hasPlayed) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (hasPlayed) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static final String PLAYLIST_FILE = "Audio626312_playlist.json";

  // Remembers the request when the refresh menu item does not exist yet.
  private void startRefreshAnimation() {
    refreshAnimating = refreshMenuItem == null;
    if (!refreshAnimating) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Collapses the refresh action view and forgets any pending request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Publishes the current playlist through the manager's static holder, then starts the SAVE
   * action. The PLAYLIST_SAVED broadcast is received and ignored.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.action.SAVE", null, this, Audio626312_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio626312_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  final static String KEY_FROM_NOTIFICATION = "fromNotification";
  /**
   * Three states: the service is on this list with a track (bar enabled, times filled, updater
   * started), on this list with no track (bar at 0), or anything else (controls reset to no_track
   * and the list redrawn). The seek listener is attached again on each call while on this list.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null) {
        if (isPlayingThisPlaylist()) {
          seekBar.setEnabled(true);
          if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // The title is replaced only when no view is cached, no text is set or the placeholder
            // shows, so an error message set by the receiver stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String timeString;
            if (position != -1) {
              seekBar.setProgress(position);
              timeString = TimeFormatter.format(position);
            } else {
              timeString = "0:00";
              seekBar.setProgress(0);
            }
            setCurrentTime(timeString);
            // Duration -1 shows 0:00; otherwise, for example, 185000 ms is formatted by
            // TimeFormatter.
            duration = audioService.getDuration();
            if (duration != -1) {
              timeString = TimeFormatter.format(duration);
            } else {
              timeString = "0:00";
            }
            setTotalTime(timeString);
            if (audioService.isPlaying()) {
              seekBar.postDelayed(seekProgressUpdater, 1000);
            }
          } else {
            seekBar.setProgress(0);
          }

          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service holds this list. Progress set
                // by code does not loop back into seekTo.
                if (fromUser) {
                  if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                      audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                  }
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
        } else {
          seekBar.setEnabled(false);
          seekBar.setProgress(0);
          updatePlayPauseButtons(false);
          setCurrentTime("0:00");
          setTotalTime("0:00");
          setTrackTitle(getString(R.string.no_track));
          stopTitleBlink();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Each BlinkTimer tick toggles the current time label between visible and invisible, which makes
   * the time blink while paused.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
          titleBlinkOn = !titleBlinkOn;
        }
      }
  });

  /**
   * True only with a bound cache service, a non-empty name, and a file at the path the service
   * gives for it.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null URL yields false, so such a live stream also skips the fetch and shows empty metadata.
   */
  private boolean differsFromLastBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * With metadata, a song title is appended after a blank line; for example, item "Morning Show"
   * and song "Tune" give "Morning Show", an empty line, then "Tune". Status 0 reads offline and
   * any other value online. Artist, album and year are blanked, so those dialog sections stay
   * hidden.
   */
  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    // Metadata that is null, or the very object returned by TrackMetadata.empty(), counts as
    // none. The dialog then shows only the item's title and description.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
              metadata.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
   * the fields, resets the scroll offset and shows the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    metadataTask = null;
    pendingItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_ID_PREPARING);
            setTrackInfo(item, metadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_ID_TRACK_INFO);
            differsFromLastBadHtml(item.uri);
          }
      });
    }
  }

  /**
   * Package-level static entry point that forwards to the private showTrackInfo.
   */
  static void showTrackInfoFor(Audio626312 activity, AudioItem item, TrackMetadata metadata) {
    activity.showTrackInfo(item, metadata);
  }

  // The lookup has ended: a cancel of the progress dialog has nothing left to stop.
  static void hideTrackInfoProgress(Audio626312 activity) {
    activity.metadataTask = null;
    activity.pendingItem = null;
  }

  // The dialog's views are filled from the fields in onPrepareDialog, which showDialog calls.
  static void refreshTrackInfoView(Audio626312 activity) {
  }

  // A new track's info opens at its top.
  static void prepareTrackInfo(Audio626312 activity) {
    activity.trackInfoScrollY = 0;
  }

  // Brings the service's playlist in line with a freshly loaded playlist.
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.checkConsistency();
        // When the service already holds a playlist equal to the activity's, no index is searched;
        // only the player state is copied.
        if (!audioPlaylist.isEqualTo((Object)playlist)) {
          if (!audioPlaylist.isSameList(loadedPlaylist)) {
            return;
          }
          // The service's own current index is trusted only while that slot of the loaded list holds the
          // service's current item. Otherwise the item is looked up in the loaded playlist, first
          // as an item and then by its URL. If neither lookup finds it, the result is -1 and the
          // loaded playlist's index stays as it is.
          int syncIndex = audioPlaylist.getCurrentIndex();
          // For example, service index 4 with the same item at loaded slot 4 keeps 4. If the list
          // was reordered and the item now sits at 7, indexOf finds 7.
          if (syncIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(syncIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              syncIndex = loadedPlaylist.indexOf(audioItem);
              if (syncIndex == -1) {
                syncIndex = loadedPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              syncIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(syncIndex)) {
            loadedPlaylist.setCurrentIndex(syncIndex);
          }
        }
        // Copying the state lets rows drawn from the loaded playlist show whether it is playing or
        // paused.
        loadedPlaylist.playerState = audioService.getState();
      }
      // A service with no playlist receives the loaded one here as well.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio626312");
  }

  /**
   * The group id encodes the action and the item id the row position: 6 for track info, 1 for
   * ringtone (phones only), 2 for notification, 3 for alarm and 4 for share. Groups 1 to 3 double
   * as the permission request codes.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen resumes the pending sound request only if
    // permission was granted and a request is still stored; otherwise the request is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
          requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionPosition);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * An empty or denied result sets nothing. The pending state is cleared afterwards in every case,
   * including codes passed on to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionPosition = -1;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays the playlist's current index, or 0 without a playlist, always with player type
          // 0.
          intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio626312");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While the service holds this list the step goes to the service. Otherwise only the
        // activity's index moves and the list is redrawn, so the next play starts there.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        // Toggles between sequential and shuffle, announcing the new state in a toast.
        if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, naming the new mode in a
        // toast.
        switch (getRepeatModeOrDefault()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no row position, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Showing the progress dialog is what starts the lookup: onPrepareDialog reads pendingItem and
    // launches the task.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          pendingItem = selected;
          showDialog(DIALOG_ID_PREPARING);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Without write-settings access the user goes to the settings screen first; the storage
          // permission and the actual setting follow.
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, itemId);
          } else {
            requestWriteSettingsThenSet(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, itemId);
          } else {
            requestWriteSettingsThenSet(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, itemId);
          } else {
            requestWriteSettingsThenSet(3, itemId);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String shareText = buildNowPlayingText(selected);
              String text = shareText.length() == 0
                  ? getString(R.string.listening_to, DefaultTitles.getTitle(this, parentRequestCode)) : shareText;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
      // Starts a download that plays the track on completion, through a PendingIntent to
      // AudioService carrying index, playlist id, manager prefix, title and a wrapped load intent.
      // Only downloadable, non-live items qualify.
      case 11:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator.next().
            // PendingIntents that differ only in their extras would otherwise be treated as one
            // and keep the first one's extras.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX",
                Audio626312_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", title);
            }
            Intent loadIntent = Audio626312_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            playIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent starts it
              // with the same autoplay PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(selected.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Audio", "Play", "Audio626312");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
      case 12:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.enqueueDownload(selected.uri);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
          }
        }
        break;
      // Both groups play the row's track.
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio626312");
        break;
      case 16:
        // Pause and stop act only when the row is the current track of the list the service holds.
        if (audioService != null && playlist != null
            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        // For the current track on this list, playback seeks back to 0 and the cached size resets.
        // For any other row only the size resets, and only with a bound cache service; the list is
        // redrawn if anything changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getItemKey(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file through the bound service, or with a DELETE intent when unbound.
      case 19:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(selected.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * The activity keeps each created dialog until removeDialog. The progress dialog is removed
   * after every lookup, so a fresh one is built next time, while the info dialog is reused and
   * refilled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_ID_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
        }).create();
        break;
      case DIALOG_ID_PREPARING: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling acts only while a lookup runs; the task is cancelled and the dialog
        // discarded.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                removeDialog(DIALOG_ID_PREPARING);
              }
            }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. Each info section is shown with its text when that text is non-empty
   * and hidden otherwise, and an empty title falls back to track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_ID_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting waits until the dialog has laid out its content, so the saved offset can
              // be applied; this happens only when a description is shown.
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_ID_PREPARING) {
      // Picks the lookup by item type: a live stream uses TrackInfoFetcher unless its URL matches
      // lastBadHtml, an asset is read through an AssetFileDescriptor, and anything else goes to
      // RemoteInfoTask with its URI.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (differsFromLastBadHtml(item.uri)) {
            pendingItem = item;
            TrackInfoFetcher.LoadListener metadataListener = new Audio626312DownloadListener(this, item);
            TrackInfoFetcher task = new TrackInfoFetcher(metadataListener);
            metadataTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackMetadata.empty());
          return;
        }
        pendingItem = item;
        TrackInfoCallback tagListener = new Audio626312TrackInfoCallback(this, item);
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(tagListener);
          metadataTask = task;
          try {
            String url = item.uri;
            if (playlist == null) {
              throw new IOException("Playlist not loaded");
            }
            String folder = playlist.folder;
            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
            // folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Audio626312TrackInfoRunnable(this, item));
            }
            return;
          }
        }
        RemoteInfoTask task = new RemoteInfoTask(tagListener);
        metadataTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // Without a pending item there is nothing to look up, so the progress dialog is removed
      // and the user is told.
      if (mainHandler != null) {
        mainHandler.post(new Audio626312ErrorRunnable(this));
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Without a title the URI is used, or an empty string. With a title, any album, artist and year
   * follow in parentheses; for example "Song" with album "Live" and artist "Band" gives "Song
   * (Live, Band)". A web link then gets its URI appended, and the result is wrapped in the
   * listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = null;
    if (item != null) {
      title = item.title;
      if (title == null || title.length() <= 0) {
        title = item.uri;
        if (title == null || title.length() <= 0) {
          title = "";
        } else {
          title = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          title = title + " (";
          if (haveAlbum) {
            title = title + album;
            if (haveArtist) {
              title = title + ", " + artist;
            }
            if (haveYear) {
              title = title + ", " + year;
            }
          } else if (haveArtist) {
            title = title + artist;
            if (haveYear) {
              title = title + ", " + year;
            }
          } else if (haveYear) {
            title = title + year;
          }
          title = title + ")";
        }
        if (item.isWebLink()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
      }
    } else {
      title = "";
    }
    title = getString(R.string.listening_to, title);
    return title;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Our custom receiver
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service holds this activity's playlist, so another
     * screen's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
        String jsonState = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
        intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
        // The state extra is an enum name; a name outside PlaybackState makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(jsonState)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // While preparing, the pause button shows and the time resets to 0:00.
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();

            // A stopped service blanks the title unless the placeholder is already showing.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            // Paused shows the play button and starts blinking the time label.
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }

        // Force adapter to update
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Seek position in milliseconds; a missing extra counts as 0.
          int seekPos = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
        return;
      }

      if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the placeholder. A non-empty text while the service is stopped and
        // a real title is showing blanks the title instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
        return;
      }

      if ("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
        // The error message replaces the title; a missing message changes nothing.
        if (msg != null) {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Receives both ringtone outcomes and takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Computed before the playlist is replaced: true when the service has no list or holds the
      // same list as the activity's current one.
      boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
      if ("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The preferred modes are captured first, so the loaded file's own modes are overridden by
        // them.
        Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
        Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
        Playlist loadedPlaylist = Audio626312_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleModeOrDefault());
          updateRepeatIcon(getRepeatModeOrDefault());
          // A loaded playlist is saved back at once. The expanded branch below does not save it
          // here, because expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file to load, so the playlist is expanded from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        Playlist.RepeatMode savedRepeatMode = getRepeatModeOrDefault();
        Playlist.ShuffleMode savedShuffleMode = getShuffleModeOrDefault();
        Playlist loadedPlaylist = Audio626312_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleModeOrDefault());
          updateRepeatIcon(getRepeatModeOrDefault());

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The animation stops whether or not an expanded playlist was delivered.
        stopRefreshAnimation();
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audio626312.PlaylistManager.broadcast.ERROR".equals(action)) {
        String jsonStatus = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
        if (jsonStatus != null) {
          // Only ERROR_EXPANDING stops the animation. A status name outside PlaylistStatus makes
          // valueOf throw.
          PlaylistStatus loadStatus = PlaylistStatus.valueOf(jsonStatus);
          switch (loadStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles cache entries with the playlist in the background. The playlist is captured in
   * onPreExecute on the main thread, doInBackground updates the cache service, and onPostExecute
   * redraws the list if anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio626312 activity;
    private Playlist syncPlaylist;

    @Override
    protected final void onPreExecute() {
      syncPlaylist = activity.playlist;
    }

    @Override
    protected final Object doInBackground(Object[] items) {
      boolean changeMade = false;

      if (syncPlaylist != null && activity.audioCacheService != null) {
        // Connectivity is read once per run and applies to every item.
        boolean isConnected = NetworkUtils.isConnected();

        AudioService audioService = activity.audioService;
        if (audioService != null) {
          boolean isPlayingThis = syncPlaylist.isSameList(audioService.getPlaylist());
          // When the service plays another list, items are compared against an empty item, so no
          // row is treated as current.
          final AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
          int size = syncPlaylist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = syncPlaylist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.isKnown(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A flagged item keeps its flag only with its cached file present.
                if (cacheItem.cached) {
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changeMade = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changeMade = true;
                }
                CacheItem.CacheState itemState = cacheItem.state;
                // Queued items are handed back to the downloader only while connected, and only if
                // downloadable and not a live stream.
                if (isConnected && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.enqueueDownload(item.uri);
                  }
                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingThis || !isCurrent) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changeMade = true;
                  }
                }
              }
              // The current item's status comes from the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused, and unchanged otherwise.
              if (isPlayingThis && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changeMade = true;
                } else if (audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changeMade = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file and flag checks run; play statuses are left as they
          // are.
          int size = syncPlaylist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }
            final AudioItem item = syncPlaylist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (activity.audioCacheService.isKnown(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changeMade = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changeMade = true;
                }
              }
            }
          }
        }
      }

      return changeMade;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changeMade) {
      // A cancelled run or one with no changes leaves the list as drawn.
      if (!isCancelled() && ((Boolean)changeMade).booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
