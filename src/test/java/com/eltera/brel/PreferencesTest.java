/*
 * Drives the main activity under Robolectric through its file, font and icon preference screens
 * and checks that each choice reaches the shared preferences, the screen summaries and the image
 * the main screen draws. A test opens a screen from a menu item with open, which builds
 * GetPreferences from the intent the main activity started. It changes settings with tap, choose,
 * the colour picker or the icon grid. Then close finishes the screen and hands its result code
 * back to the main activity before the output is checked. open must come before tap, choose,
 * summary and close, since they all use gp and inPref.
 */
package com.eltera.brel;

import static com.eltera.brel.MainScreenTest.count;
import static com.eltera.brel.MainScreenTest.idle;
import static com.eltera.brel.MainScreenTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltera.brel.colorpick.ColorPickerDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The file, font and icon preference screens, opened from the main screen's menu, with the colour
 * picker, the icon grid and the fonts found.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Save folder inside the temporary folder; the file-screen test points sSavePathPref at it and
	 * lists it after each save.
	 */
	File fSave;
	BBElements bb;
	EditText etText;
	/**
	 * Intent of the last preference screen started, kept so close and the reshow check can answer
	 * that same request.
	 */
	Intent inPref;
	GetPreferences gp;
	SharedPreferences spPrefs;

	@Before
	public void setUp() throws Exception {
		fSave = MainScreenTest.saveFolder(tmp);
		bb = Robolectric.buildActivity(BBElements.class).setup().get();
		etText = (EditText) bb.findViewById(R.id.editText1);
		// The default store is where the preference screens write, so tests read and clear keys
		// here directly.
		spPrefs = PreferenceManager.getDefaultSharedPreferences(bb);
	}

	void open(int riItem) {
		// The menu click makes the main activity start the screen for a result; the intent is then
		// taken from the shadow's queue so the screen is built with the extras the app sent, such
		// as ScreenId.
		shadowOf(bb).clickMenuItem(riItem);
		inPref = shadowOf(bb).getNextStartedActivityForResult().intent;
		gp = Robolectric.buildActivity(GetPreferences.class, inPref).setup().get();
	}

	void close() {
		// Finishing first fixes the screen's result code, which receiveResult then delivers to the
		// main activity under the original request.
		gp.finish();
		shadowOf(bb).receiveResult(inPref, shadowOf(gp).getResultCode(), null);
	}

	// Taps the preference of that key in the screen's list
	void tap(String sKey) {
		ListView lvPrefs = gp.getListView();
		// Looks items up by key rather than position, so a screen can reorder its preferences
		// without breaking tests; idle lets posted work, such as a dialog opening, run before
		// returning.
		for (int i = 0; i < lvPrefs.getAdapter().getCount(); i++) {
			if (sKey.equals(((android.preference.Preference) lvPrefs.getAdapter().getItem(i)).getKey())) {
				lvPrefs.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// A key not on the screen fails the test with that key as the message.
		throw new AssertionError(sKey);
	}

	void choose(String sKey, int iItem) {
		tap(sKey);
		// Clicks entry iItem, in entry order, of the list dialog the tap just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(iItem);
		idle();
	}

	String summary(String sKey) {
		return gp.findPreference(sKey).getSummary().toString();
	}

	Bitmap text() {
		// The main screen's rendered image; the cast expects the ImageView to hold a
		// BitmapDrawable.
		return ((android.graphics.drawable.BitmapDrawable) ((ImageView) bb.findViewById(R.id.ivtext)).getDrawable()).getBitmap();
	}

	void mark(String sText, int iItem) {
		etText.setText(sText);
		// Enters the text and taps row iItem of the main list, so text() has an image to compare
		// before a setting changes it.
		bb.getListView().performItemClick(null, iItem, iItem);
	}

	ColorPickerDialog picker(String sKey) {
		tap(sKey);
		// Fails with a cast error if the tapped preference opened anything other than a colour
		// picker.
		ColorPickerDialog cpd = (ColorPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(cpd.isShowing());
		return cpd;
	}

	// Touches the picker at a share of its width and height
	static void touch(ColorPickerDialog cpd, float fX, float fY) {
		View vPicker = cpd.findViewById(R.id.color_picker_view);
		// Fractions scale by the view's size: 0.05 on a 400-pixel-wide view gives x = 20. The down
		// and up at one point make a tap.
		float x = fX * vPicker.getWidth(), y = fY * vPicker.getHeight();
		MainScreenTest.touch(vPicker, MotionEvent.ACTION_DOWN, x, y);
		MainScreenTest.touch(vPicker, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void fileScreenShowsValuesAndItsSettingsReachSave() throws Exception {
		// With no stored path, the folder summary shows the undefined string.
		spPrefs.edit().remove("sSavePathPref").commit();
		open(R.id.fileprefs);
		assertEquals("Type: JPG", summary("sFileTypePref"));
		assertEquals("Quality: Excellent", summary("sJpgQualityPref"));
		assertEquals("Folder: " + bb.getString(R.string.undefined), summary("sSavePathPref"));
		choose("sFileTypePref", 1);
		assertEquals("PNG", spPrefs.getString("sFileTypePref", ""));
		assertEquals("Type: PNG", summary("sFileTypePref"));
		pref("sSavePathPref", fSave.getPath());
		close();
		// After the screen closes, the stored path has gained a trailing separator.
		assertEquals(fSave.getPath() + File.separator, spPrefs.getString("sSavePathPref", ""));
		etText.setText("Cs");
		bb.findViewById(R.id.ibtn_save).performClick();
		// The folder was empty, so its only file is the one just saved.
		assertTrue(fSave.list()[0].endsWith(".png"));

		long[] lSizes = new long[2];
		String[] sQualities = { "100", "40" };
		// Saves the same text as JPG at quality 100 and then 40; deleting each file keeps fOut[0]
		// the newest one.
		for (int i = 0; i < 2; i++) {
			pref("sFileTypePref", "JPG");
			pref("sJpgQualityPref", sQualities[i]);
			// Opening and closing without a change makes the main activity take up the values set
			// directly.
			open(R.id.fileprefs);
			close();
			etText.setText("Cs Sn Br Pb");
			bb.findViewById(R.id.ibtn_save).performClick();
			File[] fOut = fSave.listFiles((d, n) -> n.endsWith(".jpg"));
			lSizes[i] = fOut[0].length();
			fOut[0].delete();
		}
		// Higher quality must give the larger file.
		assertTrue(lSizes[0] > lSizes[1]);

		open(R.id.fileprefs);
		tap("btnDefaultPref");
		assertEquals(bb.getString(R.string.todefault), ShadowToast.getTextOfLatestToast());
		// The default button ends the screen with RESULT_RESHOW after clearing keys such as the
		// quality.
		assertTrue(gp.isFinishing());
		assertEquals(GetPreferences.RESULT_RESHOW, shadowOf(gp).getResultCode());
		assertFalse(spPrefs.contains("sJpgQualityPref"));
		// Delivering RESULT_RESHOW makes the main activity start the same screen again, named by
		// the file screen's xml id as a string.
		shadowOf(bb).receiveResult(inPref, GetPreferences.RESULT_RESHOW, null);
		inPref = shadowOf(bb).getNextStartedActivityForResult().intent;
		assertEquals("" + R.xml.filepreferences, inPref.getStringExtra("ScreenId"));
		gp = Robolectric.buildActivity(GetPreferences.class, inPref).setup().get();
		// Building the screen again puts the default quality back: 90, summarised as Excellent.
		assertEquals("90", spPrefs.getString("sJpgQualityPref", ""));
		assertEquals("Quality: Excellent", summary("sJpgQualityPref"));
	}

	@Test
	public void fontScreenListsFontsAndChangesTheText() {
		mark("Hello Ca", 2);
		Bitmap bmPlain = text();
		open(R.id.fontprefs);
		ListPreference lpFont = (ListPreference) gp.findPreference("sFontTypePref");
		List<CharSequence> lsFonts = Arrays.asList(lpFont.getEntries());
		assertTrue(lsFonts.contains("Droid Sans"));
		// Styled files of a family are not separate entries, so bold variants do not appear.
		assertFalse(lsFonts.contains("Droid Sans Bold"));
		int iLato = lsFonts.indexOf("Lato Medium");								// full names "Lato… Medium [Italic]"
		// entryItal and entryBold are indexed like the font entries and carry each entry's style.
		assertTrue(BBElements.entryItal[iLato]);
		assertFalse(BBElements.entryBold[iLato]);
		choose("sFontTypePref", lsFonts.indexOf("Dancing Script Regular"));
		// The stored value is the path of the chosen font file.
		assertTrue(spPrefs.getString("sFontTypePref", "").endsWith("/fonts/DancingScript-Regular.ttf"));
		close();
		Bitmap bmFont = text();
		assertFalse(bmPlain.sameAs(bmFont));

		open(R.id.fontprefs);
		choose("sFontStylePref", 1);											// bold
		close();
		// Bold strokes cover more opaque pixels than the regular font.
		assertTrue(ink(text(), 0xFFFFFFFF) > ink(bmFont, 0xFFFFFFFF));

		open(R.id.fontprefs);
		choose("sFontAlignPref", 0);											// left
		close();
		assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, etText.getGravity());
		Bitmap bmLeft = text();
		// With left alignment, the leftmost quarter of the image holds ink.
		assertTrue(ink(Bitmap.createBitmap(bmLeft, 0, 0, bmLeft.getWidth() / 4, bmLeft.getHeight()), 0xFFFFFFFF) > 0);
		assertTrue(ink(bmLeft, 0xFF000000) > 0);								// shadow pixels
		open(R.id.fontprefs);
		tap("bShadPref");
		close();
		// Tapping the shadow checkbox turns the shadow off, so no black pixels remain.
		assertEquals(0, ink(text(), 0xFF000000));
	}

	// Counts the pixels drawn at least a quarter opaque, all (mask white) or those of black RGB (mask black)
	static int ink(Bitmap bm, int iMask) {
		// The term ~iMask & 0x00FFFFFF keeps RGB bits outside the mask. A white mask leaves 0, so
		// every pixel with alpha 0x40 or more counts. A black mask leaves 0xFFFFFF, so 0x80000000
		// counts but 0x80010000 does not.
		return MainScreenTest.pixels(bm, p -> Color.alpha(p) >= 0x40 && (p & ~iMask & 0x00FFFFFF) == 0);
	}

	@Test
	public void iconScreenTypeAndShineChangeTheTiles() {
		mark("Ca", 1);
		String[] sTypes = { "NOICON", "PLAIN", "BASIC", "COMPLEX" };
		Bitmap[] bmTypes = new Bitmap[sTypes.length];
		for (int i = 0; i < sTypes.length; i++) {
			open(R.id.iconprefs);
			// Entries run in the order of sTypes, each stored as its name.
			choose("sIconTypePref", i);
			assertEquals(sTypes[i], spPrefs.getString("sIconTypePref", ""));
			close();
			bmTypes[i] = text();
		}
		// NOICON draws no tile-coloured pixels; each later type draws some and differs from the
		// one before.
		assertEquals(0, count(bmTypes[0], MainScreenTest.TILE));
		for (int i = 1; i < sTypes.length; i++) {
			assertNotEquals(0, count(bmTypes[i], MainScreenTest.TILE));
			assertFalse(bmTypes[i].sameAs(bmTypes[i - 1]));
		}
		int iTile = count(bmTypes[3], MainScreenTest.TILE);
		open(R.id.iconprefs);
		choose("sIconShinePref", 1);											// round
		close();
		// The round shine covers fewer pixels in the tile colour than the plain COMPLEX tile.
		assertTrue(count(text(), MainScreenTest.TILE) < iTile);
	}

	@Test
	public void colourPickerStoresPickOnOkOnly() {
		mark("Hello", 0);
		open(R.id.fontprefs);
		ColorPickerDialog cpd = picker("btnColorPref");
		// The picker starts at the stored font colour.
		assertEquals(0xFF1A1A1A, cpd.getColor());
		touch(cpd, 0.05f, 0.05f);												// near white
		int iPicked = cpd.getColor();
		assertNotEquals(0xFF1A1A1A, iPicked);
		MainScreenTest.clickDialog(cpd, AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves the stored colour as it was; colours are stored as the decimal string of
		// the signed int.
		assertEquals("" + 0xFF1A1A1A, spPrefs.getString("iFontColorPref", ""));

		cpd = picker("btnColorPref");
		touch(cpd, 0.05f, 0.05f);
		MainScreenTest.clickDialog(cpd, AlertDialog.BUTTON_POSITIVE);
		assertEquals("" + iPicked, spPrefs.getString("iFontColorPref", ""));
		close();
		assertTrue(count(text(), iPicked) > 0);

		open(R.id.fontprefs);
		cpd = picker("btnColorBPref");
		MainScreenTest.clickDialog(cpd, AlertDialog.BUTTON_NEUTRAL);								// None
		// None keeps the default background's RGB but clears its alpha, making it fully
		// transparent.
		assertEquals("" + (0xFFF0F0F0 & 0x00FFFFFF), spPrefs.getString("iFontBColorPref", ""));
	}

	@Test
	public void iconBackgroundPickerHasAlphaSlider() {
		open(R.id.iconprefs);
		ColorPickerDialog cpd = picker("btnColorBPref");
		assertEquals(MainScreenTest.TILE, cpd.getColor());
		touch(cpd, 0.25f, 0.98f);												// alpha slider
		// The alpha slider changes only the alpha byte.
		assertEquals(MainScreenTest.TILE & 0x00FFFFFF, cpd.getColor() & 0x00FFFFFF);
		touch(cpd, 0.98f, 0.1f);												// hue bar, near orange
		MainScreenTest.clickDialog(cpd, AlertDialog.BUTTON_POSITIVE);
		int iStored = Integer.parseInt(spPrefs.getString("iIconBColorPref", ""));
		float[] fHsv = new float[3];
		Color.colorToHSV(iStored, fHsv);
		// The top of the hue bar's right edge gives a hue between 20 and 80 degrees, with the
		// slider's partial alpha kept.
		assertTrue(fHsv[0] > 20f && fHsv[0] < 80f);
		assertTrue(Color.alpha(iStored) > 0x30 && Color.alpha(iStored) < 0xA0);
	}

	@Test
	public void iconGridReturnsTheTappedIcon() {
		mark("Ca", 1);
		open(R.id.iconprefs);
		tap("btnImagePref");
		// The image button starts ImageSelector for a result from the preference screen, not from
		// the main activity.
		Intent inGrid = shadowOf(gp).getNextStartedActivityForResult().intent;
		assertEquals(ImageSelector.class.getName(), inGrid.getComponent().getClassName());
		ImageSelector is = Robolectric.buildActivity(ImageSelector.class, inGrid).setup().get();
		GridView gvIcons = (GridView) is.findViewById(R.id.gridview);
		// Item ids are drawable ids, e.g. position 36 gives icon36.
		assertEquals(37, gvIcons.getAdapter().getCount());
		assertEquals(R.drawable.icon36, gvIcons.getAdapter().getItemId(36));
		View vCurrent = gvIcons.getAdapter().getView(0, null, gvIcons);
		// Left padding marks the current choice: position 0 before any pick, position 5 after it.
		assertTrue(vCurrent.getPaddingLeft() > 0);
		assertEquals(0, gvIcons.getAdapter().getView(5, null, gvIcons).getPaddingLeft());
		gvIcons.performItemClick(null, 5, gvIcons.getAdapter().getItemId(5));
		assertTrue(is.isFinishing());
		// The selector's result is stored as the drawable id in decimal.
		shadowOf(gp).receiveResult(inGrid, shadowOf(is).getResultCode(), null);
		assertEquals("" + R.drawable.icon05, spPrefs.getString("riIconBGPref", ""));
		close();
		int iIcon05 = BitmapFactory.decodeResource(bb.getResources(), R.drawable.icon05).getPixel(0, 0);
		// The image now shows icon05's corner colour in over 100 pixels and no plain tile.
		assertTrue(count(text(), iIcon05) > 100);
		assertEquals(0, count(text(), MainScreenTest.TILE));

		open(R.id.iconprefs);
		tap("btnImagePref");
		inGrid = shadowOf(gp).getNextStartedActivityForResult().intent;
		is = Robolectric.buildActivity(ImageSelector.class, inGrid).setup().get();
		gvIcons = (GridView) is.findViewById(R.id.gridview);
		assertTrue(gvIcons.getAdapter().getView(5, null, gvIcons).getPaddingLeft() > 0);
		gvIcons.performItemClick(null, 0, gvIcons.getAdapter().getItemId(0));
		shadowOf(gp).receiveResult(inGrid, shadowOf(is).getResultCode(), null);
		// Position 0 stores "0".
		assertEquals("0", spPrefs.getString("riIconBGPref", ""));

		tap("btnImagePref");
		inGrid = shadowOf(gp).getNextStartedActivityForResult().intent;
		is = Robolectric.buildActivity(ImageSelector.class, inGrid).setup().get();
		// Backing out of the grid leaves the stored icon unchanged.
		is.onBackPressed();
		shadowOf(gp).receiveResult(inGrid, shadowOf(is).getResultCode(), null);
		assertEquals("0", spPrefs.getString("riIconBGPref", ""));
	}
}
