/*
 * Drives the project screen's export dialog end to end under Robolectric: a project with three
 * 1600×1200 photos is exported first as PDF, then as a low-quality Word file with archiving. Each
 * export answers the ACTION_CREATE_DOCUMENT request through the shadow activity with a file URI in
 * the cache directory. That lets the written bytes be read back and checked, along with the
 * project's exportedAt and archived flags.
 */
package com.jason.photoorg

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun exportPdfThenWordAndArchive() {
        val activity = launchMain()
        val store = activity.store
        val id = store.createProject("戊楼", "P-5", "上海", "2026-04-01")!!
        (1..3).forEach { store.addPhoto(id, bitmap(1600, 1200), 1600.0, 1200.0, it, "说明$it", "landscapeRight") }
        compose.click("戊楼")
        // Picks the file in the create-document picker the dialog opens.
        val export = { buttons: List<String>, file: File ->
            compose.onNodeWithContentDescription("导出").performClick()
            buttons.forEach { compose.click(it) }
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            compose.waitForIdle()
        }
        val pdf = File(app.cacheDir, "out.pdf")
        export(listOf("导出"), pdf)
        // The trailing space matches page objects but not the "/Type /Pages" tree node, so the
        // three photos are expected on two pages. ISO-8859-1 maps every byte to one char, so JPEG
        // data cannot break the decoding.
        assertEquals(2, Regex("/Type /Page /").findAll(pdf.readText(Charsets.ISO_8859_1)).count())
        assertNotNull(store.project(id)!!.exportedAt)

        val docx = File(app.cacheDir, "out.docx")
        export(listOf("Word", "低质量", "导出并归档"), docx)
        ZipFile(docx).use { zip ->
            val document = zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText()
            (1..3).forEach { assertTrue(document.contains("照片 $it：说明$it")) }
            (1..3).forEach { n ->
                val bytes = zip.getInputStream(zip.getEntry("word/media/image$n.jpeg")).readBytes()
                val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // Low quality is expected to cap the long side at 800 pixels, so the 1600 side of
                // the 1600×1200 source comes back as 800.
                assertEquals(800, maxOf(image.width, image.height))
            }
        }
        assertTrue(store.project(id)!!.archived)
    }
}
