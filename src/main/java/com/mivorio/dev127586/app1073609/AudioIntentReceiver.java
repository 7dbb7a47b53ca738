/*
 * Broadcast receiver whose onReceive ignores every intent it is given and takes no action.
 */
package com.mivorio.dev127586.app1073609;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
