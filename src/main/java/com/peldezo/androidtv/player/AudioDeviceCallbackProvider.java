/*
 * Watches Android audio output changes and turns each HDMI or HDMI ARC device that is added or
 * removed into a hdmiAdded or hdmiRemoved event on MainActivity. The callback is created once per
 * provider and returned by the getter, so the same instance is registered with AudioManager and
 * later unregistered from it.
 */
package com.peldezo.androidtv.player;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.peldezo.androidtv.MainActivity;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDeviceCallbackProvider {
    AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
            super.onAudioDevicesAdded(devices);
            // One event fires for each matching device, so a batch holding both an HDMI and an ARC
            // device fires the event twice.
            for(int i = 0; i < devices.length; i++){
                if ((devices[i].getType() == AudioDeviceInfo.TYPE_HDMI)||(devices[i].getType() == AudioDeviceInfo.TYPE_HDMI_ARC)){
                    MainActivity.fireEvent("hdmiAdded");
                    Log.d("Movistar: ", "onAudioDevicesAdded ");
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
            super.onAudioDevicesRemoved(devices);
            for(int i = 0; i < devices.length; i++){
                if ((devices[i].getType() == AudioDeviceInfo.TYPE_HDMI)||(devices[i].getType() == AudioDeviceInfo.TYPE_HDMI_ARC)){
                    MainActivity.fireEvent("hdmiRemoved");
                    Log.d("Movistar: ", "onAudioDevicesRemoved ");
                }
            }
        }
    };

    public AudioDeviceCallbackProvider() {

    }

    public AudioDeviceCallback getAudioDeviceCallback() {
        return audioDeviceCallback;
    }
}
