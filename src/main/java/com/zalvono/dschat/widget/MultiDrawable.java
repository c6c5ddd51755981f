/*
 * Draws up to four bitmaps as one tiled image. The constructor keeps a copy of the first four,
 * onBoundsChange cuts the bounds into one tile per bitmap, and draw fills each tile with that
 * bitmap's centre crop through one shared paint. Nothing is drawn until bounds are set. setAlpha
 * and setColorFilter change that paint and redraw.
 */
package com.zalvono.dschat.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Up to four bitmaps in one square, each centre-cropped into its tile: one fills it, two are
 * left and right halves, three are a left half and two right quarters, four are quarters.
 * Bitmaps past the fourth are ignored. It has no intrinsic size.
 */
public class MultiDrawable extends Drawable {

    private static final int MAX_TILES = 4;

    private final List<Bitmap> mBitmaps;
    private final List<Rect> mTiles = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public MultiDrawable(List<Bitmap> bitmaps) {
        int count = Math.min(bitmaps.size(), MAX_TILES);
        // Copying detaches the list from the caller's, so later changes there cannot shift tiles;
        // an empty list gives no tiles and draws nothing.
        mBitmaps = new ArrayList<>(bitmaps.subList(0, count));
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        mTiles.clear();
        int left = bounds.left;
        int top = bounds.top;
        int right = bounds.right;
        int bottom = bounds.bottom;
        // centerX and centerY round down, so with odd sizes the left or top tiles are one pixel
        // smaller: bounds 0 to 101 give midX 50, tiles 50 and 51 wide.
        int midX = bounds.centerX();
        int midY = bounds.centerY();
        switch (mBitmaps.size()) {
            case 0:
                break;
            case 1:
                mTiles.add(new Rect(bounds));
                break;
            case 2:
                mTiles.add(new Rect(left, top, midX, bottom));
                mTiles.add(new Rect(midX, top, right, bottom));
                break;
            case 3:
                mTiles.add(new Rect(left, top, midX, bottom));
                mTiles.add(new Rect(midX, top, right, midY));
                mTiles.add(new Rect(midX, midY, right, bottom));
                break;
            // Reached only with exactly four bitmaps, since the constructor caps the list at
            // MAX_TILES.
            default:
                mTiles.add(new Rect(left, top, midX, midY));
                mTiles.add(new Rect(midX, top, right, midY));
                mTiles.add(new Rect(left, midY, midX, bottom));
                mTiles.add(new Rect(midX, midY, right, bottom));
                break;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Loops over tiles rather than bitmaps, so before the first bounds change nothing is
        // drawn; tile i always pairs with bitmap i.
        for (int i = 0; i < mTiles.size(); i++) {
            Bitmap bitmap = mBitmaps.get(i);
            Rect tile = mTiles.get(i);
            canvas.drawBitmap(bitmap, centerCrop(bitmap, tile), tile, mPaint);
        }
    }

    /** The largest part of the bitmap, centred, that has the tile's aspect ratio. */
    private static Rect centerCrop(Bitmap bitmap, Rect tile) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // An empty tile has no aspect ratio, so the whole bitmap is taken; drawing into a
        // zero-size rectangle shows nothing anyway.
        if (tile.width() <= 0 || tile.height() <= 0) {
            return new Rect(0, 0, bw, bh);
        }
        float tileRatio = (float) tile.width() / tile.height();
        // Bitmap wider than the tile keeps its full height and loses its sides: 200×100 into a
        // 50×100 tile gives ratio 0.5, cropWidth 50, x 75, source columns 75 to 125.
        if ((float) bw / bh > tileRatio) {
            int cropWidth = Math.round(bh * tileRatio);
            int x = (bw - cropWidth) / 2;
            return new Rect(x, 0, x + cropWidth, bh);
        } else {
            int cropHeight = Math.round(bw / tileRatio);
            int y = (bh - cropHeight) / 2;
            return new Rect(0, y, bw, y + cropHeight);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the bitmaps may hold transparent pixels and with no bitmaps nothing
        // at all is drawn.
        return PixelFormat.TRANSLUCENT;
    }
}
