/*
 * Stand-in for ExoPlayer (not served by the registries here): a renderer, so it decodes nothing.
 * It has the members the app calls, in the shape of ExoPlayer 2.11's API, and keeps what it is given.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    /** Called by the player once it is prepared: the type and the track groups of each renderer. */
    public abstract void selectTracks(int[] rendererTypes, TrackGroupArray[] rendererTrackGroups);
}
