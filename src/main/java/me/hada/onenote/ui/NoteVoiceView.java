/*
 * A play control for one voice attachment that shows its length. A tap stops whatever VoicePlayer
 * is playing; otherwise it starts this file and switches the flag to the playing icon until the
 * player reports that it stopped. If playback fails, a toast is shown, and the file is marked
 * damaged in the UI database when its local copy is missing. Long presses are passed up to the
 * enclosing note view.
 */
package me.hada.onenote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.hada.onenote.R;
import me.hada.onenote.data.ConfigManager;
import me.hada.onenote.data.NoteFile;
import me.hada.onenote.data.TextUtil;
import me.hada.onenote.data.UiDbAdapter;
import me.hada.onenote.data.VoicePlayer;

public class NoteVoiceView  extends LinearLayout implements OnClickListener, OnLongClickListener {

	private Context context;
	private NoteFile file;
	private TextView voiceLength;
	private ImageView flag;
	
	public NoteVoiceView(Context context, NoteFile file) {
		super(context);

		this.file = file;
		this.context = context;
		
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_voice, this, true);
		flag = (ImageView) findViewById(R.id.voiceFlag);
		voiceLength = (TextView) findViewById(R.id.voiceLength);
		// The file's extra int is the voice length passed to formatTimeLength.
		voiceLength.setText(TextUtil.formatTimeLength(file.getExtraInt()));
		
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public NoteFile getFile() {
		return file;
	}
	
	@Override
	public boolean onLongClick(View v) {
		((View)v.getParent().getParent().getParent()).performLongClick();
		return true;
	}

	@Override
	public void onClick(View v) {
		// A tap while anything is playing only stops it, even if another voice view started it,
		// and does not start this file.
		if (VoicePlayer.isPlay()) {
			VoicePlayer.stopPlay();
		} else {
			VoicePlayer.PlayVoiceListener listener = new VoicePlayer.PlayVoiceListener() {
				@Override
				public void onPlayerStoped() {
					// Restores the idle icon when playback ends.
					flag.setImageResource(R.drawable.flag_voice);
				}
			};
			boolean result = VoicePlayer.playVoice(ConfigManager.getInstance().getFile(file), listener);
			if (result) {
				flag.setImageResource(R.drawable.flag_voice_paying);
			} else {

				Toast t = Toast.makeText(context, "play fail", Toast.LENGTH_SHORT);
				t.show();

				// Only a missing file is marked damaged; if the file exists, the failure just
				// shows the toast.
				if (!ConfigManager.getInstance().getFile(file).isFile()) {
					UiDbAdapter.getInstance().signFileDamage(file);
				}
			}
		}
	}

}
