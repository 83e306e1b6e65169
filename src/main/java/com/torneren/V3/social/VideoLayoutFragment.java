/*
 * Wraps one TornerenVideoPlayer and lets callers drive it before or after its view exists.
 * onCreateView reads the arguments and builds the player. It applies the listener and mute state
 * stored so far, then loads the first source and starts it when autoplay is set. Every control
 * method checks player first, so calls made before onCreateView only update the stored fields or
 * do nothing.
 */
package com.torneren.V3.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torneren.V3.player.TornerenVideoPlayer;

import java.util.ArrayList;

/**
 * A video preview (TornerenVideoPlayer). From arguments ("source": paths, the first is played,
 * "prefix", "autoplay") or loaded later; the video editor drives it (load, play, pause, seek,
 * mute, release).
 */
public class VideoLayoutFragment extends Fragment {

    private TornerenVideoPlayer player;
    private TornerenVideoPlayer.PlayerListener playerListener;
    /**
     * Goes in front of any path without "://"; it is empty by default, so paths are used as they
     * are.
     */
    private String prefix = "";
    private String path;
    private boolean autoplay;
    /**
     * Kept so that a player created later starts with the same sound setting.
     */
    private boolean mute;

    public static VideoLayoutFragment newInstance(Bundle bundle) {
        VideoLayoutFragment fragment = new VideoLayoutFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> source = args.getStringArrayList("source");
            prefix = args.getString("prefix", "");
            autoplay = args.getBoolean("autoplay", false);
            if (source != null && !source.isEmpty()) {
                // Only the first source path is played.
                path = source.get(0);
            }
        }
        player = new TornerenVideoPlayer(inflater.getContext());
        // Applies the listener and mute state that were set before the view existed.
        player.setPlayerListener(playerListener);
        player.setMute(mute);
        if (path != null) {
            load(path);
            if (autoplay) {
                player.startPlayLogic();
            }
        }
        return player;
    }

    private void load(String videoPath) {
        // The path is kept even when there is no player yet.
        path = videoPath;
        if (player != null) {
            // A path containing "://" is used as it is; any other path gets prefix in front, so
            // "/a.mp4" becomes prefix + "/a.mp4".
            player.setUpVideo(videoPath.contains("://") ? videoPath : prefix + videoPath, null);
        }
    }

    /** Plays another of the source videos. */
    public void setVideoPath(String videoPath) {
        load(videoPath);
        // Starts playing at once only when the arguments asked for autoplay.
        if (autoplay && player != null) {
            player.startPlayLogic();
        }
    }

    /** The listener told when the video pauses, ends or is let go. */
    public void setPlayerListener(TornerenVideoPlayer.PlayerListener listener) {
        playerListener = listener;
        // Stored, so a player created later in onCreateView receives it too.
        if (player != null) {
            player.setPlayerListener(listener);
        }
    }

    /** Loads a video file. */
    public void loadVideo(String videoPath) {
        load(videoPath);
    }

    /** Pauses. */
    public void pause() {
        if (player != null) {
            player.onVideoPause();
        }
    }

    /** Mutes or unmutes the video's sound. */
    public void setMute(boolean mute) {
        this.mute = mute;
        if (player != null) {
            player.setMute(mute);
        }
    }

    /** Shows the moment ms while a handle is dragged. */
    public void previewAt(long ms) {
        if (player != null) {
            // The same player call as seekTo.
            player.seekTo(ms);
        }
    }

    /** Plays. */
    public void play() {
        if (player != null) {
            player.startPlayLogic();
        }
    }

    /** Shows the moment ms where a handle was let go. */
    public void seekTo(long ms) {
        if (player != null) {
            player.seekTo(ms);
        }
    }

    /** Lets the player go. */
    public void release() {
        if (player != null) {
            player.release();
        }
    }
}
