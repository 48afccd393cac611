package com.eltera.brel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lays bitmaps out in rows of height iHeight and renders them into one cached bitmap.
 */
public class Mosaic {
    private ArrayList<Bitmap> bmLines;
    private ArrayList<Integer> iBmRow; // For each i this is the Line No.
    private ArrayList<Integer> iBmCol; // Col of LineNo; Split i-elements to different lines
    private ArrayList<Integer> iLineWidth; // Length of line No.
    private Bitmap bmMos;
    private int iLineCnt; // First line = 0, there may not be empty lines!
    private int iMaxLineWid;
    private Context mContext;

    private int iHeight;
    private int iAlign;

    public Mosaic(Context c) {
        mContext = c;
        bmLines = new ArrayList<Bitmap>();
        iBmRow = new ArrayList<Integer>();
        iBmCol = new ArrayList<Integer>();
        iLineWidth = new ArrayList<Integer>();
        clear(0, 0);
    }

    /**
     * Add bitmap to link and determine new linewidth & maxlinewidth
     */
    public void add(Bitmap bmIn) {
        bmLines.add(bmIn);
        iBmRow.add(iLineCnt);
        // A bitmap's offset is the line width before it is added. For example, widths 30 and 40
        // give offsets 0 and 30 and a line width of 70.
        iBmCol.add(iLineWidth.get(iLineCnt));
        iLineWidth.set(iLineCnt, iLineWidth.get(iLineCnt) + bmIn.getWidth());
        iMaxLineWid = Math.max(iMaxLineWid, iLineWidth.get(iLineCnt));
    }

    /**
     * Draws the added bitmaps line by line into one bitmap of the given size, aligned per
     * line and centered vertically, and returns it.
     */
    public Bitmap getBitmap(int MaxX, int MaxY, int colBack) {
        // Restrict bitmap size to the measured minimum
        if (MaxX <= 0) {
            // A non-positive size means use the measured minimum, kept at least 1 so createBitmap
            // gets a valid size.
            MaxX = Math.max(1, iMaxLineWid);
        }
        if (MaxY <= 0) {
            MaxY = Math.max(1, getMinHeight());
        }

        // A cached bitmap of the same size is returned as is. Bitmaps added after it was drawn
        // appear only after a size change or clear.
        if (bmMos == null || bmMos.getWidth() != MaxX || bmMos.getHeight() != MaxY) {
            bmMos = Bitmap.createBitmap(MaxX, MaxY, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(bmMos);

            // A fully transparent background is not drawn, because a new ARGB_8888 bitmap is
            // already transparent.
            if (Color.alpha(colBack) > 0) {
                myCanvas.drawColor(colBack);
            }

            int x0 = 0; // LeftAlign
            // For example, MaxY 100 with two lines of 30 gives y0 = 20.
            int y0 = (MaxY - getMinHeight()) / 2; // Center vertically

            for (int i = 0; i < bmLines.size(); i++) {
                int iLine = iBmRow.get(i);
                if (iLine <= iLineCnt) {
                    if (iAlign == Gravity.CENTER_HORIZONTAL) {
                        // Other alignments keep x0 at 0, which is left-aligned.
                        x0 = (MaxX - iLineWidth.get(iLine)) / 2; // Center
                    } else if (iAlign == Gravity.RIGHT) {
                        x0 = MaxX - iLineWidth.get(iLine); // RightAlign
                    }

                    // Each bitmap is scaled into a rectangle of its own width and iHeight, so
                    // bitmaps of a different height are stretched.
                    myCanvas.drawBitmap(bmLines.get(i), null,
                            new Rect(x0 + iBmCol.get(i), y0 + iHeight * iLine, x0 + iBmCol.get(i)
                                    + bmLines.get(i).getWidth(),
                                    y0 + iHeight * (iLine + 1)), null);
                }
            }
        }
        return bmMos;
    }

    public Bitmap getBitmap(int MaxX, int MaxY) {
        return getBitmap(MaxX, MaxY, 0x00);
    }

    public Bitmap getBitmap() {
        return getBitmap(0, 0, 0x00); // Let the bitmap be the minimum size
    }

    public void addLine() {
        iLineCnt++;
        iLineWidth.add(0);
    } // Start new line

    public int getMaxWid() {
        return iMaxLineWid;
    }

    /**
     * A line started with addLine counts even while it is still empty.
     */
    public int getLines() {
        return iLineCnt + 1;
    }

    public int getMinHeight() {
        return getLines() * iHeight;
    }

    public int getHeight() {
        return (bmMos == null ? iHeight : bmMos.getHeight());
    }

    public int getWidth() {
        return (bmMos == null ? 0 : bmMos.getWidth());
    }

    public void clear(int Height, int Align) {
        bmLines.clear();
        iBmRow.clear();
        iBmCol.clear();
        iLineWidth.clear();
        iMaxLineWid = 0;

        iHeight = Height;
        iAlign = Align;

        bmMos = null;
        iLineCnt = -1; // addLine() below makes this the first line (0)
        addLine();
    }

    protected void say(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
}
