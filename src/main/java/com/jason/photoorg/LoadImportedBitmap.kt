/*
 * Copies the URI's content into the temp file and then decodes that file through store.storage,
 * calling error when the stream can't be opened or decoding returns null.
 */
package com.jason.photoorg

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

internal suspend fun loadImportedBitmap(
    context: Context,
    uri: Uri,
    store: PhotoOrgStore,
    temp: File,
): Bitmap {
    context.contentResolver.openInputStream(uri)?.use { input ->
        temp.outputStream().use { output -> input.copyTo(output) }
    } ?: error("图片无法读取")
    return store.storage.bitmapFromPath(temp.path) ?: error("图片无法读取")
}
