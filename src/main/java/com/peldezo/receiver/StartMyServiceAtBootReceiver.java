/*
 * Launches MainActivity on each broadcast this receiver gets; FLAG_ACTIVITY_NEW_TASK is needed
 * because a receiver's context has no activity task to start into.
 */
package com.peldezo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldezo.androidtv.MainActivity;

public class StartMyServiceAtBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i ( "TAG", "Entra" );
        Intent myIntent = new Intent(context, MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }
}
