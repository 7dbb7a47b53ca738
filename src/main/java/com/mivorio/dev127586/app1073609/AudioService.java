package com.mivorio.dev127586.app1073609;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen gives it with the platform MediaPlayer: asset tracks from the
 * playlist's folder, remote files and live streams from their URLs, or from the downloaded file
 * that the shared cache index holds. Screens bind to it (through
 * ServiceBinder) and start it with its actions; it tells them what it does with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev127586.app1073609.";

	/* actions: play a track (TRACK_INDEX, or the current one), pause, stop, previous, next */
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/* local broadcasts */
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	/* a track of a playlist the service may not hold, and the PendingIntent that has it loaded */
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/* the running service, which the playlist services hand loaded playlists to */
	private static AudioService instance;

	/** Where a track starts when it is prepared with auto-resume on, in milliseconds. */
	public int startPosition;
	private boolean autoResume;
	/* the track a stop set startPosition for, or null when a screen set it */
	private String resumeUri;

	private Playlist playlist;
	private MediaPlayer player;
	private boolean prepared;
	private boolean playingDownload;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcaster;

	/* a play request for a track of a playlist that is being loaded */
	private String pendingPlaylistId;
	private int pendingTrack;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// A stopped track resumes where it stopped, unless a screen sets another start.
			AudioItem item = getCurrentItem();
			if (prepared && item != null && !item.type.isLiveStream()) {
				startPosition = player.getCurrentPosition();
				autoResume = true;
				resumeUri = item.uri;
			}
			releasePlayer();
			setState(PlaybackState.Stopped);
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			startTrack();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			startTrack();
		}
		return START_NOT_STICKY;
	}

	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// The track is on another playlist: have it loaded; its playlist service hands it over.
			pendingPlaylistId = playlistId;
			pendingTrack = index;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		} else if (playlist != null) {
			if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				if (index != -1) {
					playlist.setCurrentIndex(index);
				} else if (playlist.getCurrentIndex() == -1) {
					playlist.setCurrentIndex(0);
				}
				startTrack();
			}
		}
	}

	/** Called by a playlist service when it has loaded a playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** Called by a playlist service when it has expanded a playlist. */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/* Plays the track a play request waits for, once its playlist is there. */
	private static void handOver(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId) && playlist.isValidIndex(service.pendingTrack)) {
					service.pendingPlaylistId = null;
					service.playlist = playlist;
					playlist.setCurrentIndex(service.pendingTrack);
					service.startTrack();
				}
			}
		});
	}

	private void startTrack() {
		releasePlayer();
		AudioItem item = getCurrentItem();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		try {
			if (item.isAsset()) {
				String path = item.uri;
				if (playlist.folder != null && !"".equals(playlist.folder)) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				String download = getDownloadedPath(item);
				playingDownload = download != null;
				player.setDataSource(playingDownload ? download : item.uri);
			}
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** The file of a remote track that the screens' shared cache index holds as downloaded, or null. */
	private static String getDownloadedPath(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null || (cache.getState(item.uri) != CacheItem.CacheState.DOWNLOADED && !cache.isCached(item.uri))) {
			return null;
		}
		String path = cache.getFilePath(item.uri);
		return new File(path).exists() ? path : null;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		AudioItem item = getCurrentItem();
		if (autoResume && startPosition > 0
				&& (resumeUri == null || (item != null && resumeUri.equals(item.uri)))) {
			mp.seekTo(startPosition);
		}
		autoResume = false;
		resumeUri = null;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			startTrack();
		} else {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String message = getString(R.string.unable_to_play, getNowPlayingText());
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Gives the service the list it plays from; the track playing plays on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether the next track prepared starts at startPosition. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
		this.resumeUri = null;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	/** @return the current track's title, or "" */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null) ? item.title : "";
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track playing comes over the network (not from the assets or a downloaded file). */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return player != null && item != null && !item.isAsset() && !playingDownload;
	}

	/** @return the position in the current track, in milliseconds */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : 0;
	}

	/** @return the current track's length in milliseconds, or -1 if it is not known (yet) */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}
}
