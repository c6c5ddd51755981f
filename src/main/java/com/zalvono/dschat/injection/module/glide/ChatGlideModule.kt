/*
 * Registers the app's own Glide loaders so that Glide can turn five app model types (avatar,
 * sticker emoji, sticker image, OG image and sticker thumbnail) into image streams.
 * registerComponents adds one factory per model type, each mapping that model to an InputStream.
 * When a request's model is one of these types, Glide asks the matching factory for a loader, and
 * that loader builds a fetcher to pull the bytes. The factories hold no state and create a fresh
 * loader on every build.
 */
package com.zalvono.dschat.injection.module.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.module.AppGlideModule
import com.zalvono.dschat.injection.scope.UserScope
import com.zalvono.dschat.loader.AvatarLoader
import com.zalvono.dschat.loader.EmojiLoader
import com.zalvono.dschat.loader.OGLoader
import com.zalvono.dschat.loader.StickerLoader
import com.zalvono.dschat.loader.ThumbnailLoader
import java.io.InputStream

@UserScope
class ChatGlideModule: AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend places each loader ahead of any already registered for the same model and data
        // class, so for these model classes Glide consults these loaders before any others.
        registry
                // avatar : AvatarModel -> InputStream -> AvatarLoader(ModelLoader)
                .prepend(AvatarLoader.AvatarModel::class.java, InputStream::class.java, AvatarLoaderFactory())
                // sticker emoji : EmojiModel -> InputStream -> EmojiLoader(ModelLoader)
                .prepend(EmojiLoader.EmojiModel::class.java, InputStream::class.java, EmojiLoaderFactory())
                // sticker image : StickerModel -> InputStream -> StickerLoader(ModelLoader)
                .prepend(StickerLoader.StickerModel::class.java, InputStream::class.java, StickerLoaderFactory())
                // og image : OGModel -> InputStream -> OGLoader(ModelLoader)
                .prepend(OGLoader.OGModel::class.java, InputStream::class.java, OGLoaderFactory())
                // sticker thumbnail : ThumbnailModel -> InputStream -> ThumbnailLoader(ModelLoader)
                .prepend(ThumbnailLoader.ThumbnailModel::class.java, InputStream::class.java, ThumbnailLoaderFactory())
    }

    /**
     * With false, Glide does not scan the manifest for older-style module declarations, so all
     * registration happens in registerComponents.
     */
    override fun isManifestParsingEnabled(): Boolean =
            // don't need to parse manifest to get register classes
            false

    /**
     * Each factory is an inner class, so it keeps a reference to the enclosing module. build
     * ignores multiFactory because the loaders do not delegate to other loaders, and teardown has
     * nothing to release.
     */
    inner class AvatarLoaderFactory: ModelLoaderFactory<AvatarLoader.AvatarModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<AvatarLoader.AvatarModel, InputStream> {
            return AvatarLoader()
        }

        override fun teardown() {}
    }

    inner class EmojiLoaderFactory: ModelLoaderFactory<EmojiLoader.EmojiModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<EmojiLoader.EmojiModel, InputStream> {
            return EmojiLoader()
        }

        override fun teardown() {}
    }

    inner class StickerLoaderFactory: ModelLoaderFactory<StickerLoader.StickerModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<StickerLoader.StickerModel, InputStream> {
            return StickerLoader()
        }

        override fun teardown() {}
    }

    inner class OGLoaderFactory: ModelLoaderFactory<OGLoader.OGModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<OGLoader.OGModel, InputStream> {
            return OGLoader()
        }

        override fun teardown() {}
    }

    inner class ThumbnailLoaderFactory: ModelLoaderFactory<ThumbnailLoader.ThumbnailModel, InputStream> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ThumbnailLoader.ThumbnailModel, InputStream> {
            return ThumbnailLoader()
        }

        override fun teardown() {}
    }
}
