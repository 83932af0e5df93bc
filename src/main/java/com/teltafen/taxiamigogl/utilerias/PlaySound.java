package com.teltafen.taxiamigogl.utilerias;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class PlaySound extends AsyncTask<Uri, String, Void>{

	private MediaPlayer player;
	private static Context _Context;	
	
	public PlaySound(Context p_Context) {
		super();
		_Context = p_Context;
	}
	
	@Override
	protected Void doInBackground(Uri... uri) {
		if(uri.length > 0)
			player.start();
		return null;
	}
	
	public void playAsync(Uri p_Sound) {
		player = MediaPlayer.create(_Context, p_Sound);
		this.execute(p_Sound);
	}
	
	public void stopAsync() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		this.cancel(true);
	}
	
	public MediaPlayer getSound(){
		return player;
	}
}
