/*
 * Cordova plugin that drives native playback behind a web UI. execute dispatches on the action
 * name, and each action that touches the player posts its work to the UI thread and returns true
 * before that work runs, so any result arrives later through the callback. One static PlayerTV is
 * shared by all instances: each play action releases the previous player before building a new
 * one, and stopAllVideos releases it. Live state (_isLive, _durLive, _iniTime) is shared by
 * setLive, pauseVOD and the position and duration queries. setToken and setLicense must run before
 * playDrm, which reads their values only while it builds the player.
 */
package com.peldezo.androidtv.player.cordova;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;

import androidx.core.hardware.display.DisplayManagerCompat;
import androidx.core.view.DisplayCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.peldezo.androidtv.HDMIReceiver;
import com.peldezo.androidtv.MainActivity;
import com.peldezo.androidtv.RootUtil;
import com.peldezo.androidtv.player.AudioDeviceCallbackProvider;
import com.peldezo.androidtv.player.PlayerTV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends CordovaPlugin {
    private static final String LOGTAG = "LogsAndroid";

    /**
     * Set to PLAYING_VOD or PLAYING_DRM when playback starts; stopAllVideos does not reset it.
     */
    static int currentPlay;
    /**
     * Null until the first play action; stopAllVideos releases the player but leaves this
     * reference set.
     */
    private static PlayerTV player;
    private static SimpleExoPlayer player2;
    /**
     * These static initializers read context, playerView and webView from MainActivity once, when
     * this class is first loaded, and userAgent is built from that context.
     */
    static Context context = MainActivity.getMSPContext();
    static String userAgent = Util.getUserAgent(context, "mvtv_phone");
    /**
     * Set by setToken and setLicense, read by playDrm; an empty string means the value is not
     * applied to the player.
     */
    private static String customData = "";
    private static String LA_URL = "";
    static String _playready_id;
    static boolean _isLive;
    static boolean errorNotFileDRM = false;
    static PlayerView playerView = MainActivity.getPlayerView();
    static SystemWebView webView = MainActivity.getWebView();
    /**
     * Offset passed to seekTo for live seeks; unlike the other playback state it belongs to each
     * instance.
     */
    long _jump = 100000;

    /**
     * Mode codes stored in currentPlay; stateVideo is the value the state action reports.
     */
    static int
            PLAYING_LIVE_IP = 0,
            PLAYING_VOD = 2,
            PLAYING_AUDIO = 3,
            PLAYING_DRM = 4,
            PLAYING_LIVE_MULTICAST = 5,
            PLAYING_LIVE_MULTICAST_4K = 6,
            stateVideo = 0;

    private Handler mainHandler;
    private MappingTrackSelector trackSelector;
    private DataSource.Factory mediaDataSourceFactory;
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * _durLive comes from setLive; _iniTime is the player position recorded when live playback is
     * paused, and zero means it was never paused.
     */
    static long _durLive = 0;
    static long _iniTime = 0;

    private int audioTrackSelected = 0;

    private boolean playerNeedsSource;
    private boolean shouldRestorePosition;

    private boolean logged = false;

    /**
     * Returns true for each recognised action and false otherwise. Argument reads outside a
     * Runnable throw JSONException to Cordova, while those inside a Runnable are only printed.
     */
    @Override

    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        Log.d("VideoPlayer", action);
        if (action.equals("state")) {
            callbackContext.success(stateVideo);
            return true;
        }
        if (action.equals("playVOD")) {
            // Player and view work is posted to the UI thread; this action sends no callback
            // result.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    currentPlay = PLAYING_VOD;
                    String url = null;
                    // If the argument is bad, url stays null and the exception is only printed.
                    try {
                        url = args.getString(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.i(LOGTAG, "url: " + url);

                    // The old player is released before the static reference is replaced, so it
                    // does not keep running beside the new one.
                    if (null != player) {
                        player.release();
                    }

                    // A new VOD is not live, so the position and duration queries use the player's
                    // own values.
                    setLive(false, 0);

                    // The audio-device provider is only created on API 23 (M) and above; older
                    // devices pass null.
                    AudioDeviceCallbackProvider provider = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        provider = new AudioDeviceCallbackProvider();
                    }

                    player = new PlayerTV(Uri.parse(url), cordova.getActivity(), playerView, provider, new HDMIReceiver());

                    player.initializePlayer(0);
                }
            });
            return true;

        }

        if (action.equals("pauseVOD")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (null == player) return;
                    // For live playback this records where the pause happened, so playPositionVOD
                    // can subtract the time that has passed since.
                    if (_isLive) {
                        _iniTime = player.getCurrentPosition();
                    }
                    player.pause();
                }
            });
            return true;
        }

        if (action.equals("resumeVOD")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (null != player) player.play();
                }
            });
            return true;
        }

        if (action.equals("playPositionVOD")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Only a ready or buffering player reports a position; in any other state 0 is
                    // sent.
                    if (null != player && (player.getPlaybackState() == PlayerTV.STATE_READY || player.getPlaybackState() == PlayerTV.STATE_BUFFERING)) {
                        int pos = 0;
                        // Live playback reports the time remaining, counted down from _durLive.
                        // Example: _durLive 600000, _iniTime 10000 and position 40000 give 600000
                        // - 30000 = 570000. If playback was never paused, _durLive is reported as
                        // is.
                        if (_isLive) {
                            if (_iniTime == 0) {
                                pos = (int) _durLive;
                            } else {
                                pos = (int) (_durLive - (player.getCurrentPosition() - _iniTime));
                            }
                        } else {
                            // For VOD this is the current position narrowed to int.
                            pos = (int) (player.getCurrentPosition());
                        }

                        callbackContext.success(pos);

                    } else {
                        callbackContext.success(0);
                    }
                }
            });
            return true;
        }

        if (action.equals("playTimeVOD")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (null == player || (player.getPlaybackState() != PlayerTV.STATE_READY && player.getPlaybackState() != PlayerTV.STATE_BUFFERING)) {
                        callbackContext.success(0);
                    } else {
                        // Live reports the _durLive given to setLive and VOD reports the player's
                        // duration; both are narrowed from long to int.
                        int duration = (int) (_isLive ? _durLive : player.getDuration());
                        Log.d("player", "duration " + duration);
                        callbackContext.success(duration);
                    }
                }
            });
            return true;
        }

        if (action.equals("seekVOD")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (null == player) return;
                    if (_isLive) {
                        // alternates the jump direction on each live seek
                        player.seekTo(_jump);
                        _jump = -_jump;
                    } else {
                        try {
                            // VOD seeks to the absolute position parsed from args[0]; a
                            // non-numeric string throws NumberFormatException inside the Runnable.
                            player.seekTo(Integer.parseInt(args.getString(0)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return true;
        }

        if (action.equals("backToLive")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Passes the unset-time constant; what position that selects is decided by
                    // PlayerTV.seekTo.
                    if (null != player) player.seekTo(C.TIME_UNSET);
                }
            });
            return true;
        }

        if (action.equals("stopAllVideos")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Release and the live reset happen only when a player exists.
                    if (null != player) {
                        player.release();
                        setLive(false, 0);
                    }
                }
            });
            return true;
        }

        if (action.equals("setToken")) {
            Log.i(LOGTAG, "setToken");

            // Runs on the calling thread; the value is stored statically and only read when
            // playDrm builds a player.
            customData = args.getString(0);
            Log.i(LOGTAG, "token received");
            return true;
        }

        if (action.equals("setLicense")) {
            Log.i(LOGTAG, "setLicense");

            LA_URL = args.getString(0);
            Log.i(LOGTAG, "LA_URL: " + LA_URL);
            return true;
        }
        if (action.equals("setData")) {
            Log.i(LOGTAG, "setData");

            // Both key and value are required; a missing argument throws JSONException to Cordova.
            String key = args.getString(0);
            String value = args.getString(1);

            Log.i(LOGTAG, "key: " + key);
            Log.i(LOGTAG, "value: " + key);

            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so a getData that follows sees the new value.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (null != prefs)
                prefs.edit().putString(key, value).apply();

            return true;
        }

        if (action.equals("getData")) {
            Log.i(LOGTAG, "getData");

            String key = args.getString(0);
            Log.i(LOGTAG, "key: " + key);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // A key that is not stored returns an empty string.
            if (null != prefs)
                callbackContext.success(prefs.getString(key, ""));
            else
                callbackContext.success(" ");

            return true;
        }

        if (action.equals("deleteData")) {
            Log.i(LOGTAG, "deleteData");

            String key = args.getString(0);
            Log.i(LOGTAG, "key: " + key);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Removing a key that is not stored changes nothing.
            if (null != prefs)
                prefs.edit().remove(key).apply();

            return true;
        }

        if (action.equals("playDrm")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    currentPlay = PLAYING_DRM;

                    String url = null;
                    long position = 0;
                    try {
                        url = args.getString(0);
                        // args[1] is the start position passed to initializePlayer below.
                        position = args.getLong(1);
                        Log.i(LOGTAG, "url: " + url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (null != player) {
                        player.release();
                    }

                    Log.i(LOGTAG, "playDRM");

                    setLive(false, 0);

                    AudioDeviceCallbackProvider provider = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        provider = new AudioDeviceCallbackProvider();
                    }


                    player = new PlayerTV(Uri.parse(url), cordova.getActivity(), playerView, provider, new HDMIReceiver());

                    // Token and licence URL are applied only if setToken and setLicense ran
                    // earlier with non-empty strings; calling them after this point does not
                    // change the current player.
                    if (customData != null && customData.length() > 0) {
                        player.setCustomData(customData);
                    }

                    if (LA_URL != null && LA_URL.length() > 0) {
                        player.setDrmLicenseUrl(LA_URL);
                    }

                    player.initializePlayer(position);
                }
            });
            return true;
        }

        if (action.equals("changeSubtitle")) {
            int subtitle = Integer.parseInt(args.getString(0));

            // The incoming index is shifted down by one before selection, so "1" selects text
            // track 0; changeAudio passes its index unchanged.
            if (null != player) player.setSelectedTrack(C.TRACK_TYPE_TEXT, subtitle - 1);

            return true;
        }

        if (action.equals("changeAudio")) {
            if (null != player) player.setSelectedTrack(C.TRACK_TYPE_AUDIO, Integer.parseInt(args.getString(0)));

            return true;
        }

        if (action.equals("getVideos")) {
            // Track queries answer at once on the calling thread and send null when no player
            // exists.
            callbackContext.success(null != player ? player.getVideoTracks() : null);

            return true;
        }

        if (action.equals("getAudios")) {
            callbackContext.success(null != player ? player.getAudioTracks() : null);

            return true;
        }
        if (action.equals("getSubtitulos")) {
            callbackContext.success(null != player ? player.getSubtitleTracks() : null);

            return true;
        }
        if (action.equals("getCurrentAudio")) {
            callbackContext.success(null != player ? player.getCurrentTrack(C.TRACK_TYPE_AUDIO) : null);

            return true;
        }
        if (action.equals("getCurrentVideo")) {
            callbackContext.success(null != player ? player.getCurrentTrack(C.TRACK_TYPE_VIDEO) : null);

            return true;
        }

        if (action.equals("setVideoSize")) {
            // Sizes arrive in a design space 1280 wide (1024 on 4:3 screens) and are scaled to the
            // web view's real width.
            float screenWidth = webView.getWidth();
            float screenHeight = webView.getHeight();

            float modScreen = 1280;
            if (aspectRatioCuatroTercios()) {
                modScreen = 1024;
            }

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) playerView.getLayoutParams();

            if (args.getString(0).equals("1")) {
                // Example: a 1920x1080 web view that is not 4:3 gives a scale of 1280/1920 =
                // 0.667, so a width of 640 becomes 960 and a height of 360 becomes 540.
                float scale = modScreen / screenWidth;

                Log.i(LOGTAG, "screenWidth: " + screenWidth);
                Log.i(LOGTAG, "scale: " + scale);

                float newW = Integer.parseInt(args.getString(1)) / scale;
                float newH = Integer.parseInt(args.getString(2)) / scale;
                float newT = Integer.parseInt(args.getString(3)) / scale;
                float newL = Integer.parseInt(args.getString(4)) / scale;

                lp.width = (int) newW;
                lp.height = (int) newH;
                // The top and left arguments are offsets from the bottom and right edges. With
                // height 540 and top 0 on a view 1080 high, the top margin is 1080 - 540 - 0 =
                // 540.
                lp.topMargin = (int) (screenHeight - newH - newT);
                lp.leftMargin = (int) (screenWidth - newW - newL);

                // When args[5] is "1" the current stacking is kept; any other value raises the
                // video frame above the web view.
                final Boolean finalFront = args.getString(5).equals("1");
                // Layout params are filled on the calling thread but applied on the UI thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        playerView.setLayoutParams(lp);
                        if (!finalFront)
                            MainActivity.getVideoFrame().bringToFront();
                    }
                });
            } else {
                // Any first argument other than "1" makes the player fill the web view and puts
                // the web view on top.
                lp.width = (int) screenWidth;
                lp.height = (int) screenHeight;
                lp.topMargin = 0;
                lp.leftMargin = 0;

                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        playerView.setLayoutParams(lp);
                        webView.bringToFront();
                    }
                });
            }

            return true;
        }
        if (action.equals("muteVideo")) {
            return true;
        }

        if (action.equals("getMediaPlayerId")) {
            Log.e(LOGTAG, "getMediaPlayerId: " + _playready_id);

            callbackContext.success(_playready_id);
            return true;
        }

        if (action.equals("updateLogin")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                       public void run() {
                           try {
                               // The argument is read inside the Runnable, so a bad value is only
                               // printed and no error reaches the caller.
                               logged = args.getBoolean(0);
                               Log.i(LOGTAG, "logged: " + logged);

                               MainActivity main = (MainActivity) MainActivity.getThisActivity();
                               main.setLogged(logged);


                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                       }
                   });
            return true;
        }

        if (action.equals("systemExit")) {
            Log.e(LOGTAG, "systemExit");
            MainActivity.getThisActivity().finish();

            // System.exit ends the process, so the return below is never reached.
            System.exit(0);

            return true;
        }

        if (action.equals("isRooted")) {
            RootUtil ru = new RootUtil();

            // Answers the string "1" if the device is rooted and "0" if not.
            if (ru.isDeviceRooted()) callbackContext.success("1");
            else callbackContext.success("0");
            return true;
        }

        if (action.equals("bitrate")) {
            // Bitrate is 0 when no player exists.
            callbackContext.success(null != player ? player.getBitrate() : 0);

            return true;
        }

        if (action.equals("getDisplays")) {
            DisplayManagerCompat disp = DisplayManagerCompat.getInstance(context);

            Display dis = disp.getDisplay(Display.DEFAULT_DISPLAY);
            JSONArray jsonArray = new JSONArray();

            if (null != dis) {
                // Adds one {height, width} object for each supported mode of the default display;
                // if there is no display, the string "[]" is sent.
                DisplayCompat.ModeCompat[] modes = DisplayCompat.getSupportedModes(context, dis);

                for (DisplayCompat.ModeCompat mode : modes) {
                    Map<String, Integer> item = new HashMap<String, Integer>();
                    item.put("height", mode.getPhysicalHeight());
                    item.put("width", mode.getPhysicalWidth());
                    JSONObject jobj = new JSONObject(item);
                    jsonArray.put(jobj);
                }
            }

            callbackContext.success(jsonArray.toString());
            return true;
        }

        if (action.equals("isUHDDevice")) {
            // Answers the strings "true" or "false", not JSON booleans.
            if (isUhdDevice()) callbackContext.success("true");
            else callbackContext.success("false");
            return true;
        }

        if (action.equals("launchApp")) {
            Log.i(LOGTAG, "launchApp");

            String link = args.getString(0);
            Log.i(LOGTAG, "link: " + link);

            String pack = args.getString(1);
            Log.i(LOGTAG, "package: " + pack);

            // The view intent is limited to the given package. If starting it throws, a store
            // details page for that package is opened instead, and a failure there propagates to
            // Cordova.
            Intent launchInt = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

            launchInt.setPackage(pack);

            try {
                context.startActivity(launchInt);
            } catch (Exception e) {
                e.printStackTrace();
                launchInt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
                context.startActivity(launchInt);
            }

            return true;
        }

        // Unknown actions return false, which Cordova reports as an invalid action.
        return false;
    }

    /**
     * Asks the default codec selector for H.265 decoders that are secure and not tunnelling, and
     * returns true for the first whose video capabilities accept 3840x2160. It returns false if no
     * decoder matches, if none has capabilities, or if the query throws.
     */
    boolean isUhdDevice() {
        try {
            List<MediaCodecInfo> list = MediaCodecSelector.DEFAULT.getDecoderInfos(MimeTypes.VIDEO_H265, true, false);

            for (MediaCodecInfo mci : list) {
                android.media.MediaCodecInfo.VideoCapabilities vid = null;

                if (null != mci.capabilities) {
                    vid = mci.capabilities.getVideoCapabilities();
                }


                Log.d(LOGTAG, "isUHD: " + mci.name);
                Log.d(LOGTAG, "type: " + mci.codecMimeType);

                if (null != vid) {
                    Log.d(LOGTAG, "width: " + vid.getSupportedWidths());
                    Log.d(LOGTAG, "height: " + vid.getSupportedHeights());

                    if (vid.isSizeSupported(3840, 2160)) {
                        return true;
                    }
                }

            }
        } catch (MediaCodecUtil.DecoderQueryException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The only writer of the live flag and live duration; the play and stop actions call it with
     * false and 0.
     */
    public static void setLive(boolean live, long durlive) {
        _isLive = live;
        _durLive = durlive;
    }

    /**
     * True only when height/width is exactly 0.75, for example 1024x768; setVideoSize uses it to
     * pick the 1024 design width.
     */
    public static boolean aspectRatioCuatroTercios() {
        float screenWidth = webView.getWidth();
        float screenHeight = webView.getHeight();

        return (screenHeight / screenWidth) == 0.75f;
    }

    /**
     * Sends the URL-encoded text as a query parameter in a GET request on the calling thread and
     * ignores the response.
     */
    public static void remoteLog(String str) {
        String h = "http://192.168.1.163/tizenlog/writelog.php?texto=APK:" + encodeURIComponent(str);
        Log.e(LOGTAG, h);

        getHttp(h);
    }

    /**
     * Matches JavaScript's encodeURIComponent on top of form encoding: spaces become %20 and ! ' (
     * ) ~ stay literal. For example, "a b!" first becomes "a+b%21" and then "a%20b!". If UTF-8
     * encoding fails, the input is returned unchanged.
     */
    public static String encodeURIComponent(String str) {
        String encoded = str;
        try {
            encoded = URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, e.toString());
        }



        return encoded;
    }

    /**
     * Returns the response body with its line breaks removed, since lines are appended without
     * separators. Any exception, including the IOException getInputStream throws for an error
     * status, gives null, and the connection is disconnected in every case.
     */
    public static String getHttp(String url) {
        HttpURLConnection conn = null;
        try {
            StringBuilder answer = new StringBuilder();

            URL page = new URL(url);
            conn = (HttpURLConnection) page.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                answer.append(line);
            }
            in.close();

            return answer.toString();
        } catch (Exception e) {
            // connection or reading error
            Log.e(LOGTAG, e.toString());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
