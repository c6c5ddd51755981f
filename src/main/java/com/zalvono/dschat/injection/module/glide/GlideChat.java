package com.zalvono.dschat.injection.module.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide, as Glide's annotation processor would write it for
 * {@link ChatGlideModule} (kept as source: no annotation processing here). Only the entry the
 * app calls.
 */
public final class GlideChat {
  private GlideChat() {
  }

  /**
   * @see Glide#with(Context)
   */
  @NonNull
  public static RequestManager with(@NonNull Context context) {
    return Glide.with(context);
  }
}
