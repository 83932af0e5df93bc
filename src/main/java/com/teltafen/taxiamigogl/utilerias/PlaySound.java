package com.teltafen.taxiamigogl.utilerias;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

public class PlaySound extends AsyncTask<Uri, String, Void>{

	private MediaPlayer player;
	private Context _Context;	
	
	public PlaySound(Context p_Context) {
		super();
		_Context = p_Context;
	}
	
	@Override
	protected synchronized Void doInBackground(Uri... uri) {
		// stopAsync may have released the player already, or MediaPlayer.create found no sound.
		if(uri.length > 0 && player != null)
			player.start();
		return null;
	}
	
	public void playAsync(Uri p_Sound) {
		player = MediaPlayer.create(_Context, p_Sound);
		// A sound that plays to its end releases its player as stopAsync does.
		if (player != null)
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopAsync();
				}
			});
		this.execute(p_Sound);
	}
	
	public synchronized void stopAsync() {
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
