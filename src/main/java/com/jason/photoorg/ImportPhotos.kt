/*
 * Imports picked image URIs into a project one at a time and shows a spinner or a text label based
 * on a shared importing flag. importPhotos sets that flag, copies each URI into a cache file on
 * the IO dispatcher through loadImportedBitmap, passes the decoded bitmap to store.addPhoto with
 * the next photo number, and deletes the cache file. Read or save failures are counted, and one
 * summary is posted to store.errorMessage after the flag is cleared.
 */
package com.jason.photoorg

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun importLabel(importing: MutableState<Boolean>) {
    if (importing.value) {
        CircularProgressIndicator(strokeWidth = 2.dp)
    } else {
        Text("导入")
    }
}

internal suspend fun importPhotos(
    store: PhotoOrgStore,
    projectId: String,
    uris: List<Uri>,
    context: Context,
    importing: MutableState<Boolean>,
) {
    importing.value = true
    // New photos are numbered after the highest existing photo number.
    var sequence = (store.project(projectId)?.photos?.maxOfOrNull { it.photoNo } ?: 0) + 1
    var failed = 0
    uris.forEach { uri ->
        val type = context.contentResolver.getType(uri)
        // If no extension is known for the reported MIME type, the cache file is named with jpg.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "jpg"
        // The cache file is deleted in the finally block, whether adding the photo succeeds,
        // returns false or throws.
        val temp = File(context.cacheDir, "import-${newId()}.$extension")
        try {
            val bitmap = withContext(Dispatchers.IO) {
                loadImportedBitmap(context, uri, store, temp)
            }
            // The number advances only after a successful add, so numbers stay contiguous: with a
            // highest existing number of 4, a failed first image and a good second image, the
            // second one gets 5. Height equal to width counts as portrait.
            if (!store.addPhoto(
                    projectID = projectId,
                    bitmap = bitmap,
                    width = bitmap.width.toDouble(),
                    height = bitmap.height.toDouble(),
                    photoNo = sequence,
                    caption = "",
                    captureOrientation = if (bitmap.height >= bitmap.width) "portrait" else "landscapeRight",
                    originalSource = temp,
                )
            ) {
                failed++
            } else {
                sequence += 1
            }
            bitmap.recycle()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it stops the loop and is not counted as a failed
            // image.
            throw error
        } catch (_: Exception) {
            failed++
        } finally {
            temp.delete()
        }
    }
    importing.value = false
    if (failed > 0) {
        // The imported count is the total minus the failures. For example, 5 URIs with 2 failures
        // reports 3 imported and 2 failed.
        store.errorMessage.value = "已导入 ${uris.size - failed} 张，$failed 张读取或保存失败。"
    }
}
