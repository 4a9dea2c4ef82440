/*
 * Maps share dialog options to menu item ids, then runs the option chosen by id. getCorrectMenuId
 * stores each recognized option in a static map under its menu id. chooseActionOnDropdownDialog
 * can then dispatch only ids stored by an earlier getCorrectMenuId call.
 */
package com.gallavio.android;

import com.gallavio.androidsync.R;
import com.gallavio.client.controller.DialogOption;

import java.util.HashMap;

public class ShareSubmenuHelper {
	
	/**
	 * Shared by all callers; a later option with the same label replaces the earlier one under
	 * that id.
	 */
	private static HashMap<Integer, DialogOption> shareMap = new HashMap<Integer, DialogOption>();
	
	private static final String TAG = ShareSubmenuHelper.class.getSimpleName();
    
    private ShareSubmenuHelper() {    		
	}
	
    public static int getCorrectMenuId(DialogOption dialogOption) {
    	int menuid;
    	// Labels are compared case-sensitively, so "Mail" falls through to the generic share id.
    	if (dialogOption.getLabel().equals("mail")) {
    		shareMap.put(R.id.menuid_share_via_email, dialogOption);
    		menuid = R.id.menuid_share_via_email;
    	}
    	else if (dialogOption.getLabel().equals("mms")) {
    		shareMap.put(R.id.menuid_share_via_mms, dialogOption);
    		menuid = R.id.menuid_share_via_mms;
    	}
    	else if (dialogOption.getLabel().equals("facebook")) {
    		shareMap.put(R.id.menuid_sent_to_facebook, dialogOption);
    		menuid = R.id.menuid_sent_to_facebook;
    	}    	
    	else if (dialogOption.getLabel().equals("twitter")) {
    		shareMap.put(R.id.menuid_sent_to_twitter, dialogOption);
    		menuid = R.id.menuid_sent_to_twitter;
    	}
    	else if (dialogOption.getLabel().equals("flickr")) {
    		shareMap.put(R.id.menuid_sent_to_flickr, dialogOption);
    		menuid = R.id.menuid_sent_to_flickr;
    	}
    	else if (dialogOption.getLabel().equals("picasa")) {
    		shareMap.put(R.id.menuid_sent_to_picasa, dialogOption);
    		menuid = R.id.menuid_sent_to_picasa;
    	}
    	else if (dialogOption.getLabel().equals("youtube")) {
    		shareMap.put(R.id.menuid_sent_to_youtube, dialogOption);
    		menuid = R.id.menuid_sent_to_youtube;
    	}    	
    	else {
    		// Unrecognized labels get the generic id and are not stored in the map.
    		menuid = R.id.menuid_share;
    	}
    	return menuid;
    }
    
    public static void chooseActionOnDropdownDialog(int menuid) {
    	// The id must already have been stored by getCorrectMenuId.
    	shareMap.get(menuid).onClick();
    }
    
}
