package com.zalvono.dschat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.zalvono.dschat.data.model.Channel;
import com.zalvono.dschat.data.model.User;

import java.util.Locale;

/**
 * Bitmaps for avatars and launcher/notification icons. Sizes are the adaptive icon's: a
 * {@link AvatarUtil#adaptiveIconLayerDp} dp square.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * A channel's letter avatar: the first letter of its display name, white on a circle of an
     * avatar colour chosen by the channel id.
     */
    public static Bitmap getChannelBitmap(Channel channel, Context context) {
        int colorIndex = Math.floorMod(channel.channelId(), 9);
        int color = Color.parseColor(AvatarUtil.avatarColor(colorIndex));
        return createLetterBitmap(channel.displayName(), color, context);
    }

    /** A user's letter avatar, from the user's name and avatar colour (grey when disabled). */
    public static Bitmap getUserNameBitmap(User user, Context context) {
        int color = user.isDisabled() ? Color.parseColor(AvatarUtil.DISABLE_USER_COLOR)
                : context.getColor(AvatarUtil.avatarColorId(user.avatarColor()));
        return createLetterBitmap(user.displayName(), color, context);
    }

    /**
     * The bitmap drawn scaled into the centre {@link AvatarUtil#adaptiveIconInnerDp} dp of a
     * transparent {@link AvatarUtil#adaptiveIconLayerDp} dp square, so the adaptive icon mask
     * does not cut it.
     */
    public static Bitmap transformToAdaptiveBitmap(Bitmap bitmap, Context context) {
        int layerPx = Math.round(PixelUtil.convertDpToPixel(AvatarUtil.adaptiveIconLayerDp, context));
        int innerPx = Math.round(PixelUtil.convertDpToPixel(AvatarUtil.adaptiveIconInnerDp, context));
        Bitmap result = Bitmap.createBitmap(layerPx, layerPx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float offset = (layerPx - innerPx) / 2f;
        RectF dst = new RectF(offset, offset, offset + innerPx, offset + innerPx);
        canvas.drawBitmap(bitmap, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * The drawable drawn on a bitmap of its intrinsic size, or a
     * {@link AvatarUtil#adaptiveIconLayerDp} dp square when it has none.
     */
    public static Bitmap transformDrawableToBitmap(Drawable drawable, Context context) {
        int defaultPx = Math.round(PixelUtil.convertDpToPixel(AvatarUtil.adaptiveIconLayerDp, context));
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultPx;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultPx;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return result;
    }

    /** The first letter of text (upper case), white, on a circle of the colour. */
    private static Bitmap createLetterBitmap(String text, int color, Context context) {
        int sizePx = Math.round(PixelUtil.convertDpToPixel(AvatarUtil.adaptiveIconLayerDp, context));
        Bitmap result = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, circlePaint);

        String trimmed = text == null ? "" : text.trim();
        if (!trimmed.isEmpty()) {
            String letter = new String(Character.toChars(trimmed.codePointAt(0)))
                    .toUpperCase(Locale.getDefault());
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(sizePx * 0.45f);
            // Centres the glyph vertically around the middle.
            float y = sizePx / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(letter, sizePx / 2f, y, textPaint);
        }
        return result;
    }
}
