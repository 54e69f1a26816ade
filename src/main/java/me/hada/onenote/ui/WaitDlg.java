/*
 * A cancelable waiting dialog with a message and a spinning image. The dialog and the animation
 * are built once in the constructor. show sets the message, starts the spin and records the cancel
 * listener, and dismiss hides the dialog and stops the spin. clear tears everything down and nulls
 * the fields. A cancel, such as pressing back, calls the listener passed to the most recent show.
 */
package me.hada.onenote.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import me.hada.onenote.R;

public class WaitDlg {

	private AlertDialog dlg;
	
	private TextView messageView;
	private ImageView imgView;
	private RotateAnimation animation;
	
	private WaitDlgCancelListener listener;
	
	public WaitDlg(Context context) {
		createDlg(context);
	}
	
	private void createDlg(Context context) {
		// One full turn about the image's center every second, at constant speed, repeating
		// forever.
		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater infl = (LayoutInflater)context.getSystemService(infService);
		View v = infl.inflate(R.layout.waiting_dlg_view, null);
		
		messageView = (TextView) v.findViewById(R.id.waitingDlgMessage);
		imgView = (ImageView) v.findViewById(R.id.waitingImg);
		
		builder.setView(v);
		dlg = builder.create();
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// With no listener, a cancel only closes the dialog.
				if (listener != null) {
					listener.onDlgCancel();
				}
			}
		});
	}
	
	public void show(String message, WaitDlgCancelListener listener) {
		this.listener = listener;
		messageView.setText(message);
		
		imgView.startAnimation(animation);
		dlg.show();
	}
	
	public void dismiss() {
		// Calls made while the dialog is not showing do nothing, so repeated dismisses are
		// harmless.
		if (dlg.isShowing()) {
			dlg.dismiss();
			
			imgView.clearAnimation();
		}
	}
	
	/**
	 * Nulls the dialog and view fields, so show and dismiss cannot be called after clear.
	 */
	public void clear() {
		if (dlg != null) {
			if (dlg.isShowing()) {
				dlg.dismiss();
			}
			
			dlg.setView(null);
		}
		
		imgView = null;
		messageView = null;
		
		dlg = null;
	}
	
	public interface WaitDlgCancelListener {
		public void onDlgCancel();
	}
	
}
