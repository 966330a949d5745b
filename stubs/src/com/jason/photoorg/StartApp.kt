// Host launcher, not a test: starts the app the way it runs here, MainActivity under Robolectric,
// prints the texts of the first screen and saves it as target/start-screen.png. README: "Start".
package com.jason.photoorg

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        installFakeCamera(compose.activity)
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println("screen: ${it.text}") }
        val png = File("target/start-screen.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${png.absolutePath}")
    }
}
