/*
 * Shows a playlist of audio tracks, controls playback through a bound AudioService, and keeps
 * per-track download state in step with a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or loaded and expanded by the companion PlaylistManager service.
 * That service answers with local broadcasts, and PlaylistManagerReceiver installs the new list
 * and passes it to the player through syncServicePlaylist. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it, so every service call is guarded
 * against a null reference. Track rows offer a context menu to set a ringtone, notification or
 * alarm sound after write-settings and storage permission checks, to share the title, or to fetch
 * track info shown in managed dialogs.
 */
package com.mivorio.dev127586.app1073609;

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

public class Audioplayer_1577709440_5a779ebba9 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
   private static boolean sFirstRun = true;
   /**
    * One checker is shared by every instance of this activity; isParentReachable asks it whether
    * the parent screen can be reached for the "material" style.
    */
   private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();
   /**
    * Last text passed to setTrackTitleText. It is saved in the instance state, and several places
    * compare it with the no_track string to decide whether a new title may overwrite what is
    * shown.
    */
   private String statusText;
   /**
    * -1 means not chosen yet; onCreate replaces it with DefaultTitles.getDefaultIndex, and the
    * share paths use it to pick a default title when no track text is available.
    */
   int playlistTheme = -1;
   /**
    * Set in onCreateOptionsMenu only while needRefreshAction is true; otherwise it is null, and
    * showProgressAction falls back to remembering the request in progressActive.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
    * checks it and expands the action view once the item is inflated.
    */
   private boolean progressActive;
   private boolean needRefreshAction;
   /**
    * True when the track resources need expanding, so the playlist goes through PlaylistManager
    * load, expand and save; false when onCreate builds the list directly.
    */
   private boolean playlistExpandable;
   protected LinearLayoutManager layoutManager;
   /**
    * Holds the requested action (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
    * the system settings screen or a runtime request is pending; -1 means nothing is pending.
    */
   private int pendingPermissionRequest = -1;
   /**
    * Despite the name, this holds the track index passed from onContextItemSelected; it is paired
    * with pendingPermissionRequest and reset to -1 with it.
    */
   private int pendingRingtoneType = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioService audioService;
   /**
    * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
    * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
    * that has not arrived yet.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * The list the rows show. It can be replaced by the PlaylistManager result or, in
    * onServiceConnected, by the service's own list when both describe the same tracks, so the two
    * then share one object.
    */
   private Playlist playlist;
   private boolean autoPlayPending;
   /**
    * Track to start once both the playlist and the service are ready. It is read from the
    * launching intent only on a fresh start, and reset to -1 after it has been used.
    */
   private int autoPlayTrack = -1;
   /**
    * These switches decide which entries onCreateTrackContextMenu adds and which of them
    * onContextItemSelected acts on; keepScreenOnFlag, by its code, only decides whether the share
    * action stays in the options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean keepScreenOnFlag = true;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * The trackInfo strings are the values dialog 2 shows. setTrackInfoFields writes them, and they
    * are saved and restored with the instance state so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while progress dialog 3 is up; it is parcelled into the
    * instance state so the fetch can restart, and cleared when the fetch ends or is cancelled.
    */
   AudioItem pendingTrackItem;
   int trackInfoScrollY;
   boolean showingTrackInfo;
   TrackInfoTask infoTask;
   /**
    * Compared by isNewHtml with a live-stream uri to choose between starting a fetch and posting
    * the stored-result runnable; saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   private int toolbarSwatchColor;
   private int displayRotation = -1;
   /**
    * Created with the no-argument constructor while the activity is built, so it posts to the main
    * thread; task callbacks use it to touch dialogs and views.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Builds the share text for one item: the title, with any album, artist and year in
    * parentheses, plus the uri for web links, all wrapped by the listening_to format. A null item
    * goes through the format with an empty string.
    */
   private String buildListeningText(AudioItem item) {
      String listeningTo = "";
      if (item != null) {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;
            boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0 ? true : false;
            boolean showArtist = trackArtist != null && trackArtist.length() > 0 ? true : false;
            boolean showYear = trackYear != null && trackYear.length() > 0 ? true : false;
            // Parentheses appear only when at least one detail is present; a title with no album,
            // artist or year is used bare.
            if (showAlbum || showArtist || showYear) {
               String details = trackTitle + " (";
               // Details are joined in album, artist, year order with ", ". For example title
               // "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; with only an
               // artist "B" it gives "Song (B)".
               if (showAlbum) {
                  details = details + trackAlbum;
                  if (showArtist) {
                     details = details + ", " + trackArtist;
                  }

                  if (showYear) {
                     details = details + ", " + trackYear;
                  }
               } else if (showArtist) {
                  details = details + trackArtist;
                  if (showYear) {
                     details = details + ", " + trackYear;
                  }
               } else if (showYear) {
                  details = details + trackYear;
               }

               trackTitle = details + ")";
            }

            listeningTo = trackTitle;
            // For web links the uri is appended after a space even when a title exists, giving for
            // example "Song (B) " followed by the uri.
            if (item.isWebLink()) {
               if (listeningTo.length() > 0) {
                  listeningTo = listeningTo + " ";
               }

               listeningTo = listeningTo + item.uri;
            }
         } else {
            // With no title the details are ignored and the uri alone is used; a null or empty uri
            // leaves the text empty before formatting.
            String trackUri = item.uri;
            if (trackUri != null && trackUri.length() > 0) {
               listeningTo = item.uri;
            }
         }
      }

      listeningTo = this.getString(R.string.listening_to, new Object[]{listeningTo});
      return listeningTo;
   }

   /**
    * Row taps start the tapped track; a negative index is ignored, so nothing plays and nothing is
    * logged.
    */
   @Override
   public final void onTrackClick(int index) {
      if (index >= 0) {
         this.playTrackAt(index);
         this.logAnalyticsEvent("Audio", "Play");
      }
   }

   /**
    * Each entry's item id is the track index and its group number picks the action;
    * onContextItemSelected reads both back. Track info is offered only when the item exists, and
    * the ringtone entry also needs phone hardware.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem clickedItem = this.playlist.getItem(index);
         if (clickedItem != null) {
            menu.setHeaderTitle(clickedItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasPhoneHardware()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   /**
    * An item id of -1 does not stand for a track, so it goes to super. Any group handled below
    * returns true; unknown groups fall to super through the switch default.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int clickedItemIndex = item.getItemId();
      if (clickedItemIndex != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            Intent intent;
            switch(groupId) {
            // Sound groups 1 to 3 first check the write-settings permission, then
            // requestRingtoneWithPermission checks storage permission. The second argument is the
            // track index, which ends up in pendingRingtoneType.
            case 1:
               if (this.ringtoneEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtoneWithPermission(1, clickedItemIndex);
                  } else {
                     this.requestWriteSettingsPermission(1, clickedItemIndex);
                  }
               }
               break;
            case 2:
               if (this.notificationSoundEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtoneWithPermission(2, clickedItemIndex);
                  } else {
                     this.requestWriteSettingsPermission(2, clickedItemIndex);
                  }
               }
               break;
            case 3:
               if (this.alarmSoundEnabled) {
                  if (this.canWriteSettings()) {
                     this.requestRingtoneWithPermission(3, clickedItemIndex);
                  } else {
                     this.requestWriteSettingsPermission(3, clickedItemIndex);
                  }
               }
               break;
            // The share text comes from buildListeningText; if it is empty the listening_to format
            // is filled with the default title for playlistTheme. No intent is sent when the
            // playlist or the item is missing.
            case 4:
               if (this.shareEnabled) {
                  intent = null;
                  if (this.playlist != null) {
                     AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
                     if (clickedItem != null) {
                        String listeningText = this.buildListeningText(clickedItem);
                        if (listeningText.length() == 0) {
                           listeningText = this.getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.playlistTheme)});
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            // Group 11 downloads a track and plays it when done. A PLAY intent for AudioService
            // carrying the index, list id and a nested playlist-load intent is wrapped in a
            // PendingIntent and handed to the cache download; live streams and non-downloadable
            // items are skipped.
            case 11:
               if (this.playlist != null) {
                  AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
                  if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                     int pendingActionId = IdGenerator.next();
                     Playlist currentPlaylist = this.playlist;
                     String trackTitle = clickedItem.title;
                     Intent autoplayIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.PLAY", (Uri)null, this, AudioService.class);
                     autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", clickedItemIndex);
                     autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_ID", currentPlaylist.id);
                     }

                     autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577709440_5a779ebba9_PlaylistManager.getIntentPrefix());
                     if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.TITLE", trackTitle);
                     }

                     Intent playlistLoadIntent = Audioplayer_1577709440_5a779ebba9_PlaylistManager.createLoadIntent(this, "Audioplayer_1577709440_5a779ebba9_playlist.json");
                     // Each PendingIntent takes its request code from IdGenerator.next(), and
                     // getService with flags 0 builds a separate PendingIntent for each distinct
                     // request code.
                     autoplayIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                     PendingIntent pendingAction = PendingIntent.getService(this, pendingActionId, autoplayIntent, 0);
                     if (pendingAction != null) {
                        // With the cache service bound, the download is started directly;
                        // otherwise a DOWNLOAD intent with the same autoplay PendingIntent starts
                        // the service, which gets the work either way.
                        if (this.audioCacheService != null) {
                           this.audioCacheService.startDownload(clickedItem.uri, false, true, pendingAction);
                        } else {
                           intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
                           intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", true);
                           intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY_INTENT", pendingAction);
                           this.startService(intent);
                        }

                        this.logAnalyticsEvent("Audio", "Play");
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Group 12 only queues the download, with AUTOPLAY false on the unbound path; the same
            // downloadable, non-live checks apply.
            case 12:
               if (this.playlist != null) {
                  AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
                  if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(clickedItem.uri);
                     } else {
                        intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
                        intent.putExtra("com.mivorio.dev127586.app1073609.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            // Cancelling needs a bound cache service; unlike groups 11, 12 and 19 there is no
            // intent to fall back on when it is unbound.
            case 13:
               if (this.playlist != null && this.audioCacheService != null) {
                  AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
                  if (clickedItem != null) {
                     this.audioCacheService.cancelDownload(clickedItem.uri);
                  }
               }
               break;
            // Groups 14 and 15 behave like tapping the row: the track plays from the start.
            case 14:
            case 15:
               this.playTrackAt(clickedItemIndex);
               this.logAnalyticsEvent("Audio", "Play");
               break;
            // Groups 16 (pause) and 17 (stop) act only when the row is the current track of the
            // playlist the service is playing. startPosition is zeroed and position restore is
            // turned off, so no resume point is kept.
            case 16:
               if (this.audioService != null && this.playlist != null && this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(clickedItemIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null && this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(clickedItemIndex)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                  this.startService(intent);
               }
               break;
            // Group 18 rewinds to 0 when the row is the track being played from this list, and in
            // every case with a bound cache service resets the cached size for the item key to 0.
            // The rows are redrawn only if something changed.
            case 18:
               boolean changed = false;
               if (this.audioService != null && this.playlist != null) {
                  if (this.isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(clickedItemIndex)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemKey(clickedItemIndex), 0);
                     }

                     changed = true;
                  } else if (this.audioCacheService != null) {
                     this.audioCacheService.setItemSize(this.playlist.getItemKey(clickedItemIndex), 0);
                     changed = true;
                  }

                  if (changed) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Group 19 deletes the cached file, directly when the cache service is bound,
            // otherwise by starting it with a DELETE intent for the same uri.
            case 19:
               if (this.playlist != null) {
                  AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
                  if (clickedItem != null) {
                     if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(clickedItem.uri);
                     } else {
                        intent = new Intent("com.mivorio.dev127586.app1073609.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev127586.app1073609.extra.FROM_URI", clickedItem.uri);
                        this.startService(intent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
            }
         } else if (this.playlist != null) {
            AudioItem clickedItem = this.playlist.getItem(clickedItemIndex);
            if (clickedItem != null) {
               this.pendingTrackItem = clickedItem;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * The share action is pinned to the bar (SHOW_AS_ACTION_ALWAYS is 2) only when keepScreenOnFlag
    * is set, and removed otherwise. The refresh item is kept only while a refresh is possible, and
    * a spinner asked for earlier is shown now that the item exists.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      MenuItem shareItem;
      if (this.keepScreenOnFlag) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(2);
         }

         if (shareItem != null) {
            shareItem.setShowAsAction(2);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressActive) {
            this.showProgressAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Shuffle items leave result false, so super also sees them; repeat items count as handled only
    * when a playlist exists. The goto_current_track item only shows the no_current_track toast.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         result = true;
         break;
      case R.id.refresh:
         // The scroll position is saved before the list is rebuilt, so restoreListPosition can
         // bring it back when the expanded list arrives; the spinner runs until PLAYLIST_EXPANDED
         // or an ERROR_EXPANDING status.
         this.saveListPosition();
         this.expandPlaylist();
         this.logAnalyticsEvent("Audio", "Refresh");
         result = true;
         break;
      case R.id.share:
         // Share text comes from the service when it has a track, skipping the no_track
         // placeholder and appending the uri for web links. Without a service track, the
         // playlist's current item is used, and if all else is empty the default title for
         // playlistTheme.
         String title = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               title = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentTrack = this.audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.isWebLink()) {
               if (title.length() > 0) {
                  title = title + " ";
               }

               title = title + currentTrack.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem track = this.playlist.getCurrentItem();
            title = this.buildListeningText(track);
         }

         if (title.length() == 0) {
            title = this.getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.playlistTheme)});
         }

         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, title);
         this.startActivity(sendIntent);
         result = true;
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            result = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            result = true;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            result = true;
         }
         break;
      case R.id.stop:
         if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(intent);
         }

         result = true;
      }

      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Checks the radio entries that match the effective modes. The shuffleModeItem variable is
    * reused for the repeat menu; any repeat mode other than ONE_TRACK or ALL_TRACKS checks
    * repeat_mode_off.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
         if (shuffleSubMenu != null) {
            MenuItem submenuItem = shuffleSubMenu.findItem(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (submenuItem != null) {
               submenuItem.setChecked(true);
            }
         }
      }

      shuffleModeItem = menu.findItem(R.id.repeat_mode);
      if (shuffleModeItem != null) {
         SubMenu repeatSubMenu = shuffleModeItem.getSubMenu();
         if (repeatSubMenu != null) {
            int id = R.id.repeat_mode_off;
            switch(this.getEffectiveRepeatMode()) {
            case ONE_TRACK:
               id = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               id = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            shuffleModeItem = repeatSubMenu.findItem(id);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Before API 23 (M) there is no write-settings runtime permission, so the answer is always true
    * there.
    */
   private boolean canWriteSettings() {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }

   /**
    * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE (0); a missing
    * manager is treated as a phone.
    */
   private boolean hasPhoneHardware() {
      TelephonyManager pm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      boolean result = pm == null || pm.getPhoneType() != 0;
      return result;
   }

   /**
    * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
    * storage is mounted read-write.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Stores both pending values, then asks for consent. OK (-1, BUTTON_POSITIVE) opens the system
    * write-settings screen for this package with request code 50, which onActivityResult handles;
    * cancel (-2), dismissal or any other button clears both pending values.
    */
   private void requestWriteSettingsPermission(int actionId, int ringtoneType) {
      this.pendingPermissionRequest = actionId;
      this.pendingRingtoneType = ringtoneType;
      String prompt = this.getString(R.string.write_settings_permission_request);
      this.showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
               Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
               break;
            case -1:
               String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
               Intent intent = new Intent(action);
               intent.setData(Uri.parse("package:com.mivorio.dev127586.app1073609"));
               Audioplayer_1577709440_5a779ebba9.this.startActivityForResult(intent, 50);
               break;
            default:
               Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
               Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
            Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
         }
      });
   }

   /**
    * Second step of setting a sound. When storage write permission is granted it acts at once;
    * otherwise it shows a rationale dialog when Android asks for one, or requests the permission
    * directly with the action id as the request code so onRequestPermissionsResult can map it
    * back.
    */
   private void requestRingtoneWithPermission(int actionId, int ringtoneType) {
      this.pendingPermissionRequest = actionId;
      this.pendingRingtoneType = ringtoneType;
      boolean hasPermissions = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
      if (!hasPermissions) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String prompt = this.getString(R.string.file_save_permission_request);
            this.showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case -2:
                     Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
                     Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
                     break;
                  case -1:
                     // The request code is read from the pending field, which still holds actionId
                     // because this listener only runs after the values above were stored.
                     ActivityCompat.requestPermissions(Audioplayer_1577709440_5a779ebba9.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest);
                     break;
                  default:
                     Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
                     Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  Audioplayer_1577709440_5a779ebba9.this.pendingPermissionRequest = -1;
                  Audioplayer_1577709440_5a779ebba9.this.pendingRingtoneType = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, actionId);
         }
      } else {
         // Action ids map to sound types 1, 2 and 4, for example action 3 (alarm) with track 5
         // gives setAsSound(5, 4). Both pending values are cleared, as this path needs no further
         // callback.
         switch(actionId) {
         case 1:
            this.setAsSound(ringtoneType, 1);
            break;
         case 2:
            this.setAsSound(ringtoneType, 2);
            break;
         case 3:
            this.setAsSound(ringtoneType, 4);
         }

         this.pendingPermissionRequest = -1;
         this.pendingRingtoneType = -1;
      }

   }

   /**
    * One click listener serves both buttons and tells them apart by the which argument; back or
    * outside touches go to the cancel listener instead.
    */
   private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog dialog = (new AlertDialog.Builder(this)).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
      dialog.show();
   }

   /**
    * Request codes 1 to 3 come from requestRingtoneWithPermission; grantResults[0] equal to 0 is
    * PERMISSION_GRANTED. An empty result, which comes when the request is interrupted, plays
    * nothing. The pending values are cleared for every request code, including those passed to
    * super.
    */
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingRingtoneType, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingRingtoneType, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsSound(this.pendingRingtoneType, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingRingtoneType = -1;
   }

   /**
    * Request code 50 is the return from the write-settings screen. If writing is now allowed the
    * flow resumes at the storage permission step with the saved values, provided both are still
    * set; a refusal clears them.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
               this.requestRingtoneWithPermission(this.pendingPermissionRequest, this.pendingRingtoneType);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
    * for ringtones (type 1) phone hardware. The work is done by SetRingtoneService, which gets the
    * item, the playlist folder and the sound type, and reports back by local broadcast.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if (isExternalStorageMounted()) {
         if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem trackItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (trackItem == null) {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (trackItem.type.isLiveStream()) {
               String setAsLabel = this.getSoundTypeLabel(soundType);
               String reason = this.getString(R.string.unable_to_set_live_stream, new Object[]{setAsLabel});
               Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
            } else if (!this.hasPhoneHardware() && soundType == 1) {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
               Intent settings = new Intent(this, SetRingtoneService.class);
               settings.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_ITEM", trackItem);
               settings.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               settings.putExtra("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(settings);
            }
         }
      } else {
         String setAsLabel = this.getSoundTypeLabel(soundType);
         String reason = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{setAsLabel});
         Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The event is logged under the class name; the two lookups before it have results that are not
    * kept.
    */
   private void logAnalyticsEvent(String eventType, String eventAction) {
      getAnalyticsEventName();
      this.getActivityTitleForAnalytics();
      Analytics.logEvent(eventType, eventAction, "Audioplayer_1577709440_5a779ebba9");
   }

   /**
    * Lower-cases the prefix, so the result is "audio_event".
    */
   private static String getAnalyticsEventName() {
      String logTypePrefix = "Audio";
      return logTypePrefix.toLowerCase() + "_event";
   }

   /**
    * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass
    * 86,400,000 ms (24 × 3,600,000, one day), and onCreate passes 0 instead when track info is
    * being restored.
    */
   private void startPlaylistLoad(long maxAgeMillis) {
      Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.LOAD", (Uri)null, this, Audioplayer_1577709440_5a779ebba9_PlaylistManager.class);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1577709440_5a779ebba9_playlist.json");
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(playlistIntent);
   }

   private void savePlaylist() {
      Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.SAVE", (Uri)null, this, Audioplayer_1577709440_5a779ebba9_PlaylistManager.class);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1577709440_5a779ebba9_playlist.json");
      // The list is handed over through the manager's static slot before the service starts, so
      // the SAVE action finds it.
      Audioplayer_1577709440_5a779ebba9_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(playlistIntent);
   }

   /**
    * Rebuilds the list from the track resource arrays. A skeleton playlist carrying the id,
    * current modes and owner class is placed in the manager's static slot, the resource ids go in
    * the intent, and SAVE_AFTER_EXPANDING asks for the result to be saved; the spinner shows until
    * PLAYLIST_EXPANDED or ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent playlistIntent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audioplayer_1577709440_5a779ebba9_PlaylistManager.class);
      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.id = "Audioplayer_1577709440_5a779ebba9/playlist_8";
      pe.source = Playlist.PlaylistSource.AUTOMATIC;
      pe.shuffleMode = this.getEffectiveShuffleMode();
      pe.repeatMode = this.getEffectiveRepeatMode();
      pe.ownerClassName = this.getClass().getName();
      Audioplayer_1577709440_5a779ebba9_PlaylistManager.setCurrentPlaylist(pe.build());
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577709440_5a779ebba9_track_files);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577709440_5a779ebba9_track_titles);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577709440_5a779ebba9_track_descriptions);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577709440_5a779ebba9_track_types);
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", "Audioplayer_1577709440_5a779ebba9_playlist.json");
      playlistIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(playlistIntent);
      this.showProgressAction();
   }

   /**
    * Saved preferences come first. readSavedShuffleMode only returns null when no preferences
    * object exists, so the playlist, the service and then SEQUENTIAL are fallbacks for that case.
    */
   private Playlist.ShuffleMode getEffectiveShuffleMode() {
      Playlist.ShuffleMode mode = this.readSavedShuffleMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Same chain as the shuffle mode: saved value, then playlist, then service, then OFF.
    */
   private Playlist.RepeatMode getEffectiveRepeatMode() {
      Playlist.RepeatMode mode = this.readSavedRepeatMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * A fixed file name is used, so every instance of this activity shares the saved shuffle and
    * repeat modes.
    */
   private SharedPreferences getAppPrefs() {
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev127586.app1073609.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }

   /**
    * A missing key yields SEQUENTIAL; valueOf throws IllegalArgumentException if the stored string
    * is not the name of a ShuffleMode constant.
    */
   private Playlist.ShuffleMode readSavedShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
      }

      return mode;
   }

   /**
    * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
    * throw.
    */
   private Playlist.RepeatMode readSavedRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
      }

      return mode;
   }

   /**
    * Compares the two playlists with isSameList, not by object identity; false whenever either
    * side is missing.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean result = this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
      return result;
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    * scroll position. With both the list and the service present it handles a waiting autoplay
    * request once.
    */
   private void refreshPlaylistView() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1577709440_5a779ebba9));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
               boolean playing = this.playlist.isSameList(this.audioService.getPlaylist());
               // && binds tighter than ||, so this reads stopped || (paused && not this list): a
               // paused track from this same list is left paused rather than restarted.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               // The request is dropped even when nothing was started, so a later refresh cannot
               // replay it.
               this.autoPlayTrack = -1;
            } else {
               // Returning here skips the reset below, which is harmless because autoPlayPending
               // is already false.
               if (!this.autoPlayPending) {
                  return;
               }

               boolean playing = this.playlist.isSameList(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                  this.playTrackAt(0);
               }
            }

            this.autoPlayPending = false;
         }

      }
   }

   /**
    * Selects the index, then plays only if the adapter yields an item and the service is known.
    * The service gets this playlist, starts from 0 without resuming, and receives a PLAY intent
    * with the index; binding follows if needed, otherwise the seek bar is refreshed at once.
    */
   private void playTrackAt(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      // The item is read through the adapter, so before refreshPlaylistView has installed one
      // nothing plays even though the index was set.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Clearing the cached view makes updateSeekBar rewrite the title for the new track.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
    * separate toasts; null or empty text shows nothing.
    */
   private void showStatusToast(String text) {
      if (text != null && text.length() > 0) {
         if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.statusToast != null) {
            this.statusToast.setText(text);
            this.statusToast.show();
         }
      }

   }

   /**
    * The activity list is reshuffled whenever SHUFFLE is chosen. The service copy gets the new
    * mode too, but is only reshuffled when there is no activity list or hasSameOrder reports that
    * its order differs, so a shared list is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            // commit writes synchronously, so the mode is stored before the toast and before any
            // later getEffectiveShuffleMode.
            e.putString("PLAYLIST_MODE", mode.name());
            e.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showStatusToast(message);
      }

   }

   /**
    * Mirrors setShuffleMode: service, playlist, icon and preferences are updated, and the toast
    * appears only for button presses, which pass a message, not for menu picks, which pass null.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences prefs = this.getAppPrefs();
      if (prefs != null) {
         SharedPreferences.Editor e = prefs.edit();
         if (e != null) {
            e.putString("REPEAT_MODE", mode.name());
            e.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showStatusToast(message);
      }

   }

   /**
    * Uses the activity's own preferences from getPreferences, not the shared file. When no row is
    * fully visible the -1 result is stored as 0; the player state and current index are stored too
    * when a list exists.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
               e.putInt("listIndex", firstVisiblePosition);
               if (this.playlist != null) {
                  e.putString("playerState", this.playlist.playerState.name());
                  e.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               e.commit();
            }
         }
      }

   }

   /**
    * Only the list index is read back; with nothing saved the list scrolls to row 0.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int firstVisiblePosition = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(firstVisiblePosition);
         }
      }

   }

   /**
    * Looks the seek bar up again on every call because onStop clears it. Controls are live only
    * while the service plays this playlist; otherwise everything resets to "0:00", no_track, the
    * play button and a stopped blink.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is rewritten only when the view reference was cleared, when no status
               // is stored, or when the status is the no_track text; any other text already shown
               // stays.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitleText(this.audioService.getNowPlayingText());
               }

               int currentPosition = this.audioService.getCurrentPosition();
               String currentText;
               // -1 from getCurrentPosition means no position, and is shown as progress 0 and
               // "0:00"; the total time treats a -1 duration the same way.
               if (currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  currentText = TimeFormatter.format(currentPosition);
               } else {
                  this.seekBar.setProgress(0);
                  currentText = "0:00";
               }

               this.setCurrentTimeText(currentText);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // Progress ticks by posting seekBarUpdater after 1000 ms, and it reposts itself
               // only while the service reports playing.
               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when the service plays this list; the time
                  // label follows the thumb in either case.
                  if (fromUser && Audioplayer_1577709440_5a779ebba9.this.audioService != null) {
                     if (Audioplayer_1577709440_5a779ebba9.this.isPlayingCurrentPlaylist()) {
                        Audioplayer_1577709440_5a779ebba9.this.audioService.seekTo(progress);
                     }

                     Audioplayer_1577709440_5a779ebba9.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               public void onStartTrackingTouch(SeekBar bar) {
               }

               public void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitleText(this.getString(R.string.no_track));
         this.stopTitleBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Unlike updateSeekBar this keeps a cached seek bar and only zeroes the progress and the
    * current time, leaving the total time and the title as they are.
    */
   private void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Starts the pause blink; titleBlinker's runnable flips the current-time view between visible
    * and invisible on each tick.
    */
   private void blinkCurrentTime() {
      if (this.titleBlinker != null) {
         this.titleBlinker.start();
      }
   }

   // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // When the service list already equals the activity's, index matching is skipped. A
            // different list, by isSameList, returns here, so the service keeps its own list and
            // the setPlaylist call below is not reached.
            if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
               if (!servicePlaylist.isSameList(newPlaylist)) {
                  return;
               }

               // The service's own index is kept if it points at the item being played in the new list.
               // Otherwise the item is looked up in the new list, first as an item and then by
               // uri. -1, or an index outside the list, leaves the selection as it is.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes the service's player state so rows show the right playing or
            // paused marker.
            newPlaylist.playerState = this.audioService.getState();
         }

         // A service without a playlist also gets the new list here.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Binds AudioService with a START intent, and the cache service, whose bindService result
    * becomes cacheServiceBound. Each receiver is registered with LocalBroadcastManager only if
    * none exists yet, matching the unregistration in onStop.
    */
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Both flags are checked so a bind still waiting for its connection is not requested a
      // second time.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.mivorio.dev127586.app1073609.audio.action.START", (Uri)null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
         }
      }

      // Runs before either service connects, so it usually shows the idle state;
      // onServiceConnected calls it again.
      this.updateSeekBar();
   }

   /**
    * Saves the list only when it is expandable and the manager is not already saving or expanding
    * it. The cache sync task is cancelled, both services unbound, the receivers removed and the
    * view references dropped, since onStart rebuilds them.
    */
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audioplayer_1577709440_5a779ebba9_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.refreshTask != null) {
         this.refreshTask.cancel(true);
         this.refreshTask = null;
      }

      // bindRequested alone is enough to unbind, covering a bind whose connection has not arrived
      // yet.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // The blink restarts from onServiceConnected when the service is bound again.
      if (this.titleBlinker != null) {
         this.titleBlinker.stop();
      }

      // The time view is made visible again so a stopped blink cannot leave it hidden.
      if (this.timeCurrentView != null) {
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideProgressAction();
   }

   /**
    * The pending item, track info fields, dialog flags, refresh state and status text are saved;
    * the scroll position is read from the live dialog only while it is showing.
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View v = this.trackInfoView.findViewById(R.id.scrollview);
         if (v != null) {
            this.trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   public void onResume() {
      super.onResume();
   }

   /**
    * The list position is saved on every pause. configChanging is set by
    * onRetainCustomNonConfigurationInstance and cleared here.
    */
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.configChanging = false;
   }

   /**
    * Only an expandable list is reloaded: after an expand the resources are expanded again, after
    * a save the saved file is loaded with one-day maximum age, and any other status leaves the
    * list as it is.
    */
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Audioplayer_1577709440_5a779ebba9_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   /**
    * Cancels a running info fetch and drops the service reference before the activity goes away.
    */
   public void onDestroy() {
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * statusText is recorded even when the view cannot be found, so the title survives and can be
    * compared later.
    */
   private void setTrackTitleText(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   private void setCurrentTimeText(String text) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   private void setTotalTimeText(String text) {
      if (this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }

   }

   /**
    * Maps 1, 2 and 4 to the ringtone, notification and alarm labels; the callers shown pass only
    * these, and any other value throws IllegalArgumentException.
    */
   private String getSoundTypeLabel(int ringtoneType) {
      int labelId;
      switch(ringtoneType) {
      case 1:
         labelId = R.string.ringtone;
         break;
      case 2:
         labelId = R.string.notification_sound;
         break;
      case 4:
         labelId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(labelId);
   }

   /**
    * Needs both the blinker and the time view; the view is forced visible so the blink never ends
    * in its hidden phase.
    */
   private void stopTitleBlink() {
      if (this.titleBlinker != null && this.timeCurrentView != null) {
         this.titleBlinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Reconciles cache records with files on disk and with what the player is doing, off the main
    * thread, and returns whether any record changed. The activity field must be set before
    * execute; onPostExecute redraws the rows only when something changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audioplayer_1577709440_5a779ebba9 activity;

      protected Object doInBackground(Object[] o) {
         Playlist activityPlaylist = this.activity.playlist;
         boolean dataChanged = false;
         if (activityPlaylist != null && this.activity.audioCacheService != null) {
            boolean storageReady = isExternalStorageMounted();
            boolean networkReady = NetworkUtils.isConnected();
            AudioItem item;
            int count;
            int i;
            AudioService activityService = this.activity.audioService;
            // The loop with a service also updates playing states; the loop without one only
            // checks the cache flags against the files.
            if (activityService != null) {
               // currentTrack only matters when the service plays this playlist. Otherwise
               // AudioItem.empty() is used, and playingSynced also gates every use below.
               boolean playingSynced = activityPlaylist.isSameList(activityService.getPlaylist());
               AudioItem currentTrack = playingSynced ? activityService.getCurrentItem() : AudioItem.empty();
               count = activityPlaylist.size();

               for(i = 0; i < count && !this.isCancelled(); ++i) {
                  item = activityPlaylist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean currentFile = item.isSameAs(currentTrack);
                     if (this.activity.audioCacheService.isKnown(url)) {
                        CacheItem cacheInfo = this.activity.audioCacheService.getCacheItem(url);
                        // A record flagged cached whose file is missing, or whose storage is not
                        // mounted, loses the flag. A DOWNLOADED record without the flag gains it
                        // if the file exists, and otherwise goes back to NONE.
                        if (cacheInfo.cached) {
                           if (!(storageReady && this.activity.isFileAvailable(cacheInfo.fileName))) {
                              this.activity.audioCacheService.setItemFlag(url, false);
                              dataChanged = true;
                           }
                        } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReady && this.activity.isFileAvailable(cacheInfo.fileName)) {
                              this.activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }

                           dataChanged = true;
                        }

                        // cacheInfo was read before the changes above, so the state checked here
                        // is the one the record had when the pass began.
                        CacheItem.CacheState currentStatus = cacheInfo.state;
                        // Queued items are handed to the downloader again when the network is up.
                        // A PLAYING or STREAMING mark on any track that is not the one being
                        // played from this list becomes STOPPED.
                        if (networkReady && currentStatus == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.enqueueDownload(item.uri);
                           }
                        } else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) && (!playingSynced || !currentFile)) {
                           this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                           dataChanged = true;
                        }
                     }

                     // The playing track gets STREAMING or PLAYING while the service plays, PAUSED
                     // while paused, and in any other state its record is left unchanged by the
                     // continue.
                     if (playingSynced && currentFile) {
                        CacheItem.CacheState newStatus;
                        if (activityService.isPlaying()) {
                           if (activityService.isStreaming()) {
                              newStatus = CacheItem.CacheState.STREAMING;
                           } else {
                              newStatus = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activityService.isPaused()) {
                              continue;
                           }

                           newStatus = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setItemStatus(url, newStatus);
                        dataChanged = true;
                     }
                  }
               }
            } else {
               count = activityPlaylist.size();

               // Without a service the same disk checks run, but playing marks are left alone;
               // records already consistent skip the changed flag through continue.
               for(i = 0; i < count && !this.isCancelled(); ++i) {
                  item = activityPlaylist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (this.activity.audioCacheService.isKnown(url)) {
                        CacheItem cacheInfo = this.activity.audioCacheService.getCacheItem(url);
                        if (cacheInfo.cached) {
                           if (storageReady && this.activity.isFileAvailable(cacheInfo.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setItemFlag(url, false);
                        } else {
                           if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (storageReady && this.activity.isFileAvailable(cacheInfo.fileName)) {
                              this.activity.audioCacheService.setItemFlag(url, true);
                           } else {
                              this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                           }
                        }

                        dataChanged = true;
                     }
                  }
               }
            }
         }

         return dataChanged;
      }

      /**
       * A cancelled task, or one that changed nothing, leaves the list alone.
       */
      protected void onPostExecute(Object result) {
         Boolean dataChanged = (Boolean)result;
         if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      protected void onCancelled() {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service is playing this activity's playlist. State changes
    * update the buttons, seek bar and blink, then redraw the rows; position, title and error
    * broadcasts update single views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audioplayer_1577709440_5a779ebba9.this.isPlayingCurrentPlaylist()) {
            if ("com.mivorio.dev127586.app1073609.broadcast.STATE_CHANGED".equals(action)) {
               String type = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.STATE");
               intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
               // The state string is parsed with valueOf, so a name that is not a PlaybackState
               // constant throws.
               AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(type);
               switch(serviceState) {
               case Preparing:
                  if (Audioplayer_1577709440_5a779ebba9.this.audioService != null) {
                     Audioplayer_1577709440_5a779ebba9.this.setTrackTitleText(Audioplayer_1577709440_5a779ebba9.this.audioService.getNowPlayingText());
                  }

                  Audioplayer_1577709440_5a779ebba9.this.updatePlayPauseButtons(true);
                  Audioplayer_1577709440_5a779ebba9.this.stopTitleBlink();
                  if (Audioplayer_1577709440_5a779ebba9.this.seekBar != null) {
                     Audioplayer_1577709440_5a779ebba9.this.seekBar.setProgress(0);
                  }

                  Audioplayer_1577709440_5a779ebba9.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audioplayer_1577709440_5a779ebba9.this.resetSeekBar();
                  Audioplayer_1577709440_5a779ebba9.this.updatePlayPauseButtons(false);
                  Audioplayer_1577709440_5a779ebba9.this.stopTitleBlink();
                  // A stopped player blanks the title unless it already shows no_track; a null
                  // status leaves it as it is.
                  if (Audioplayer_1577709440_5a779ebba9.this.statusText != null && !Audioplayer_1577709440_5a779ebba9.this.statusText.equals(Audioplayer_1577709440_5a779ebba9.this.getString(R.string.no_track))) {
                     Audioplayer_1577709440_5a779ebba9.this.setTrackTitleText("");
                  }
                  break;
               case Playing:
                  Audioplayer_1577709440_5a779ebba9.this.updateSeekBar();
                  Audioplayer_1577709440_5a779ebba9.this.updatePlayPauseButtons(true);
                  Audioplayer_1577709440_5a779ebba9.this.stopTitleBlink();
                  break;
               case Paused:
                  Audioplayer_1577709440_5a779ebba9.this.updatePlayPauseButtons(false);
                  Audioplayer_1577709440_5a779ebba9.this.blinkCurrentTime();
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audioplayer_1577709440_5a779ebba9.this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev127586.app1073609.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audioplayer_1577709440_5a779ebba9.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.mivorio.dev127586.app1073609.extra.SEEK_POSITION", 0);
                  Audioplayer_1577709440_5a779ebba9.this.seekBar.setProgress(seekPosition);
                  Audioplayer_1577709440_5a779ebba9.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            } else if ("com.mivorio.dev127586.app1073609.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String title = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.NOW_PLAYING_TEXT");
               if (title != null && title.length() != 0) {
                  // A non-empty title is still blanked when the service is stopped and a real
                  // status is showing; an empty or missing title becomes the no_track text.
                  if (Audioplayer_1577709440_5a779ebba9.this.audioService != null && Audioplayer_1577709440_5a779ebba9.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audioplayer_1577709440_5a779ebba9.this.statusText != null && !Audioplayer_1577709440_5a779ebba9.this.statusText.equals(Audioplayer_1577709440_5a779ebba9.this.getString(R.string.no_track))) {
                     title = "";
                  }
               } else {
                  title = Audioplayer_1577709440_5a779ebba9.this.getString(R.string.no_track);
               }

               Audioplayer_1577709440_5a779ebba9.this.setTrackTitleText(title);
            } else if (!"com.mivorio.dev127586.app1073609.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev127586.app1073609.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.mivorio.dev127586.app1073609.extra.ERROR_MESSAGE");
               if (message != null) {
                  Audioplayer_1577709440_5a779ebba9.this.setTrackTitleText(message);
               }
            }

         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev127586.app1073609.SetRingtoneService.RINGTONE_SET".equals(action)) {
            if ("com.mivorio.dev127586.app1073609.SetRingtoneService.ERROR".equals(action)) {

            }
         }

      }
   }

   /**
    * Installs each loaded or expanded playlist, sends a missing saved list to expansion, and stops
    * the spinner when expansion ends or fails; PLAYLIST_SAVED needs no action.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist field is replaced, so it compares the service list
            // with the old list. A service with no list counts as playing this one.
            boolean isPlaying = Audioplayer_1577709440_5a779ebba9.this.audioService != null && (Audioplayer_1577709440_5a779ebba9.this.audioService.getPlaylist() == null || Audioplayer_1577709440_5a779ebba9.this.audioService.getPlaylist().isSameList(Audioplayer_1577709440_5a779ebba9.this.playlist));
            Playlist.RepeatMode repeatMode = Audioplayer_1577709440_5a779ebba9.this.getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audioplayer_1577709440_5a779ebba9.this.getEffectiveShuffleMode();
            Playlist newPlaylist = Audioplayer_1577709440_5a779ebba9_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audioplayer_1577709440_5a779ebba9.this.playlist = newPlaylist;
               // Saved shuffle and repeat modes override whatever modes the loaded list carried.
               Audioplayer_1577709440_5a779ebba9.this.playlist.repeatMode = repeatMode;
               Audioplayer_1577709440_5a779ebba9.this.playlist.shuffleMode = shuffleMode;
               Audioplayer_1577709440_5a779ebba9.this.syncServicePlaylist(Audioplayer_1577709440_5a779ebba9.this.playlist);
               Audioplayer_1577709440_5a779ebba9.this.refreshPlaylistView();
               Audioplayer_1577709440_5a779ebba9.this.updateShuffleIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveShuffleMode());
               Audioplayer_1577709440_5a779ebba9.this.updateRepeatIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveRepeatMode());
               // A freshly loaded list is saved again at once; the expanded branch skips this
               // because the expand request already asks the manager to save.
               Audioplayer_1577709440_5a779ebba9.this.savePlaylist();
               if (isPlaying) {
                  Audioplayer_1577709440_5a779ebba9.this.audioService.setPlaylist(Audioplayer_1577709440_5a779ebba9.this.playlist);
                  Audioplayer_1577709440_5a779ebba9.this.audioService.startPosition = 0;
               }

               Audioplayer_1577709440_5a779ebba9.this.updateSeekBar();
               if (Audioplayer_1577709440_5a779ebba9.this.audioService != null && Audioplayer_1577709440_5a779ebba9.this.isPlayingCurrentPlaylist() && Audioplayer_1577709440_5a779ebba9.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audioplayer_1577709440_5a779ebba9.this.blinkCurrentTime();
               }
            }
         } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the track resources are expanded instead, which
            // also shows the spinner.
            Audioplayer_1577709440_5a779ebba9.this.expandPlaylist();
         } else if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaying = Audioplayer_1577709440_5a779ebba9.this.audioService != null && (Audioplayer_1577709440_5a779ebba9.this.audioService.getPlaylist() == null || Audioplayer_1577709440_5a779ebba9.this.audioService.getPlaylist().isSameList(Audioplayer_1577709440_5a779ebba9.this.playlist));
            Playlist.RepeatMode repeatMode = Audioplayer_1577709440_5a779ebba9.this.getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audioplayer_1577709440_5a779ebba9.this.getEffectiveShuffleMode();
            Playlist newPlaylist = Audioplayer_1577709440_5a779ebba9_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audioplayer_1577709440_5a779ebba9.this.playlist = newPlaylist;
               Audioplayer_1577709440_5a779ebba9.this.playlist.repeatMode = repeatMode;
               Audioplayer_1577709440_5a779ebba9.this.playlist.shuffleMode = shuffleMode;
               Audioplayer_1577709440_5a779ebba9.this.syncServicePlaylist(Audioplayer_1577709440_5a779ebba9.this.playlist);
               Audioplayer_1577709440_5a779ebba9.this.refreshPlaylistView();
               Audioplayer_1577709440_5a779ebba9.this.updateShuffleIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveShuffleMode());
               Audioplayer_1577709440_5a779ebba9.this.updateRepeatIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveRepeatMode());
               if (isPlaying) {
                  Audioplayer_1577709440_5a779ebba9.this.audioService.setPlaylist(Audioplayer_1577709440_5a779ebba9.this.playlist);
                  Audioplayer_1577709440_5a779ebba9.this.audioService.startPosition = 0;
               }
            }

            Audioplayer_1577709440_5a779ebba9.this.hideProgressAction();
         } else if (!"com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.ERROR".equals(action)) {
               String statusString = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS");
               if (statusString != null) {
                  // valueOf throws if the status string is not a PlaylistStatus name; only
                  // ERROR_EXPANDING has an effect, stopping the spinner.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                  switch(status) {
                  case ERROR_EXPANDING:
                     Audioplayer_1577709440_5a779ebba9.this.hideProgressAction();
                     break;
                  default:
                     break;
                  }
               }
            }
         }

      }
   }

   /**
    * The binder is cast to this process's ServiceBinder, and serviceRef yields the service
    * object.
    */
   private final ServiceConnection audioServiceConnection = new ServiceConnection() {
      // After storing the service, the seek bar and blink are refreshed. The activity adopts the
      // service's list when both describe the same tracks, or hands its own list to a service that
      // has none, and a pending autoplay request is handled.
      public void onServiceConnected(ComponentName className, IBinder service) {
         Audioplayer_1577709440_5a779ebba9.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Audioplayer_1577709440_5a779ebba9.this.serviceBound = true;
         Audioplayer_1577709440_5a779ebba9.this.updateSeekBar();
         if (Audioplayer_1577709440_5a779ebba9.this.audioService != null && Audioplayer_1577709440_5a779ebba9.this.isPlayingCurrentPlaylist() && Audioplayer_1577709440_5a779ebba9.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audioplayer_1577709440_5a779ebba9.this.blinkCurrentTime();
         }

         if (Audioplayer_1577709440_5a779ebba9.this.playlist != null && Audioplayer_1577709440_5a779ebba9.this.audioService != null) {
            Playlist servicePlaylist = Audioplayer_1577709440_5a779ebba9.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (Audioplayer_1577709440_5a779ebba9.this.playlist.isSameList(servicePlaylist)) {
                  // From here the activity and the service share one Playlist object, so index and
                  // mode changes made by either are seen by both.
                  Audioplayer_1577709440_5a779ebba9.this.playlist = servicePlaylist;
                  Audioplayer_1577709440_5a779ebba9.this.audioService.startPosition = 0;
                  Audioplayer_1577709440_5a779ebba9.this.audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1577709440_5a779ebba9.this.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audioplayer_1577709440_5a779ebba9.this.audioService.setPlaylist(Audioplayer_1577709440_5a779ebba9.this.playlist);
               Audioplayer_1577709440_5a779ebba9.this.audioService.startPosition = 0;
               Audioplayer_1577709440_5a779ebba9.this.audioService.setAutoResume(false);
            }

            if (Audioplayer_1577709440_5a779ebba9.this.autoPlayTrack >= 0) {
               Audioplayer_1577709440_5a779ebba9.this.playTrackAt(Audioplayer_1577709440_5a779ebba9.this.autoPlayTrack);
               Audioplayer_1577709440_5a779ebba9.this.autoPlayTrack = -1;
               Audioplayer_1577709440_5a779ebba9.this.autoPlayPending = false;
            } else if (Audioplayer_1577709440_5a779ebba9.this.autoPlayPending) {
               Audioplayer_1577709440_5a779ebba9.this.playTrackAt(0);
               Audioplayer_1577709440_5a779ebba9.this.autoPlayPending = false;
            }
         }

         Audioplayer_1577709440_5a779ebba9.this.updateShuffleIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveShuffleMode());
         Audioplayer_1577709440_5a779ebba9.this.updateRepeatIcon(Audioplayer_1577709440_5a779ebba9.this.getEffectiveRepeatMode());
      }

      public void onServiceDisconnected(ComponentName arg0) {
         Audioplayer_1577709440_5a779ebba9.this.serviceBound = false;
      }
   };
   private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Points the cache service at the shared file and merges in this activity's own cache file,
      // then starts a CacheSyncTask; the task is kept in refreshTask so onStop can cancel it.
      public void onServiceConnected(ComponentName className, IBinder service) {
         Audioplayer_1577709440_5a779ebba9.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Audioplayer_1577709440_5a779ebba9.this.cacheServiceBound = true;
         Audioplayer_1577709440_5a779ebba9.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Audioplayer_1577709440_5a779ebba9.this.audioCacheService.mergeAndDelete("Audioplayer_1577709440_5a779ebba9_cache.dat");
         Audioplayer_1577709440_5a779ebba9.this.refreshTask = new CacheSyncTask();
         Audioplayer_1577709440_5a779ebba9.this.refreshTask.activity = Audioplayer_1577709440_5a779ebba9.this;
         Audioplayer_1577709440_5a779ebba9.this.refreshTask.execute();
      }

      // Dropping the reference makes the menu actions fall back to starting the cache service with
      // intents.
      public void onServiceDisconnected(ComponentName arg0) {
         Audioplayer_1577709440_5a779ebba9.this.cacheServiceBound = false;
         Audioplayer_1577709440_5a779ebba9.this.cacheCallback = null;
         Audioplayer_1577709440_5a779ebba9.this.audioCacheService = null;
      }
   };
   private AudioCacheService audioCacheService;
   private Audioplayer_1577709440_5a779ebba9.CacheSyncTask refreshTask;
   private boolean cacheServiceBound;
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private CacheCallback cacheCallback;
   /**
    * Each tick shows the time view if titleBlinkOn is set and hides it otherwise, then flips the
    * flag, so the view alternates between the two.
    */
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      public void run() {
         if (Audioplayer_1577709440_5a779ebba9.this.timeCurrentView != null) {
            if (Audioplayer_1577709440_5a779ebba9.this.titleBlinkOn) {
               Audioplayer_1577709440_5a779ebba9.this.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               Audioplayer_1577709440_5a779ebba9.this.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            Audioplayer_1577709440_5a779ebba9.this.titleBlinkOn = !Audioplayer_1577709440_5a779ebba9.this.titleBlinkOn;
         }

      }
   });
   /**
    * Reposts itself after 1000 ms only while the service reports playing, so the updates stop by
    * themselves on pause or stop; a position of -1 shows "0:00".
    */
   private Runnable seekBarUpdater = new Runnable() {
      public void run() {
         if (Audioplayer_1577709440_5a779ebba9.this.audioService != null && Audioplayer_1577709440_5a779ebba9.this.seekBar != null) {
            int currentPosition = Audioplayer_1577709440_5a779ebba9.this.audioService.getCurrentPosition();
            if (currentPosition != -1) {
               Audioplayer_1577709440_5a779ebba9.this.seekBar.setProgress(currentPosition);
               Audioplayer_1577709440_5a779ebba9.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
               Audioplayer_1577709440_5a779ebba9.this.seekBar.setProgress(currentPosition);
               Audioplayer_1577709440_5a779ebba9.this.setCurrentTimeText("0:00");
            }

            if (Audioplayer_1577709440_5a779ebba9.this.audioService.isPlaying()) {
               Audioplayer_1577709440_5a779ebba9.this.seekBar.postDelayed(this, 1000L);
            }

         }
      }
   };
   protected RecyclerView recyclerView;
   private boolean titleBlinkOn = false;
   private int secondaryColor = -536870913;
   private int primaryColor = -536870913;
   private boolean configChanging;
   private Toast statusToast = null;

   /**
    * With the refresh item present its action view is expanded at once; without it progressActive
    * stays true so onCreateOptionsMenu can show the spinner later.
    */
   private void showProgressAction() {
      boolean spin = true;
      if (this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         spin = false;
      }

      this.progressActive = spin;
   }

   private void hideProgressAction() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressActive = false;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * False whenever the cache service is unbound or the name is null or empty; otherwise the name
    * is resolved by the cache service and checked on disk.
    */
   private boolean isFileAvailable(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
   }

   protected void onUserLeaveHint() {
   }

   /**
    * -1 means derive the colour from the toolbar theme; if the theme id is 0 the earlier
    * primaryColor stays. The secondary colour starts equal to the primary and is replaced by the
    * theme's secondary when a theme exists; the control icons and time labels are then tinted.
    */
   private void applyThemeColors(int foregroundColor) {
      if (foregroundColor == -1) {
         int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeIndex != 0) {
            foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeIndex));
            this.primaryColor = foregroundColor;
         }
      } else {
         this.primaryColor = foregroundColor;
      }

      this.secondaryColor = this.primaryColor;
      int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeIndex != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeIndex), this.primaryColor);
      }

      ImageView playImage = (ImageView)this.findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView)this.findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(this.primaryColor);
      }

      TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
      if (timeCurrentText != null) {
         timeCurrentText.setTextColor(this.primaryColor);
      }

      ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView)this.findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(this.primaryColor);
      }

   }

   /**
    * The pause button shows only when asked for play and the service plays this list; otherwise
    * play shows. Exactly one of the two is visible whenever both views exist.
    */
   private void updatePlayPauseButtons(boolean forPlay) {
      boolean isPlaying = forPlay && this.isPlayingCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (isPlaying) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }

   }

   /**
    * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current drawable
    * and tints it with the primary colour.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         int colorToUse;
         switch(shuffleMode) {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            colorToUse = this.secondaryColor;
            break;
         case SHUFFLE:
            colorToUse = this.primaryColor;
            break;
         default:
            shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
    * dimmed for OFF and in the primary colour for the two active modes.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         int colorToUse;
         switch(repeatMode) {
         case OFF:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            colorToUse = this.secondaryColor;
            break;
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            colorToUse = this.primaryColor;
            break;
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            colorToUse = this.primaryColor;
            break;
         default:
            repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * A colour of -1 leaves the control bar background alone; the title text colour is passed on,
    * where -1 again means take it from the theme.
    */
   protected void onToolbarSwatchReady(int color, int titleTextColor) {
      if (color != -1) {
         this.toolbarSwatchColor = color;
         LinearLayout buttonsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (buttonsLayout != null) {
            buttonsLayout.setBackgroundColor(this.toolbarSwatchColor);
         }
      }

      this.applyThemeColors(titleTextColor);
   }

   /**
    * Play hands the service this playlist and starts at its current index, or 0 with no list. Prev
    * and next go to the service only while it plays this list; otherwise they just move the
    * selection and redraw the rows without playing.
    */
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev127586.app1073609.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev127586.app1073609.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               this.logAnalyticsEvent("Audio", "Play");
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               // isPlayingCurrentPlaylist is true only with a non-null service, so audioService
               // can be used here without another check.
               Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles, and the repeat button cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF; each press shows a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = this.getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }

      }
   }

   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared checker with the "material" style whether the parent screen can be reached.
    */
   protected boolean isParentReachable() {
      return parentNavigator.isReachable(this, "material");
   }

   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audioplayer_1577709440_5a779ebba9_activity_title);
   }

   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Inflates the control bar, wires the buttons, sets up the list and restores saved state. It
    * then either asks PlaylistManager to load the playlist or builds it from resources at once;
    * when the manager is already busy, it only waits for its broadcast.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      boolean isNotification = false;
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audioplayer_1577709440_5a779ebba9_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID as the inflated id makes the inflated layout keep the id from its own XML.
         // If inflation yields nothing the stub is hidden.
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.playlistTheme == -1) {
         this.playlistTheme = DefaultTitles.getDefaultIndex(this);
      }

      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.pendingTrackItem != null) {
            // A fetch that was running when the state was saved marks this start like a
            // notification start, which forces a fresh playlist load below.
            isNotification = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitleText(this.statusText);
         }

         this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      // The autoplay extra is read only on a fresh start, so recreation after rotation does not
      // start the track again.
      if (intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      if (!Audioplayer_1577709440_5a779ebba9_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577709440_5a779ebba9_track_types, R.array.Audioplayer_1577709440_5a779ebba9_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // A plain fresh start accepts a saved list up to 86,400,000 ms (one day) old; when
            // track info is showing or a fetch was pending, 0 is passed instead.
            this.startPlaylistLoad(!this.showingTrackInfo && !isNotification ? 86400000L : 0L);
         } else {
            // A list that needs no expansion is built straight from the four resource arrays with
            // the saved modes and shown at once.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.id = "Audioplayer_1577709440_5a779ebba9/playlist_8";
            pe = pe.fromResources(this, R.array.Audioplayer_1577709440_5a779ebba9_track_files, R.array.Audioplayer_1577709440_5a779ebba9_track_titles, R.array.Audioplayer_1577709440_5a779ebba9_track_descriptions, R.array.Audioplayer_1577709440_5a779ebba9_track_types);
            pe.source = Playlist.PlaylistSource.AUTOMATIC;
            pe.shuffleMode = this.getEffectiveShuffleMode();
            pe.repeatMode = this.getEffectiveRepeatMode();
            pe.ownerClassName = this.getClass().getName();
            this.playlist = pe.build();
            this.refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577709440_5a779ebba9_track_types, R.array.Audioplayer_1577709440_5a779ebba9_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // While the manager is mid-operation the list arrives later by broadcast, and the spinner
         // shows only for an expansion.
         if (Audioplayer_1577709440_5a779ebba9_PlaylistManager.isExpanding(this)) {
            this.showProgressAction();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager windowService = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display d = windowService.getDefaultDisplay();
      if (d != null) {
         this.displayRotation = d.getRotation();
      }

      this.applyThemeColors(-1);
   }

   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; closing it
    * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
    * fetch and removes the dialog, so the next showDialog(3) builds a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog adb;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         adb = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               Audioplayer_1577709440_5a779ebba9.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               Audioplayer_1577709440_5a779ebba9.this.showingTrackInfo = false;
            }
         }).create();
         return adb;
      case 3:
         ProgressDialog pb = new ProgressDialog(this);
         adb = pb;
         pb.setMessage(this.getString(R.string.getting_track_info));
         pb.setIndeterminate(true);
         pb.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               if (Audioplayer_1577709440_5a779ebba9.this.infoTask != null) {
                  Audioplayer_1577709440_5a779ebba9.this.infoTask.cancel(true);
                  Audioplayer_1577709440_5a779ebba9.this.infoTask = null;
                  Audioplayer_1577709440_5a779ebba9.this.pendingTrackItem = null;
                  Audioplayer_1577709440_5a779ebba9.this.removeDialog(3);
               }

            }
         });
         return adb;
      default:
         adb = super.onCreateDialog(id);
         return adb;
      }
   }

   /**
    * Dialog 2 is filled from the trackInfo fields each time it is shown, and each section appears
    * only when its text is non-empty. For dialog 3 the fetch starts here, chosen by item kind:
    * live stream, asset or remote.
    */
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView private_text;
      View separator;
      switch(id) {
      case 2:
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView title_text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (title_text != null) {
               title_text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View title = this.trackInfoView.findViewById(R.id.artist_heading);
            separator = this.trackInfoView.findViewById(R.id.artist_line);
            private_text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (title != null) {
                  title.setVisibility(View.VISIBLE);
               }

               if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
               }

               if (private_text != null) {
                  private_text.setText(this.trackInfoArtist);
                  private_text.setVisibility(View.VISIBLE);
               }
            } else {
               if (title != null) {
                  title.setVisibility(View.GONE);
               }

               if (separator != null) {
                  separator.setVisibility(View.GONE);
               }

               if (private_text != null) {
                  private_text.setVisibility(View.GONE);
               }
            }

            title = this.trackInfoView.findViewById(R.id.album_heading);
            separator = this.trackInfoView.findViewById(R.id.album_line);
            private_text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (title != null) {
                  title.setVisibility(View.VISIBLE);
               }

               if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
               }

               if (private_text != null) {
                  private_text.setText(this.trackInfoAlbum);
                  private_text.setVisibility(View.VISIBLE);
               }
            } else {
               if (title != null) {
                  title.setVisibility(View.GONE);
               }

               if (separator != null) {
                  separator.setVisibility(View.GONE);
               }

               if (private_text != null) {
                  private_text.setVisibility(View.GONE);
               }
            }

            title = this.trackInfoView.findViewById(R.id.year_heading);
            separator = this.trackInfoView.findViewById(R.id.year_line);
            private_text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (title != null) {
                  title.setVisibility(View.VISIBLE);
               }

               if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
               }

               if (private_text != null) {
                  private_text.setText(this.trackInfoYear);
                  private_text.setVisibility(View.VISIBLE);
               }
            } else {
               if (title != null) {
                  title.setVisibility(View.GONE);
               }

               if (separator != null) {
                  separator.setVisibility(View.GONE);
               }

               if (private_text != null) {
                  private_text.setVisibility(View.GONE);
               }
            }

            title = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = this.trackInfoView.findViewById(R.id.shoutcast_line);
            private_text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (title != null) {
                  title.setVisibility(View.VISIBLE);
               }

               if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
               }

               if (private_text != null) {
                  private_text.setText(this.trackInfoShoutcast);
                  private_text.setVisibility(View.VISIBLE);
               }
            } else {
               if (title != null) {
                  title.setVisibility(View.GONE);
               }

               if (separator != null) {
                  separator.setVisibility(View.GONE);
               }

               if (private_text != null) {
                  private_text.setVisibility(View.GONE);
               }
            }

            title = this.trackInfoView.findViewById(R.id.description_heading);
            separator = this.trackInfoView.findViewById(R.id.description_line);
            private_text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (title != null) {
                  title.setVisibility(View.VISIBLE);
               }

               if (separator != null) {
                  separator.setVisibility(View.VISIBLE);
               }

               if (private_text != null) {
                  private_text.setText(this.trackInfoDescription);
                  private_text.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog has laid out its text;
                  // scrolling earlier would have no height to move through.
                  final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     scroller.post(new Runnable() {
                        public void run() {
                           scroller.scrollTo(0, Audioplayer_1577709440_5a779ebba9.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (title != null) {
                  title.setVisibility(View.GONE);
               }

               if (separator != null) {
                  separator.setVisibility(View.GONE);
               }

               if (private_text != null) {
                  private_text.setVisibility(View.GONE);
               }
            }
         }
         break;
      case 3:
         final AudioItem trackItem = this.pendingTrackItem;
         if (trackItem != null) {
            // A live stream is fetched with TrackInfoFetcher unless its uri equals lastBadHtml, in
            // which case the stored-result runnable is posted instead.
            if (trackItem.type.isLiveStream()) {
               if (this.isNewHtml(trackItem.uri)) {
                  this.pendingTrackItem = trackItem;
                  TrackInfoFetcher.LoadListener infoReceiver = new Audioplayer_1577709440_5a779ebba9DownloadListener(this, trackItem);
                  TrackInfoFetcher fetcher = new TrackInfoFetcher(infoReceiver);
                  this.infoTask = fetcher;
                  fetcher.execute(new String[]{trackItem.uri});
               } else {
                  this.uiHandler.post(new Audioplayer_1577709440_5a779ebba9TrackInfoRunnable(this, trackItem));
               }
            } else {
               this.pendingTrackItem = trackItem;
               TrackInfoCallback infoReceiver = new Audioplayer_1577709440_5a779ebba9TrackInfoCallback(this, trackItem);
               if (trackItem.isAsset()) {
                  AssetInfoTask aitask = new AssetInfoTask(infoReceiver);
                  this.infoTask = aitask;

                  try {
                     String assetFile = trackItem.uri;
                     if (this.playlist == null) {
                        throw new IOException("Playlist not loaded");
                     }

                     String folder = this.playlist.folder;
                     // A non-empty folder is prefixed, so folder "sounds" and file "a.mp3" open
                     // the asset "sounds/a.mp3"; with no playlist an IOException is thrown on
                     // purpose so the same error path runs.
                     if (folder != null && !"".equals(folder)) {
                        assetFile = folder + "/" + assetFile;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
                     aitask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException ioException) {
                     ioException.printStackTrace();
                     this.infoTask = null;
                     this.pendingTrackItem = null;
                     if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                           public void run() {
                              String message = Audioplayer_1577709440_5a779ebba9.this.getString(R.string.unknown_error);
                              Toast.makeText(Audioplayer_1577709440_5a779ebba9.this, message, Toast.LENGTH_LONG).show();
                              Audioplayer_1577709440_5a779ebba9.this.removeDialog(3);
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask ritask = new RemoteInfoTask(infoReceiver);
                  this.infoTask = ritask;
                  String url = trackItem.uri;
                  ritask.execute(new String[]{url});
               }
            }
         } else if (this.uiHandler != null) {
            this.uiHandler.post(new Audioplayer_1577709440_5a779ebba9ErrorRunnable(this));
         }
      }

   }

   /**
    * Ends a successful lookup. The UI work is posted to the main thread in a fixed order: drop the
    * progress dialog, fill the fields, reset the scroll, set the flag that onPrepareDialog checks,
    * then show dialog 2.
    */
   void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
      this.infoTask = null;
      this.pendingTrackItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            public void run() {
               Audioplayer_1577709440_5a779ebba9.this.removeDialog(3);
               Audioplayer_1577709440_5a779ebba9.this.setTrackInfoFields(trackItem, metadata);
               Audioplayer_1577709440_5a779ebba9.this.trackInfoScrollY = 0;
               Audioplayer_1577709440_5a779ebba9.this.showingTrackInfo = true;
               Audioplayer_1577709440_5a779ebba9.this.showDialog(2);
               Audioplayer_1577709440_5a779ebba9.this.isNewHtml(trackItem.uri);
            }
         });
      }

   }

   /**
    * The lookup is over: the task and the pending item go, as in showTrackInfo.
    */
   static void clearTrackInfoDialog(Audioplayer_1577709440_5a779ebba9 activity) {
      activity.infoTask = null;
      activity.pendingTrackItem = null;
   }

   /**
    * Dialog 2 opens scrolled to 0, as in showTrackInfo.
    */
   static void prepareTrackInfoDialog(Audioplayer_1577709440_5a779ebba9 activity) {
      activity.trackInfoScrollY = 0;
   }

   /**
    * onPrepareDialog fills dialog 2's views from the fields when it is shown; one already showing
    * is filled again.
    */
   static void refreshTrackInfoViews(Audioplayer_1577709440_5a779ebba9 activity) {
      if (activity.showingTrackInfo && activity.trackInfoView != null) {
         activity.showDialog(2);
      }
   }

   /**
    * TrackMetadata.empty() is compared by identity, so only that instance counts as no metadata.
    * With metadata, the title is the item title, a blank line, then the song title, for example
    * "Radio", "", "Song" on three lines; status 0 shows offline. Artist, album and year are
    * always emptied, so dialog 2 hides those sections.
    */
   private void setTrackInfoFields(AudioItem trackItem, TrackMetadata metadata) {
      String shoutCast;
      if (metadata != null && metadata != TrackMetadata.empty()) {
         String eol = System.getProperty("line.separator");
         this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackItem.title + eol + eol + metadata.getSongTitle() : trackItem.title;
         int resId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
         shoutCast = this.getString(resId) + eol + this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + eol + this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + eol + this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + eol + this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
      } else {
         this.trackInfoTitle = trackItem.title;
         shoutCast = "";
      }

      this.trackInfoShoutcast = shoutCast;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = trackItem.description;
   }

   /**
    * True for any non-null name that differs from lastBadHtml; while lastBadHtml is null, every
    * non-null name counts as new.
    */
   private boolean isNewHtml(String fileName) {
      String html = fileName;
      boolean r = html != null && !html.equals(this.lastBadHtml);
      return r;
   }

   /**
    * Marks a configuration change in progress; onPause clears the flag again.
    */
   public Object onRetainCustomNonConfigurationInstance() {
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }
}
