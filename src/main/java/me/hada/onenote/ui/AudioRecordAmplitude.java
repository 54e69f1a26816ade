/*
 * A ten-segment level meter: setAmplitude maps a 0–100 percentage to how many segments are shown
 * pressed.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import me.hada.onenote.R;

public class AudioRecordAmplitude extends LinearLayout {

	private View[] imgs;
	private int old;
	
	public AudioRecordAmplitude(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.record_voice_dlg, this, true);
		
		// Assumes the inflated layout's first child is a LinearLayout with at least ten children.
		imgs = new View[10];
		for (int i = 0; i != imgs.length; i++) {
			imgs[i] = ((LinearLayout)getChildAt(0)).getChildAt(i);
		}
		old = 0;
	}
	
	public void setAmplitude(int per) {
		if (per > 100) {
			per = 100;
		} else if (per < 0) {
			per = 0;
		}
		
		// For example, 57 gives level 5, so segments 0–4 are pressed and 5–9 are not, while 100
		// gives 10 and all are pressed. Segments are only updated when the level differs from old,
		// the last level drawn.
		int level = per / 10;
		if (level != old) {
			old = level;
			
			for (int i = 0; i != level; i++) {
				imgs[i].setPressed(true);
			}
			
			for (int i = level; i != imgs.length; i++) {
				imgs[i].setPressed(false);
			}
		}
	}

}
