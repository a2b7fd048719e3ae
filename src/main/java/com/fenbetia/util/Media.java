/*
 * Plays one sound through a MediaPlayer built from a default or given resource id; Play rewinds to
 * the start if the sound is already playing, and returns at once when MediaPlayer.create gave
 * null.
 */
package com.fenbetia.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.fenbetia.jianjian.R;

public class Media {
	private MediaPlayer mp = null;

	public Media(Context context) {
		mp = MediaPlayer.create(context, R.drawable.info);

	}
	public Media(Context context,int index){
		mp = MediaPlayer.create(context, index);
	}

	public void Play() {
		try {
			if (mp == null)
				return;

			if (mp.isPlaying()) {
				mp.seekTo(0);
				mp.start();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		mp.start();

	}
}
