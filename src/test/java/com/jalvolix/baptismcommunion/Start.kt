package com.jalvolix.baptismcommunion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host (README: `mvn -B -q test -Dtest=Start`): MainActivity from the
 * launcher intent, printing the texts on screen and writing target/screenshots/home.png. Kept out
 * of the test suite by its name. Its one host part: the content provider Picasso needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher activity; the !! fails when none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Five rounds of 100 ms real sleep plus 300 ms of looper time, so images loaded off the
        // main thread are in place before drawing.
        repeat(5) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
        val root = activity.window.decorView
        // Same size as the bitmap below, so the whole screen lands in the screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        printTexts(root)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // Real pixels come only from the NATIVE graphics mode set on the class.
        root.draw(Canvas(bitmap))
        val out = File("target/screenshots/home.png")
        // Relative to the working directory the test runs in.
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        // the closed drawer's menu is not on screen
        if (!view.isShown || view is NavigationView) return
        if (view is TextView && view.text.isNotBlank()) println("Screen text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
