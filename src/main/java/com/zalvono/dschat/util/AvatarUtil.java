/*
 * Supplies avatar colours and builds adaptive icons for a chat channel. getChannelIconCompat
 * chooses by channel kind: a conversation combines up to four member avatars, a chat bot uses its
 * first user's avatar, and any other channel uses a bitmap drawn from the channel. User lookups
 * and Glide loads block the calling thread. A failed load falls back to a locally drawn bitmap,
 * and missing users fall back to the app icon. Each avatar bitmap passes through
 * BitmapUtil.transformToAdaptiveBitmap before IconCompat wraps it.
 */
package com.zalvono.dschat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.IconCompat;

import com.zalvono.dschat.R;
import com.zalvono.dschat.data.AccountManager;
import com.zalvono.dschat.data.model.Channel;
import com.zalvono.dschat.data.model.User;
import com.zalvono.dschat.injection.module.glide.GlideChat;
import com.zalvono.dschat.loader.AvatarLoader;
import com.zalvono.dschat.widget.MultiDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AvatarUtil {
    public static final String DISABLE_USER_COLOR = "#C2C7CC";
    public static final String MY_AVATAR_COLOR = "#3D82D1";

    /**
     * Adaptive icon layer size in dp; avatars are also loaded at this size, converted to pixels.
     */
    public static final int adaptiveIconLayerDp = 108;
    public static final int adaptiveIconInnerDp = 81;

    public static final int[] avatarColors = {
            R.color.avatarColor1,
            R.color.avatarColor2,
            R.color.avatarColor3,
            R.color.avatarColor4,
            R.color.avatarColor5,
            R.color.avatarColor6,
            R.color.avatarColor7,
            R.color.avatarColor8,
            R.color.avatarColor9
    };

    /**
     * Maps a 1-based colour id to a resource; ids outside 1..9, such as 0 or 10, fall back to the
     * last entry.
     */
    public static int avatarColorId(int colorId) {
        if (colorId < 1 || colorId > avatarColors.length) {
            return avatarColors[avatarColors.length - 1];
        }
        return avatarColors[colorId - 1];
    }

    /**
     * Indexes the table directly, so here colorId is 0-based and valid from 0 to 8.
     */
    public static String avatarColor(int colorId) {
        String[] colorStrings = new String[]{
                "#FA9c3E","#A18AE5","#FA8282",
                "#94BF13","#4CBF73","#1DBFBF",
                "#24BFF2","#499DF2","#3D82D1"
        };
        return colorStrings[colorId];
    }

    public static ColorDrawable getAvatarColorDrawable(String avatarColor) {
        // Upper-cases with Locale.ROOT before parsing; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        int color = Color.parseColor(avatarColor.toUpperCase(Locale.ROOT));
        return new ColorDrawable(color);
    }

    public static String getGuestDisplayNameIfNecessary(String nickname) {
        // Wraps every occurrence of the guest marker in an HTML font colour tag for HTML
        // rendering; names without the marker are returned unchanged.
        if (nickname.contains(ChatUtil.GUEST)) {
            return nickname.replace(ChatUtil.GUEST, "<font color=#A0A4A8>" + ChatUtil.GUEST + "</font>");
        }

        return nickname;
    }

    @NonNull
    public static IconCompat getChannelIconCompat(Channel channel, List<Integer> userIds, AccountManager accountManager, Context context) {
        if (channel.isConversation()) {
            return getGroupAvatarIconCompat(userIds, accountManager, context);
        } else if (channel.isChatBot()) {
            return getChatBotAvatarIconCompat(channel, userIds, accountManager, context);
        } else {
            Bitmap avatarBitmap = BitmapUtil.getChannelBitmap(channel, context);
            Bitmap adaptiveIconBitmap = BitmapUtil.transformToAdaptiveBitmap(avatarBitmap, context);
            return IconCompat.createWithAdaptiveBitmap(adaptiveIconBitmap);
        }
    }

    @NonNull
    private static IconCompat getChatBotAvatarIconCompat(Channel channel, List<Integer> userIds, AccountManager accountManager, Context context) {
        IconCompat iconCompat = IconCompat.createWithResource(context, R.mipmap.app_icon);
        if (userIds.size() == 0) {
            return iconCompat;
        }

        // Only the first id is treated as the bot; firstOrDefault(null) turns an empty query
        // result into null.
        User botUser = accountManager.queryUser(userIds.get(0)).toBlocking().firstOrDefault(null);
        if (botUser == null) {
            return iconCompat;
        }

        Bitmap bitmap;

        try {
            int avatarSizePx = (int) PixelUtil.convertDpToPixel(adaptiveIconLayerDp, context);
            // submit().get() waits until Glide delivers the avatar at the layer size; any
            // exception, interruption included, goes to the fallback below.
            bitmap = GlideChat.with(context)
                    .asBitmap()
                    .load(new AvatarLoader.AvatarModel(botUser, "S", accountManager))
                    .override(avatarSizePx, avatarSizePx)
                    .submit()
                    .get();
        } catch (Exception e) {
            bitmap = BitmapUtil.getChannelBitmap(channel, context);
        }

        Bitmap adaptiveIconBitmap = BitmapUtil.transformToAdaptiveBitmap(bitmap, context);
        return IconCompat.createWithAdaptiveBitmap(adaptiveIconBitmap);
    }

    @NonNull
    private static IconCompat getGroupAvatarIconCompat(List<Integer> userIds, AccountManager accountManager, Context context) {
        List<Bitmap> avatarBitmaps = new ArrayList<>();
        for (Integer userId : userIds) {
            User user = accountManager.queryUser(userId).toBlocking().firstOrDefault(null);
            if (user == null) continue;

            try {
                int avatarSizePx = (int) PixelUtil.convertDpToPixel(adaptiveIconLayerDp, context);
                Bitmap bitmap = GlideChat.with(context)
                        .asBitmap()
                        .load(new AvatarLoader.AvatarModel(user, "S", accountManager))
                        .override(avatarSizePx, avatarSizePx)
                        .submit()
                        .get();
                avatarBitmaps.add(bitmap);
            } catch (Exception e) {
                avatarBitmaps.add(BitmapUtil.getUserNameBitmap(user, context));
            }

            // at most four avatars are combined into the group icon
            if (avatarBitmaps.size() == 4) break;
        }

        // An empty list, or a list with no known users, yields the app icon.
        if (avatarBitmaps.size() == 0) {
            return IconCompat.createWithResource(context, R.mipmap.app_icon);
        }

        // A single avatar is used as is; two to four are combined through MultiDrawable into one
        // bitmap.
        Bitmap avatarBitmap = avatarBitmaps.get(0);
        if (avatarBitmaps.size() > 1) {
            avatarBitmap = BitmapUtil.transformDrawableToBitmap(new MultiDrawable(avatarBitmaps), context);
        }

        Bitmap adaptiveIconBitmap = BitmapUtil.transformToAdaptiveBitmap(avatarBitmap, context);
        return IconCompat.createWithAdaptiveBitmap(adaptiveIconBitmap);
    }
}
