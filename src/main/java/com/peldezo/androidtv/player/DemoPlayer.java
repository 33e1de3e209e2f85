/*
 * Builds and drives an ExoPlayer instance for one media URI, drawing video into an optional
 * SurfaceView. The constructor stores the URI and prepares a bandwidth-metered data source
 * factory. setDrmLicenseUrl and setCustomData take effect only if called before initializePlayer,
 * which reads them while it builds the DRM session manager, renderers, adaptive track selector and
 * media source, and then starts playback. The remaining public methods delegate to the player
 * created there, so they expect initializePlayer to have run and release not yet to have been
 * called.
 */
package com.peldezo.androidtv.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.peldezo.androidtv.MainActivity;

import java.util.HashMap;
import java.util.UUID;

/**
 * A wrapper around {@link com.google.android.exoplayer2.SimpleExoPlayer} that provides a higher level
 * interface. It can load segmented manifest video content supporting DASH, SmoothStreaming
 * and HLS.
 */
public class DemoPlayer {

    // Activity
    private final Activity activity;

    // Media
    private final Uri uri;
    /**
     * Created in the constructor on the calling thread's looper; the media sources built in
     * buildMediaSource post their events through it.
     */
    private Handler mainHandler;
    /**
     * Assigned in initializePlayer and attached to the player; the media sources built afterwards
     * also report to it.
     */
    private EventLogger eventLogger;
    /**
     * Shared by every instance, so the adaptive track selection reads estimates from the same
     * meter that metered data sources report their transfers to.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Produces the fixed selections that setSelectedTrack installs as overrides.
     */
    private static final TrackSelection.Factory FIXED_FACTORY = new FixedTrackSelection.Factory();
    /**
     * Metered factory, used for DASH and SmoothStreaming chunks and for HLS and progressive
     * content.
     */
    private DataSource.Factory mediaDataSourceFactory;

    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;

    // SurfaceView
    private SurfaceView exoView;

    // Custom data if used
    private String customData = "";

    // Track types
    public static final int TYPE_VIDEO = 0;
    /**
     * These values are passed to setSelectedTrack, where they serve directly as renderer indices.
     */
    public static final int TYPE_AUDIO = 1;

    // Player state
    public static final int STATE_IDLE = 1;
    /**
     * These and STATE_IDLE hold the same numbers as the player's own playback states, so values
     * from getPlaybackState can be compared with them directly.
     */
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    // DRM
    private UUID drmSchemeUuid = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");
    /**
     * Null until setDrmLicenseUrl is called; it is read only when initializePlayer builds the DRM
     * session manager.
     */
    private String drmLicenseUrl;

    // Paused
    private boolean paused = false;

    /**
     * Only stores references and builds the metered data source factory; no player exists until
     * initializePlayer runs.
     */
    public DemoPlayer(final Uri uri, final Activity activity, SurfaceView exoview) {
        this.activity = activity;
        exoView = exoview;
        this.uri = uri;

        // A Handler made with no argument binds to the current thread's looper, so the constructor
        // must run on a thread that has one.
        mainHandler = new Handler();
        mediaDataSourceFactory = buildDataSourceFactory(true);
    }

    public void setDrmLicenseUrl(String drmLicenseUrl) {
        this.drmLicenseUrl = drmLicenseUrl;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void initializePlayer() {

        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
        // drmSchemeUuid starts non-null, so a DRM session manager is attempted by default; if the
        // device lacks the scheme, the error is logged and the renderers are built with a null
        // manager, meaning no DRM.
        if (this.drmSchemeUuid != null) {
            try {
                // An empty array adds no extra headers to key requests.
                drmSessionManager = buildDrmSessionManager(this.drmSchemeUuid, this.drmLicenseUrl, new String[]{});
            } catch (UnsupportedDrmException e) {
                Log.e("DRM Error", "UnsupportedDrmException");
            }
        }
        // With extension renderer mode off, no extension renderers are added alongside the default
        // ones.
        RenderersFactory renderersFactory = new DefaultRenderersFactory(activity, drmSessionManager, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        TrackSelection.Factory trackSelectionFactory =
                new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // Requests tunneled playback where the device supports it, using a freshly generated
        // platform audio session id; generateAudioSessionIdV21 requires API level 21 or newer.
        trackSelector.setTunnelingAudioSessionId(C.generateAudioSessionIdV21(MainActivity.getContext()));

        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);

        eventLogger = new EventLogger();
        player.addListener(eventLogger);

        // Without a view the player still prepares and plays, but video has no surface to be shown
        // on.
        if (exoView != null) {
            player.setVideoSurfaceView(exoView);
        }
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare((mediaSource));
        // This matches the initial paused=false, so the first playPause call pauses.
        player.setPlayWhenReady(true); // Start playback as soon as the player is ready
    }

    /**
     * true selects the shared meter; false passes null, so transfers through the resulting factory
     * are not measured.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(activity, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthSource) {
        return buildHttpDataSourceFactory(useBandwidthSource ? BANDWIDTH_METER : null);
    }

    /**
     * The user agent combines app details with a fixed name; connect and read timeouts are 10000
     * ms each, and false refuses redirects that switch between http and https.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(activity, "MI5_TV"), bandwidthMeter,
                10000,
                10000,
                false
        );
    }

    /**
     * The type is inferred from the URI path, for example ".mpd" gives DASH and ".m3u8" gives HLS.
     * For DASH and SmoothStreaming the manifest is fetched through an unmetered factory while
     * chunks use the metered mediaDataSourceFactory, so manifest downloads do not feed the
     * bandwidth estimate.
     */
    private MediaSource buildMediaSource(Uri mediaUri) {
        MediaSource mediaSource;
        int type = Util.inferContentType(mediaUri);
        switch (type) {
            case C.TYPE_DASH: // Dash
                mediaSource = new DashMediaSource(mediaUri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
                break;
            case C.TYPE_SS: // Smooth streaming
                mediaSource = new SsMediaSource(mediaUri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler, eventLogger);
                break;
            case C.TYPE_HLS: // Hls
                mediaSource = new HlsMediaSource(mediaUri, mediaDataSourceFactory, mainHandler, eventLogger);
                break;
            // A URI with no recognised streaming extension, such as a plain MP4 file, is read
            // progressively as a single file.
            case C.TYPE_OTHER: // Extractor to allow for progressive downloads
                mediaSource = new ExtractorMediaSource(mediaUri, mediaDataSourceFactory, new DefaultExtractorsFactory(), mainHandler,
                        null);

                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }

    private MediaSource buildMediaSource2(Uri uri) {
        DefaultDataSourceFactory dataSourceFactory2 = new DefaultDataSourceFactory(activity, BANDWIDTH_METER,
                buildHttpDataSourceFactory(false));
        int type = Util.inferContentType(uri);
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, dataSourceFactory2,
                        new DefaultSsChunkSource.Factory(dataSourceFactory2), mainHandler, null);
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource(uri, dataSourceFactory2,
                        new DefaultDashChunkSource.Factory(dataSourceFactory2), 10, -1L, mainHandler, null);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, dataSourceFactory2, 10, mainHandler, null);
                break;
            case C.TYPE_OTHER:
            default:
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory2,
                        new DefaultExtractorsFactory(), mainHandler, null);

        }
        return mediaSource;
    }

    /**
     * Constructs a {@link DrmSessionManager} for the given DRM scheme UUID.
     *
     * @param uuid                           The scheme UUID.
     * @param licenseUrl                     The license server URL.
     * @param keyRequestPropertiesArray      Key request properties.
     */

    @SuppressWarnings("unchecked")
    private DrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID uuid,
                                                                           String licenseUrl, String[] keyRequestPropertiesArray) throws UnsupportedDrmException {
        String PLAYREADY_CUSTOM_DATA_KEY = "PRCustomData";
        HashMap<String, String> optionalKeyRequestParameters = new HashMap<>();
        // Custom data is sent as an optional key request parameter only when it is non-empty; with
        // the default "" the map stays empty.
        if (!this.customData.equals("")) {
            optionalKeyRequestParameters.put(PLAYREADY_CUSTOM_DATA_KEY, this.customData);
        }


        // true makes every key request go to licenseUrl, ignoring any license URL carried by the
        // content.
        HttpMediaDrmCallback httpdrmCallback = new HttpMediaDrmCallback(licenseUrl, true, buildHttpDataSourceFactory(false));

        if (keyRequestPropertiesArray != null) {
            // Reads alternating name/value pairs; the length-1 bound drops a trailing unpaired
            // name, so a length of 5 uses indices 0 to 3 and ignores index 4.
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                httpdrmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }
        // FrameworkMediaDrm.newInstance throws UnsupportedDrmException when the device does not
        // support the scheme, and initializePlayer catches it.
        return new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), httpdrmCallback,
                optionalKeyRequestParameters, mainHandler, eventLogger);
    }
    /**
     * Toggles on the local paused flag rather than the player's state, so it stays in step only
     * while play and pause are the only calls that change playWhenReady.
     */
    public void playPause() {
        if (paused) {
            play();
        } else {
            pause();
        }
    }

    public void pause() {
        this.paused = true;
        player.setPlayWhenReady(false);
    }

    public void play() {
        this.paused = false;
        player.setPlayWhenReady(true);
    }

    /**
     * The null check makes repeated calls harmless; afterwards initializePlayer must run again
     * before any other player call.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getBitrate() {
        // The format's bitrate can be Format.NO_VALUE (-1) when the stream does not declare one.
        Format videoFormat = player.getVideoFormat();
        return videoFormat.bitrate;
    }

    public boolean isLive() {
        // Treated as live when the current window is dynamic or the duration is unknown
        // (C.TIME_UNSET), as with a stream that keeps growing.
        return (player.isCurrentWindowDynamic() || player.getDuration() == C.TIME_UNSET);
    }

    // Overrides the selection of renderer type with a fixed track of its group 0
    public void setSelectedTrack(int type, int index) {
        // type is used as the renderer index, and the override fixes track index within group 0 of
        // that renderer's groups; getCurrentMappedTrackInfo has data only after the player has
        // mapped tracks, so this belongs after preparation.
        trackSelector.setSelectionOverride(
                type, trackSelector.getCurrentMappedTrackInfo().getTrackGroups(type),
                new MappingTrackSelector.SelectionOverride(FIXED_FACTORY, 0, index));
    }
}
