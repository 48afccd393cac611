/*
 * Shows a help screen by loading bundled HTML assets into a WebView, preferring a page named after
 * the device language when that asset exists. The version label and the default page appear only
 * once the default page is chosen, either at once or when the user presses the switch button.
 * Other buttons open the app's store listing or close the screen with an OK result.
 */
package com.eltera.brel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class ShowHelp extends Activity {
	
	Context bcThis;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.help);

		bcThis = getBaseContext();
		
		final WebView wvBrowser = (WebView) findViewById(R.id.helpView);
		WebSettings wSettings = wvBrowser.getSettings();
		wSettings.setJavaScriptEnabled(true);
		
		final String sPkg = bcThis.getPackageName();
		Button btnRate = (Button) findViewById(R.id.btnPlay);
		btnRate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The market URI is handled by whatever app registers for it; if none does,
				// openSite shows a toast.
				openSite("market://details?id=" + sPkg);
			}
		});
		
		final TextView tvVers = (TextView) findViewById(R.id.tvVersion);
		// These defaults stay if the package lookup throws; the locale then stays "-", so the
		// localized check looks for "help_-.html".
		String sVersion = "?";
		String sLocale = "-";
		try {
			sVersion = bcThis.getPackageManager().getPackageInfo(sPkg, 0).versionName;
			sLocale = bcThis.getResources().getConfiguration().locale.getLanguage();
		} 
		catch (NameNotFoundException e) {}
		// Left empty while a localized page shows; the version text is filled in only alongside
		// the default page.
		tvVers.setText("");
		final String sInfo = getString(R.string.version)+"\n"+sVersion+" ("+sLocale+")";

		// A localized help page shows first; the button switches to the default page
		final Button btnUs = (Button) findViewById(R.id.btnUS);
		if (existsAsset("help_"+sLocale+".html")) {
			btnUs.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					btnUs.setVisibility(View.GONE);
					tvVers.setText(sInfo);
					wvBrowser.loadUrl("file:///android_asset/help.html");
				}
			});
			wvBrowser.loadUrl("file:///android_asset/help_"+sLocale+".html");
		}
		else {
			btnUs.setVisibility(View.GONE);
			tvVers.setText(sInfo);
			wvBrowser.loadUrl("file:///android_asset/help.html");
		}
		
		Button btnClose = (Button) findViewById(R.id.btnClose);
	    btnClose.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	// Reports RESULT_OK to the activity that started this screen.
	        	setResult(RESULT_OK);
				finish();
	        }
	    });
	    
	}
	
	private void openSite(String URLName) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLName)));
		} 
		catch (ActivityNotFoundException e) {
			say(getString(R.string.url_intent_err));
		}		       
	}
	
	/**
	 * Probes by opening the asset: any IOException on open counts as absent, while a failed close
	 * still counts as present.
	 */
	private boolean existsAsset(String sAsset) {
		InputStream data;
		try {
			data = getAssets().open(sAsset);
		} 
		catch (IOException e) {
			return false;
		}
		
		try {
			data.close();
		} 
		catch (IOException e) {
		}
		return true;
	}

	/**
	 * Uses the base context saved in onCreate, so it works only after onCreate has run.
	 */
	protected void say(String message) {
		Toast.makeText(bcThis, message, Toast.LENGTH_SHORT).show();
	}
	
}
