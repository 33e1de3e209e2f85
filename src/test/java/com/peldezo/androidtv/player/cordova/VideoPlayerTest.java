package com.peldezo.androidtv.player.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.peldezo.androidtv.Host;
import com.peldezo.androidtv.MainActivity;

import headend.HeadEnd;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Before
    public void launch() throws Exception {
        MainActivity activity = Host.launch();
        // A process runs one MainActivity, which VideoPlayer takes these from when its class loads,
        // and starts with no player: each test is such a process.
        VideoPlayer.context = activity;
        VideoPlayer.playerView = MainActivity.getPlayerView();
        VideoPlayer.webView = MainActivity.getWebView();
        // player is private and static, so a player built by an earlier test in the same JVM would
        // otherwise carry over; nulling it by reflection gives each test the state a fresh process
        // starts with.
        Field player = VideoPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(null, null);
    }

    private static SimpleExoPlayer player() {
        return (SimpleExoPlayer) VideoPlayer.playerView.getPlayer();
    }

    /**
     * Tests compare answers as decimal strings, so a 5000 ms position is checked as "5000".
     */
    private static String text(String action, Object... args) throws Exception {
        return Host.call("VideoPlayer", action, args).text();
    }

    @Test
    public void playDrmBuildsThePlayerWithTheTokenAndLicense() throws Exception {
        // Token and license are set before playDrm, because the test expects both to be in the
        // license callback that playDrm builds.
        Host.call("VideoPlayer", "setToken", "token-1");
        Host.call("VideoPlayer", "setLicense", "https://license.test/rightsmanager.asmx");
        Host.call("VideoPlayer", "playDrm", "https://cdn.test/vod/film.mpd", 5000);

        DashMediaSource source = (DashMediaSource) player().mediaSource;
        assertEquals(Uri.parse("https://cdn.test/vod/film.mpd"), source.uri);
        DefaultDrmSessionManager<?> drm = (DefaultDrmSessionManager<?>) source.drmSessionManager;
        assertEquals(C.PLAYREADY_UUID, drm.uuid);
        HttpMediaDrmCallback license = (HttpMediaDrmCallback) drm.callback;
        assertEquals("https://license.test/rightsmanager.asmx", license.defaultLicenseUrl);
        assertEquals("token-1", license.keyRequestProperties.get("nv-application-data"));
        assertEquals("TFAESP", license.keyRequestProperties.get("nv-tenant-id"));

        assertEquals(Player.STATE_READY, player().getPlaybackState());
        assertTrue(player().getPlayWhenReady());
        assertEquals("0", text("state"));
        // The second playDrm argument comes back as the playback position.
        assertEquals("5000", text("playPositionVOD"));
        assertEquals(Integer.toString((int) C.TIME_UNSET), text("playTimeVOD"));
    }

    @Test
    public void playVodByTheUrlsType() throws Exception {
        // The media source type follows the URL: .m3u8 gives an HLS source, and .mp4 gives an
        // extractor source.
        Host.call("VideoPlayer", "playVOD", "https://cdn.test/live/channel.m3u8");
        assertEquals(Uri.parse("https://cdn.test/live/channel.m3u8"), ((HlsMediaSource) player().mediaSource).uri);

        Host.call("VideoPlayer", "playVOD", "https://cdn.test/vod/clip.mp4");
        assertTrue(player().mediaSource instanceof ExtractorMediaSource);
        assertEquals(Player.STATE_READY, player().getPlaybackState());

        // A Smooth Streaming manifest gets no media source here; the test expects the errorDrm
        // event instead.
        Host.call("VideoPlayer", "playVOD", "https://cdn.test/vod/film.ism/Manifest");
        assertEquals(Host.event("errorDrm"), Host.lastUrl());
    }

    /** The web UI's polling and controls while no video plays: each answers as an idle player would. */
    private static void controlsWithoutVideo() throws Exception {
        // With no player, each control must still be handled, and seeking must leave position and
        // duration at "0" rather than failing.
        for (String action : new String[] {"pauseVOD", "resumeVOD", "backToLive", "stopAllVideos"}) {
            assertTrue(action, Host.call("VideoPlayer", action).handled);
        }
        Host.call("VideoPlayer", "seekVOD", "1000");
        assertEquals("0", text("playPositionVOD"));
        assertEquals("0", text("playTimeVOD"));
    }

    @Test
    public void playbackControls() throws Exception {
        controlsWithoutVideo();
        Host.call("VideoPlayer", "playVOD", "https://cdn.test/vod/clip.mp4");
        SimpleExoPlayer player = player();

        Host.call("VideoPlayer", "pauseVOD");
        assertFalse(player.getPlayWhenReady());
        Host.call("VideoPlayer", "resumeVOD");
        assertTrue(player.getPlayWhenReady());
        Host.call("VideoPlayer", "seekVOD", "42000");
        assertEquals("42000", text("playPositionVOD"));
        // backToLive is expected to bring the position back to 0 after the 42000 ms seek.
        Host.call("VideoPlayer", "backToLive");
        assertEquals("0", text("playPositionVOD"));
        assertThrows("no bitrate before a video format is chosen", NullPointerException.class,
                () -> Host.call("VideoPlayer", "bitrate"));

        Host.call("VideoPlayer", "stopAllVideos");
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        controlsWithoutVideo();
    }

    @Test
    public void tracksAndTheirSelection() throws Exception {
        Host.call("VideoPlayer", "playDrm", "https://cdn.test/vod/film.mpd", 0);
        DefaultTrackSelector selector = (DefaultTrackSelector) player().trackSelector;
        MappedTrackInfo mapped = selector.getCurrentMappedTrackInfo();

        assertEquals("[]", text("getVideos"));
        assertEquals("[]", text("getAudios"));
        assertEquals("[]", text("getSubtitulos"));
        assertNull("no format is decoded", text("getCurrentAudio"));
        assertNull(text("getCurrentVideo"));

        Host.call("VideoPlayer", "changeAudio", "2");
        DefaultTrackSelector.SelectionOverride audio = selector.getParameters().getSelectionOverride(1, mapped.getTrackGroups(1));
        assertEquals(2, audio.groupIndex);
        Host.call("VideoPlayer", "changeSubtitle", "3");
        // A subtitle number of 3 maps to groupIndex 2, because subtitle numbers start at 1.
        assertEquals("subtitles count from 1", 2, selector.getParameters().getSelectionOverride(2, mapped.getTrackGroups(2)).groupIndex);
        Host.call("VideoPlayer", "changeSubtitle", "0");
        // Subtitle 0 leaves an override in place whose value is null. In DefaultTrackSelector,
        // that selects no track for the renderer, which turns subtitles off.
        assertTrue(selector.getParameters().hasSelectionOverride(2, mapped.getTrackGroups(2)));
        assertNull("0 turns subtitles off", selector.getParameters().getSelectionOverride(2, mapped.getTrackGroups(2)));
    }

    @Test
    public void storage() throws Exception {
        // A key that was deleted, or never set, reads back as an empty string, not null.
        Host.call("VideoPlayer", "setData", "profile", "adult");
        assertEquals("adult", text("getData", "profile"));
        Host.call("VideoPlayer", "deleteData", "profile");
        assertEquals("", text("getData", "profile"));
        assertEquals("", text("getData", "never-set"));
    }

    @Test
    public void setVideoSizeWindowedAndFullScreen() throws Exception {
        // Robolectric's WebView has no engine to take its frame from the layout: set it as a TV's would.
        VideoPlayer.webView.setRight(1280);
        VideoPlayer.webView.setBottom(720);

        // In the web UI's 1280-wide coordinates: 640x360, 100 above the bottom and 50 left of the right edge.
        Host.call("VideoPlayer", "setVideoSize", "1", "640", "360", "100", "50", "0");
        ViewGroup.MarginLayoutParams window = (ViewGroup.MarginLayoutParams) VideoPlayer.playerView.getLayoutParams();
        assertEquals(640, window.width);
        assertEquals(360, window.height);
        assertEquals(720 - 360 - 100, window.topMargin);
        assertEquals(1280 - 640 - 50, window.leftMargin);
        ViewGroup screen = (ViewGroup) VideoPlayer.webView.getParent();
        // In windowed mode, the video frame must be the parent's last child, which draws it above
        // the web UI.
        assertSame("the video over the web UI", MainActivity.getVideoFrame(), screen.getChildAt(screen.getChildCount() - 1));

        // Full screen takes the web view's 1280x720 frame with zero margins and puts the web view
        // back on top.
        Host.call("VideoPlayer", "setVideoSize", "0");
        ViewGroup.MarginLayoutParams full = (ViewGroup.MarginLayoutParams) VideoPlayer.playerView.getLayoutParams();
        assertEquals(1280, full.width);
        assertEquals(720, full.height);
        assertEquals(0, full.topMargin);
        assertEquals(0, full.leftMargin);
        assertSame(VideoPlayer.webView, screen.getChildAt(screen.getChildCount() - 1));
    }

    @Test
    public void device() throws Exception {
        // The device counts as rooted when the build tags are "test-keys", and not when they are
        // "release-keys".
        ShadowBuild.setTags("test-keys");
        assertEquals("1", text("isRooted"));
        ShadowBuild.setTags("release-keys");
        assertEquals("0", text("isRooted"));

        // getDisplays lists the supported modes in order, so index 1 is the 3840x2160 mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1920, 1080, 50f), new Display.Mode(3840, 2160, 50f));
        JSONArray modes = new JSONArray(text("getDisplays"));
        assertEquals(2, modes.length());
        assertEquals(3840, modes.getJSONObject(1).getInt("width"));
        assertEquals(2160, modes.getJSONObject(1).getInt("height"));

        // Robolectric registers no codecs by default, so with no UHD decoder the answer is
        // "false".
        assertEquals("no UHD decoder", "false", text("isUHDDevice"));
        assertNull(text("getMediaPlayerId"));
        assertTrue(Host.call("VideoPlayer", "muteVideo").handled);
    }

    @Test
    public void uhdDeviceWithAnHevcDecoderOf3840x2160() throws Exception {
        // Registering an HEVC decoder for 3840x2160 with Main profile at level 5.1 is enough for
        // isUHDDevice to answer "true".
        MediaFormat hevc = MediaFormat.createVideoFormat("video/hevc", 3840, 2160);
        MediaCodecInfo.CodecProfileLevel level51 = new MediaCodecInfo.CodecProfileLevel();
        level51.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level51.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.hevc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level51}).build()).build());
        assertEquals("true", text("isUHDDevice"));
    }

    @Test
    public void hdmiAudioDevicesWhilePlaying() throws Exception {
        // A video is played first, then an HDMI output device is added and removed. Each change
        // must produce its own event.
        Host.call("VideoPlayer", "playVOD", "https://cdn.test/vod/clip.mp4");
        AudioManager audio = (AudioManager) VideoPlayer.context.getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioDeviceInfo hdmi = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build();

        shadowOf(audio).addOutputDevice(hdmi, true);
        assertEquals(Host.event("hdmiAdded"), Host.lastUrl());
        shadowOf(audio).removeOutputDevice(hdmi, true);
        assertEquals(Host.event("hdmiRemoved"), Host.lastUrl());
    }

    @Test
    public void launchAppOpensTheLinkInItsPackageElseItsStorePage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otherapp://show/7")).setPackage("com.other.app");
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new android.content.pm.ActivityInfo();
        other.activityInfo.packageName = "com.other.app";
        other.activityInfo.name = "com.other.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(link, other);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        Host.call("VideoPlayer", "launchApp", "otherapp://show/7", "com.other.app");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("otherapp://show/7", started.getDataString());
        assertEquals("com.other.app", started.getPackage());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.missing.app"));
        // The store-page intent is made resolvable, so the fallback can start. Its data must be
        // the store page for the given package id.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(store, other);
        Host.call("VideoPlayer", "launchApp", "missing://x", "com.missing.app");
        assertEquals(store.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void getHttpAndEncodeUriComponent() throws Exception {
        try (HeadEnd headEnd = new HeadEnd()) {
            int port = headEnd.profiles(0, "{\"resultData\":{}}", "{}");
            // getHttp returns the body for an action the server answers, and null for an unknown
            // action.
            assertEquals("{\"resultData\":{}}", VideoPlayer.getHttp("http://127.0.0.1:" + port + "/appserver/mvtv.do?action=getClientProfile"));
            assertNull(VideoPlayer.getHttp("http://127.0.0.1:" + port + "/appserver/mvtv.do?action=unknown"));
        }
        // Space, é (as UTF-8 %C3%A9), &, / and + are percent-encoded, while !'()*~-_. are kept, as
        // in JavaScript's encodeURIComponent.
        assertEquals("a%20b!'()*~-_.%C3%A9%26%2F%2B", VideoPlayer.encodeURIComponent("a b!'()*~-_.\u00e9&/+"));
    }
}
