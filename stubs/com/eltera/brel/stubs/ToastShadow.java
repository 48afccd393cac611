package com.eltera.brel.stubs;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device's toasts under Robolectric: for an app that targets an SDK below 30,
 * makeText gives the toast its text view, as a device does (the stock shadow builds none).
 */
@Implements(Toast.class)
public class ToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			TextView tvText = new TextView(context);
			tvText.setText(text);
			toast.setView(tvText);
		}
		return toast;
	}
}
