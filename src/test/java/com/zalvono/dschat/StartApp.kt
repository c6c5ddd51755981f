package com.zalvono.dschat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.nas.NasServer

/**
 * The app's start under Robolectric, its host here (the README's start command runs it; it is not
 * one of the tests): starts the stand-in NAS, boots App, launches the launcher activity, prints the text the screen shows
 * and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val nas = NasServer().start()
        val activity = launchApp()
        val root = activity.window.decorView
        println("=== ${activity.javaClass.simpleName} shows:")
        screenText(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${png.absolutePath}")
        nas.stop()
    }
}
