/*
 * Drives the main activity BBElements under Robolectric through typing, marking elements,
 * resizing, loading pictures, zooming, the wall mask, saving, wallpaper, menus and the debug
 * panel. setUp mounts fake external storage and points the save-path preference at a fresh
 * temporary folder before any test launches. Helpers stand in for outside actions: load() answers
 * the picture chooser with a file URI, touch() builds one- or two-pointer events, and pixel counts
 * on the shown bitmaps check what was drawn. Preferences written before launch(), or followed by
 * filePrefsDone(), are the ones the activity is expected to use.
 */
package com.eltera.brel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;

/**
 * The main screen's jobs, run as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	static final int TILE = 0xFF1E6BB8;									// R.color.iconbackground

	/**
	 * JUnit creates a new temporary folder for each test and deletes it afterwards, so saved files
	 * never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File fSave;
	BBElements bb;
	EditText etText;
	ListView lvElems;

	@Before
	public void setUp() throws Exception {
		fSave = saveFolder(tmp);
	}

	// Mounts the external storage and points the save path at a new folder
	static File saveFolder(TemporaryFolder tmp) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File fSave = tmp.newFolder("out");
		// The preference is written before any test builds the activity, so the path is already in
		// place when the activity starts.
		pref("sSavePathPref", fSave.getPath());
		return fSave;
	}

	/**
	 * Only Boolean and String values are handled; any other type fails the String cast. commit()
	 * writes synchronously, so the value can be read right after the call.
	 */
	static void pref(String sKey, Object value) {
		Context ctx = RuntimeEnvironment.getApplication();
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(sKey, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(sKey, (String) value).commit();
		}
	}

	void launch() {
		bb = Robolectric.buildActivity(BBElements.class).setup().get();
		etText = (EditText) bb.findViewById(R.id.editText1);
		lvElems = bb.getListView();
	}

	/**
	 * Runs the tasks queued on the main looper, so work posted by a click has finished before the
	 * next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The list items are read back through the adapter in list order; the tests compare these
	 * strings to the expected element entries.
	 */
	List<String> items() {
		List<String> lsItems = new ArrayList<String>();
		for (int i = 0; i < lvElems.getCount(); i++) {
			lsItems.add((String) lvElems.getItemAtPosition(i));
		}
		return lsItems;
	}

	// Counts the pixels that pass the test
	static int pixels(Bitmap bm, IntPredicate ipPixel) {
		int iCnt = 0;
		for (int x = 0; x < bm.getWidth(); x++) {
			for (int y = 0; y < bm.getHeight(); y++) {
				iCnt += ipPixel.test(bm.getPixel(x, y)) ? 1 : 0;
			}
		}
		return iCnt;
	}

	static int count(Bitmap bm, int iColor) {
		return pixels(bm, p -> p == iColor);
	}

	/**
	 * The test sums the absolute red, green and blue differences and ignores alpha, which leaves
	 * room for JPEG noise. For example, a pixel off by 10, 6 and 7 gives 23 and counts, while one
	 * more step fails.
	 */
	static int countNear(Bitmap bm, int iColor) {
		return pixels(bm, p -> Math.abs(Color.red(p) - Color.red(iColor)) + Math.abs(Color.green(p) - Color.green(iColor))
				+ Math.abs(Color.blue(p) - Color.blue(iColor)) < 24);
	}

	/**
	 * Returns null while the view has no drawable; a drawable that is not a bitmap drawable fails
	 * the cast.
	 */
	Bitmap shown(int riView) {
		BitmapDrawable bd = (BitmapDrawable) ((ImageView) bb.findViewById(riView)).getDrawable();
		return (bd == null) ? null : bd.getBitmap();
	}

	/**
	 * Writes a solid-colour PNG of the given size and returns the file.
	 */
	static File picture(File fDir, String sName, int iWidth, int iHeight, int iColor) throws Exception {
		Bitmap bm = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		bm.eraseColor(iColor);
		File fPic = new File(fDir, sName);
		FileOutputStream fos = new FileOutputStream(fPic);
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return fPic;
	}

	/**
	 * The click starts an activity for a result, and the result is answered with RESULT_OK and the
	 * file's URI, as if the chooser had returned that picture.
	 */
	void load(File fPic) {
		bb.findViewById(R.id.ibtn_load).performClick();
		IntentForResult ifr = shadowOf(bb).getNextStartedActivityForResult();
		shadowOf(bb).receiveResult(ifr.intent, BBElements.RESULT_OK, new Intent().setData(Uri.fromFile(fPic)));
	}

	/**
	 * The nine values of the output image's matrix; the tests read the MSCALE_X and MTRANS_X
	 * entries.
	 */
	float[] matrix() {
		float[] f = new float[9];
		((ImageView) bb.findViewById(R.id.ivoutput)).getImageMatrix().getValues(f);
		return f;
	}

	static void clickDialog(AlertDialog ad, int iButton) {
		ad.getButton(iButton).performClick();
		idle();
	}

	// Types a text, saves it and gives the name dialog that name
	void saveNamed(String sName) {
		// The text is set first because the save button stays disabled while the text is empty.
		etText.setText("Na");
		bb.findViewById(R.id.ibtn_save).performClick();
		// This relies on the save click having just shown the name dialog, with an EditText as its
		// view.
		AlertDialog adName = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(adName).getView()).setText(sName);
		clickDialog(adName, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * The preferences screen is opened and answered with RESULT_OK, so the activity takes up
	 * preferences changed since launch, such as bSaveDialogPref.
	 */
	void filePrefsDone() {
		shadowOf(bb).clickMenuItem(R.id.fileprefs);
		shadowOf(bb).receiveResult(shadowOf(bb).getNextStartedActivityForResult().intent, BBElements.RESULT_OK, null);
	}

	File[] saved() {
		File[] fFiles = fSave.listFiles();
		// The list is sorted so the order does not depend on the file system; listFiles returns
		// null if the folder is missing.
		Arrays.sort(fFiles);
		return fFiles;
	}

	@Test
	public void typingListsElementSymbolsAndDebugOpensPanel() {
		launch();
		etText.setText("CaNa hh");
		// Each symbol in the text is listed in order of appearance. The second of two identical
		// entries, here the two h's of "hh", is expected to carry a [2] suffix.
		assertEquals(Arrays.asList("C: Carbon (6)", "Ca: Calcium (20)", "N: Nitrogen (7)", "Na: Sodium (11)",
				"H: Hydrogen (1)", "H: Hydrogen (1) [2]"), items());
		assertTrue(bb.findViewById(R.id.ibtn_save).isEnabled());

		// Typing "debug!" is expected to open the test panel and clear the text.
		etText.setText("debug!");
		assertEquals(View.VISIBLE, bb.findViewById(R.id.ll4test).getVisibility());
		assertEquals("", etText.getText().toString());
	}

	@Test
	public void markingDrawsTilesAndOverlapWarnsOnce() {
		launch();
		etText.setText("CaNa");
		assertEquals(0, count(shown(R.id.ivtext), TILE));
		// The positions follow the list order above: 0 is C, 1 Ca, 2 N and 3 Na.
		lvElems.performItemClick(null, 1, 1);						// Ca
		int iOne = count(shown(R.id.ivtext), TILE);
		assertTrue(iOne > 0);
		lvElems.performItemClick(null, 3, 3);						// Na
		assertTrue(count(shown(R.id.ivtext), TILE) > iOne);

		// Ca and C both start at the same letter, so marking C makes the already-marked Ca overlap
		// it, and Ca is expected to be left out with a warning toast.
		lvElems.performItemClick(null, 0, 0);						// C, now Ca overlaps it
		assertEquals("The symbol Ca overlaps another marked symbol and is left out.", ShadowToast.getTextOfLatestToast());
		int iToasts = ShadowToast.shownToastCount();
		// The toast count is compared so that the overlap warning must not be shown again while Ca
		// still overlaps.
		lvElems.performItemClick(null, 3, 3);						// unmark Na, Ca still overlaps
		assertEquals(iToasts, ShadowToast.shownToastCount());

		int iOneRow = shown(R.id.ivtext).getHeight();
		etText.setText("Ca\nNa");
		// A second line of text is expected to double the bitmap height, within one pixel.
		assertEquals(2 * iOneRow, shown(R.id.ivtext).getHeight(), 1);
	}

	@Test
	public void longPressShowsElementInfo() {
		// The default locale is switched to German while the list is built, so the expected atomic
		// mass has a decimal comma; the finally block restores it for later tests.
		Locale lcOld = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			launch();
			etText.setText("Ca");
			lvElems.getOnItemLongClickListener().onItemLongClick(lvElems, null, 1, 1);
		} finally {
			Locale.setDefault(lcOld);
		}
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertEquals("Symbol: Ca\nName: Calcium\nAtomic number: 20\nOxidation states: +2\n"
				+ "Atomic mass: 40,078\nConfiguration: [Ar] 4s2\nElectrons per shell: 2,8,8,2",
				shadowOf(ad).getMessage().toString());
	}

	@Test
	public void sizeBarSetsTileSizeAtLeastTenPercent() {
		launch();
		SeekBar sbSize = (SeekBar) bb.findViewById(R.id.seekBar1);
		// With no text entered, a new size is expected to be refused and the bar to return to 33.
		sbSize.setProgress(80);														// no text: snaps back
		assertEquals(33, sbSize.getProgress());
		etText.setText("Ca");
		lvElems.performItemClick(null, 1, 1);
		int iTile = count(shown(R.id.ivtext), TILE);
		sbSize.setProgress(60);
		// The listener is also called directly, as for a change made by the user, before the tile
		// pixels are counted again.
		shadowOf(sbSize).getOnSeekBarChangeListener().onProgressChanged(sbSize, 60, true);
		assertTrue(count(shown(R.id.ivtext), TILE) > iTile);
		// A value below 10 is expected to be raised to 10, and that value stored in iFontSizePref.
		sbSize.setProgress(3);
		assertEquals(10, sbSize.getProgress());
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(bb).getInt("iFontSizePref", 0));
	}

	@Test
	public void loadShowsPictureReducedAndRefusesNonPictures() throws Exception {
		launch();
		bb.findViewById(R.id.ibtn_load).performClick();
		Intent inChooser = shadowOf(bb).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, inChooser.getAction());
		assertEquals("image/*", ((Intent) inChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		load(picture(tmp.getRoot(), "small.png", 200, 100, Color.RED));
		assertEquals(Color.RED, shown(R.id.ivoutput).getPixel(160, 50));
		assertTrue(bb.findViewById(R.id.ibtn_zoomin).isEnabled());
		assertTrue(bb.findViewById(R.id.ibtn_zoomout).isEnabled());

		// The image has one-pixel red and blue columns. Decoding at 1/8 picks whole source pixels,
		// so every shown pixel stays pure red or blue, while scaling down would blend them into
		// mixed colours.
		Bitmap bmStripes = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);	// red and blue columns
		Paint paStripes = new Paint();
		paStripes.setShader(new BitmapShader(Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1,
				Bitmap.Config.ARGB_8888), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		new Canvas(bmStripes).drawPaint(paStripes);
		File fLarge = new File(tmp.getRoot(), "large.png");
		try (FileOutputStream fos = new FileOutputStream(fLarge)) {
			bmStripes.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		load(fLarge);
		assertEquals(500, shown(R.id.ivoutput).getWidth());			// auto size: 4000 / 8
		int iPixel = shown(R.id.ivoutput).getPixel(100, 100);			// decoded at 1/8, not scaled down: one column's colour
		assertTrue(iPixel == Color.RED || iPixel == Color.BLUE);

		// A file with a .png name but text content must fail to load; the expected result is an
		// error toast, no shown picture and a disabled zoom-out button.
		File fText = tmp.newFile("notes.png");
		new FileOutputStream(fText).write("no picture".getBytes());
		load(fText);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(bb.getString(R.string.loading_err_image)));
		assertNull(shown(R.id.ivoutput));
		assertFalse(bb.findViewById(R.id.ibtn_zoomout).isEnabled());
	}

	@Test
	public void longPressOnLoadTakesTheWallpaper() throws Exception {
		Bitmap bmWall = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmWall.eraseColor(Color.BLUE);
		// The bitmap is set on the shadow wallpaper manager before launch, so a long press on load
		// can take it.
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(bmWall);
		launch();
		bb.findViewById(R.id.ibtn_load).performLongClick();
		assertEquals(bb.getString(R.string.wploaded), ShadowToast.getTextOfLatestToast());
		assertEquals(Color.BLUE, shown(R.id.ivoutput).getPixel(160, 100));
	}

	@Test
	public void zoomButtonsAndDragChangeTheMatrixWithinBounds() throws Exception {
		launch();
		// A 640 × 470 picture is expected to load at scale 0.5. Each zoom step multiplies or
		// divides the scale by √2: in gives 0.707, then out twice gives 0.354. A long press on
		// zoom-in returns to 1, and a long press on zoom-out returns to the loaded scale.
		load(picture(tmp.getRoot(), "big.png", 640, 470, Color.RED));
		float fLoaded = matrix()[Matrix.MSCALE_X];
		assertEquals(0.5f, fLoaded, 0.001f);
		bb.zoomIn(null);
		assertEquals(0.5f * (float) Math.sqrt(2), matrix()[Matrix.MSCALE_X], 0.001f);
		bb.zoomOut(null);
		bb.zoomOut(null);
		assertEquals(0.5f / (float) Math.sqrt(2), matrix()[Matrix.MSCALE_X], 0.001f);
		bb.findViewById(R.id.ibtn_zoomin).performLongClick();
		assertEquals(1f, matrix()[Matrix.MSCALE_X], 0.001f);
		bb.findViewById(R.id.ibtn_zoomout).performLongClick();
		assertEquals(fLoaded, matrix()[Matrix.MSCALE_X], 0.001f);

		View vText = bb.findViewById(R.id.ivtext);
		// Dragging 50000 px to the right must be held so that the translation stays between 0 and
		// the view width.
		touch(vText, MotionEvent.ACTION_DOWN, 10, 10);
		touch(vText, MotionEvent.ACTION_MOVE, 50000, 10);
		touch(vText, MotionEvent.ACTION_UP, 50000, 10);
		float fX = matrix()[Matrix.MTRANS_X];
		assertTrue(fX > 0 && fX < vText.getWidth());

		// A pinch scales from the pointer distance at the start of the gesture. The pointers start
		// 40 apart; at 80 apart the scale is 2 × 0.5 = 1. At 1200 apart the factor would be 30 ×
		// 0.5 = 15, so the scale is held at the maximum of 10. Back at 160 apart it is 4 × 0.5 =
		// 2.
		touch(vText, MotionEvent.ACTION_DOWN, 100, 50);							// pinch apart: twice the zoom
		touch(vText, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 50, 140, 50);
		touch(vText, MotionEvent.ACTION_MOVE, 80, 50, 160, 50);
		assertEquals(2 * fLoaded, matrix()[Matrix.MSCALE_X], 0.001f);
		touch(vText, MotionEvent.ACTION_MOVE, -480, 50, 720, 50);				// past the maximum zoom: held there
		assertEquals(10f, matrix()[Matrix.MSCALE_X], 0.001f);
		touch(vText, MotionEvent.ACTION_MOVE, -480, 50, 720, 50);
		assertEquals(10f, matrix()[Matrix.MSCALE_X], 0.001f);
		touch(vText, MotionEvent.ACTION_MOVE, 40, 50, 200, 50);				// and back in the same gesture
		assertEquals(4 * fLoaded, matrix()[Matrix.MSCALE_X], 0.001f);
	}

	// Sends a touch event with one or two pointers at the given x, y pairs
	static void touch(View v, int iAction, float... fXY) {
		MotionEvent.PointerProperties[] mpProps = new MotionEvent.PointerProperties[fXY.length / 2];
		MotionEvent.PointerCoords[] mcCoords = new MotionEvent.PointerCoords[fXY.length / 2];
		for (int i = 0; i < mpProps.length; i++) {
			mpProps[i] = new MotionEvent.PointerProperties();
			mpProps[i].id = i;
			mcCoords[i] = new MotionEvent.PointerCoords();
			mcCoords[i].x = fXY[2 * i];
			mcCoords[i].y = fXY[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, iAction, mpProps.length, mpProps, mcCoords, 0, 0, 1f, 1f, 0, 0, 0, 0));
	}

	@Test
	public void wallButtonCyclesMaskAndLongPressRemovesPicture() throws Exception {
		launch();
		etText.setText("Ca");
		View vWall = bb.findViewById(R.id.btn_wall);
		ImageView ivWall = (ImageView) bb.findViewById(R.id.iv_wall);
		// Three clicks cycle through the show, crop and default button icons. A fourth click
		// returns to show, which draws the mask, and two more clicks bring it back to default.
		int[] riStates = { R.drawable.btn_wall_show, R.drawable.btn_wall_crop, R.drawable.btn_wall_default };
		for (int riState : riStates) {
			vWall.performClick();
			assertEquals(riState, shadowOf(ivWall.getDrawable()).getCreatedFromResId());
		}
		vWall.performClick();
		assertNotNull(shown(R.id.ivmask));
		vWall.performClick();
		vWall.performClick();

		// This click selects show again. Here the small picture is expected to fit within bounds,
		// so it draws no mask and gives the withinbounds toast, while the 1000 × 200 picture
		// loaded next does get a mask.
		load(picture(tmp.getRoot(), "pic.png", 200, 100, Color.RED));
		vWall.performClick();
		assertEquals(bb.getString(R.string.withinbounds), ShadowToast.getTextOfLatestToast());
		assertNull(shown(R.id.ivmask));
		load(picture(tmp.getRoot(), "wide.png", 1000, 200, Color.RED));
		assertNotNull(shown(R.id.ivmask));
		vWall.performLongClick();
		assertNull(shown(R.id.ivoutput));
	}

	@Test
	public void saveWritesOutputAsksForNameAndOverwrite() throws Exception {
		launch();
		load(picture(tmp.getRoot(), "pic.png", 320, 235, Color.RED));
		etText.setText("Ca");
		lvElems.performItemClick(null, 1, 1);
		// With the save dialog off, saving is expected to write one JPEG named by an eight-digit
		// and a six-digit number, holding both tile and picture colours, and to pass its path to
		// the media scanner.
		bb.findViewById(R.id.ibtn_save).performClick();
		File[] fOut = saved();
		assertEquals(1, fOut.length);
		assertTrue(fOut[0].getName().matches("\\d{8}-\\d{6}\\.jpg"));
		Bitmap bmOut = BitmapFactory.decodeFile(fOut[0].getPath());
		assertTrue(countNear(bmOut, TILE) > 100);
		assertTrue(countNear(bmOut, Color.RED) > 100);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fOut[0].getAbsolutePath()));

		pref("bSaveDialogPref", true);
		filePrefsDone();
		// The first save creates mine.jpg, and the second must ask before overwriting it, with the
		// file's path in the message.
		saveNamed("mine");
		saveNamed("mine");
		File fMine = new File(fSave, "mine.jpg");
		assertTrue(fMine.exists());
		AlertDialog adOver = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(bb.getString(R.string.over_dia_mess) + " " + fMine.getPath(), shadowOf(adOver).getMessage().toString());
		long lLength = fMine.length();
		// The modification time is set to a known value so that any rewrite shows as a change.
		fMine.setLastModified(1000);
		clickDialog(adOver, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1000, fMine.lastModified());
		assertEquals(lLength, fMine.length());
		saveNamed("mine");
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNotEquals(1000, fMine.lastModified());

		// With storage unmounted, a save must only toast, which leaves the timestamped file and
		// mine.jpg as the 2 files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		pref("bSaveDialogPref", false);
		filePrefsDone();
		etText.setText("Na");
		bb.findViewById(R.id.ibtn_save).performClick();
		assertEquals(bb.getString(R.string.sdcard_no), ShadowToast.getTextOfLatestToast());
		assertEquals(2, saved().length);
	}

	@Test
	public void longPressOnSaveSetsWallpaperAfterConfirm() throws Exception {
		// This preference makes a long press on save ask for confirmation, so no wallpaper exists
		// until the positive button is clicked.
		pref("bSetWpDialogPref", true);
		launch();
		etText.setText("Ca");
		lvElems.performItemClick(null, 1, 1);
		bb.findViewById(R.id.ibtn_save).performLongClick();
		WallpaperManager wpm = WallpaperManager.getInstance(bb);
		assertNull(shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM));
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Bitmap bmWall = shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(count(bmWall, TILE) > 0);
		assertEquals(bb.getString(R.string.wpset), ShadowToast.getTextOfLatestToast());

		load(picture(tmp.getRoot(), "pic.png", 320, 235, Color.RED));		// zoomed far out: the text outgrows memory
		etText.setText("Ca");
		lvElems.performItemClick(null, 1, 1);
		// Thirty steps of 1/√2 divide the scale by 2^15 = 32768, which makes the text bitmap too
		// large to create.
		for (int i = 0; i < 30; i++) {
			bb.zoomOut(null);
		}
		bb.findViewById(R.id.ibtn_save).performLongClick();
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(bb.getString(R.string.oom_err)));
		// After the out-of-memory toast, the wallpaper must still be the one set before.
		assertEquals(bmWall, shadowOf(wpm).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void menuStartsScreensAndReshowReopensWithNewValues() {
		launch();
		// Each menu item must start GetPreferences with its screen's resource id as a string in
		// the ScreenId extra.
		int[][] iItems = { { R.id.fileprefs, R.xml.filepreferences }, { R.id.fontprefs, R.xml.fontpreferences },
				{ R.id.iconprefs, R.xml.iconpreferences } };
		for (int[] iItem : iItems) {
			shadowOf(bb).clickMenuItem(iItem[0]);
			Intent inPref = shadowOf(bb).getNextStartedActivity();
			assertEquals(GetPreferences.class.getName(), inPref.getComponent().getClassName());
			assertEquals("" + iItem[1], inPref.getStringExtra("ScreenId"));
		}
		shadowOf(bb).clickMenuItem(R.id.menuhelp);
		assertEquals(ShowHelp.class.getName(), shadowOf(bb).getNextStartedActivity().getComponent().getClassName());

		// RESULT_RESHOW must apply the changed alignment and start the same preferences screen
		// again.
		shadowOf(bb).clickMenuItem(R.id.fontprefs);
		IntentForResult ifr = shadowOf(bb).getNextStartedActivityForResult();
		assertEquals("sFontTypePref", ifr.intent.getStringExtra("NewList"));
		assertEquals("BUTTON", ifr.intent.getStringExtra("ShowAlpha"));
		pref("sFontAlignPref", "LEFT");
		shadowOf(bb).receiveResult(ifr.intent, GetPreferences.RESULT_RESHOW, null);
		assertEquals(Gravity.LEFT, etText.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		Intent inAgain = shadowOf(bb).getNextStartedActivity();
		assertEquals("" + R.xml.fontpreferences, inAgain.getStringExtra("ScreenId"));
	}

	@Test
	public void debugPanelButtons() {
		launch();
		etText.setText("debug!");
		bb.findViewById(R.id.button1).performClick();
		// The first debug button is expected to fill the text with 1 to 25 letters and spaces.
		assertTrue(etText.getText().toString().matches("[A-Za-z ]{1,25}"));
		bb.findViewById(R.id.button2).performClick();
		// The second debug button must write these four sample pictures into the save folder, each
		// of them decodable.
		for (String sName : new String[] { "icon.png", "raster.png", "dog_1.jpg", "cloud.jpg" }) {
			File fInit = new File(fSave, sName);
			assertNotNull(sName, BitmapFactory.decodeFile(fInit.getPath()));
		}
		bb.findViewById(R.id.button3).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Memory allowed (MB): "));
		bb.findViewById(R.id.exit_button).performClick();
		assertEquals(View.GONE, bb.findViewById(R.id.ll4test).getVisibility());
	}
}
