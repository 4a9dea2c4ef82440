package com.gallavio.android.source.media.music;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FilterableItemPlayer;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.OpenItemScreen;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

/**
 * This is a simple delegating ItemPlayer. The playing activity is sent to a background
 * service that will carry on playing while the user closes the UI, browses other
 * screens, etc.
 */
public class LinkToBackgroundMediaPlayer extends FilterableItemPlayer implements BusMessageHandler {
	
	private static final String TAG_LOG = LinkToBackgroundMediaPlayer.class.getSimpleName();
	
	/**
	 * Null until onServiceConnected runs; while it is null, most methods fall back to the
	 * superclass behaviour.
	 */
	private BackgroundMusicPlayerService backgroundPlayer;
	
	/**
	 * True while the service's status is tracked over the bus: this player's own status messages
	 * are dropped and prepareToPlay goes to the service.
	 */
	private boolean silenced = false;
	/**
	 * Set by play() when no service is connected yet, then used and cleared once by
	 * onServiceConnected.
	 */
	private boolean playOnConnect = false;
	private boolean bound = false;
	
	private Controller controller;
	
	private ServiceConnection connection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Log.debug(TAG_LOG,"Background service connected");

			// Because it's local in the same process as the activity and
			// service, we can cast the binder to the local binder and
			// and get the instance of the actual service implementation
			BackgroundMusicPlayerService.LocalBinder binder = (BackgroundMusicPlayerService.LocalBinder) service;
			backgroundPlayer = binder.getBackgroundMusicPlayerService();
			
			/* The playback must be set up on the background player before
			 * it is asked to play.
			 */
			if(playOnConnect) {
				// Only a pending play sets the playback up; a plain attach leaves the service's
				// playback as it is.
				backgroundPlayer.setUp(controller, sourcePlugin, playback);
			}
			// Subscribing before playMusic means no status message caused by starting playback is
			// missed.
			trackBackgroundPlayerStatus();
			/* If we have to play we'll do it here. */
			if (playOnConnect) {
				backgroundPlayer.playMusic();
				playOnConnect = false;
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.error(TAG_LOG,"Unexpected disconnection");
			untrackBackgroundPlayerStatus();
			// Falls back to the same status the player was constructed with.
			setStatus(STATUS_PAUSED);
		}
	};
	
	public LinkToBackgroundMediaPlayer(Controller controller, SourcePlugin sourcePlugin) {
		super(sourcePlugin, STATUS_PAUSED, controller.getConfiguration());
		this.controller = controller;
		Log.trace(TAG_LOG, "Created LinkToBackgroundMediaPlayer");
	}
	
	private boolean bind(Context context) {
		Log.trace(TAG_LOG, "Binding to background player with playOnConnect=" + playOnConnect);
		//In order to be able to bind to the background service, we must first start
		//the service. Starting it with a simple Intent will make the service in
		//charge of defining its own lifecycle and thus allow it to survive an
		//Activity's death.
		context.startService(new Intent(context, BackgroundMusicPlayerService.class));
		
		// Remembered so unbind calls unbindService only after a successful bind.
		bound = context.bindService(new Intent(context, BackgroundMusicPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		return bound;
	}
	
	private void unbind(Context context) {
		try{
			Log.trace(TAG_LOG, "Unbinding from background player");
			if(bound) {
				context.unbindService(connection);
				bound = false;
			}
		} catch (IllegalArgumentException ise) {
			// unbindService throws IllegalArgumentException for a connection that is not
			// registered; pausing keeps the music from playing on with no screen linked.
			Log.error(TAG_LOG, "Error while unbinding, stopping the music at least", ise);
			if (backgroundPlayer != null) {
				backgroundPlayer.pauseMusic();
			}
		}
	}
	
	@Override
	public boolean attach(OpenItemScreen screen) {
		Log.trace(TAG_LOG, "attach");
		// The screen's UI object must be an Activity, or this cast throws.
		Activity activity = (Activity) screen.getUiScreen();
		return bind(activity);
	}

	@Override
	public void quit(OpenItemScreen screen) {
		Log.trace(TAG_LOG, "quit");
		// With no screen, the binding and the status tracking are left as they are.
		if (screen == null) {
			Log.info(TAG_LOG, "No screen specified at quitting");
		} else {
			Activity activity = (Activity) screen.getUiScreen();
			unbind(activity);
			untrackBackgroundPlayerStatus();
		}
	}

	@Override
	public boolean play(OpenItemScreen screen) {
		Log.trace(TAG_LOG, "play");
		boolean started;
		if (screen==null) {
			Log.info(TAG_LOG, "Screen has been closed, cancelling start of playback");
			started = false;
		} else if(backgroundPlayer==null) {
			Log.debug(TAG_LOG, "No background player bound, must bind to it");
			// Let's attach
			playOnConnect = true;
			// Returns whether binding started, not whether music plays; playback starts later in
			// onServiceConnected.
			started = attach(screen);
		} else {
			Log.debug(TAG_LOG, "Launching playback on bound background player");
			// already bound, start playing immediately
			try {
				backgroundPlayer.setPlayback(playback);
			} catch(NullPointerException npe) {
				Log.error(TAG_LOG, "Background player not properly initialized, setting it up and trying again");
				// A service that was never set up gets a full setUp before playMusic below.
				backgroundPlayer.setUp(controller, sourcePlugin, playback);
			}
			started = backgroundPlayer.playMusic();
		}
		return started;
	}
	
	@Override
	public boolean pause() {
		Log.trace(TAG_LOG, "pause");
		boolean ret = false;
		if (backgroundPlayer != null) {
			// The audio focus listener is dropped before pausing.
			backgroundPlayer.unregisterAudioFocusChangeListener();
			ret = backgroundPlayer.pauseMusic();
		}
		return ret;
	}
	
	@Override
	public int getStatus() {
		int status;
		if (backgroundPlayer == null) {
			Log.debug(TAG_LOG, "No background player bound, using fallback status");
			status = super.getStatus();
		} else {
			status = backgroundPlayer.getStatus();
		}
		return status;
	}
	
	@Override
	public void seek(Playback.Position position, int pressedCount) {
		if (Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "seek " + position);
		}
		// Delegates only when the service has an embedded player.
		if (backgroundPlayer == null || backgroundPlayer.getEmbeddedPlayer() == null) {
			super.seek(position, pressedCount);
		} else {
			//delegate
			backgroundPlayer.seekMusic(position);
		}
	}
	
	@Override
	public void prepareToPlay() {
		// silenced is only true after trackBackgroundPlayerStatus, which runs after
		// backgroundPlayer is assigned.
		if (silenced) {
			backgroundPlayer.prepareToPlayMusic(controller, sourcePlugin, playback);
		} else {
			super.prepareToPlay();
		}
	}
	
	// /////////////////////////////////////////////// Begin of methods related to background players status synchronization
	public void trackBackgroundPlayerStatus() {
		// Needs a connected service: backgroundPlayer must not be null here.
		setStatus(backgroundPlayer.getStatus());
		silenced = true;
		Bus.getInstance().registerMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
	}
	
	public void untrackBackgroundPlayerStatus() {
		// Unsubscribes first, copies the service's last status, and clears silenced last.
		Bus.getInstance().unregisterMessageHandler(ItemPlayer.ItemPlayerStatusChangeMessage.class, this);
		if (backgroundPlayer != null) {
			setStatus(backgroundPlayer.getStatus());
		}
		silenced = false;
	}
	
	@Override
	protected void sendMessage(ItemPlayer.ItemPlayerStatusChangeMessage msg) {
		if (silenced) {
			Log.debug(TAG_LOG, "Silenced message " + msg);
		} else {
			super.sendMessage(msg);
		}
	}
	
	@Override
	public void receiveMessage(BusMessage message) {
		// Only handled while tracking, and only for messages about this player's source plugin.
		if (silenced && (message instanceof ItemPlayer.ItemPlayerStatusChangeMessage)) {
			ItemPlayer.ItemPlayerStatusChangeMessage statusMessage = (ItemPlayer.ItemPlayerStatusChangeMessage) message;
			if (Log.isLoggable(Log.DEBUG)) {
				Log.debug(TAG_LOG, "Received ItemPlayerStatusChangeMessage, status: " + statusMessage.getStatus());
			}
			if (sourcePlugin.equals(statusMessage.getSourcePlugin())) {
				setStatus(statusMessage.getStatus());
				if (statusMessage.getStatus()==STATUS_STOPPED) {
					// A status of 0 also hides the service's notification.
					backgroundPlayer.hideNotification();
				}
			}
		}
	}

	// /////////////////////////////////////////////// End of methods related to background players status synchronization
	
	@Override
	public boolean runOnSeparateThread() {
		return false;
	}
	
	@Override
	public void next() {
		Log.trace(TAG_LOG, "next");
		// next and previous do nothing only while playback is locked.
		if (!isPlaybackLocked()) {
			super.next();
		}
	}
	
	@Override
	public void previous() {
		Log.trace(TAG_LOG, "previous");
		if (!isPlaybackLocked()) {
			super.previous();
		}
	}
	
	private boolean isPlaybackLocked() {
		boolean locked = false;
		// With no linked service or playback, the player is not locked and the move goes ahead.
		if (backgroundPlayer == null || backgroundPlayer.getEmbeddedPlayer() == null || backgroundPlayer.getEmbeddedPlayer().getPlayback() == null) {
			Log.info(TAG_LOG, "Next/previous called, but no background player linked. Carrying on anyway");
		} else 	if (isAllToBeSkipped()) {
			Log.info(TAG_LOG, "Next/previous called, but no other tracks can be played. Doing nothing");
			locked = true;
		}
		return locked; 
	}
	
	@Override
	protected Playback.PlaybackMode getPlaybackMode() {
		// UNDEFINED whenever there is no service, no embedded player or no playback in it.
		return backgroundPlayer == null || backgroundPlayer.getEmbeddedPlayer() == null || backgroundPlayer.getEmbeddedPlayer().getPlayback() == null ? Playback.PlaybackMode.UNDEFINED : backgroundPlayer.getEmbeddedPlayer().getPlayback().getPlaybackMode();
	}
	
	@Override
	public void replay() {
		if (backgroundPlayer != null) {
			backgroundPlayer.replay();
		}
	}
}
