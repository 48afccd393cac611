/*
 * Builds the main activity from the package's launch intent and checks the state it starts in:
 * empty text, empty element list, save disabled and the size bar at 33.
 */
package com.eltera.brel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does; run alone, this brings up the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsMainScreen() {
		Intent inLaunch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.eltera.brel");
		// setup() runs create, start and resume, so the checks see the screen as it is first
		// shown.
		BBElements bbMain = Robolectric.buildActivity(BBElements.class, inLaunch).setup().get();
		assertEquals("", ((EditText) bbMain.findViewById(R.id.editText1)).getText().toString());
		assertEquals(0, bbMain.getListView().getCount());
		assertFalse(bbMain.findViewById(R.id.ibtn_save).isEnabled());
		assertEquals(33, ((SeekBar) bbMain.findViewById(R.id.seekBar1)).getProgress());
	}
}
