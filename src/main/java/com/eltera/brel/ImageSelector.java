/*
 * Shows the icon collection in a grid sized by screen density and returns the tapped item's id as
 * the activity result code, which GetPreferences stores as the chosen image.
 */
package com.eltera.brel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class ImageSelector extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bndImage = getIntent().getExtras();
        int riCurImage = bndImage.getInt("riImage");
        int iCol = bndImage.getInt("iBorderCol");
        float fD = bndImage.getFloat("fDensity");
        String sCollection = bndImage.getString("sCollection");

        // Default result; leaving without a tap returns RESULT_OK, which GetPreferences ignores.
        setResult(RESULT_OK);

        setContentView(R.layout.images);
        GridView gridview = (GridView) findViewById(R.id.gridview);

        if (sCollection.equals("ICONS")) {
            // Cell width of 72 scaled by density, e.g. fD 1.5 gives 108 pixels.
            int iSize = (int) (72.01F * fD);
            gridview.setColumnWidth(iSize);
            ListAdapter adImages = new IconImageAdapter(this, iSize, riCurImage, iCol, fD);
            gridview.setAdapter(adImages);
            // Resource id of the first icon gives the grid index 0
            gridview.setSelection(riCurImage - R.drawable.icon00);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item id becomes the result code, which GetPreferences stores when it is not
                // RESULT_OK.
                setResult((int) id);
                finish();
            }
        });
    }
}
