/*
 * Wraps an ExoPlayer instance that plays one HLS, DASH or progressive stream, sends license
 * requests to a configured DRM server, and reports to MainActivity through static events. Callers
 * set the license URL and custom data and then call initializePlayer. That method requests audio
 * focus and, only if focus is granted, registers an HDMI listener, builds the DRM session manager,
 * track selector, load control and player, and attaches the player to the view. Playback controls,
 * track queries and overrides all go through the shared player and trackSelector fields. release
 * undoes the focus and listener registrations and drops the player, so the player can be
 * initialized again.
 */
package com.peldezo.androidtv.player;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.peldezo.androidtv.HDMIReceiver;
import com.peldezo.androidtv.MainActivity;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerTV {

    private static final String LOG_TAG = "PlayerTV";

    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private CustomEventLogger customEventLogger;
    private final Activity activity;
    private PlayerView playerView;
    private AudioManager audioManager;
    private final Uri uri;
    private final AudioDeviceCallbackProvider audioDeviceCallbackProvider;

    /**
     * Static, so every PlayerTV and every metered factory shares one bandwidth estimate.
     */
    private final static DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final TrackSelection.Factory FIXED_FACTORY = new FixedTrackSelection.Factory();

    /**
     * Sent as the value of the nv-application-data license request header; it is read in
     * initializePlayer, so setCustomData must come before that call.
     */
    private String customData = "";
    /**
     * Holds the caller's last play or pause request, even when there is no player, and is the
     * value playPause toggles on.
     */
    private boolean paused = false;

    /**
     * Read only in initializePlayer, so it must be set before that call.
     */
    private String drmLicenseUrl;

    /**
     * These have the same values as ExoPlayer's Player state constants, so getPlaybackState can
     * pass the player's value straight through.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    public static final int TYPE_VIDEO = 0;
    /**
     * Equal to ExoPlayer's C.TRACK_TYPE_AUDIO, so it is used directly as a renderer type when
     * listing or reading audio tracks.
     */
    public static final int TYPE_AUDIO = 1;

    public static final String DRM_HEADERS_ACCEPT_KEY          = "Accept";
    public static final String DRM_HEADERS_ACCEPT_VALUE        = "application/octet-stream";
    public static final String DRM_HEADERS_CONTENT_TYPE_KEY    = "Content-Type";
    public static final String DRM_HEADERS_CONTENT_TYPE_VALUE  = "text/xml; charset=utf-8";

    public static final String DRM_HEADERS_NV_TENANT_ID_KEY = "nv-tenant-id";
    /**
     * Not final, so it can be changed before initializePlayer builds the license headers.
     */
    public static String DRM_HEADERS_NV_TENANT_ID_VALUE = "TFAESP";

    public static final String DRM_HEADERS_TOKEN_KEY    = "nv-application-data";

    /**
     * Only losses are handled: a permanent loss pauses and frees the player, and a transient loss
     * only pauses it. Regaining focus does nothing, so playback stays paused until play is called.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(LOG_TAG, "onAudioFocusChange" + focusChange);
            // pause() runs before release(), which sets player to null.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pause();
                release();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    /**
     * Forwards every video size change to MainActivity as an onVideoSizeChanged event.
     */
    VideoListener vListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(LOG_TAG, "onVideoSizeChanged: " + width + ", " + height);
            VideoListener.super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            MainActivity.fireEvent("onVideoSizeChanged");
        };
    };

    /**
     * Metered factory, built once in the constructor and used for media loads in buildMediaSource.
     */
    private DataSource.Factory mediaDataSourceFactory;

    private HDMIReceiver hdmiReceiver;

    public PlayerTV(Uri uri, Activity activity, PlayerView playerView, AudioDeviceCallbackProvider audioDeviceCallbackProvider, HDMIReceiver hdmiReceiver) {
        this.activity = activity;
        this.playerView = playerView;
        this.uri = uri;

        // Must run after activity is assigned, because the factory uses it as its context.
        mediaDataSourceFactory = buildDataSourceFactory(true);

        this.audioDeviceCallbackProvider = audioDeviceCallbackProvider;
        this.hdmiReceiver = hdmiReceiver;
    }

    public void setDrmLicenseUrl(String drmLicenseUrl){
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public void setCustomData(String customData){
        this.customData = customData;
    }

    /**
     * startPosition is in milliseconds and is applied only when it is above zero; 0 or a negative
     * value starts at the default position.
     */
    public void initializePlayer(long startPosition) {
        Log.d(LOG_TAG, "initializePlayer");

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, no listener is registered and the player is never built and stays
        // null, as after release().
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // A provider takes precedence: on API 23 and above its AudioDeviceCallback is
            // registered, and below 23 nothing is registered. With no provider, the
            // HDMI_AUDIO_PLUG broadcast receiver is used instead. release mirrors this choice.
            if (audioDeviceCallbackProvider != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    audioManager.registerAudioDeviceCallback(audioDeviceCallbackProvider.getAudioDeviceCallback(), null);
                }
            }else{
                activity.registerReceiver(hdmiReceiver, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG"));
            }

            DrmSessionManager<ExoMediaCrypto> drmSessionManager = null;

            try {

                // The header array alternates key and value, and the custom data goes last as the
                // token value, giving four headers.
                String token = customData;

                String[] wvHeaders = new String[] { DRM_HEADERS_ACCEPT_KEY, DRM_HEADERS_ACCEPT_VALUE, DRM_HEADERS_CONTENT_TYPE_KEY, DRM_HEADERS_CONTENT_TYPE_VALUE, DRM_HEADERS_NV_TENANT_ID_KEY, DRM_HEADERS_NV_TENANT_ID_VALUE, DRM_HEADERS_TOKEN_KEY, token };
                // An unsupported scheme is only logged and leaves drmSessionManager null; that
                // null value is then passed on to the media source.
                drmSessionManager = buildWVDrmSessionManager( C.PLAYREADY_UUID, drmLicenseUrl, wvHeaders);

            } catch (UnsupportedDrmException uDRMe) {
                Log.e("DRM Error", "UnsupportedDrmException");
            }

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            // Selects adaptively within each track group; setSelectedTrack later overrides this
            // for a single renderer.
            trackSelector = new DefaultTrackSelector(activity, new AdaptiveTrackSelection.Factory());

            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

            // Buffers between 12 s and 17 s of media, starts playback once 2.5 s is buffered, and
            // needs 5 s buffered to resume after a rebuffer.
            builder.setBufferDurationsMs(12000, 17000, 2500, 5000);

            DefaultLoadControl defaultLoadControl = builder.createDefaultLoadControl();

            player = new SimpleExoPlayer.Builder(activity, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(defaultLoadControl)
                    .build();

            customEventLogger = new CustomEventLogger();
            player.addListener(customEventLogger);

            player.addVideoListener(vListener);

            // No override extension, handler or listener is given, so the stream type comes from
            // the URI alone.
            MediaSource mediaSource = buildMediaSource(uri, null, null, null, drmSessionManager);
            if (mediaSource != null) {
                // Keeps the position (resetPosition false) but resets the player state (resetState
                // true); the seek below then moves to startPosition.
                player.prepare(mediaSource, false, true);
                player.setPlayWhenReady(true);

                if (startPosition > 0)
                    player.seekTo(startPosition);

                playerView.setPlayer(player);
                playerView.setVisibility(View.VISIBLE);
            } else {
                // An unrecognised stream type is reported through the DRM error event; the player
                // stays built but unprepared and is not attached to the view.
                MainActivity.fireDRMErrorEvent();
            }


        }
    }

    /**
     * true picks the shared BANDWIDTH_METER; false passes null, so those transfers are not
     * measured.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // DefaultDataSourceFactory reads local and asset URIs itself and hands http and https URIs
        // to the HTTP factory.
        return new DefaultDataSourceFactory(activity, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        String userAgent = Util.getUserAgent(activity, "MI5_TV");
        // Connect and read timeouts are 10 s each, and redirects that switch between http and
        // https are not followed.
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, 10000, 10000, false);
    }

    /**
     * Chooses the source by content type. With no override extension the type is inferred from the
     * URI, so a path ending in .m3u8 gives HLS and one ending in .mpd gives DASH. Only HLS and
     * DASH get the DRM session manager. Progressive media (TYPE_OTHER) is built without it, and
     * any other type, such as Smooth Streaming, returns null.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension, @Nullable Handler handler, @Nullable MediaSourceEventListener listener, DrmSessionManager<?> drmSessionManager) {
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
            case C.TYPE_DASH:
                // Segments load through the metered factory while the manifest uses an unmetered
                // one; for live streams, playback is held 24 s behind the live edge, overriding
                // any delay the manifest gives.
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory), buildDataSourceFactory(false))
                        .setLivePresentationDelayMs(24000, true)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri, handler, listener);
            default:
                return null;
        }
    }

    /**
     * Generates headers as MAP to pass to Drm Session Manager Call.
     */
    private HashMap<String, String> setDRMHeaders() {

        Log.d("LOG_TAG","+");

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(DRM_HEADERS_ACCEPT_KEY, DRM_HEADERS_ACCEPT_VALUE);
        headers.put(DRM_HEADERS_CONTENT_TYPE_KEY, DRM_HEADERS_CONTENT_TYPE_VALUE);
        headers.put(DRM_HEADERS_NV_TENANT_ID_KEY, DRM_HEADERS_NV_TENANT_ID_VALUE);
        headers.put(DRM_HEADERS_TOKEN_KEY, "YOUR_DRM_APPLICATION_DATA_TOKEN");
        return headers;

    }

    /**
     * Builds a single-session DRM manager for the given scheme UUID, with license requests sent to
     * url. The true argument makes that URL apply even when the content names its own license
     * server.
     */
    private DrmSessionManager<ExoMediaCrypto> buildWVDrmSessionManager(UUID drmUUID, String url, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {

        HttpMediaDrmCallback httpDrmMediaCallback = new HttpMediaDrmCallback(url,
                true,
                buildHttpDataSourceFactory(false));

        if (keyRequestPropertiesArray != null) {
            // Reads the array as key/value pairs. Stopping at length - 1 drops a trailing unpaired
            // key, so an 8-element array sets 4 properties at i = 0, 2, 4, 6, and a 7-element
            // array sets 3.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2){
                httpDrmMediaCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }

        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(httpDrmMediaCallback);
    }


    /**
     * Toggles on the paused flag, not on the player's reported state.
     */
    public void playPause() {
        Log.d(LOG_TAG, "playPause");
        if (paused)
            play();
        else
            pause();
    }

    /**
     * With no player only the flag changes; a later initializePlayer still starts playing, because
     * it sets playWhenReady to true.
     */
    public void pause() {
        Log.d(LOG_TAG, "pause");
        paused = true;
        if (player != null) player.setPlayWhenReady(false);
    }

    public void play() {
        Log.d(LOG_TAG, "play");
        paused = false;
        if (player != null) player.setPlayWhenReady(true);
    }

    /**
     * Does nothing unless a player exists, so a second call, or a call after focus was refused,
     * leaves the registrations alone. audioManager is always set whenever player is non-null.
     */
    public void release() {
        Log.d(LOG_TAG, "release");
        if (player != null) {
            audioManager.abandonAudioFocus(afChangeListener);
            // Undo whichever HDMI listener initializePlayer registered
            if (audioDeviceCallbackProvider != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    audioManager.unregisterAudioDeviceCallback(audioDeviceCallbackProvider.getAudioDeviceCallback());
            } else
                activity.unregisterReceiver(hdmiReceiver);
            player.removeVideoListener(vListener);
            player.release();
            player = null;
        }
    }

    /**
     * With no player the seek is dropped and reported as a DRM error event.
     */
    public void seekTo(long position){
        if (player == null){
            MainActivity.fireDRMErrorEvent();
        }else{
            player.seekTo(position);
        }
    }

    /**
     * With no player (focus refused, or released) the state is STATE_IDLE; the other getters
     * require an initialized player and throw if it is null.
     */
    public int getPlaybackState() {
        return player == null ? STATE_IDLE : player.getPlaybackState();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return  player.getCurrentPosition();
    }

    /**
     * Reads the current video format, which must be present, so this needs a video track to be
     * playing.
     */
    public int getBitrate() {
        return player.getVideoFormat().bitrate;
    }

    /**
     * Counts as live when the window is dynamic or the duration is C.TIME_UNSET, which also covers
     * a source whose duration is not yet known.
     */
    public boolean isLive(){
        return player.isCurrentWindowDynamic() || player.getDuration() == C.TIME_UNSET;
    }

    /**
     * type is an ExoPlayer track type and index -1 clears the selection. Any other index is taken
     * as a group index within that renderer, and its first track (track 0) is chosen. This needs
     * initializePlayer to have built the track selector and the tracks to be mapped.
     */
    public void setSelectedTrack(int type, int index){
        Log.d(LOG_TAG, "setSelectedTracktype: " + type + " - index: " + index);
        if (index == -1){
            deactivateTrack(type);
        }else {
            SelectionOverride selectionOverride = new SelectionOverride(index, 0);

            trackSelector.setParameters(trackSelector
                    .buildUponParameters()
                    .setSelectionOverride(
                            getRendererIndexByType(trackSelector.getCurrentMappedTrackInfo(), type),
                            getTrackInfoByType(trackSelector.getCurrentMappedTrackInfo(), type),
                            selectionOverride));
        }
    }

    public void deactivateTrack(int type){
        Log.d(LOG_TAG, "+");

        // A null override disables the renderer of this type while its mapped track groups match
        // the ones passed here.
        trackSelector.setParameters(trackSelector
                .buildUponParameters()
                .setSelectionOverride(
                        getRendererIndexByType(trackSelector.getCurrentMappedTrackInfo(), type),
                        getTrackInfoByType(trackSelector.getCurrentMappedTrackInfo(), type),
                        null));
    }

    /**
     * getTracksByType never returns null, so this returns "[]" when no video tracks are mapped.
     */
    public String getVideoTracks(){
        JSONArray jsonArray = getTracksByType(C.TRACK_TYPE_VIDEO);
        if (jsonArray != null)
            return jsonArray.toString();
        else
            return null;
    }

    /**
     * Only C.TRACK_TYPE_VIDEO and TYPE_AUDIO are read; any other type, or no current format,
     * returns null. The label is logged but not included in the JSON.
     */
    public String getCurrentTrack(int type){
        Log.d(LOG_TAG, "-");
        Format track = null;

        switch (type) {
            case C.TRACK_TYPE_VIDEO:
                track = player.getVideoFormat();
                break;
            case TYPE_AUDIO:
                track = player.getAudioFormat();
                break;
        }

        if (track != null){
            Log.d(LOG_TAG, "id: " + track.id);
            Log.d(LOG_TAG, "Label: " + track.label);
            Log.d(LOG_TAG, "language: " + track.language);
            Log.d(LOG_TAG, "sampleMimeType: " + track.sampleMimeType);
            Log.d(LOG_TAG, "codecs: " + track.codecs);
            Log.d(LOG_TAG, "bitrate: " + track.bitrate);
            Log.d(LOG_TAG, "frameRate: " + track.frameRate);
            Log.d(LOG_TAG, "height: " + track.height);
            Log.d(LOG_TAG, "width: " + track.width);

            HashMap<String, Object> map = new HashMap<String, Object> ();
            map.put("id", track.id);
            map.put("language", track.language);
            map.put("type", type);
            map.put("sampleMimeType", track.sampleMimeType);
            map.put("codecs", track.codecs);
            map.put("bitrate", track.bitrate);
            map.put("frameRate", track.frameRate);
            map.put("height", track.height);
            map.put("width", track.width);
            return new JSONObject(map).toString();
        }else{
            return null;
        }
   }

    public String getAudioTracks(){
        JSONArray jsonArray = getTracksByType(TYPE_AUDIO);
        if (jsonArray != null)
            return jsonArray.toString();
        else
             return null;
    }

    public String getSubtitleTracks(){
        JSONArray jsonArray = getTracksByType(C.TRACK_TYPE_TEXT);
        if (jsonArray != null)
            return jsonArray.toString();
        else
            return null;
    }

    /**
     * Turns every format of every group on the first renderer of this type into one JSON object
     * holding id, language, type, sampleMimeType and codecs. With no mapped info or no such
     * renderer, the array is empty.
     */
    private JSONArray getTracksByType(int type){

        JSONArray jsonArray = new JSONArray();

        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {

            TrackGroupArray trackInfoArray = getTrackInfoByType(mappedTrackInfo, type);

            if (trackInfoArray != null){

                Log.d(LOG_TAG, "---- Tracks Tipo " + type + "----");
                for (int i=0; i< trackInfoArray.length; i++) {
                    Log.d(LOG_TAG, " - Track " + i + "-");

                    TrackGroup group = trackInfoArray.get(i);
                    if (group != null) {
                        for (int j = 0; j < group.length; j++) {

                            Format track = group.getFormat(j);
                            if (track != null){
                                Log.d(LOG_TAG, "id: " + track.id);
                                Log.d(LOG_TAG, "Label: " + track.label);
                                Log.d(LOG_TAG, "language: " + track.language);
                                Log.d(LOG_TAG, "sampleMimeType: " + track.sampleMimeType);
                                Log.d(LOG_TAG, "codecs: " + track.codecs);

                                HashMap<String, Object> map = new HashMap<String, Object> ();
                                map.put("id", track.id);
                                map.put("language", track.language);
                                map.put("type", type);
                                map.put("sampleMimeType", track.sampleMimeType);
                                map.put("codecs", track.codecs);
                                jsonArray.put(new JSONObject(map));
                            }
                        }
                    }
                }
            }
        }

        return jsonArray;
    }

    /**
     * Returns the track groups of the first renderer whose type matches, or null if none does.
     * getRendererIndexByType scans in the same way, so both calls in setSelectedTrack refer to the
     * same renderer.
     */
    private TrackGroupArray getTrackInfoByType(MappedTrackInfo mappedTrackInfo, int type){

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == type) {
                return mappedTrackInfo.getTrackGroups(i);
            }
        }

        return null;
    }

    /**
     * Returns -1 when no renderer has this type; for example, with renderers ordered video, audio,
     * text, type 1 gives index 1.
     */
    private int getRendererIndexByType(MappedTrackInfo mappedTrackInfo, int type){

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == type) {
                return i;
            }
        }

        return -1;
    }
}
