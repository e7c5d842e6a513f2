/*
 * Runs a timed yoga slideshow. A background AnimationThread sleeps for the chosen interval, then
 * steps forward or back through 27 pose images and asks the UI thread to slide one of two panels
 * in while the other slides out. After each step it signals the change by vibration or a beep. All
 * state lives in static fields shared by the activity, its listeners and the thread, so choices
 * made in the panel that setupSettingPanel builds are read directly at the next Start press or
 * step. The start screen doubles as the pause overlay: pause shows it and stops the sound, and the
 * Start button hides it, starts or resumes the thread, restarts the sound and applies the chosen
 * backdrop.
 */
package com.dortarix.yoga;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Core extends Activity {
	/**
	 * Pose images in display order. Entry i pairs with case i of getTitle and getDesc, and the
	 * thread's index wraps so it stays within 0..size-1, which is 0..26 here.
	 */
	private static ArrayList<ImageItem> drawable_list;
	/**
	 * Backdrops for the background radio ids 0..7. Id 8 means the user's own photo and has no
	 * entry here.
	 */
	private static ArrayList<Integer> background_list;
	/**
	 * Looped sounds for music choices 0..2. playBGSound only indexes this list when chosen_music
	 * is below 3.
	 */
	private static ArrayList<Integer> music_list;
	/**
	 * Chosen backdrop, 0..8, set by the background radio group and read at each Start press. The
	 * value 8 means the picked photo.
	 */
	private static int backgroundIndex = 0;
		
	private static ImageButton odd_img, even_img;
	private static RelativeLayout even_rl, odd_rl;
	/**
	 * Set by the backward button and read by show_even and show_odd to pick the slide direction.
	 * The thread clears it after each step it takes, so one press moves back one pose.
	 */
	private static boolean isBackDirection = false;
	private static PowerManager.WakeLock wakelock;
	private static Typeface font;
	private static ImageButton backward_bt, forward_bt;
	/**
	 * The single slideshow thread. Its run loop continues only while this field points at it, so
	 * setting the field to null makes it exit.
	 */
	private static AnimationThread animationThread;
	private static RelativeLayout setting_rl, start_screen_rl;
	
	/**
	 * Milliseconds each pose stays up. The time radio ids 30, 45, 60 and 120 become 30000 to
	 * 120000. The value is copied to the thread's interval on each Start press.
	 */
	private static int chosen_delay = 30000;
	/**
	 * 0 means vibration, 1 a beep and 2 off, as read by playAlarm.
	 */
	private static int chosen_alarm = 0;
    /**
     * 0..2 index music_list, 3 plays chosen_sound_fileuri, and 4 is off because playBGSound has no
     * branch for it.
     */
    private static int chosen_music = 0;
    /**
     * Set from the audio picker's result and played only when chosen_music is 3.
     */
    private static Uri chosen_sound_fileuri = null;
	/**
	 * File path of the picked photo as resolved by getPath. It is decoded at Start when
	 * backgroundIndex is 8.
	 */
	private static String chosen_picture_filepath = null;
    
    private static MediaPlayer bgSoundMP;
    private static Context mContext;
    
    /**
     * Request codes that onActivityResult uses to tell the audio pick from the picture pick.
     */
    private static final int ACTIVITY_SOUND_CHOOSE_FILE = 1010;
	private static final int ACTIVITY_CHOOSE_PICTURE = 2020;
	/**
	 * Holds the last bitmap decodeFile produced, or null after a failed decode.
	 */
	private static Bitmap picture_bmp;
	
	private static AdView adView;
	private static AdRequest adRequest;
	private static LinearLayout ad_layout;
	
	private static long adsTime = -1;
	
    
	/**
	 * Checks isHeld first because releasing a wake lock that is not held throws. It then enters
	 * the paused state, with sound stopped and the start screen shown.
	 */
	public void onPause() {
		super.onPause();
		if (wakelock != null)
			if (wakelock.isHeld())
				wakelock.release();
		pause();
	}
	
	/**
	 * Back is consumed in two cases. It closes the settings panel if that is open; otherwise,
	 * while the slideshow is in view (start screen gone), it pauses and brings the start screen
	 * back. Any other key, or Back on the start screen itself, gets the default handling.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && setting_rl.getVisibility() == View.VISIBLE) {
			runOnUiThread(new Runnable() {
				public void run() {
					setting_rl.setVisibility(View.GONE);
				}
			});
		} 
		else if (keyCode == KeyEvent.KEYCODE_BACK && start_screen_rl.getVisibility() == View.GONE) {
			pause();
		}
		else 
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	/**
	 * Shared by onPause, Back and the pause button. The thread keeps sleeping but skips its steps
	 * while isPaused is set. The sound player is released, so Start has to create a new one
	 * through playBGSound.
	 */
	private void pause() {
		stopBGSound();
		if (animationThread != null)
			animationThread.isPaused = true;
		runOnUiThread(new Runnable() {
				public void run() {
					start_screen_rl.setVisibility(View.VISIBLE);
				}
		});
	}
	
	/**
	 * Takes the wake lock back that onPause released.
	 */
	public void onResume() {
		super.onResume();
		if (wakelock != null)
			if (!wakelock.isHeld())
				wakelock.acquire();
		// onPause left the start screen up, so the slideshow stays paused until Start is pressed.
		if (animationThread != null)
			animationThread.isPaused = start_screen_rl.getVisibility() == View.VISIBLE;
	}

	/**
	 * Ends the slideshow thread with the activity, so a later launch starts a new one.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (animationThread != null) {
			// The field is cleared before the interrupt so the woken thread sees animationThread
			// != this and leaves its loop instead of sleeping again.
			AnimationThread thread = animationThread;
			animationThread = null;
			thread.interrupt();
		}
	}

	/**
	 * Decodes f at 1/scaleSize of its width and height. With 4, a 4000x3000 photo comes out as
	 * 1000x750, about a sixteenth of the pixels. A read error or an OutOfMemoryError is caught and
	 * leaves the result null, which the Start handler turns into a toast.
	 */
	private Bitmap decodeFile(File f, int scaleSize) {
		picture_bmp = null;
    	try {
    		// Decode a downsampled copy of the image
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = scaleSize;
    		FileInputStream fis = new FileInputStream(f);
    		picture_bmp = BitmapFactory.decodeStream(fis, null, options);
    		fis.close();
    	} 
    	catch (IOException e) {
    	}
    	catch (OutOfMemoryError e) {
    	}
    	
    	return picture_bmp;
	}


	/**
	 * Builds the screen once: ad banner, wake lock, font, resource lists, the two slide panels and
	 * every button. The slideshow thread is not started here, so the start screen stays up until
	 * Start is pressed.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
			
		// Kept in a static field so listeners and the calls the thread makes, such as playAlarm,
		// can reach views and system services.
		mContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		// The banner is created in code and added into ad_layout from the layout.
		ad_layout = (LinearLayout)findViewById(R.id.ad_layout);
			
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adRequest =  new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		ad_layout.addView(adView);
		
		PowerManager pmr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns the screen on when
		// the lock is taken, and ON_AFTER_RELEASE keeps it on briefly after release.
		wakelock = pmr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "JFollowYoga");
		if (wakelock != null) 
			if (!wakelock.isHeld())
				wakelock.acquire();
	
		// Used only for the pose title in the detail dialog.
		font = Typeface.createFromAsset(getAssets(), "japanese.ttf");
		drawable_list = new ArrayList<ImageItem>();
		
		// Twenty-seven poses, y1 to y27, so list index i is pose number i+1.
		drawable_list.add(new ImageItem(R.drawable.y1));
		drawable_list.add(new ImageItem(R.drawable.y2));
		drawable_list.add(new ImageItem(R.drawable.y3));
		drawable_list.add(new ImageItem(R.drawable.y4));
		drawable_list.add(new ImageItem(R.drawable.y5));
		drawable_list.add(new ImageItem(R.drawable.y6));
		drawable_list.add(new ImageItem(R.drawable.y7));
		drawable_list.add(new ImageItem(R.drawable.y8));
		drawable_list.add(new ImageItem(R.drawable.y9));
		
		drawable_list.add(new ImageItem(R.drawable.y10));
		drawable_list.add(new ImageItem(R.drawable.y11));
		drawable_list.add(new ImageItem(R.drawable.y12));
		drawable_list.add(new ImageItem(R.drawable.y13));
		drawable_list.add(new ImageItem(R.drawable.y14));
		drawable_list.add(new ImageItem(R.drawable.y15));
		drawable_list.add(new ImageItem(R.drawable.y16));
		drawable_list.add(new ImageItem(R.drawable.y17));
		drawable_list.add(new ImageItem(R.drawable.y18));
		drawable_list.add(new ImageItem(R.drawable.y19));
	
		drawable_list.add(new ImageItem(R.drawable.y20));
		drawable_list.add(new ImageItem(R.drawable.y21));
		drawable_list.add(new ImageItem(R.drawable.y22));
		drawable_list.add(new ImageItem(R.drawable.y23));
		drawable_list.add(new ImageItem(R.drawable.y24));
		drawable_list.add(new ImageItem(R.drawable.y25));
		drawable_list.add(new ImageItem(R.drawable.y26));
		drawable_list.add(new ImageItem(R.drawable.y27));

		background_list = new ArrayList<Integer>();
		background_list.add(R.drawable.back1);
		background_list.add(R.drawable.back2);
		background_list.add(R.drawable.back3);
		background_list.add(R.drawable.back4);
		background_list.add(R.drawable.back5);
		background_list.add(R.drawable.back6);
		background_list.add(R.drawable.back7);
		background_list.add(R.drawable.back8);
		
		music_list = new ArrayList<Integer>();
		music_list.add(R.raw.water);
		music_list.add(R.raw.wind);
		music_list.add(R.raw.music);
		
		even_rl = (RelativeLayout)findViewById(R.id.even_rl);
		odd_rl = (RelativeLayout)findViewById(R.id.odd_rl);
	
		even_img = (ImageButton)findViewById(R.id.even_img);
		odd_img = (ImageButton)findViewById(R.id.odd_img);
		backward_bt = (ImageButton)findViewById(R.id.backward_bt);
		// Interrupting the thread ends its sleep early, so the step happens now rather than after
		// the full interval, and the next interval then starts from zero. The flag must be set
		// before the interrupt so the woken thread steps back. While paused, the wake-up takes no
		// step and the flag stays set until a step runs.
		backward_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					isBackDirection = true;
			    	if (animationThread != null)
			    		animationThread.interrupt();
			    	
		        }	
			});

		forward_bt = (ImageButton)findViewById(R.id.forward_bt);
		// Needs no flag because isBackDirection is false after every step, so the early wake-up
		// steps forward.
		forward_bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			    	if (animationThread != null)
			    		animationThread.interrupt();	
			    	}	
				});

		ImageButton pause_bt = (ImageButton)findViewById(R.id.pause_bt);
		pause_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						pause();
		    }	
		});
		
		ImageButton setting_close_bt = (ImageButton)findViewById(R.id.setting_close_bt);
		// The radio listeners store each choice as it changes, so closing only hides the panel.
		setting_close_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setting_rl.setVisibility(View.GONE);
			}
		});
		
		ImageButton info_bt = (ImageButton)findViewById(R.id.info_bt);
		info_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDetailInformation();
			}
		});
		
		setting_rl = (RelativeLayout)findViewById(R.id.setting_rl);
		setting_rl.setVisibility(View.GONE);
		RelativeLayout setting_bg_rl = (RelativeLayout)findViewById(R.id.setting_bg_rl);
		setting_bg_rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_background));
		TableLayout setting_tl = (TableLayout)findViewById(R.id.setting_tl);
		setting_tl.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(android.view.View v, android.view.MotionEvent event){
				return false;
			};
		});
					
		start_screen_rl = (RelativeLayout)findViewById(R.id.start_screen_rl);
		start_screen_rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_background));
		LinearLayout start_bottom_ll = (LinearLayout)findViewById(R.id.start_bottom_ll);

		// Added before Start, so the settings button comes first in the bottom row.
		ImageButton setting_bt = new ImageButton(mContext);
		setting_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.setting_bt));
		setting_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The panel is rebuilt from scratch on each open, so its checked buttons reflect
				// the current static choices.
				setting_tl.removeAllViews();
				setupSettingPanel(setting_tl);
				setting_rl.setVisibility(View.VISIBLE);
			}
		});
		
		start_bottom_ll.addView(setting_bt);

		ImageButton start_bt = new ImageButton(mContext);
		start_bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_bt));
		start_bottom_ll.addView(start_bt);

		// Begins or resumes the slideshow. The first press shows both panels and starts the
		// thread. Later presses only clear isPaused, keeping the same thread and its index.
		start_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				runOnUiThread(new Runnable() {
					public void run() {
								start_screen_rl.setVisibility(View.GONE);
					}
				});
				
				if (animationThread == null) {
					runOnUiThread(new Runnable() {
						public void run() {
								even_rl.setVisibility(View.VISIBLE);
								odd_rl.setVisibility(View.VISIBLE);
						}
					});
					
					animationThread = new AnimationThread();
					animationThread.start();
				}
				else
					animationThread.isPaused = false;
				
				// pause released the previous player, so each Start creates a fresh one.
				playBGSound();
				
		    	// back1 is the fallback when the photo option fails.
		    	Drawable drawable = getResources().getDrawable(background_list.get(0));	

				// Index 8 decodes the picked photo at quarter size. With no path or a failed
				// decode, a toast is shown and back1 stays as the backdrop.
				if (backgroundIndex == 8) {
					Drawable temp_drawable = null;
					if (chosen_picture_filepath != null)  {
						Bitmap bm = decodeFile(new File(chosen_picture_filepath), 4);
						if (bm != null)
							temp_drawable = new BitmapDrawable(bm);
					}
					if (temp_drawable == null)
						 Toast.makeText(mContext, getResources().getString(R.string.selected_photo_path_is_not_valid), Toast.LENGTH_SHORT).show();
					else
						drawable = temp_drawable;
				}
				else
			    	drawable = getResources().getDrawable(background_list.get(backgroundIndex));	

				// Both panels take the current pose, 0 at the first start, so the one in view
				// matches the index when a paused session starts again.
				even_img.setBackgroundDrawable(getResources().getDrawable(drawable_list.get(animationThread.index).id));
				// Both panels get the same backdrop because either one may be the panel in view.
				even_rl.setBackgroundDrawable(drawable);

				odd_img.setBackgroundDrawable(getResources().getDrawable(drawable_list.get(animationThread.index).id));
				odd_rl.setBackgroundDrawable(drawable);

				// The thread reads interval at each sleep, so a changed delay takes effect from
				// its next sleep.
				animationThread.interval = chosen_delay;

			}
		});
	}
	/**
	 * Maps a pose index 0..26 to its title string, with index 0 being pose y1 to match
	 * drawable_list. Any other index gives an empty string.
	 */
	private String getTitle(int index) {
		String str = "";
		if (index == 0)	
			str = getResources().getString(R.string.y1_pose_title);
		else if (index == 1)
			str =  getResources().getString(R.string.y2_pose_title);
		else if (index == 2)
			str =  getResources().getString(R.string.y3_pose_title);
		else if (index == 3)
			str =  getResources().getString(R.string.y4_pose_title);
		else if (index == 4)
			str =  getResources().getString(R.string.y5_pose_title);
		else if (index == 5)
			str =  getResources().getString(R.string.y6_pose_title);
		else if (index == 6)
			str =  getResources().getString(R.string.y7_pose_title);
		else if (index == 7)
			str =  getResources().getString(R.string.y8_pose_title);
		else if (index == 8)
			str =  getResources().getString(R.string.y9_pose_title);
		else if (index == 9)
			str =  getResources().getString(R.string.y10_pose_title);
		else if (index == 10)
			str =  getResources().getString(R.string.y11_pose_title);
		else if (index == 11)
			str =  getResources().getString(R.string.y12_pose_title);
		else if (index == 12)
			str =  getResources().getString(R.string.y13_pose_title);
		else if (index == 13)
			str =  getResources().getString(R.string.y14_pose_title);
		else if (index == 14)
			str =  getResources().getString(R.string.y15_pose_title);
		else if (index == 15)
			str =  getResources().getString(R.string.y16_pose_title);
		else if (index == 16)
			str =  getResources().getString(R.string.y17_pose_title);
		else if (index == 17)
			str =  getResources().getString(R.string.y18_pose_title);
		else if (index == 18)
			str =  getResources().getString(R.string.y19_pose_title);
		else if (index == 19)
			str =  getResources().getString(R.string.y20_pose_title);
		else if (index == 20)
			str =  getResources().getString(R.string.y21_pose_title);
		else if (index == 21)
			str =  getResources().getString(R.string.y22_pose_title);
		else if (index == 22)
			str =  getResources().getString(R.string.y23_pose_title);
		else if (index == 23)
			str =  getResources().getString(R.string.y24_pose_title);
		else if (index == 24)
			str =  getResources().getString(R.string.y25_pose_title);
		else if (index == 25)
			str =  getResources().getString(R.string.y26_pose_title);
		else if (index == 26)
			str =  getResources().getString(R.string.y27_pose_title);
		
		return str;
	}
	/**
	 * Same mapping as getTitle for the pose descriptions. An index outside 0..26 gives an empty
	 * string.
	 */
	private String  getDesc(int index) {
		String str = "";
		if (index == 0)
		    str = getResources().getString(R.string.y1_pose_desc);
		else if (index == 1) 
			str = getResources().getString(R.string.y2_pose_desc);
		else if (index == 2)
			str =  getResources().getString(R.string.y3_pose_desc);
		else if (index == 3)
			str =  getResources().getString(R.string.y4_pose_desc);
		else if (index == 4)
			str =  getResources().getString(R.string.y5_pose_desc);
		else if (index == 5)
			str =  getResources().getString(R.string.y6_pose_desc);
		else if  (index == 6)
			str =  getResources().getString(R.string.y7_pose_desc);
		else if (index == 7)
			str =  getResources().getString(R.string.y8_pose_desc);
		else if (index == 8)
			str =  getResources().getString(R.string.y9_pose_desc);
		else if (index == 9)
			str =  getResources().getString(R.string.y10_pose_desc);
		else if  (index == 10)
			str =  getResources().getString(R.string.y11_pose_desc);
		else if (index == 11)
			str =  getResources().getString(R.string.y12_pose_desc);
		else if (index == 12)
			str =  getResources().getString(R.string.y13_pose_desc);
		else if (index == 13)
			str =  getResources().getString(R.string.y14_pose_desc);
		else if (index == 14)
			str =  getResources().getString(R.string.y15_pose_desc);
		else if  (index == 15)
			str =  getResources().getString(R.string.y16_pose_desc);
		else if (index == 16)
			str =  getResources().getString(R.string.y17_pose_desc);
		else if (index == 17)
			str =  getResources().getString(R.string.y18_pose_desc);
		else if (index == 18)
			str =  getResources().getString(R.string.y19_pose_desc);
		else if  (index == 19)
			str =  getResources().getString(R.string.y20_pose_desc);
		else if (index == 20)
			str =  getResources().getString(R.string.y21_pose_desc);
		else if (index == 21)
			str =  getResources().getString(R.string.y22_pose_desc);
		else if (index == 22)
			str =  getResources().getString(R.string.y23_pose_desc);
		else if  (index == 23)
			str =  getResources().getString(R.string.y24_pose_desc);
		else if (index == 24)
			str =  getResources().getString(R.string.y25_pose_desc);
		else if (index == 25)
			str =  getResources().getString(R.string.y26_pose_desc);
		else if (index == 26)
			str =  getResources().getString(R.string.y27_pose_desc);
		
		return str;
	}
	/**
	 * Acts only once the thread exists. It pauses stepping while the dialog is open, and
	 * dismissing the dialog clears isPaused again; background sound keeps playing throughout. The
	 * title uses the asset font at size 25 and the description the default font at size 18, both
	 * inside a scroll view so long text can scroll.
	 */
	private void showDetailInformation() {
		if (animationThread != null) {
			animationThread.isPaused = true;
			
			// Snapshot of the pose in view when the button was pressed.
			int index = animationThread.index;
			
			final String title_string = getTitle(index);
			final String desc_string = getDesc(index);
			
			Dialog top_view_dl = new Dialog(mContext);
		
			ScrollView svl = new ScrollView(mContext);
			top_view_dl.setTitle(getResources().getString(R.string.description));
			top_view_dl.addContentView(svl, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		
			TableLayout top_view_tl = new TableLayout(mContext);
			top_view_tl.setBackgroundColor(Color.WHITE);
			svl.addView(top_view_tl);
		
			LinearLayout title_ll = new LinearLayout(mContext);
			top_view_tl.addView(title_ll);
			title_ll.setGravity(Gravity.CENTER);
			TextView title_tv  = new TextView(mContext);
			title_ll.addView(title_tv);
			title_tv.setText(title_string);
			title_tv.setTypeface(font);
			title_tv.setTextColor(Color.BLACK);
			title_tv.setTextSize(25);
			LinearLayout desc_ll = new LinearLayout(mContext);
			top_view_tl.addView(desc_ll);
			TextView desc_tv  = new TextView(mContext);
			desc_ll.addView(desc_tv);
			desc_tv.setText(desc_string);
			desc_tv.setTextSize(18.0f);
			desc_tv.setTextColor(Color.BLACK);
		
			top_view_dl.setOnDismissListener(new Dialog.OnDismissListener() {
				public void onDismiss(DialogInterface dl) {
					if (animationThread != null) {
						animationThread.isPaused = false;
					}
				}
			});
				
			top_view_dl.show();
			
		}
	}
	
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column of the first row.
     * It returns null when the query yields no cursor.
     */
    public String getPath(Uri uri) {
    	String s = null;
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor cursor = managedQuery(uri, projection, null, null, null);
    	if (cursor != null) {
    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		cursor.moveToFirst();
    		s = cursor.getString(column_index);
    	}
    	return s;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
	    // Only RESULT_OK results are stored, so a cancelled pick keeps the earlier value. The
	    // radio choice, 3 for sound or 8 for background, was already set when the picker opened.
	    switch (requestCode) {
	    	case ACTIVITY_SOUND_CHOOSE_FILE: {
		    	if (resultCode == Activity.RESULT_OK) {
		    		chosen_sound_fileuri = data.getData();
		    	}
		    	break;
	    	}   
			case ACTIVITY_CHOOSE_PICTURE: {	    		
				if (resultCode == Activity.RESULT_OK) {  
					chosen_picture_filepath = getPath(data.getData());
				}
			}
    	}
	    	
    }
    
	/**
	 * Fills setting_tl with four titled radio groups: time per pose, background, background sound
	 * and next-pose notice. Each button's id is the value stored when it is checked, and every
	 * listener checks the id range before storing it. Each group's saved choice is checked before
	 * its listener is attached, so restoring that choice opens no picker.
	 */
	private void setupSettingPanel(TableLayout setting_tl) {
	
    	LinearLayout time_title_ll = new LinearLayout(mContext);
		setting_tl.addView(time_title_ll);
    	time_title_ll.setBackgroundColor(Color.rgb(119,147,60));
    	TextView time_title_tv = new TextView(mContext);
    	time_title_tv.setText(getResources().getString(R.string.time_per_each_position));
    	time_title_tv.setTextColor(Color.WHITE);
    	time_title_tv.setTextSize(18);
    	time_title_ll.addView(time_title_tv);
    	RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				
    	RadioGroup time_rg = new RadioGroup(mContext);
    	setting_tl.addView(time_rg);
				
    	RadioButton b1 = new RadioButton(mContext);
    	b1.setText("30 " + getResources().getString(R.string.seconds));
    	if (chosen_delay == 30000)
    		b1.setChecked(true);
    	b1.setTextColor(Color.BLACK);
    	// Ids are seconds. Checking the 45 button stores 45 * 1000 = 45000 ms.
    	b1.setId(30); 
    	time_rg.addView(b1, 0, layoutParams);
    
    	RadioButton b2 = new RadioButton(mContext);
    	b2.setText("45 " + getResources().getString(R.string.seconds));
    	if (chosen_delay == 45000)
    		b2.setChecked(true);
    	b2.setTextColor(Color.BLACK);
    	b2.setId(45); 
    	time_rg.addView(b2, 1, layoutParams);
    
    	RadioButton b3 = new RadioButton(mContext);
    	b3.setText("60 " + getResources().getString(R.string.seconds));   		
    	if (chosen_delay == 60000)
    		b3.setChecked(true);
    	b3.setTextColor(Color.BLACK);
    	b3.setId(60); 
    	time_rg.addView(b3, 2, layoutParams);
	
    	RadioButton b4 = new RadioButton(mContext);
    	b4.setText("120 " + getResources().getString(R.string.seconds));   		
    	if (chosen_delay == 120000)
    		b4.setChecked(true);
    	b4.setTextColor(Color.BLACK);
    	b4.setId(120); 
    	time_rg.addView(b4, 3, layoutParams);
	
    	time_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
    			// The range check also drops the -1 that a cleared group reports.
    			if (checkedId >= 30 && checkedId <= 120) 
    				chosen_delay = checkedId * 1000;
			}
		});
	
    	// Background
    	LinearLayout background_title_ll = new LinearLayout(mContext);
    	setting_tl.addView(background_title_ll);
    	background_title_ll.setBackgroundColor(Color.rgb(179,162,199));
    	TextView background_title_tv = new TextView(mContext);
    	background_title_tv.setText(getResources().getString(R.string.background));
    	background_title_tv.setTextColor(Color.WHITE);
    	background_title_tv.setTextSize(18);
    	background_title_ll.addView(background_title_tv);
	
    	LinearLayout background_content_ll = new LinearLayout(mContext);
    	setting_tl.addView(background_content_ll);
    	RadioGroup background_rg = new RadioGroup(mContext);
    	background_rg.setOrientation(RadioGroup.VERTICAL);
    	background_content_ll.addView(background_rg);
    	RadioButton bb1 = new RadioButton(mContext);
    	bb1.setId(0); 
    	if (backgroundIndex == 0)
    		bb1.setChecked(true);
    		
    	Drawable d1 = getResources().getDrawable(R.drawable.back1_thumb);
    	// setCompoundDrawables draws with the drawable's own bounds, so each thumbnail is given a
    	// 34 by 56 box. Without those bounds the thumb would have no size.
    	d1.setBounds(0, 0, 34, 56); 
    	bb1.setCompoundDrawables(d1, null, null, null);	
    	background_rg.addView(bb1, 0, layoutParams);
    		
    	RadioButton bb2 = new RadioButton(mContext);
    	bb2.setId(1);
    	if (backgroundIndex == 1)
    		bb2.setChecked(true);
    	Drawable d2 = getResources().getDrawable(R.drawable.back2_thumb);
    	d2.setBounds(0, 0, 34, 56); 
    	bb2.setCompoundDrawables(d2, null, null, null);		
    	background_rg.addView(bb2, 1, layoutParams);
    		
    	RadioButton bb3 = new RadioButton(mContext);
    	bb3.setId(2);
    	if (backgroundIndex == 2)
    		bb3.setChecked(true);
    	Drawable d3 = getResources().getDrawable(R.drawable.back3_thumb);
    	d3.setBounds(0, 0, 34, 56); 
    	bb3.setCompoundDrawables(d3, null, null, null);		
    	background_rg.addView(bb3, 2, layoutParams);
	
    	RadioButton bb4 = new RadioButton(mContext);
    	bb4.setId(3);
    	if (backgroundIndex == 3)
    		bb4.setChecked(true);
    	Drawable d4 = getResources().getDrawable(R.drawable.back4_thumb);
    	d4.setBounds(0, 0, 34, 56); 
    	bb4.setCompoundDrawables(d4, null, null, null);		
    	background_rg.addView(bb4, 3, layoutParams);
    	
    	RadioButton bb5 = new RadioButton(mContext);
    	bb5.setId(4);
    	if (backgroundIndex == 4)
    		bb5.setChecked(true);
    	Drawable d5 = getResources().getDrawable(R.drawable.back5_thumb);
    	d5.setBounds(0, 0, 34, 56); 
    	bb5.setCompoundDrawables(d5, null, null, null);		
    	background_rg.addView(bb5, 4, layoutParams);
   	
    	RadioButton bb6 = new RadioButton(mContext);
    	bb6.setId(5);
    	if (backgroundIndex == 5)
    		bb6.setChecked(true);
    	Drawable d6 = getResources().getDrawable(R.drawable.back6_thumb);
    	d6.setBounds(0, 0, 34, 56); 
    	bb6.setCompoundDrawables(d6, null, null, null);		
    	background_rg.addView(bb6, 5, layoutParams);  		
    	
    	RadioButton bb7 = new RadioButton(mContext);
    	bb7.setId(6);
    	if (backgroundIndex == 6)
    		bb7.setChecked(true);
    	Drawable d7 = getResources().getDrawable(R.drawable.back7_thumb);
    	d7.setBounds(0, 0, 34, 56); 
    	bb7.setCompoundDrawables(d7, null, null, null);		
    	background_rg.addView(bb7, 6, layoutParams);    	

    	RadioButton bb8 = new RadioButton(mContext);
    	bb8.setId(7);
    	if (backgroundIndex == 7)
    		bb8.setChecked(true);
    	Drawable d8 = getResources().getDrawable(R.drawable.back8_thumb);
    	d8.setBounds(0, 0, 34, 56); 
    	bb8.setCompoundDrawables(d8, null, null, null);		
    	background_rg.addView(bb8, 7, layoutParams);    			
    		
    	RadioButton bb9 = new RadioButton(mContext);
    	bb9.setId(8);
    	if (backgroundIndex == 8) 
    		bb9.setChecked(true);
    	// The photo option shows text instead of a thumbnail.
    	bb9.setText(getResources().getString(R.string.my_own_photo));
    	bb9.setTextColor(Color.BLACK);

    	background_rg.addView(bb9, 8, layoutParams);    
	
    	background_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
    			// backgroundIndex becomes 8 before the picker returns. A cancelled pick therefore
    			// still selects the photo option, and Start then falls back to back1 with a toast.
    			if (checkedId >= 0 && checkedId <= 8) {
    				backgroundIndex = checkedId;
    				
    				if (checkedId == 8) {
    					Intent intent = new Intent();
    					intent.setType("image/*");
    					intent.setAction(Intent.ACTION_GET_CONTENT);
    					startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACTIVITY_CHOOSE_PICTURE);
    					setResult(RESULT_CANCELED);
    				}
    			}
			}
		});
    	
    	    	
    	// Sound
    	LinearLayout music_title_ll = new LinearLayout(mContext);
    	setting_tl.addView(music_title_ll);
    	music_title_ll.setBackgroundColor(Color.rgb(148,138,84));
    	TextView music_title_tv = new TextView(mContext);
    	music_title_tv.setText(getResources().getString(R.string.background_sound));
    	music_title_tv.setTextColor(Color.WHITE);
    	music_title_tv.setTextSize(18);
    	music_title_ll.addView(music_title_tv);
		
    	RadioGroup music_rg = new RadioGroup(mContext);
    	music_rg.setOrientation(RadioGroup.VERTICAL);
    	setting_tl.addView(music_rg);
		
		RadioButton mb1 = new RadioButton(mContext);
		mb1.setId(0); 
    	if (chosen_music == 0)
    		mb1.setChecked(true);		
		mb1.setText(getResources().getString(R.string.water));
		mb1.setTextColor(Color.BLACK);
    	
		music_rg.addView(mb1, 0, layoutParams);    
		
		RadioButton mb2 = new RadioButton(mContext);
		mb2.setId(1); 
    	if (chosen_music == 1)
    		mb2.setChecked(true);
		mb2.setText(getResources().getString(R.string.wind));
		mb2.setTextColor(Color.BLACK);
    	
		music_rg.addView(mb2, 1, layoutParams);     	

		RadioButton mb3 = new RadioButton(mContext);
		mb3.setId(2); 
    	if (chosen_music == 2)
    		mb3.setChecked(true); 
		mb3.setText(getResources().getString(R.string.default_music));
		mb3.setTextColor(Color.BLACK);
    	
		music_rg.addView(mb3, 2, layoutParams);    	
		
		RadioButton mb4 = new RadioButton(mContext);
		mb4.setId(3);
    	if (chosen_music == 3)
    		mb4.setChecked(true);
		mb4.setText(getResources().getString(R.string.my_own_music)); // Set Sound File
		mb4.setTextColor(Color.BLACK);
		music_rg.addView(mb4, 3, layoutParams);
		
		RadioButton mb5 = new RadioButton(mContext);
		mb5.setId(4); 
    	if (chosen_music == 4)
    		mb5.setChecked(true); 
		mb5.setText(getResources().getString(R.string.off));
		mb5.setTextColor(Color.BLACK);
    	
		music_rg.addView(mb5, 4, layoutParams);   	
		
		music_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId >= 0 && checkedId <= 4) {
					chosen_music = checkedId;
					// Choosing 3 opens an audio picker, and the picked URI reaches
					// chosen_sound_fileuri through onActivityResult.
					if (checkedId == 3) {
								Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
								chooseFile.setType("audio/*");
								Intent intent = Intent.createChooser(chooseFile, getResources().getString(R.string.select_music_file));
								startActivityForResult(intent, ACTIVITY_SOUND_CHOOSE_FILE);
					}
				}
			}
		});

		// Alarm Setting

		
		LinearLayout alarm_title_ll = new LinearLayout(mContext);
    	setting_tl.addView(alarm_title_ll);
    	alarm_title_ll.setBackgroundColor(Color.rgb(250,160,220));
    	TextView alarm_title_tv = new TextView(mContext);
    	alarm_title_tv.setText(getResources().getString(R.string.next_pose_notice)); 
    	alarm_title_tv.setTextColor(Color.WHITE);
    	alarm_title_tv.setTextSize(18);
    	alarm_title_ll.addView(alarm_title_tv);
		
    	RadioGroup alarm_rg = new RadioGroup(mContext);
    	alarm_rg.setOrientation(RadioGroup.VERTICAL);
    	setting_tl.addView(alarm_rg);
		
		RadioButton ab1 = new RadioButton(mContext);
		ab1.setId(0);
		if (chosen_alarm == 0)
			ab1.setChecked(true);
		ab1.setText(getResources().getString(R.string.vibration));
		ab1.setTextColor(Color.BLACK);
		alarm_rg.addView(ab1, 0, layoutParams);
				
		RadioButton ab2 = new RadioButton(mContext);
		ab2.setId(1);
		if (chosen_alarm == 1)
			ab2.setChecked(true);
		ab2.setText(getResources().getString(R.string.beep));
		ab2.setTextColor(Color.BLACK);
		alarm_rg.addView(ab2, 1, layoutParams);
			
		RadioButton ab3 = new RadioButton(mContext);
		ab3.setId(2);
		if (chosen_alarm == 2)
			ab3.setChecked(true);
		ab3.setText(getResources().getString(R.string.off));
		ab3.setTextColor(Color.BLACK);
		alarm_rg.addView(ab3, 2, layoutParams);
		
		alarm_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids 0..2 map to vibration, beep and off, which playAlarm gives at each step.
				if (checkedId >= 0 && checkedId <= 2) {
					chosen_alarm = checkedId;
				}
			}
		});

	}

	/**
	 * Sets bgSoundMP to null after release, so calling this again, or with nothing playing, does
	 * nothing.
	 */
	public void stopBGSound() {
		 if (bgSoundMP != null) {
			 if (bgSoundMP.isPlaying())
				 bgSoundMP.pause();
			 bgSoundMP.release();
			 bgSoundMP = null;
		}
	}

	/**
	 * Starts a looping player for the chosen sound. Choice 4 matches no branch, so nothing plays.
	 * Choice 3 shows a toast when no usable file was picked or when MediaPlayer.create returns
	 * null.
	 */
	public void playBGSound() {
	
		// Stay silent when the notification stream is muted
		AudioManager am = (AudioManager)mContext.getSystemService(Activity.AUDIO_SERVICE);
		int current_vol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

    	if (current_vol == 0) {
    		return;
    	}
    	
    	// 0..2 index music_list directly; for example 1 plays the wind resource.
    	if (chosen_music < 3) {
    	 	bgSoundMP = MediaPlayer.create(mContext, music_list.get(chosen_music));
	    	if (bgSoundMP != null) {
	    		bgSoundMP.setLooping(true);
	    		bgSoundMP.start();
	    	}
    	}
    	else if (chosen_music == 3) {
    		if (chosen_sound_fileuri != null) {
    			// A URI with an empty path counts as no file picked.
    			if (chosen_sound_fileuri.getPath().equalsIgnoreCase("")) {
    				Toast.makeText(mContext, this.getResources().getString(R.string.customized_music_file_path_is_not_selected), Toast.LENGTH_SHORT).show();	
    			}
    			else {
	    		 	bgSoundMP = MediaPlayer.create(mContext, chosen_sound_fileuri);
	    		 	if (bgSoundMP == null)
	    		 		Toast.makeText(mContext, this.getResources().getString(R.string.selected_music_file_is_not_playable), Toast.LENGTH_SHORT).show();	
			    	else {
			    		bgSoundMP.setLooping(true);
			    		bgSoundMP.start();
			    	}
    			}
    		}
    		else {
    			Toast.makeText(mContext, this.getResources().getString(R.string.customized_music_file_path_is_not_selected), Toast.LENGTH_SHORT).show();	
    		}
    	}
	}


	/**
	 * Runs on the slideshow thread after each step. 0 vibrates for 500 ms, 1 plays a 300 ms beep
	 * at full volume on the notification stream, and 2 does nothing.
	 */
	public void playAlarm() {
		if (chosen_alarm == 0)
			((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
		else if (chosen_alarm == 1)
			new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 300);
	}


	/**
	 * Timer behind the slideshow. It writes index and isEvenShown, reads the activity's static
	 * lists and flags, and hands each new pose to show_even or show_odd.
	 */
	class AnimationThread extends Thread {
    	/**
    	 * Current pose, 0..26. The Start handler and the detail dialog also read it.
    	 */
    	public int index = 0;
    	public boolean isPaused = false;
    	/**
    	 * True when the even panel is the one in view, so the next pose goes to the odd panel.
    	 */
    	public boolean isEvenShown = true;
    	/**
    	 * Milliseconds to sleep between steps. It stays 10000 until Start copies chosen_delay into
    	 * it.
    	 */
    	public int interval = 10000;
    
    	public void run() {
    		// The loop ends once onDestroy drops this thread. Pausing only skips steps, and the
    		// same thread serves every later start of the activity.
    		while (animationThread == this) {
    			try {
    				// An interrupt from the forward or backward button, or from onDestroy, ends
    				// the sleep early. The exception is swallowed and the loop goes on to check
    				// isPaused and its exit test.
    				sleep(interval);
    			}
    			catch (InterruptedException ie) {
    			}
    			// Wrap example: going forward from 26 gives 27, which reaches the size of 27, so
    			// index becomes 0. Going back from 0 gives -1, so index becomes 26.
    			if (!isPaused) {
    				if (isBackDirection == false) {
    					index++;
    					if (index >= drawable_list.size())
    						index = 0;
    				}
    				else {
    					index--;
    					if (index < 0)
    						index = drawable_list.size() -1;					
    				}
			
    				// The two panels take turns receiving the new pose, so the panel sliding in is
    				// never the one just shown, also where the 27 entries wrap between 26 and 0.
    				if (!isEvenShown) { 
    					show_even(index);
    				}
    				else {
    					show_odd(index);
    				}
    				isEvenShown = !isEvenShown;
			
    				// The flag is cleared only after show_even or show_odd has read it for the
    				// slide direction. Clearing it before that call would make a back step slide
    				// like a forward one.
    				playAlarm();
    				isBackDirection = false;

    			}
    		}
    	}
	}

	/**
	 * Wraps a drawable resource id for drawable_list.
	 */
	class ImageItem {
		int id;
		public ImageItem(int id_p) {
			this.id = id_p;
		}
	}
	
	/**
	 * Checks the index on the calling thread, then posts the slide to the UI thread. The even
	 * panel gets the new pose image and slides in from one panel width to the right when dir is
	 * +1, or the left when dir is -1, while the odd panel slides out the opposite way. Both slides
	 * last 2000 ms. An out-of-range index is ignored.
	 */
	private void show_even(final int idx) {
		if (idx < 0 || idx >= drawable_list.size()) 
			return;
		
		final float dir = (!isBackDirection) ? +1.0f : -1.0f;
		runOnUiThread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// This nested post runs at once because the code is already on the UI
						// thread. Both buttons stay unclickable until the incoming slide ends, so
						// taps during a slide are ignored.
						forward_bt.setClickable(false);
						backward_bt.setClickable(false);
					}
				});
				even_img.setBackgroundDrawable(getResources().getDrawable(drawable_list.get(idx).id));	
				Animation animation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, dir, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
				Animation animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,  0f, TranslateAnimation.RELATIVE_TO_SELF, -dir, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
				
				animation1.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						runOnUiThread(new Runnable() {
							public void run() {
								forward_bt.setClickable(true);
								backward_bt.setClickable(true);
							}
						});
					}
				});
				animation1.setDuration(2000);
				// setFillAfter keeps each panel at its end position after the slide. Without it,
				// the outgoing panel would jump back to where it started.
				animation1.setFillAfter(true);
				animation2.setDuration(2000);
				animation2.setFillAfter(true);
					
				even_rl.startAnimation(animation1);
				odd_rl.startAnimation(animation2);
						
			}
		});
	}
		
	/**
	 * Mirror of show_even with the panels swapped: odd_rl slides in with the new pose while
	 * even_rl slides out, again 2000 ms each with the buttons unclickable until the slide ends.
	 */
	private void show_odd(final int idx) {
		if (idx < 0 || idx >= drawable_list.size()) 
			return;
			
		final float dir = (!isBackDirection) ? +1.0f : -1.0f;
		runOnUiThread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						forward_bt.setClickable(false);
						backward_bt.setClickable(false);
					}
				});
				odd_img.setBackgroundDrawable(getResources().getDrawable(drawable_list.get(idx).id));
				Animation animation1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, dir, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
				animation1.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
							
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
							
					@Override
					public void onAnimationEnd(Animation animation) {
						runOnUiThread(new Runnable() {
							public void run() {
								forward_bt.setClickable(true);
								backward_bt.setClickable(true);
							}
						});
					}
				});
					
				animation1.setDuration(2000);
				animation1.setFillAfter(true);
				Animation animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -dir, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
				animation2.setDuration(2000);
				animation2.setFillAfter(true);
					
				odd_rl.startAnimation(animation1);
				even_rl.startAnimation(animation2);
						
			}
		});
	}


}
