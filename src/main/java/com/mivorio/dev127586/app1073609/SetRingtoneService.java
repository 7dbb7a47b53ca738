package com.mivorio.dev127586.app1073609;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared storage
 * folder for that kind of sound, adds it to the media store, and makes it the default through
 * RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR with a message.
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
			File file = copyToStorage(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e) {
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		File target = new File(Environment.getExternalStoragePublicDirectory(directory),
				Uri.parse(item.uri).getLastPathSegment());
		target.getParentFile().mkdirs();
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return target;
	}
}
