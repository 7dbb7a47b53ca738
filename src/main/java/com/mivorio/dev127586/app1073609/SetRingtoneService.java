package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared storage
 * folder for that kind of sound, adds it to the media store (from API 29 the media store makes the
 * file), and makes it the default through RingtoneManager. Broadcasts RINGTONE_SET when done, or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev127586.app1073609.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the sound folder, and the bytes
				// go in through it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.MIME_TYPE,
						MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(item, folder, getContentResolver().openOutputStream(sound));
			}
			else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the track's bytes to out, and closes it. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		try {
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: new URL(item.uri).openStream();
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				in.close();
			}
		}
		finally {
			out.close();
		}
	}
}
