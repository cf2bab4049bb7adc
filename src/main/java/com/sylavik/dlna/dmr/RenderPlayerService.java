/*
 * Turns start commands into playback by reading a media type, a name and an address from the
 * intent. It wraps the name and address in a DlnaMediaModel and launches the matching music, video
 * or image activity with that model pushed onto the intent. Audio and video prefer the playRealURI
 * extra over playURI, while images use playURI only. Any other type is rebroadcast under a custom
 * action, with the address in a playpath extra. The service refuses binding.
 */
package com.sylavik.dlna.dmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sylavik.metotv.center.DlnaMediaModel;
import com.sylavik.metotv.center.DlnaMediaModelFactory;
import com.sylavik.metotv.image.ImageActivity;
import com.sylavik.metotv.music.MusicActivity;
import com.sylavik.metotv.video.VideoActivity;
import com.orhanobut.logger.Logger;

public class RenderPlayerService extends Service {
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may pass a null intent when it restarts the service; nothing is dispatched
		// then.
		if (intent != null) {
			String type = intent.getStringExtra("type");
			Logger.v("onStartCommand->type: "+type);
			if(type.equals("audio")){
				String name = intent.getStringExtra("name");
				String playPath;
				// hasExtra tests presence, not value, so a playRealURI extra that is present but
				// null still replaces playURI.
				if(intent.hasExtra("playRealURI")){
					playPath = intent.getStringExtra("playRealURI");
				}else{
					playPath = intent.getStringExtra("playURI");
				}
				DlnaMediaModel mediaObj = convertParams(name,playPath);
				startPlayMusic(mediaObj);
			}else if(type.equals("video")){
				String name = intent.getStringExtra("name");
				String playPath;
				if(intent.hasExtra("playRealURI")){
					playPath = intent.getStringExtra("playRealURI");
				}else{
					playPath = intent.getStringExtra("playURI");
				}
				DlnaMediaModel mediaObj = convertParams(name,playPath);
				startPlayVideo(mediaObj);
			}else if(type.equals("image")){
				String name = intent.getStringExtra("name");
				String playPath = intent.getStringExtra("playURI");
				DlnaMediaModel mediaObj = convertParams(name,playPath);
				startPlayPicture(mediaObj);
			}else{
				// setAction below replaces the ACTION_VIEW given to the constructor, so the
				// broadcast goes out under the custom action.
				Intent extractIntent = new Intent(Intent.ACTION_VIEW);
				extractIntent.putExtra("playpath", intent.getStringExtra("playURI"));
				extractIntent.setAction("com.sylavik.droiddlna.action.dmr");
				this.sendBroadcast(extractIntent);
			}
		}
		// Keeps the base Service restart behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so start commands are the only entry point.
		return null;
	}

	/**
	 * Only title and URL are set; every other model field stays as the constructor left it.
	 */
	private DlnaMediaModel convertParams(String name,String playURI) {
		DlnaMediaModel mediaObj = new DlnaMediaModel();
		
		mediaObj.setTitle(name);
		mediaObj.setUrl(playURI);
		
		return mediaObj;
	}
	
	private void startPlayMusic(DlnaMediaModel mediaObj) {
		Logger.d("startPlayMusic");
		Intent myIntent = new Intent();
		myIntent.setClass(this, MusicActivity.class);
		
		DlnaMediaModelFactory.pushMediaModelToIntent(myIntent, mediaObj);
		
		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP routes a new
		// command to an instance already on top instead of stacking another.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}

	private void startPlayVideo(DlnaMediaModel mediaObj) {
		Logger.d("startPlayVideo");
		Intent myIntent = new Intent();
		myIntent.setClass(this, VideoActivity.class);
		
		DlnaMediaModelFactory.pushMediaModelToIntent(myIntent, mediaObj);
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}


	private void startPlayPicture(DlnaMediaModel mediaObj) {
		Logger.d("startPlayPicture");
		Intent myIntent = new Intent();
		myIntent.setClass(this, ImageActivity.class);
		
		DlnaMediaModelFactory.pushMediaModelToIntent(myIntent, mediaObj);
		
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}
}
