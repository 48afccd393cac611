/*
 * Robolectric tests of the help screen as it is reached through the main screen's help menu item.
 * open() builds BBElements, clicks the item and builds ShowHelp from the intent that click
 * started; page() and version() then read the web view's last URL and the version text. The
 * English run expects help.html with the language switch hidden. The German run expects
 * help_de.html and an empty version until the switch loads the English page.
 */
package com.eltera.brel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The help screen as the main screen's menu opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * This field is set only by open(), so page() and version() must come after it.
	 */
	ShowHelp sh;

	void open() {
		BBElements bb = Robolectric.buildActivity(BBElements.class).setup().get();
		shadowOf(bb).clickMenuItem(R.id.menuhelp);
		sh = Robolectric.buildActivity(ShowHelp.class, shadowOf(bb).getNextStartedActivity()).setup().get();
	}

	String page() {
		return shadowOf((WebView) sh.findViewById(R.id.helpView)).getLastLoadedUrl();
	}

	String version() {
		return ((TextView) sh.findViewById(R.id.tvVersion)).getText().toString();
	}

	@Test
	public void showsHelpRatesAndCloses() {
		open();
		assertEquals("file:///android_asset/help.html", page());
		assertEquals(View.GONE, sh.findViewById(R.id.btnUS).getVisibility());
		assertEquals(sh.getString(R.string.version) + "\n1.0 (en)", version());

		sh.findViewById(R.id.btnPlay).performClick();
		Intent inRate = shadowOf(sh).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, inRate.getAction());
		assertEquals(Uri.parse("market://details?id=com.eltera.brel"), inRate.getData());
		// After this call the shadow application refuses intents with no matching activity, so the
		// second click expects the error toast instead of a started activity.
		shadowOf(sh.getApplication()).checkActivities(true);
		sh.findViewById(R.id.btnPlay).performClick();
		assertEquals(sh.getString(R.string.url_intent_err), ShadowToast.getTextOfLatestToast());

		sh.findViewById(R.id.btnClose).performClick();
		assertTrue(sh.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sh).getResultCode());
	}

	@Test
	@Config(qualifiers = "de")
	public void germanHelpFirstThenEnglish() {
		open();
		assertEquals("file:///android_asset/help_de.html", page());
		// In German the version text stays empty until the English page is loaded.
		assertEquals("", version());
		sh.findViewById(R.id.btnUS).performClick();
		assertEquals("file:///android_asset/help.html", page());
		assertEquals(View.GONE, sh.findViewById(R.id.btnUS).getVisibility());
		assertEquals(sh.getString(R.string.version) + "\n1.0 (de)", version());
	}
}
