package com.eltera.brel.colorpick;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.eltera.brel.R;

/**
 * Dialog with a colour picker: the old colour panel shows the colour given to setColor, the new
 * colour panel the colour being picked.
 */
public class ColorPickerDialog extends AlertDialog {
	private ColorPickerView cpvPicker;
	private View vOldColor;

	public ColorPickerDialog(Context context, int color) {
		super(context);
		View vLayout = LayoutInflater.from(context).inflate(R.layout.dialog_color_picker, null);
		setView(vLayout);
		cpvPicker = (ColorPickerView) vLayout.findViewById(R.id.color_picker_view);
		vOldColor = vLayout.findViewById(R.id.old_color_panel);
		cpvPicker.vNewColor = vLayout.findViewById(R.id.new_color_panel);
		setColor(color);
	}

	public void setAlphaSliderVisible(boolean bVisible) {
		cpvPicker.setAlphaSliderVisible(bVisible);
	}

	public void setColor(int color) {
		vOldColor.setBackgroundColor(color);
		cpvPicker.setColor(color);
	}

	public int getColor() {
		return cpvPicker.getColor();
	}
}
