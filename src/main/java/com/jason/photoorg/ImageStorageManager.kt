/*
 * Keeps each project's photos in the app's private files directory, with one folder per project
 * and subfolders for each image tier and for audio. Every path helper creates its folder on
 * demand. writeAllTiers encodes downscaled JPEGs for the compressed and thumbnail tiers and can
 * also keep an original, either as an exact copy of a file or as a full-size JPEG. Writes go
 * through AtomicFile, and if any write fails, the files already written for that photo are
 * removed. Reads decode either from a tier folder or from any path, with subsampling and EXIF
 * rotation.
 */
package com.jason.photoorg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.AtomicFile
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

class ImageStorageManager(private val context: Context) {
    private val baseDir: File get() = File(context.filesDir, "Projects").also { it.mkdirs() }

    fun projectDirectory(projectID: String) = File(baseDir, projectID).also { it.mkdirs() }
    /**
     * Because of mkdirs, any lookup creates the folder, even one made only for a delete, so
     * callers never need to check that it exists.
     */
    fun tierDirectory(projectID: String, tier: ImageTier) =
        File(projectDirectory(projectID), tier.directoryName).also { it.mkdirs() }
    fun audioDirectory(projectID: String) = File(projectDirectory(projectID), "audio").also { it.mkdirs() }

    /**
     * Returns the original, compressed and thumbnail names in that order; the first is null unless
     * keepOriginal is set, and the other two are always photoID.jpg.
     */
    fun writeAllTiers(bitmap: Bitmap, photoID: String, projectID: String, keepOriginal: Boolean, originalSource: File? = null): Triple<String?, String, String> {
        val fileName = "$photoID.jpg"
        // Any failure in any tier runs deletePhotoFiles before rethrowing, so tiers that were
        // already written are removed.
        try {
            var originalFileName: String? = null
            writeBitmap(bitmap, projectID, fileName, ImageTier.Compressed)
            writeBitmap(bitmap, projectID, fileName, ImageTier.Thumbnail)
            if (keepOriginal) {
                if (originalSource != null) {
                    // 逐字节复制原文件，保留全部元数据与色彩信息
                    val ext = originalSource.extension.lowercase()
                        .let { if (it in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")) it else "jpg" }
                    originalFileName = "$photoID.$ext"
                    val dest = AtomicFile(File(tierDirectory(projectID, ImageTier.Original), originalFileName))
                    val out = dest.startWrite()
                    try { originalSource.inputStream().use { it.copyTo(out) }; dest.finishWrite(out) }
                    catch (e: Exception) { dest.failWrite(out); throw e }
                } else { writeBitmap(bitmap, projectID, fileName, ImageTier.Original); originalFileName = fileName }
            }
            return Triple(originalFileName, fileName, fileName)
        } catch (e: Exception) { deletePhotoFiles(photoID, projectID); throw e }
    }

    /**
     * Files are matched on the name part before the first dot, so photoID.jpg and photoID.heic are
     * both removed from every tier.
     */
    fun deletePhotoFiles(photoID: String, projectID: String) = ImageTier.entries.forEach { tier ->
        tierDirectory(projectID, tier).listFiles()?.filter { it.isFile && it.name.substringBefore('.') == photoID }?.forEach { it.delete() }
    }
    fun loadBitmap(fileName: String, projectID: String, tier: ImageTier): Bitmap? {
        if (fileName.isBlank()) return null
        val file = File(tierDirectory(projectID, tier), fileName)
        // Missing or empty files give null without trying to decode them.
        return if (file.isFile && file.length() != 0L) BitmapFactory.decodeFile(file.absolutePath) else null
    }
    fun deleteProject(projectID: String) { projectDirectory(projectID).deleteRecursively() }
    fun deleteImage(fileName: String, projectID: String, tier: ImageTier) { if (fileName.isNotBlank()) File(tierDirectory(projectID, tier), fileName).delete() }
    fun deleteAudio(fileName: String, projectID: String) { File(audioDirectory(projectID), fileName).delete() }

    fun copyVoiceRecording(source: File, photoID: String, projectID: String): String? {
        if (!source.exists() || source.length() <= 0L) return null
        val ext = source.extension.ifBlank { "m4a" }
        val fileName = "$photoID.$ext"
        val dest = File(audioDirectory(projectID), fileName)
        // An earlier recording for the same photo is overwritten; on any failure, the partial
        // destination is deleted and null is returned.
        return try { source.copyTo(dest, overwrite = true); fileName } catch (_: Throwable) { dest.delete(); null }
    }

    fun deleteOriginals(projectID: String) { tierDirectory(projectID, ImageTier.Original).deleteRecursively() }
    fun deleteOriginalsAndCompressed(projectID: String) {
        tierDirectory(projectID, ImageTier.Original).deleteRecursively()
        tierDirectory(projectID, ImageTier.Compressed).deleteRecursively()
    }

    fun storageUsage(): StorageUsage {
        var originals = 0L; var compressed = 0L; var thumbnails = 0L; var audio = 0L
        // Tier folders are read here without mkdirs, so a missing folder counts as zero through
        // directorySize.
        baseDir.listFiles()?.forEach { project ->
            originals += File(project, ImageTier.Original.directoryName).directorySize()
            compressed += File(project, ImageTier.Compressed.directoryName).directorySize()
            thumbnails += File(project, ImageTier.Thumbnail.directoryName).directorySize()
            audio += File(project, "audio").directorySize()
        }
        return StorageUsage(originals, compressed, thumbnails, audio)
    }

    fun bitmapFromPath(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // The integer ratio of the long side to 2400, but at least 1: a 6000x4000 file gives
        // 6000/2400 = 2, while a 2000 px image gives 1.
        val sample = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 2400)
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(path, options)?.let { rotateIfNeeded(it, path) }
    }

    internal fun writeBitmap(bitmap: Bitmap, projectID: String, fileName: String, tier: ImageTier) {
        // Tiers without maxLongSide encode the input as it is; a downscaled copy is recycled in
        // finally, but the caller's bitmap is never recycled.
        val source = tier.maxLongSide?.let { downscale(bitmap, it) } ?: bitmap
        val atomic = AtomicFile(File(tierDirectory(projectID, tier), fileName))
        var output: FileOutputStream? = null
        try {
            output = atomic.startWrite()
            // A false result from compress becomes an exception, so the catch block discards the
            // temporary file.
            if (!source.compress(Bitmap.CompressFormat.JPEG, tier.quality, output)) error("JPEG encoding failed")
            atomic.finishWrite(output)
        } catch (e: Exception) {
            output?.let(atomic::failWrite)
            throw e
        } finally { if (source !== bitmap) source.recycle() }
    }

    internal fun downscale(bitmap: Bitmap, maxLongSide: Int): Bitmap {
        val longSide = maxOf(bitmap.width, bitmap.height)
        if (longSide <= maxLongSide) return bitmap
        // For example, 4000x3000 with the 1800 limit gives a scale of 0.45 and a size of
        // 1800x1350; with the 400 limit it gives 400x300.
        val scale = maxLongSide.toFloat() / longSide
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
    }

    private fun rotateIfNeeded(bitmap: Bitmap, path: String): Bitmap {
        // Only the three plain rotations are handled; mirrored orientations and all other values
        // give 0 and leave the bitmap unchanged.
        val rotation = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f; ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f
        }
        if (rotation == 0f) return bitmap
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation) }, true)
        // createBitmap can return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }
}

/**
 * A missing path counts as 0, a file counts its own length, and a directory sums all nested files.
 */
internal fun File.directorySize(): Long =
    if (!exists()) 0L else if (isFile) length() else walkTopDown().filter { it.isFile }.sumOf { it.length() }
