package com.gallavio.android.source.media.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;

import com.gallavio.android.controller.AndroidItemPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.Log;

import java.io.IOException;

/**
 * MediaPlayer, plays items that are local files or that are accessed via stream
 */
public class EmbeddedMediaPlayer extends AndroidItemPlayer implements MediaPlayer.OnPreparedListener
                                                                    , MediaPlayer.OnCompletionListener 
                                                                    , MediaPlayer.OnErrorListener {

    private final static boolean TREAT_NATIVE_ERRORS_AS_TRACK_COMPLETION = false;
    
    private static final String TAG_LOG = EmbeddedMediaPlayer.class.getSimpleName();

    private String playingUrlOrPath = null;

    private android.media.MediaPlayer mPlayer;

    // Completion listener set on every native player created by this instance.
    private OnCompletionListener onCompletionListener;

    public EmbeddedMediaPlayer(Controller controller, SourcePlugin sourcePlugin) {
        super(controller, sourcePlugin, STATUS_PAUSED);
        // Must be set before getNewPlayer, which installs this listener on the native player; here
        // the player itself is the listener, so onCompletion releases it.
        onCompletionListener = this;
        mPlayer = getNewPlayer();
    }
    
    /**
     * Constructor if you need to control multiple players and switch from one to the 
     * other when the song ends.
     * 
     * @param controller the controller
     * @param sourcePlugin the plugin
     * @param listener an OnCompletionListener if you need to be notified when the current
     *                 song ends.
     */
    public EmbeddedMediaPlayer(Controller controller, SourcePlugin sourcePlugin, 
                               OnCompletionListener listener) {
        super(controller, sourcePlugin, STATUS_PAUSED);
        // Assigned before getNewPlayer so the new native player gets this listener instead of the
        // instance.
        this.onCompletionListener = listener;
        mPlayer = getNewPlayer();
    }

    /**
     * Play a media (through downloaded file or url)
     */
    @Override
    protected boolean play(String urlOrPath, String mimeType, Context ctx, Runnable actionToTakeIfUnableToPlay, boolean isLocal) {

        // With no context or path the fallback action is not run.
        if(ctx == null || urlOrPath == null) {
            Log.error(TAG_LOG, "No context, no play");
            return false;
        }

        String newUrl  = urlOrPath;
        String playingUrl = playingUrlOrPath;
        // For remote URLs everything from "?Expires" on is cut from both URLs before comparing, so
        // "a.mp3?Expires=123" and "a.mp3?Expires=456" count as the same track and are resumed
        // rather than restarted.
        if (!isLocal) {
            if (newUrl != null && newUrl.contains("?Expires")) {
                newUrl = newUrl.substring(0, newUrl.indexOf("?Expires"));
            }
    
            if (playingUrl != null && playingUrl.contains("?Expires")) {
                playingUrl = playingUrl.substring(0, playingUrl.indexOf("?Expires"));
            }
        }
        if (playingUrl == null || !newUrl.equals(playingUrl)) {

            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "It's a new track, the previous one was " + playingUrlOrPath);
            }

            // The old native player is released and replaced only if a track was set before.
            if (playingUrlOrPath != null) {
                Log.debug(TAG_LOG, "Stopping play of the previous track");
                // Stop previous play
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
            }
            // The full URL, query included, is what gets stored and played.
            playingUrlOrPath = urlOrPath;
        } else {
            Log.debug(TAG_LOG, "It's still the same track as before");

            // If it is exactly the same track, we were called trying to resume it
            try {

    			// Is it playing?
            	if (mPlayer.isPlaying()) {
            		Log.debug(TAG_LOG, "The native player is playing, nothing to do");
            		setStatus(STATUS_PLAYING);
            		return true;
            	}

            	// Then we are in some paused status. But it must be actually paused, not unready:
            	// this can be checked trying to get the current position. If an exception is not
            	// thrown, then it is really paused.
                if (Log.isLoggable(Log.INFO)) {
                	Log.info(TAG_LOG, "Resuming play from position " + mPlayer.getCurrentPosition());
                	Log.info(TAG_LOG, "Position requested: " + getPlayback().getPosition());
                }

                // If the native position already matches the requested one, no seek is needed; a
                // match at 0 means playback never started, and it is not started here either.
                if(mPlayer.getCurrentPosition() == getPlayback().getPosition().getMilliseconds()) {

                	// Apparently the play was not started ever, so it is not started here either
                	if (mPlayer.getCurrentPosition() == 0) {
                		Log.debug(TAG_LOG, "Not starting");
                		return true;
                	}

                	// It is really paused
                	mPlayer.start();
                	setStatus(STATUS_PLAYING);
                	return true;
                } else {

                	// A seek is needed
                	mPlayer.seekTo(getPlayback().getPosition().getMilliseconds().intValue());
                    mPlayer.start();
                    setStatus(STATUS_PLAYING);
                    return true;
                }

        	} catch (IllegalStateException ise) {
        		// After replacing the broken player, execution falls through and the track is
        		// loaded again from scratch below.
        		Log.error(TAG_LOG, "The native player was broken and it is not ready to play yet", ise);
                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
        	}
        	
        }

        Uri uri = preparePlay(urlOrPath, mimeType);
        
        try {
            Log.debug(TAG_LOG, "Picking the track");
            try {
                // Retried once on a fresh player; a second IllegalStateException goes to the outer
                // catch.
                mPlayer.setDataSource(ctx, uri);
            } catch(IllegalStateException ise) {
                Log.error(TAG_LOG, "Cannot set data source, trying to stop and recreate the media player", ise);

                resetAndRelease(mPlayer);
                mPlayer = getNewPlayer();
                mPlayer.setDataSource(ctx, uri);
            }
            Log.debug(TAG_LOG, "Preparing the player");
            setStatus(STATUS_PREPARING);
            // Preparation is asynchronous: start happens in onPrepared, so true here only means
            // loading began.
            mPlayer.prepareAsync();

            return true;

        } catch (IOException ioe) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "I/O error while playing file: " + ioe.getMessage());
            }
            // Forgetting the track makes the next call treat it as new.
            playingUrlOrPath = null;
            setStatus(STATUS_STOPPED);
            if(actionToTakeIfUnableToPlay != null) {
                actionToTakeIfUnableToPlay.run();
            }
            return false;
        } catch (IllegalStateException ise) {
            if (Log.isLoggable(Log.ERROR)) {
                Log.error(TAG_LOG, "Illegal state exception from player " + ise.getMessage());
            }
            // Unlike the I/O path, the fallback action is not run here.
            playingUrlOrPath = null;
            setStatus(STATUS_STOPPED);
            return false;
        }
    
    }

    // Resets and releases the native media player, then detaches all its listeners.
    // A released instance cannot be used anymore, so callers create a new one afterwards.
    private static void resetAndRelease(MediaPlayer player) {
        Log.trace(TAG_LOG, "resetAndRelease");
        // Reset and release each catch their own IllegalStateException, so a failed reset still
        // tries release, and listeners are cleared in finally even if release fails.
        try {
            Log.debug(TAG_LOG, "Resetting the native player");
            player.reset();
        } catch(IllegalStateException ise) {
            Log.error(TAG_LOG, "Unable to reset player", ise);
        }
        try {
            Log.debug(TAG_LOG, "Releasing the native player");
            player.release();
        } catch(IllegalStateException ise) {
            Log.error(TAG_LOG, "Unable to release player", ise);
        } finally {
            Log.debug(TAG_LOG, "Nullifying all listeners of the native player");
            player.setOnPreparedListener(null);                    
            player.setOnCompletionListener(null);                    
            player.setOnErrorListener(null);                    
            player.setOnBufferingUpdateListener(null);  
            player.setOnVideoSizeChangedListener(null);                    
        }
    }

    /**
     * Pause current playback
     * 
     * @return true in case of success
     */
    public boolean pause() {

        boolean result = false;

        try {

            // The native position is copied into the playback so a later play can resume or seek
            // there; nothing is moved when the playback is empty.
            if (mPlayer.isPlaying()) {
                Log.debug(TAG_LOG, "Pausing play");
                mPlayer.pause();
                Integer currentTrack = getPlayback().getPosition().getTrack();
                if(getPlayback().size() > 0) {
                    try {
                        getPlayback().moveTo(getPlayback().new Position(currentTrack, Long.valueOf(mPlayer.getCurrentPosition()))); 
                    } catch (IllegalArgumentException ise) {
                        // The position may not be accepted by the playback: just log it
                        Log.error(TAG_LOG, "Error while trying to pause the track", ise);
                    } 
                }
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.debug(TAG_LOG, "Playback position set to " + getPlayback().getPosition());
                }

                result = true;
                setFirst(true);
            } else {
                Log.debug(TAG_LOG, "Native media player is already in pause");
            }

        } catch (IllegalStateException ise) {
            Log.error(TAG_LOG, "Native media player in dirty status", ise);
            resetAndRelease(mPlayer);
        } finally {
            if (getStatus() == STATUS_STOPPED) {
                setStatus(STATUS_STOPPED);
            } else {
                setStatus(STATUS_PAUSED);
            }
        }
        return result;
    }

    /**
     * Stops the player for good: releases the native player, forgets the
     * playing track and relinquishes control over it by unregistering.
     */
    public boolean stopForGood() {
        Log.trace(TAG_LOG, "stopForGood");

        boolean result = true;
        try {
            // The finally block forgets the track and unregisters even if releasing fails.
            resetAndRelease(mPlayer);
        } catch(IllegalStateException ise) {
            result = false;
        } finally {
            playingUrlOrPath = null;
            getPlayback().unregister();
            setStatus(STATUS_PAUSED);
        }
        
        return result;
    }

    /**
     * Loaded track has ended, so just release the native player.
     */
    public void onCompletion(MediaPlayer mp) {
        // Completions from a player that has since been replaced are ignored, so a late callback
        // never releases the current player.
        if (mp == mPlayer) {
            Log.debug(TAG_LOG, "Completion of track by native media player");
            resetAndRelease(mp);
        } else {
        	Log.debug(TAG_LOG, "Completion of track by another instance of the native media player");
        }
    }
    
    private MediaPlayer getNewPlayer() {
        Log.debug(TAG_LOG, "Recreating player");
        MediaPlayer np = new android.media.MediaPlayer();
        Log.debug(TAG_LOG, "setting completion listener");
        np.setOnPreparedListener(this);
        np.setOnCompletionListener(onCompletionListener);
        np.setOnErrorListener(this);
        return np;
    }

    /**
     * Called when the native media player reports an error
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error(TAG_LOG, "Error " + what + ", " + extra + " in native media player, resetting it!");
        
        setStatus(STATUS_STOPPED);
        resetAndRelease(mp);
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }

    /**
     * Called when the mediaplayer is prepared an can start
     */
    public void onPrepared(MediaPlayer mp) {

        Log.trace(TAG_LOG, "onPrepared");
        // If play is no longer requested, the prepared player is left unstarted.
        if (!isPlayRequested()) {
            Log.info(TAG_LOG, "Playback was aborted during preparation");
        } else {
            // A prepared callback from a replaced player is ignored.
            if(mp == mPlayer) {
                setStatus(STATUS_PREPARING);
                if (Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG, "Starting playback of " + playingUrlOrPath);
                }
                mPlayer.start();

                setStatus(STATUS_PLAYING);
            } else {
                Log.debug(TAG_LOG, "Native media player in use has changed");
            }
        }
    }

    public void replay() {
		if(mPlayer != null) {
			// Only rewinds to the start; it does not start playback or change status.
			mPlayer.seekTo(0);
		}
	}
}
