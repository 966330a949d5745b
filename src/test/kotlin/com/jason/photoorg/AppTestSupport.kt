package com.jason.photoorg

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File

/** Shared by the tests: the app's files, a started MainActivity and a generated photo. */
val app: android.app.Application get() = ApplicationProvider.getApplicationContext()
val indexFile get() = File(app.filesDir, "project-index.json")

fun launchMain(): MainActivity {
    lateinit var activity: MainActivity
    ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    return activity
}

fun bitmap(width: Int, height: Int, color: Int = Color.rgb(200, 80, 40)): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

fun ComposeTestRule.click(text: String) = onNodeWithText(text, useUnmergedTree = true).performClick().also { waitForIdle() }
