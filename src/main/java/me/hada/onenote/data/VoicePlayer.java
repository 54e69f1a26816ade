/*
 * Plays one voice file at a time through a single static MediaPlayer and a single listener.
 * Starting a new clip stops the current one and tells its listener it has stopped. The completion
 * handler releases the player and notifies the listener when a clip ends by itself.
 */
package me.hada.onenote.data;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class VoicePlayer {
	
	public interface PlayVoiceListener {
		void onPlayerStoped();
	}
	
	private static MediaPlayer player;
	private static PlayVoiceListener listener;
	
	public static boolean playVoice(File voice, PlayVoiceListener listener) {
		// The player and its completion handler are created only when none exists.
		if(player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					player.release();
					player = null;
					if(VoicePlayer.listener != null) {
						VoicePlayer.listener.onPlayerStoped();
						VoicePlayer.listener = null;
					}
				}
			});
		}
		else {
			// Reusing the player means stop plus reset before a new data source can be set; the
			// previous listener is told first and then dropped.
			player.stop();
			player.reset();
			if(VoicePlayer.listener != null) {
				VoicePlayer.listener.onPlayerStoped();
				VoicePlayer.listener = null;
			}
		}
		
		// A path that is not a regular file returns false without storing the new listener.
		if(voice.isFile()) {
			VoicePlayer.listener = listener;
			try {
				player.setDataSource(voice.getAbsolutePath());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} 
			
			try {
				player.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			player.start();
			return true;
		}
		else {
			return false;
		}
	}
	
	public static boolean isPlay() {
		// Reports true while a player object exists, from the first playVoice until completion or
		// stopPlay.
		return player != null;
	}
	
	public static void stopPlay() {
		if(player != null) {
			player.stop();
			player.release();
			player = null;
			if(listener != null) {
				listener.onPlayerStoped();
			}
		}
	}
}
