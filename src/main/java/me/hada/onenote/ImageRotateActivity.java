/*
 * Shows a JPEG or PNG image and lets the user turn it in quarter turns, then writes the result to
 * a destination file. initData reads the paths from the launching intent, picks the output format
 * from the file suffix and decodes the bitmap; any failure ends the activity at once. Button
 * clicks choose one of eight prebuilt animations that continue from the current angle. They update
 * degree only when no animation is running, using the isAnimationing flag set by the animation
 * callbacks. Completing saves a rotated copy, or copies the file unchanged. Back discards the
 * rotation before saving.
 */
package me.hada.onenote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import me.hada.util.file.FileEx;
import me.hada.util.image.RotateBitmap;
import me.hada.util.image.Util;

public class ImageRotateActivity extends Activity implements View.OnClickListener
															,Animation.AnimationListener
{
	/**
	 * Intent extra keys. The source path is required; a missing destination, or one equal to the
	 * source, means the source file is overwritten.
	 */
	public static final String kSrcFilePath = "src_filepath";
	public static final String kDestFilePath = "dest_filepath";
	private static final int rotateDuration = 500;
	
	/**
	 * Chosen from the source suffix and reused when saving, so the output keeps the source's
	 * format.
	 */
	private Bitmap.CompressFormat format;
	private Bitmap srcBmp;
	private File srcFile;
	private File destFile; 
	/**
	 * Accumulated clockwise rotation; fixDegree keeps it at 0, 90, 180 or 270.
	 */
	private int degree;
	private int quality = 90;
	/**
	 * True from an animation's start until its end; doAnimation refuses new turns while it is set.
	 */
	private boolean isAnimationing;
	
	private ImageView img;
	private View bnRotateLeft;
	private View bnRotateRight;
	private View bnComplete;
	
	/**
	 * One quarter-turn animation per start angle and direction, so each turn begins at the angle
	 * the previous one left the view at.
	 */
	private RotateAnimation rotateLeftAni0;
	private RotateAnimation rotateLeftAni1;
	private RotateAnimation rotateLeftAni2;
	private RotateAnimation rotateLeftAni3;
	private RotateAnimation rotateRightAni0;
	private RotateAnimation rotateRightAni1;
	private RotateAnimation rotateRightAni2;
	private RotateAnimation rotateRightAni3;

	public ImageRotateActivity()
	{
		isAnimationing = false;
		degree = 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_rotate);
		
		// When initData fails the activity finishes before any view is looked up or any listener
		// set.
		if (!initData())
		{
			finish();
		}else
		{
			getViews();
			initViews();
			initAnimation();
		}
	}
	
	/**
	 * Checks run in order: path present, supported suffix, regular file, decodable bitmap. The
	 * first failure shows a long toast and returns false. Example: "scan.gif" fails at the suffix
	 * check even if the file exists.
	 */
	private boolean initData()
	{
		Intent data = this.getIntent();
		String srcPath = data.getStringExtra(kSrcFilePath);
		String destPath = data.getStringExtra(kDestFilePath);
		if (null == srcPath)
		{
			Toast toast = Toast.makeText(this, "文件找不到", Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		format = getFileCompressFormat(srcPath);
		if (null == format)
		{
			Toast toast = Toast.makeText(this, "格式不支持", Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		srcFile = new File(srcPath);
		if (!srcFile.isFile())
		{
			Toast toast = Toast.makeText(this, "文件找不到", Toast.LENGTH_LONG);
			toast.show();
			return false;
		} 
		srcBmp = BitmapFactory.decodeFile(srcPath);
		if (null == srcBmp)
		{
			Toast toast = Toast.makeText(this, "格式不支持", Toast.LENGTH_LONG);
			toast.show();
			return false;
		}
		
		// Comparing the path strings lets rotateAndSave skip the copy step when nothing was
		// rotated.
		if ((null == destPath) || destPath.equals(srcPath))
		{
			destFile = srcFile;
		}else 
		{
			destFile = new File(destPath);
		}
		return true;
	}
	
	private void getViews()
	{
		img = (ImageView) findViewById(R.id.imgToRotate);
		bnRotateLeft = findViewById(R.id.bnLeftRotate);
		bnRotateRight = findViewById(R.id.bnRightRotate);
		bnComplete = findViewById(R.id.bnComplete);
	}
	
	private void initViews()
	{
		img.setImageBitmap(srcBmp);
		bnRotateLeft.setOnClickListener(this);
		bnRotateRight.setOnClickListener(this);
		bnComplete.setOnClickListener(this);
	}
	
	private void initAnimation()
	{
		// Each animation pivots on the view's centre (0.5 of its own width and height) and keeps
		// its end angle through fillAfter. The bitmap itself is only rotated at save time.
		rotateLeftAni0  = new RotateAnimation(0, -90, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateLeftAni0.setDuration(rotateDuration);
		rotateLeftAni0.setFillAfter(true);
		rotateLeftAni0.setAnimationListener(this);
		rotateLeftAni1  = new RotateAnimation(-90, -180, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateLeftAni1.setDuration(rotateDuration);
		rotateLeftAni1.setFillAfter(true);
		rotateLeftAni1.setAnimationListener(this);
		rotateLeftAni2  = new RotateAnimation(-180, -270, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateLeftAni2.setDuration(rotateDuration);
		rotateLeftAni2.setFillAfter(true);
		rotateLeftAni2.setAnimationListener(this);
		rotateLeftAni3  = new RotateAnimation(-270, -360, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateLeftAni3.setDuration(rotateDuration);
		rotateLeftAni3.setFillAfter(true);
		rotateLeftAni3.setAnimationListener(this);
		rotateRightAni0  = new RotateAnimation(0, 90, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateRightAni0.setDuration(rotateDuration);
		rotateRightAni0.setFillAfter(true);
		rotateRightAni0.setAnimationListener(this);
		rotateRightAni1  = new RotateAnimation(90, 180, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateRightAni1.setDuration(rotateDuration);
		rotateRightAni1.setFillAfter(true);
		rotateRightAni1.setAnimationListener(this);
		rotateRightAni2  = new RotateAnimation(180, 270, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateRightAni2.setDuration(rotateDuration);
		rotateRightAni2.setFillAfter(true);
		rotateRightAni2.setAnimationListener(this);
		rotateRightAni3  = new RotateAnimation(270, 360, 
				Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateRightAni3.setDuration(rotateDuration);
		rotateRightAni3.setFillAfter(true);
		rotateRightAni3.setAnimationListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.bnLeftRotate:
			tryRotateLeft();
			break;
		case R.id.bnRightRotate:
			tryRotateRight();
			break;
		case R.id.bnComplete:
			// The file is written before the result is set and the activity finishes.
			rotateAndSave();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	/**
	 * With a non-zero angle, builds a rotated copy of the whole bitmap from the matrix
	 * RotateBitmap supplies. It saves that copy to destFile in the source format at quality 90.
	 * With no rotation nothing is re-encoded: the source is copied with FileEx.CopyFile only when
	 * destFile differs. When both are the same file nothing is written.
	 */
	private void rotateAndSave()
	{
		if (0 != degree)
		{
			RotateBitmap rotateBmp = new RotateBitmap(srcBmp, degree);
			Bitmap destBmp = Bitmap.createBitmap(srcBmp,
					0,
					0,
					srcBmp.getWidth(),
					srcBmp.getHeight(),
					rotateBmp.getRotateMatrix(),
					false);
			if (!Util.saveBitmap2file(destBmp, destFile, format, quality))
			{
				Toast toast = Toast.makeText(this, "图片存储失败", Toast.LENGTH_LONG);
				toast.show();
			}
		}else
		{
			if (!destFile.equals(srcFile) && !FileEx.CopyFile(srcFile, destFile))
			{
				Toast toast = Toast.makeText(this, "文件拷贝失败", Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	// picks the animation that continues from the current angle
	private void tryRotateLeft()
	{
		Animation ani = null;
		// Left animations use negative angles. Degree 90 maps to rotateLeftAni3 (-270 to -360, on
		// screen 90 to 0), and 270 maps to rotateLeftAni1 (-90 to -180, on screen 270 to 180).
		switch (degree)
		{
		case 0:
			ani = rotateLeftAni0;
			break;
		case 90:
			ani = rotateLeftAni3;
			break;
		case 180:
			ani = rotateLeftAni2;
			break;
		case 270:
			ani = rotateLeftAni1;
			break;
		}
		
		// Degree changes only when the animation was accepted, keeping the stored angle in step
		// with what the view shows.
		if (doAnimation(ani))
		{
			degree -= 90;
			fixDegree();
		}
	}
	
	private void tryRotateRight()
	{
		Animation ani = null;
		// Example: from 90, rotateRightAni1 runs 90 to 180 and degree becomes 180. From 270,
		// rotateRightAni3 ends at 360, which fixDegree folds to 0.
		switch (degree)
		{
		case 0:
			ani = rotateRightAni0;
			break;
		case 90:
			ani = rotateRightAni1;
			break;
		case 180:
			ani = rotateRightAni2;
			break;
		case 270:
			ani = rotateRightAni3;
			break;
		}
		
		if (doAnimation(ani))
		{
			degree += 90;
			fixDegree();
		}
	}
	
	private boolean doAnimation(Animation ani)
	{
		// Clicks during a running animation are dropped, and the caller then leaves degree
		// unchanged.
		if (isAnimationing)
		{
			return false;
		}else
		{
			img.startAnimation(ani);
			return true;
		}
	}
	
	/**
	 * One fold is enough because degree only moves by 90 from a value in 0..270: 0 - 90 = -90
	 * becomes 270, and 270 + 90 = 360 becomes 0.
	 */
	private void fixDegree()
	{
		if (degree >= 360)
		{
			degree -= 360;
		}else if (degree < 0)
		{
			degree += 360;
		}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) 
	{
		isAnimationing = false;
	}
	@Override
	public void onAnimationRepeat(Animation animation) 
	{
	}
	@Override
	public void onAnimationStart(Animation animation)
	{
		isAnimationing = true;
	}
	
	/**
	 * Lets callers test a file name by suffix alone before launching this activity; the file is
	 * not opened.
	 */
	public static boolean canDealWith(String filename)
	{
		return (null != getFileCompressFormat(filename));
	}
	
	/**
	 * Only the text after the last dot is compared, ignoring case. "IMG.JPG" and "a.jpeg" give
	 * JPEG and "b.png" gives PNG. "c.gif", or a name with no dot, gives null.
	 */
	private static Bitmap.CompressFormat getFileCompressFormat(String filename)
	{
		Bitmap.CompressFormat fmt = null;
		int index = filename.lastIndexOf('.');
		if (-1 != index)
		{
			String fileSuffix = filename.substring(index+1);
			if (fileSuffix.equalsIgnoreCase("jpg")
					|| fileSuffix.equalsIgnoreCase("jpeg"))
			{
				fmt = Bitmap.CompressFormat.JPEG;
			}else if (fileSuffix.equalsIgnoreCase("png"))
			{
				fmt = Bitmap.CompressFormat.PNG;
			}
		}
		return fmt;
	}
	
	@Override
	public void onBackPressed() {
		// Resetting degree discards any turns, so back only copies the source to a distinct
		// destination before reporting RESULT_CANCELED.
		degree = 0;
		rotateAndSave();
		setResult(RESULT_CANCELED);
		finish();
	}


}
