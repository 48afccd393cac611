package com.eltera.brel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * The background icons icon00 ... icon36 for the icon grid. Position p holds R.drawable.icon00 + p,
 * which is also its item id. The current image is framed in the border colour.
 */
public class IconImageAdapter extends BaseAdapter {
	private Context mContext;
	private int iSize, riCurImage, iCol, iBorder;

	public IconImageAdapter(Context c, int iSize, int riCurImage, int iCol, float fD) {
		mContext = c;
		this.iSize = iSize;
		// "0" is stored for icon00, the "no image" icon
		this.riCurImage = (riCurImage == 0) ? R.drawable.icon00 : riCurImage;
		this.iCol = iCol;
		iBorder = (int) (4 * fD + 0.5f);
	}

	public int getCount() {
		return R.drawable.icon36 - R.drawable.icon00 + 1;
	}

	public Object getItem(int position) {
		return R.drawable.icon00 + position;
	}

	public long getItemId(int position) {
		return R.drawable.icon00 + position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView ivIcon = (convertView == null) ? new ImageView(mContext) : (ImageView) convertView;
		ivIcon.setLayoutParams(new GridView.LayoutParams(iSize, iSize));
		ivIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		ivIcon.setImageResource(R.drawable.icon00 + position);
		if (R.drawable.icon00 + position == riCurImage) {
			ivIcon.setPadding(iBorder, iBorder, iBorder, iBorder);
			ivIcon.setBackgroundColor(iCol);
		} else {
			ivIcon.setPadding(0, 0, 0, 0);
			ivIcon.setBackgroundColor(0);
		}
		return ivIcon;
	}
}
