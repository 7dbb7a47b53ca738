/*
 * Runs playlist load, expand and save requests on a background worker, reports each outcome as a
 * local broadcast, and stores a status value in shared preferences so other components can query
 * it through the static helpers. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources on top of the static
 * current playlist, and SAVE writes the current playlist through savePlaylist. The static
 * currentPlaylist is shared state: a successful LOAD or EXPAND replaces it, and SAVE and EXPAND
 * read it. Cancellation arrives through onStartCommand, which flags the volatile loader, expander
 * and cancelled fields while the worker may still be using them.
 */
package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577709440_5a779ebba9_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate; every broadcast sent by this class goes through it, so it must exist before
   * any intent is handled.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL request and never cleared in this class, so once set, any later LOAD or
   * EXPAND handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status, read for the STATUS extra of error broadcasts and by
   * onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
   * replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives service instances and is shared by every request and by the static
   * accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * A max age of 0 makes loadPlaylist accept the saved playlist at any age; an intent without the
   * extra defaults to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.LOAD", null, context, Audioplayer_1577709440_5a779ebba9_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public Audioplayer_1577709440_5a779ebba9_PlaylistManager()
  {
    super("Audioplayer_1577709440_5a779ebba9_PlaylistManager");
  }

  /**
   * Null playlist, null or empty filename, and an IOException all end in ERROR_SAVING plus an
   * error broadcast; only a completed save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saving reuses the loader field, so a CANCEL during a save marks this loader cancelled,
      // while onDestroy leaves it alone when the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * Common prefix of the action and broadcast strings used below.
   */
  public static String getIntentPrefix()
  {
    return "com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The field is updated before the preference, so a broadcast built right after this call carries
   * the new status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    // commit writes synchronously, so getStatus called from another component sees the value as
    // soon as this returns.
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  private void sendPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries whichever status was set last, such as ERROR_SAVING, CANCELLED_LOADING or
    // ERROR_EXPANDING, so receivers can tell the failures apart.
    intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the name written by
   * saveStatus back into the enum with valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  /**
   * These checks read the persisted status rather than the field, so they work from any component
   * without a reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return savedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish, but a pending or running load and expansion are cancelled
    // when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.LOAD".equals(action))
      {
        // loadPlaylist later overwrites this with FRESH, STALE, NOT_FOUND or ERROR_LOADING; it
        // stays LOADING if the loader was cancelled or failed.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancellation source wins, even when a playlist was loaded; an expander left
          // cancelled by an earlier EXPAND also makes this load report CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Reached when loading finished uncancelled without a playlist; the STATUS extra then
            // tells why, for example STALE or NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendError(filename, null);
          return;
        }
        // A missing or empty filename fails at once without touching the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          // All four ids must name string-array resources, because getStringArray is called on
          // each of them below.
          int filesResId = intent.getIntExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename; a null filename
          // gets past this test and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist = null;
          // Checked before any resource work, so a prior CANCEL skips the expansion entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The constructor takes only id and title; author, image, album and genre are copied
              // onto the expander afterwards.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = sourcePlaylist.author;
                this.expander.image = sourcePlaylist.image;
                this.expander.album = sourcePlaylist.album;
                this.expander.genre = sourcePlaylist.genre;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancel arriving mid-expansion discards a playlist
          // that was already built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
            return;
          }
          // Order on success: persist EXPANDED, notify AudioService, replace currentPlaylist,
          // broadcast the new id, then optionally save the expanded playlist itself.
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
            return;
          }
          // The expander returned no playlist without being cancelled.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, playlistId);
          return;
        }
        // Without a current playlist there is nothing to expand, so the error carries neither
        // filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }
      if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again and moves to ERROR_SAVING when currentPlaylist is null or
        // the filename is missing.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev127586.app1073609.PlaylistManager.extra.FILENAME"));
        return;
      }
      // A CANCEL intent still reaches the worker after onStartCommand has acted on it, and nothing
      // further is done here; unknown actions are ignored too.
      if ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Returns a playlist only when the load succeeded and passed the age check, and sets the status
   * on every other outcome except a cancelled or failed loader.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try
      {
        // The time is taken before loading, so age is measured from the start of the request:
        // timestamp 1000 and now 5000 give age 4000, within the one-day default.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled or failed loader leaves the result null and the status at LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // An age below zero, from a timestamp later than now, is rejected as STALE unless the
          // max age is zero or less.
          long age = now - this.loader.timestamp;
          // A non-positive max age accepts the saved playlist regardless of its age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh playlists; stale ones are never handed to it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of IOException, its superclass, so a missing file is reported as NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled here because onHandleIntent processes intents one at a time
    if ((intent != null) && ("com.mivorio.dev127586.app1073609.Audioplayer_1577709440_5a779ebba9.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Flagging the shared loader and expander directly lets the worker's in-progress load or
      // expansion observe the cancel before the queued intents run.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
