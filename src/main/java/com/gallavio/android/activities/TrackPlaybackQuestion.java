/*
 * Asks the user how to play the item player's current playback list: all tracks, local tracks
 * only, or none. onCreate resolves the display manager, the source plugin and its player, then
 * fills and shows the choice buttons. Each button click sets the playback's mode and closes the
 * activity. The "nothing" choice and the back key both leave the mode UNDEFINED.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

public class TrackPlaybackQuestion extends BasicActivity implements Screen, View.OnClickListener {
    private static final String TAG_LOG = TrackPlaybackQuestion.class.getSimpleName();
    
    private DisplayManager dm;
    
    private SourcePlugin sourcePlugin;
    private ItemPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        dm = appInitializer.getDisplayManager();
        // The player taken from this plugin is cached for onClick and onBackPressed, so both rely
        // on onCreate having run first.
        sourcePlugin = appInitializer.getSourcePluginManager().getSource(512);
        player = sourcePlugin.getItemPlayer();
        
        Playback playback = player.getPlayback();
        
        int numberOfTracks = playback.size();
        
        setContentView(R.layout.acttrackplaybackquestion);
        
        Button btnPlayAll = (Button)findViewById(R.id.btnPlayAll);
        Button btnPlayLocal = (Button)findViewById(R.id.btnPlayLocalOnly);
        
        //replace the ${N} variable with the actual number of tracks.
        btnPlayAll.setText(btnPlayAll.getText().toString().replace("${N}", String.valueOf(numberOfTracks)));
        
        // Local items are counted only when the label has the placeholder; with 3 local items,
        // "Play ${N}" becomes "Play 3".
        if (btnPlayLocal.getText().toString().contains("${N}")) {
            int numberOfLocalElements = playback.countLocalItems();
            
            btnPlayLocal.setText(btnPlayLocal.getText().toString().replace("${N}", 
                    String.valueOf(numberOfLocalElements)));
        }
        
        // With no local item the local-only button is GONE, so LOCAL_ONLY cannot be chosen for a
        // list with nothing local to play.
        if (!playback.hasAtLeastOneLocalItem()) {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnPlayLocalOnly).setVisibility(View.VISIBLE);
        }
        
        // One listener, this activity, handles all three buttons and tells them apart by view id
        // in onClick.
        Button buttonPlayAll = (Button)findViewById(R.id.btnPlayAll);
        buttonPlayAll.setOnClickListener(this);
        Button buttonPlayLocalOnly = (Button)findViewById(R.id.btnPlayLocalOnly);
        buttonPlayLocalOnly.setOnClickListener(this);
        Button buttonPlayNothing = (Button)findViewById(R.id.btnPlayNothing);
        buttonPlayNothing.setOnClickListener(this);
    }

    @Override
    public Object getUiScreen() {
        return this;
    }
    
    @Override
    public int getScreenId() {
        return 23;
    }

    @Override
    public void onClick(View theButton) {
    
        switch (theButton.getId()) {
            case R.id.btnPlayAll: 
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_AND_REMOTE);
                break;
            case R.id.btnPlayLocalOnly: 
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.LOCAL_ONLY);
                break;
            case R.id.btnPlayNothing: 
                // Only this choice opens a further screen, through openCorrectTrack, after
                // clearing the mode.
                player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
                openCorrectTrack();
                break;
            default: break;
        }
        // Any click, including an unknown id, closes the question screen.
        finish();
    }
    
    private void openCorrectTrack() {
        // The player is read again from the plugin rather than from the cached field, and the
        // screen is shown only when it and its playback are non-null.
        ItemPlayer currentPlayer = sourcePlugin.getItemPlayer();
        if ((currentPlayer != null) && (currentPlayer.getPlayback() != null)) {
            dm.showScreen(7, sourcePlugin);
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back resets the mode like "play nothing" but opens no further screen.
        player.getPlayback().setPlaybackMode(Playback.PlaybackMode.UNDEFINED);
    }
}
