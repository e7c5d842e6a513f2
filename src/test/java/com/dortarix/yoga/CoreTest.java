/*
 * Drives Core through Robolectric: before each test Core's static fields are reset by reflection
 * and a fresh activity is built, then tests press its views and check visibility, the resource
 * each drawable came from, the background MediaPlayer, toasts, dialogs, the wake lock and the
 * animation thread. Every click is followed by idling the main looper so that posted work runs.
 * Pose steps also wait on the animation thread, which runs on its own, until it has moved its
 * index and gone back to sleep. Pickers are answered through the shadow activity, and
 * ShadowMediaPlayer's info provider and exceptions stand in for media files.
 */
package com.dortarix.yoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * Child positions in setting_tl: each radio group follows its title row, so the groups sit at
	 * odd indexes.
	 */
	private static final int TIME = 1, BACKGROUND = 3, MUSIC = 5, ALARM = 7;

	/**
	 * Kept so that a test can drive the lifecycle (pause, resume, destroy) after setup.
	 */
	private ActivityController<Core> controller;
	private Core core;

	@Before
	public void launch() throws Exception {
		// Core's state is static and outlives the activity of the previous test; its old thread is
		// paused for good and dropped.
		Core.AnimationThread old = thread();
		if (old != null)
			old.isPaused = true;
		set("animationThread", null);
		set("bgSoundMP", null);
		set("chosen_delay", 30000);
		set("chosen_alarm", 0);
		set("chosen_music", 0);
		set("backgroundIndex", 0);
		set("chosen_sound_fileuri", null);
		set("chosen_picture_filepath", null);
		// Every clip plays for an hour: a short looping one floods Robolectric's queue as its clock runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// setup runs create, start, resume and makes the window visible, so whatever Core takes in
		// resume, such as the wake lock, is already held.
		controller = Robolectric.buildActivity(Core.class).setup();
		core = controller.get();
		// Robolectric's device starts with the notification stream muted.
		((AudioManager) core.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	@Test
	public void opensOnTheStartScreenWithItsButtonsAndBanner() {
		assertTrue(visible(R.id.start_screen_rl));
		assertFalse(visible(R.id.setting_rl));
		assertFalse(visible(R.id.even_rl));
		// The two start buttons are found by position in start_bottom_ll: 0 opens settings, 1
		// starts.
		assertEquals(R.drawable.setting_bt, resId(startBottomButton(0).getBackground()));
		assertEquals(R.drawable.start_bt, resId(startBottomButton(1).getBackground()));
		assertTrue(((ViewGroup) core.findViewById(R.id.ad_layout)).getChildAt(0) instanceof AdView);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void startShowsTheFirstPoseAndPlaysTheSound() throws Exception {
		start();
		assertFalse(visible(R.id.start_screen_rl));
		assertTrue(visible(R.id.even_rl) && visible(R.id.odd_rl));
		assertEquals(R.drawable.y1, resId(core.findViewById(R.id.even_img).getBackground()));
		assertEquals(R.drawable.y1, resId(core.findViewById(R.id.odd_img).getBackground()));
		assertEquals(R.drawable.back1, resId(core.findViewById(R.id.odd_rl).getBackground()));
		assertPlaying(R.raw.water);
		assertTrue(thread().isAlive());
		assertEquals(30000, thread().interval);
	}

	@Test
	public void eachStepShowsTheNextPoseOnTheOtherPanelAndWraps() throws Exception {
		start();
		// Pose n is index (n - 1) mod 27 and drawable y(index + 1); for example pose 28 gives
		// index 0 and y1, on odd_img because 28 is even.
		for (int pose = 2; pose <= 28; pose++) {
			step(R.id.forward_bt);
			int index = (pose - 1) % 27;
			assertEquals(index, thread().index);
			// The panels take turns, also across the wrap from 26 to 0.
			int panel = pose % 2 == 0 ? R.id.odd_img : R.id.even_img;
			assertEquals(pose(index + 1), resId(core.findViewById(panel).getBackground()));
		}
	}

	@Test
	public void backFromTheFirstPoseGoesToTheLast() throws Exception {
		start();
		// Back from index 0 wraps to 26, whose drawable is y27, shown on the odd panel; forward
		// then returns to 0.
		step(R.id.backward_bt);
		assertEquals(26, thread().index);
		assertEquals(R.drawable.y27, resId(core.findViewById(R.id.odd_img).getBackground()));
		step(R.id.forward_bt);
		assertEquals(0, thread().index);
	}

	@Test
	public void pauseStopsTheSoundAndStartResumes() throws Exception {
		start();
		step(R.id.forward_bt);
		step(R.id.forward_bt);
		// Pause releases the player entirely rather than stopping it, and only pauses the thread,
		// which keeps its index.
		click(R.id.pause_bt);
		assertNull(get("bgSoundMP"));
		assertTrue(visible(R.id.start_screen_rl));
		assertTrue(thread().isPaused);
		start();
		assertFalse(thread().isPaused);
		assertPlaying(R.raw.water);
		// The pose in view is still the third, not the first.
		assertEquals(R.drawable.y3, resId(core.findViewById(R.id.even_img).getBackground()));
		assertEquals(R.drawable.y3, resId(core.findViewById(R.id.odd_img).getBackground()));
	}

	@Test
	public void infoShowsTheCurrentPoseAndHoldsTheSlideshowUntilDismissed() throws Exception {
		// Before any session, info shows no dialog.
		click(R.id.info_bt);
		assertNull(ShadowDialog.getLatestDialog());
		start();
		step(R.id.forward_bt);
		click(R.id.info_bt);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(thread().isPaused);
		View content = dialog.getWindow().getDecorView();
		assertTrue(shows(content, core.getString(R.string.y2_pose_title)));
		assertTrue(shows(content, core.getString(R.string.y2_pose_desc)));
		dialog.dismiss();
		// The dialog's dismiss listener runs from a posted message, so the looper is idled before
		// the thread is checked.
		idle();
		assertFalse(thread().isPaused);
	}

	@Test
	public void settingsPanelShowsTheChoicesAndClosesWithCloseOrBack() throws Exception {
		openSettings();
		assertTrue(visible(R.id.setting_rl));
		// Radio button ids are the values themselves: seconds for time (30, 45, 60), an index for
		// background, music and alarm.
		assertEquals(30, group(TIME).getCheckedRadioButtonId());
		choose(TIME, 60);
		choose(BACKGROUND, 4);
		choose(MUSIC, 4);
		choose(ALARM, 1);
		click(R.id.setting_close_bt);
		assertFalse(visible(R.id.setting_rl));
		openSettings();
		assertEquals(60, group(TIME).getCheckedRadioButtonId());
		assertEquals(4, group(BACKGROUND).getCheckedRadioButtonId());
		assertEquals(4, group(MUSIC).getCheckedRadioButtonId());
		assertEquals(1, group(ALARM).getCheckedRadioButtonId());
		// Back on the settings panel only closes it; during a session it pauses, as checked below.
		back();
		assertFalse(visible(R.id.setting_rl));
		// Back during a session pauses it.
		start();
		back();
		assertTrue(visible(R.id.start_screen_rl));
		assertTrue(thread().isPaused);
	}

	@Test
	public void timePerPoseSetsTheIntervalAtTheNextStart() throws Exception {
		openSettings();
		choose(TIME, 45);
		start();
		// The choice of 45 seconds is read when the session starts and becomes 45000 ms.
		assertEquals(45000, thread().interval);
	}

	@Test
	public void builtInBackgroundIsUsedAtTheNextStart() throws Exception {
		openSettings();
		choose(BACKGROUND, 5);
		start();
		// Background id n maps to drawable back(n + 1), so 5 gives back6; the default 0 gives
		// back1.
		assertEquals(R.drawable.back6, resId(core.findViewById(R.id.even_rl).getBackground()));
	}

	@Test
	public void ownPhotoIsPickedDecodedAndFallsBackWhenUnreadable() throws Exception {
		openSettings();
		// Id 8 means the user's own photo and opens the image picker, which pickPhoto answers.
		choose(BACKGROUND, 8);
		Intent picker = pickPhoto(true);
		assertEquals("image/*", picker.getType());
		start();
		Drawable photo = core.findViewById(R.id.even_rl).getBackground();
		// A decoded photo becomes a BitmapDrawable that was not built from the back1 resource.
		assertTrue(photo instanceof BitmapDrawable && resId(photo) != R.drawable.back1);
		assertNull(ShadowToast.getTextOfLatestToast());

		click(R.id.pause_bt);
		openSettings();
		// Clicking an already checked radio button changes nothing, so the choice moves to 0 and
		// back to 8 to open the picker again.
		choose(BACKGROUND, 0);
		choose(BACKGROUND, 8);
		// The picked row has no file behind it, so decoding fails, a toast says why and back1 is
		// used instead.
		pickPhoto(false);
		start();
		assertEquals(core.getString(R.string.selected_photo_path_is_not_valid), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.back1, resId(core.findViewById(R.id.even_rl).getBackground()));
	}

	@Test
	public void builtInSoundsLoopAndOffOrMutedStaySilent() throws Exception {
		// Music ids 0 to 2 pick these clips in order; 3 is the user's own file and 4 is off.
		int[] clips = { R.raw.water, R.raw.wind, R.raw.music };
		for (int id = 0; id < clips.length; id++) {
			openSettings();
			choose(MUSIC, id);
			start();
			assertPlaying(clips[id]);
			click(R.id.pause_bt);
		}
		openSettings();
		choose(MUSIC, 4);
		start();
		assertNull(get("bgSoundMP"));
		click(R.id.pause_bt);

		openSettings();
		choose(MUSIC, 0);
		((AudioManager) core.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		start();
		assertNull(get("bgSoundMP"));
	}

	@Test
	public void ownMusicIsPickedAndPlayedOrToldWhyNot() throws Exception {
		openSettings();
		choose(MUSIC, 3);
		// A cancelled picker leaves no music uri, which Core reports by toast only when the
		// session starts.
		assertEquals("audio/*", answerPicker(Activity.RESULT_CANCELED, null).getType());
		start();
		assertEquals(core.getString(R.string.customized_music_file_path_is_not_selected), ShadowToast.getTextOfLatestToast());
		click(R.id.pause_bt);

		Uri song = Uri.parse("content://media/external/audio/media/3");
		openSettings();
		choose(MUSIC, 0);
		choose(MUSIC, 3);
		answerPicker(Activity.RESULT_OK, song);
		start();
		MediaPlayer player = (MediaPlayer) get("bgSoundMP");
		assertEquals(song, shadowOf(player).getSourceUri());
		assertTrue(player.isPlaying() && player.isLooping());
		click(R.id.pause_bt);

		Uri broken = Uri.parse("content://media/external/audio/media/4");
		// The data source for this uri now throws IOException in setDataSource, so Core toasts and
		// keeps no player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(core, broken), new IOException("not audio"));
		openSettings();
		choose(MUSIC, 0);
		choose(MUSIC, 3);
		answerPicker(Activity.RESULT_OK, broken);
		start();
		assertEquals(core.getString(R.string.selected_music_file_is_not_playable), ShadowToast.getTextOfLatestToast());
		assertNull(get("bgSoundMP"));
	}

	@Test
	public void nextPoseNoticeVibratesBeepsOrStaysQuiet() throws Exception {
		Vibrator vibrator = (Vibrator) core.getSystemService(Context.VIBRATOR_SERVICE);
		// The alarm choice is made mid-session and applies at the next step: 2 gives neither
		// vibration nor tone, 1 one tone, 0 a vibration.
		start();
		openSettings();
		choose(ALARM, 2);
		step(R.id.forward_bt);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

		choose(ALARM, 1);
		step(R.id.forward_bt);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		choose(ALARM, 0);
		step(R.id.forward_bt);
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
		// The tone count stays at 1 because played tones accumulate and the vibration step adds
		// none.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void leavingReleasesTheWakeLockAndPausesComingBackTakesItAndFinishingEndsTheThread() throws Exception {
		start();
		// Pausing the activity must do what the pause button does and also release the wake lock.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(thread().isPaused);
		assertNull(get("bgSoundMP"));
		assertTrue(visible(R.id.start_screen_rl));
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Core.AnimationThread thread = thread();
		controller.pause().stop().destroy();
		// join waits at most 5 seconds, so a thread that never ends fails the assertion instead of
		// hanging the run.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/**
	 * Only static fields can be read and written with a null target; an instance field would throw
	 * NullPointerException.
	 */
	private static Field field(String name) throws Exception {
		Field field = Core.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(null);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Core.AnimationThread thread() throws Exception {
		return (Core.AnimationThread) get("animationThread");
	}

	private static void idle() {
		// Runs every task already due on the main looper without moving its clock, so delayed work
		// stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private int pose(int number) {
		// Resolves the drawable y1 to y27 by name; getIdentifier returns 0 when there is no such
		// drawable.
		return core.getResources().getIdentifier("y" + number, "drawable", core.getPackageName());
	}

	private boolean visible(int id) {
		return core.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		core.findViewById(id).performClick();
		idle();
	}

	private void back() {
		// Calls the activity's key handler directly rather than dispatching through the window.
		core.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private ImageButton startBottomButton(int position) {
		return (ImageButton) ((ViewGroup) core.findViewById(R.id.start_bottom_ll)).getChildAt(position);
	}

	private void start() {
		startBottomButton(1).performClick();
		idle();
	}

	private void openSettings() {
		startBottomButton(0).performClick();
		idle();
	}

	/** The panel's rows: a title, then its radio group (the background's sits in a layout). */
	private RadioGroup group(int row) {
		View view = ((TableLayout) core.findViewById(R.id.setting_tl)).getChildAt(row);
		// The background row holds a layout whose first child is the radio group.
		return (RadioGroup) (view instanceof RadioGroup ? view : ((ViewGroup) view).getChildAt(0));
	}

	private void choose(int row, int id) {
		// The search stays inside the row's group because the small ids like 4 or 30 repeat across
		// the groups.
		group(row).findViewById(id).performClick();
		idle();
	}

	/** Answers the picker with a new media store image, whose file is saved or missing. */
	private Intent pickPhoto(boolean saved) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		// The inserted row's DATA column gives the file path; copying a real pose image there lets
		// decoding succeed, and leaving it out makes the uri point at no file.
		Uri uri = core.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (saved)
			try (Cursor row = core.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				row.moveToFirst();
				File file = new File(row.getString(0));
				file.getParentFile().mkdirs();
				Files.copy(new File("src/main/res/drawable/y5.png").toPath(), file.toPath());
			}
		return answerPicker(Activity.RESULT_OK, uri);
	}

	/** Answers the chooser that Core started last and returns the picker intent that it wraps. */
	private Intent answerPicker(int result, Uri uri) {
		// Taking the next started activity uses it up, so each chooser can be answered once.
		Intent chooser = shadowOf(core).getNextStartedActivityForResult().intent;
		// The picked uri travels as the result intent's data; with none the result carries no
		// intent.
		shadowOf(core).receiveResult(chooser, result, uri == null ? null : new Intent().setData(uri));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Presses a step button, waits until the thread has posted the new pose and sleeps again, then shows it. */
	private void step(int button) throws Exception {
		Core.AnimationThread thread = thread();
		int before = thread.index;
		core.findViewById(button).performClick();
		long end = System.currentTimeMillis() + 5000;
		// The index moves before the thread has finished posting, so the loop also waits until the
		// thread sleeps again; after 5 seconds it fails with "no step". idle then runs what was
		// posted.
		while (thread.index == before || thread.getState() != Thread.State.TIMED_WAITING) {
			assertTrue("no step", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		idle();
	}

	private void assertPlaying(int clip) throws Exception {
		MediaPlayer player = (MediaPlayer) get("bgSoundMP");
		// Built-in clips are set by raw resource id; the user's music is checked by uri instead.
		assertEquals(clip, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying() && player.isLooping());
	}

	/**
	 * Searches the view tree depth first for a TextView whose text matches exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
