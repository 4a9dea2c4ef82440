/*
 * Plays a playback's tracks in a bound service, so the music outlives the screen that started it.
 * A client first calls setUp or prepareToPlayMusic, which creates the EmbeddedMediaPlayer for a
 * source, and then calls the play, pause, seek and replay methods. The service registers itself as
 * the player's completion listener, so each ended track comes back to onCompletion, which either
 * starts the next track or parks the playback on the last one. The service takes audio focus
 * whenever it plays and pauses when focus is lost. It shows an ongoing notification while music
 * plays and cancels it at the end of the playback or on destroy. All player access is guarded by
 * the service's own lock.
 */
package com.gallavio.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.gallavio.androidsync.R;
import com.gallavio.android.source.media.music.EmbeddedMediaPlayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

/**
 * Plays music in the background, so that it goes on while the user leaves the track screen. The
 * screens bind to it through LinkToBackgroundMediaPlayer and give it the playback; it plays the
 * tracks with an EmbeddedMediaPlayer, moves to the next track when one ends (it stops after the
 * last), and while it plays it shows a notification that opens the main screen, which opens the
 * track. Its player's status changes go on the bus like any player's.
 */
public class BackgroundMusicPlayerService extends Service implements MediaPlayer.OnCompletionListener {

    private static final String TAG_LOG = BackgroundMusicPlayerService.class.getSimpleName();

    /**
     * One fixed notification id, so showNotification replaces the same notification for each new
     * track and hideNotification cancels that one.
     */
    private static final int NOTIFICATION_ID = 512;
    private static final String NOTIFICATION_CHANNEL = "gallavio_music";
    /**
     * The class is named by string and set on the intent with setClassName, so renaming or moving
     * that activity breaks the notification's tap without any compile error.
     */
    private static final String MAIN_SCREEN = "com.gallavio.android.activities.AndroidMainScreen";

    /**
     * The binder of the service, for clients in the same process.
     */
    public class LocalBinder extends Binder {
        /**
         * @return the service
         */
        public BackgroundMusicPlayerService getBackgroundMusicPlayerService() {
            return BackgroundMusicPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private EmbeddedMediaPlayer embeddedPlayer;
    private Controller controller;
    private SourcePlugin sourcePlugin;
    /**
     * Set by showNotification and cleared by hideNotification, so hideNotification calls cancel
     * only when a notification was actually posted.
     */
    private boolean notificationShown = false;

    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // Only a permanent or transient loss pauses the music; a loss that allows
                    // ducking leaves it playing, and regaining focus never resumes it.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                            || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        Log.info(TAG_LOG, "Audio focus lost, pausing");
                        pauseMusic();
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service after killing it; the service is driven
        // through binding, so a start command carries no work.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.trace(TAG_LOG, "onDestroy");
        // Focus is dropped and the notification cancelled before the player stops, so nothing
        // outlives the service once it is destroyed.
        unregisterAudioFocusChangeListener();
        hideNotification();
        if (embeddedPlayer != null) {
            embeddedPlayer.stopForGood();
        }
        super.onDestroy();
    }

    /**
     * Gives the service the player for a source and the playback to play. A new source gets a
     * new player.
     */
    public synchronized void setUp(Controller controller, SourcePlugin sourcePlugin, Playback playback) {
        // The controller is replaced on every call, but the player is rebuilt only when none
        // exists or a different source object is passed.
        this.controller = controller;
        // The source comparison uses identity, not equals. For example, calling setUp twice with
        // the same plugin keeps the existing player and only swaps its playback.
        if (embeddedPlayer == null || this.sourcePlugin != sourcePlugin) {
            if (embeddedPlayer != null) {
                // The old player is stopped before it is dropped, so two players never hold audio
                // at once.
                embeddedPlayer.stopForGood();
            }
            this.sourcePlugin = sourcePlugin;
            // The service is passed in as the completion listener, which is how an ended track
            // reaches onCompletion.
            embeddedPlayer = new EmbeddedMediaPlayer(controller, sourcePlugin, this);
        }
        embeddedPlayer.setPlayback(playback);
    }

    /**
     * Gives the player another playback; the service must have been set up.
     */
    public synchronized void setPlayback(Playback playback) {
        // This throws if setUp has never run, because embeddedPlayer is still null.
        embeddedPlayer.setPlayback(playback);
    }

    /**
     * @return the player, or null before setUp
     */
    public synchronized EmbeddedMediaPlayer getEmbeddedPlayer() {
        return embeddedPlayer;
    }

    /**
     * @return the player's status, -2 before setUp
     */
    public synchronized int getStatus() {
        // Before setUp there is no player, so the service reports STATUS_PAUSED rather than null
        // or an error.
        return embeddedPlayer == null ? ItemPlayer.STATUS_PAUSED : embeddedPlayer.getStatus();
    }

    /**
     * Plays the current track of the playback.
     *
     * @return true if it started (or is being prepared)
     */
    public synchronized boolean playMusic() {
        if (embeddedPlayer == null) {
            Log.error(TAG_LOG, "Not set up, nothing to play");
            return false;
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on every play, including the automatic move to the next track, so the
        // listener stays registered while music goes on.
        am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        boolean started = embeddedPlayer.play(this, null);
        if (started) {
            // The notification is posted or refreshed only when play reports a start, so a track
            // that fails to start leaves the previous notification as it was.
            showNotification();
        }
        return started;
    }

    /**
     * Pauses the music.
     *
     * @return true if music was playing
     */
    public synchronized boolean pauseMusic() {
        return embeddedPlayer != null && embeddedPlayer.pause();
    }

    /**
     * Goes to a position; a track that was playing goes on from there, and after a track that
     * failed to play (status 0) the track at the position plays. A paused player that moves to
     * another track posts status -1 with it, then -2, so that the screens show it.
     */
    public synchronized void seekMusic(Playback.Position position) {
        if (embeddedPlayer == null) {
            return;
        }
        // All three statuses are read before the pause and the seek. If they were read afterwards,
        // a track that was playing would already look paused, and the track comparison would see
        // the new position.
        boolean playing = embeddedPlayer.getStatus() == ItemPlayer.STATUS_PLAYING;
        boolean failed = embeddedPlayer.getStatus() == ItemPlayer.STATUS_STOPPED;
        // This is true only for a paused player whose target track differs from its current one;
        // seeking within the same paused track posts no status.
        boolean movedWhilePaused = embeddedPlayer.getStatus() == ItemPlayer.STATUS_PAUSED
                && !position.getTrack().equals(embeddedPlayer.getPlayback().getPosition().getTrack());
        if (playing) {
            embeddedPlayer.pause();
        }
        embeddedPlayer.seek(position, 1);
        if (playing || failed) {
            playMusic();
        } else if (movedWhilePaused) {
            // Posting STATUS_MOVING followed by STATUS_PAUSED sends two status changes on the bus,
            // so the screens refresh to the new track even though playback stays paused.
            embeddedPlayer.setStatus(ItemPlayer.STATUS_MOVING);
            embeddedPlayer.setStatus(ItemPlayer.STATUS_PAUSED);
        }
    }

    /**
     * Gets the player ready for the playback: the status becomes 1 (preparing).
     */
    public synchronized void prepareToPlayMusic(Controller controller, SourcePlugin sourcePlugin,
            Playback playback) {
        // setUp may replace the player, so prepareToPlay always acts on the player for the given
        // source.
        setUp(controller, sourcePlugin, playback);
        embeddedPlayer.prepareToPlay();
    }

    /**
     * Plays the current track again from its start.
     */
    public synchronized void replay() {
        if (embeddedPlayer != null) {
            embeddedPlayer.replay();
        }
    }

    /**
     * Drops the audio focus taken to play.
     */
    public void unregisterAudioFocusChangeListener() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(audioFocusListener);
    }

    /**
     * A track ended: the next one plays, or the music stops after the last.
     */
    public void onCompletion(MediaPlayer mp) {
        // The lock is released before playMusic runs; playMusic takes the same lock itself.
        synchronized (this) {
            if (embeddedPlayer == null) {
                return;
            }
            embeddedPlayer.onCompletion(mp);
            Playback playback = embeddedPlayer.getPlayback();
            Playback.Position p = playback.getPosition();
            // The playback ends when the position is unknown, when the current track index is at
            // least size - 1, or when the player reports every track as skipped. For example, with
            // 5 tracks, index 4 ends the playback and index 2 moves on to index 3.
            if (p.isUnknown() || p.getTrack().intValue() >= playback.size() - 1
                    || embeddedPlayer.isAllToBeSkipped()) {
                Log.info(TAG_LOG, "Last track played");
                // The playback is parked on the track that just ended, or on track 0 when the
                // position is unknown, so a later play starts from there.
                playback.moveTo(playback.new Position(p.isUnknown() ? 0 : p.getTrack().intValue()));
                embeddedPlayer.setStatus(ItemPlayer.STATUS_PAUSED);
                hideNotification();
                return;
            }
            Log.debug(TAG_LOG, "Track ended, playing the next one");
            // The status is set to paused before next, so that moving to the next track happens
            // from a stopped state and the following playMusic call starts it fresh.
            embeddedPlayer.setStatus(ItemPlayer.STATUS_PAUSED);
            embeddedPlayer.next();
        }
        playMusic();
    }

    /**
     * Shows (or updates) the notification of the track being played.
     */
    private void showNotification() {
        // This assumes the player has a current item; a null item would throw here.
        ItemLocation track = embeddedPlayer.getCurrentItem();
        String title = getString(R.string.app_name);
        Tuple t = track.getTuple();
        // Without a tuple the title stays the application name. Otherwise the track's "trackTitle"
        // field is used, falling back to its "name" field; a missing column throws.
        if (t != null) {
            String trackTitle = t.getStringFieldOrNullIfUndefined(t.getColIndexOrThrow("trackTitle"));
            title = trackTitle != null ? trackTitle : t.getStringField(t.getColIndexOrThrow("name"));
        }
        Intent open = new Intent();
        open.setClassName(this, MAIN_SCREEN);
        // The main screen reads the source id and the item id from these extras to open the track
        // that is playing.
        open.putExtra("SourcePluginId", sourcePlugin.getId());
        open.putExtra("id", track.getId());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap always opens the latest track. FLAG_IMMUTABLE is required by newer
        // Android versions.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every call from API 26 onward; creating a channel that
            // already exists leaves it in place, so repeated calls are harmless.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.opentrack_btnplay)
                .setContentTitle(title)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        nm.notify(NOTIFICATION_ID, notification);
        notificationShown = true;
    }

    /**
     * Hides the notification of the track being played.
     */
    public void hideNotification() {
        if (notificationShown) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
            notificationShown = false;
        }
    }
}
