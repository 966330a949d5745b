/*
 * Keeps the project list, trash and pin order as Compose state and saves every change to them as
 * one JSON index written through AtomicFile. Each project change builds a new ProjectIndex from
 * snapshot() and passes it to commit, and the live lists are replaced only after the file write
 * succeeds, so the UI always matches the saved index. Image and voice files are written through
 * ImageStorageManager before the index names them, and removed only after the index no longer
 * names them. If the index can't be read at startup, readOnly is set and commit refuses every
 * write. Display and retention settings live separately in SharedPreferences.
 */
package com.jason.photoorg

import android.content.Context
import android.graphics.Bitmap
import android.util.AtomicFile
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The index defaults to project-index.json in the app's files directory; AtomicFile keeps a .bak
 * file beside it during writes.
 */
class PhotoOrgStore(private val context: Context, indexFile: File = File(context.filesDir, "project-index.json")) {
    private val prefs = context.getSharedPreferences("photo_org", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys skips fields the data classes don't declare, and encodeDefaults writes
     * every field even when it holds its default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val index = AtomicFile(indexFile)
    val storage = ImageStorageManager(context)
    val vocabulary = VocabularyStore(context)

    /**
     * These three lists are only replaced through applyIndex, after commit has written the new
     * index or at startup.
     */
    val projects: SnapshotStateList<ProjectRecord> = mutableStateListOf()
    val trashedProjects: SnapshotStateList<ProjectRecord> = mutableStateListOf()
    /**
     * Holds project ids in pin order, with the newest pin at the end; activeProjects reverses it.
     */
    val pinnedOrder: SnapshotStateList<String> = mutableStateListOf()
    val errorMessage: MutableState<String?> = mutableStateOf(null)
    /**
     * Set only by a failed load in init; nothing in this class clears it again.
     */
    val readOnly: MutableState<Boolean> = mutableStateOf(false)
    val darkMode: MutableState<Boolean> = mutableStateOf(prefs.getBoolean("darkMode", false))
    val keepOriginals: MutableState<Boolean> = mutableStateOf(prefs.getBoolean("keepOriginals", true))
    val originalRetentionDays: MutableState<Int> = mutableStateOf(prefs.getInt("retentionDays", 7))

    // Pinned projects come first, most recently pinned on top; the rest follow by last update.
    val activeProjects: List<ProjectRecord> get() {
        val active = projects.filterNot { it.archived }
        // With pinnedOrder [a, b], b is listed before a; ids whose project is archived or gone are
        // dropped by mapNotNull.
        val pinned = pinnedOrder.reversed().mapNotNull { id -> active.firstOrNull { it.id == id } }
        val rest = active.filterNot { it.id in pinnedOrder }.sortedByDescending { it.updatedAt }
        return pinned + rest
    }
    val archivedProjects: List<ProjectRecord> get() = projects.filter { it.archived }.sortedByDescending { it.updatedAt }

    init {
        try {
            val loaded = when {
                // readFully also recovers from a leftover backup, so a backup alone counts as an
                // existing index.
                index.baseFile.exists() || File(index.baseFile.path + ".bak").exists() -> {
                    val value = json.decodeFromString<ProjectIndex>(String(index.readFully(), Charsets.UTF_8))
                    // Any other version throws into the catch below and makes the store read-only.
                    require(value.version == 1)
                    value
                }
                // Without an index file, fall back to the lists kept in preferences.
                else -> ProjectIndex(
                    projects = prefs.getString("projects", null)?.let { json.decodeFromString(ListSerializer(ProjectRecord.serializer()), it) }.orEmpty(),
                    pins = prefs.getString("pinnedOrder", null)?.let { json.decodeFromString(ListSerializer(String.serializer()), it) }.orEmpty()
                )
            }
            // Rejects an index where an id appears twice in projects and trash combined; one id in
            // both gives 1 distinct id for 2 entries.
            require((loaded.projects + loaded.trash).map { it.id }.distinct().size == loaded.projects.size + loaded.trash.size)
            applyIndex(loaded)
        } catch (_: Exception) {
            // The index file is left untouched, and commit checks this flag before every write.
            readOnly.value = true
            errorMessage.value = "项目索引读取失败，原文件已保留。已阻止修改，请恢复索引后重新打开应用。"
        }
    }

    /**
     * toList copies the state lists, so a candidate index built from this doesn't change the live
     * lists before it is committed.
     */
    private fun snapshot() = ProjectIndex(projects = projects.toList(), trash = trashedProjects.toList(), pins = pinnedOrder.toList())
    private fun applyIndex(value: ProjectIndex) {
        projects.clear(); projects.addAll(value.projects)
        trashedProjects.clear(); trashedProjects.addAll(value.trash)
        pinnedOrder.clear(); pinnedOrder.addAll(value.pins)
    }

    /**
     * Encodes first, then writes, then calls finishWrite, and only then updates memory. A failure
     * at any step leaves both the file and the state lists as they were.
     */
    private fun commit(newValue: ProjectIndex): Boolean {
        if (readOnly.value) {
            errorMessage.value = "索引读取失败，无法修改；关闭提示不会解除保护。"
            return false
        }
        // Declared outside the try so the catch can call failWrite, and only if startWrite had
        // already returned a stream.
        var output: FileOutputStream? = null
        return try {
            val data = json.encodeToString(ProjectIndex.serializer(), newValue).toByteArray(Charsets.UTF_8)
            output = index.startWrite(); output.write(data); index.finishWrite(output); applyIndex(newValue); true
        } catch (_: Exception) {
            output?.let(index::failWrite)
            errorMessage.value = "保存失败，未更改项目。请检查存储空间后重试。"
            false
        }
    }

    fun project(id: String) = projects.firstOrNull { it.id == id }
    fun isPinned(id: String) = id in pinnedOrder

    fun createProject(name: String, projectNo: String, location: String, date: String, latitude: Double? = null, longitude: Double? = null, accuracy: Double? = null): String? {
        val item = ProjectRecord(name = name.trim(), projectNo = projectNo.trim(), location = location.trim(), date = date, latitude = latitude, longitude = longitude, locationAccuracy = accuracy)
        // A new project is pinned right away, so it shows at the top of activeProjects; null means
        // the commit was refused or failed.
        if (!commit(snapshot().copy(projects = projects + item, pins = pinnedOrder + item.id))) return null
        vocabulary.rememberProject(item)
        return item.id
    }
    fun updateProject(project: ProjectRecord): Boolean {
        if (project(project.id) == null) return false
        // Every caller of updateProject, including the photo methods, refreshes updatedAt through
        // this line.
        val updated = project.copy(updatedAt = nowMillis())
        if (!commit(snapshot().copy(projects = projects.map { if (it.id == updated.id) updated else it }))) return false
        vocabulary.rememberProject(updated)
        return true
    }
    fun deleteProject(id: String) {
        val item = project(id) ?: return
        // Moves the project to trash and unpins it; its files stay on disk until
        // permanentlyDeleteProject.
        commit(snapshot().copy(projects = projects.filterNot { it.id == id }, trash = trashedProjects + item, pins = pinnedOrder - id))
    }
    fun restoreProject(id: String) {
        val item = trashedProjects.firstOrNull { it.id == id } ?: return
        // Restoring doesn't pin the project again, and the stored archived flag is kept.
        commit(snapshot().copy(projects = projects + item, trash = trashedProjects.filterNot { it.id == id }))
    }
    fun permanentlyDeleteProject(id: String) {
        if (trashedProjects.none { it.id == id }) return
        // Files are deleted only after the trash entry is gone from the saved index, so a failed
        // commit leaves them in place.
        if (commit(snapshot().copy(trash = trashedProjects.filterNot { it.id == id }))) storage.deleteProject(id)
    }
    fun togglePinned(id: String) {
        commit(snapshot().copy(pins = if (id in pinnedOrder) pinnedOrder - id else pinnedOrder + id))
    }
    fun setArchived(archived: Boolean, projectID: String) {
        val item = project(projectID) ?: return
        // Archiving also unpins; unarchiving leaves the pin list unchanged.
        commit(snapshot().copy(projects = projects.map { if (it.id == item.id) item.copy(archived = archived, updatedAt = nowMillis()) else it }, pins = if (archived) pinnedOrder - item.id else pinnedOrder.toList()))
    }
    fun markExported(projectID: String) { project(projectID)?.let { updateProject(it.copy(exportedAt = nowMillis())) } }
    fun completeExportAndArchive(projectID: String) {
        val item = project(projectID) ?: return
        // Sets archived and exportedAt in a single commit, so neither change can be saved without
        // the other.
        commit(snapshot().copy(projects = projects.map { if (it.id == item.id) item.copy(archived = true, updatedAt = nowMillis(), exportedAt = nowMillis()) else it }, pins = pinnedOrder - item.id))
    }
    fun updateLayoutMode(mode: LayoutMode, id: String) { project(id)?.let { updateProject(it.copy(layoutMode = mode)) } }
    fun updatePortraitWarning(enabled: Boolean, id: String) { project(id)?.let { updateProject(it.copy(showPortraitWarning = enabled)) } }

    /**
     * Writes the image tiers, copies the voice file, saves the index, and only then deletes the
     * source recording. Any failure removes the files written under the new photo id.
     */
    fun addPhoto(projectID: String, bitmap: Bitmap, width: Double?, height: Double?, photoNo: Int, caption: String, captureOrientation: String, voiceRecordingFile: File? = null, voiceWaveform: List<Double> = emptyList(), rawTranscript: String? = null, llmSummary: String? = null, originalSource: File? = null): Boolean {
        if (readOnly.value) { errorMessage.value = "索引读取失败，禁止写入照片。"; return false }
        val item = project(projectID) ?: return false
        val photoId = newId(); var voiceFileName: String? = null
        try {
            val files = storage.writeAllTiers(bitmap, photoId, projectID, keepOriginals.value, originalSource)
            // A null copy result is turned into an exception so that the catch block cleans up the
            // image files.
            voiceFileName = voiceRecordingFile?.let { storage.copyVoiceRecording(it, photoId, projectID) ?: throw IllegalStateException("录音保存失败") }
            // Expiry is set only when an original was kept; with 7 days it is 604,800,000 ms after
            // now.
            val photo = PhotoRecord(id = photoId, originalFileName = files.first, compressedFileName = files.second, thumbnailFileName = files.third, width = width, height = height, photoNo = photoNo, caption = caption.trim(), order = item.photos.size, originalExpiryDate = files.first?.let { nowMillis() + originalRetentionDays.value.toLong() * 86_400_000 }, captureOrientation = captureOrientation, voiceRecordingFileName = voiceFileName, voiceWaveform = voiceWaveform, rawTranscript = rawTranscript, llmSummary = llmSummary)
            // Built from the project as read before the file writes, and normalizePhotos gives the
            // new photo its final order.
            if (!updateProject(item.copy(photos = normalizePhotos(item.photos + photo)))) throw IllegalStateException("索引保存失败")
            // The source recording is deleted only after the index commit, so it survives a failed
            // save.
            voiceRecordingFile?.delete()
            vocabulary.learnCaption(caption)
            return true
        } catch (_: Exception) {
            storage.deletePhotoFiles(photoId, projectID)
            voiceFileName?.let { storage.deleteAudio(it, projectID) }
            errorMessage.value = "照片或录音保存失败，请检查存储空间后重试。"
            return false
        }
    }
    fun updatePhoto(projectID: String, photoID: String, photoNo: Int, caption: String) {
        val item = project(projectID) ?: return
        val original = item.photos.firstOrNull { it.id == photoID } ?: return
        val photos = item.photos.map { if (it.id == photoID) it.copy(photoNo = photoNo, caption = caption.trim()) else it }
        if (updateProject(item.copy(photos = normalizePhotos(photos)))) {
            vocabulary.learnCaption(caption); vocabulary.learnCorrection(original.caption, caption)
        }
    }
    /**
     * Keeps what PhotoEditor's canvas shows: 1/scale of the image around its centre, moved against
     * the pan (offset in bitmap pixels). The crop replaces the compressed and thumbnail images, and
     * the original is dropped as deleteOriginals does, so the photo is the crop everywhere.
     */
    fun saveEdited(projectID: String, photo: PhotoRecord, no: String, caption: String, bitmap: Bitmap, scale: Float, offset: Offset) {
        // Like addPhoto: a read-only index must not get new image files under its names.
        if (readOnly.value) { errorMessage.value = "索引读取失败，禁止写入照片。"; return }
        val fileName = "${photo.id}.jpg"
        try {
            // Example: a 4000×3000 bitmap, scale 2 and offset (400, 0) gives w 2000, h 1500, x
            // 1000 − 200 = 800, y 750; the clamps keep the crop inside the bitmap.
            val w = (bitmap.width / scale).roundToInt().coerceIn(1, bitmap.width)
            val h = (bitmap.height / scale).roundToInt().coerceIn(1, bitmap.height)
            val x = ((bitmap.width - w) / 2f - offset.x / scale).roundToInt().coerceIn(0, bitmap.width - w)
            val y = ((bitmap.height - h) / 2f - offset.y / scale).roundToInt().coerceIn(0, bitmap.height - h)
            // When the crop covers the whole bitmap, createBitmap can return the source itself,
            // which is why the finally block recycles only a different object.
            val crop = Bitmap.createBitmap(bitmap, x, y, w, h)
            try {
                // Both tiers are written under the same name, photo id plus .jpg.
                storage.writeBitmap(crop, projectID, fileName, ImageTier.Compressed)
                storage.writeBitmap(crop, projectID, fileName, ImageTier.Thumbnail)
            } finally { if (crop !== bitmap) crop.recycle() }
        } catch (_: Exception) {
            errorMessage.value = "裁切保存失败，请检查存储空间后重试。"
            return
        }
        // The index changes only after both files are written.
        val item = project(projectID) ?: return
        val photos = item.photos.map { if (it.id == photo.id) it.copy(originalFileName = null, compressedFileName = fileName, thumbnailFileName = fileName, originalExpiryDate = null) else it }
        if (!updateProject(item.copy(photos = photos))) return
        // The original file is deleted only after the index no longer names it.
        photo.originalFileName?.let { storage.deleteImage(it, projectID, ImageTier.Original) }
        // A second commit applies the number and caption; an unparseable number keeps the old
        // photoNo.
        updatePhoto(projectID, photo.id, no.toIntOrNull() ?: photo.photoNo, caption)
    }
    fun deletePhotos(projectID: String, ids: Set<String>) {
        val item = project(projectID) ?: return
        // Commits first, then deletes the files using records from the project read before the
        // update.
        if (!updateProject(item.copy(photos = normalizePhotos(item.photos.filterNot { it.id in ids })))) return
        item.photos.filter { it.id in ids }.forEach { photo ->
            photo.originalFileName?.let { storage.deleteImage(it, projectID, ImageTier.Original) }
            storage.deleteImage(photo.compressedFileName, projectID, ImageTier.Compressed)
            storage.deleteImage(photo.thumbnailFileName, projectID, ImageTier.Thumbnail)
            photo.voiceRecordingFileName?.let { storage.deleteAudio(it, projectID) }
        }
    }
    fun deleteOriginals(projectID: String, includeCompressed: Boolean = false) {
        val item = project(projectID) ?: return
        // includeCompressed also clears compressedFileName to an empty string in the saved
        // records.
        val cleared = item.photos.map { it.copy(originalFileName = null, compressedFileName = if (includeCompressed) "" else it.compressedFileName, originalExpiryDate = null) }
        if (!updateProject(item.copy(photos = cleared))) return
        // Files are removed by project folder after the index commit, not photo by photo.
        if (includeCompressed) storage.deleteOriginalsAndCompressed(projectID) else storage.deleteOriginals(projectID)
    }
    fun deleteOriginalsAndCompressed(projectID: String) = deleteOriginals(projectID, includeCompressed = true)
    fun cleanupExpiredOriginals(): Int {
        var count = 0
        // Iterates over a copy because each updateProject replaces the projects list during the
        // loop.
        for (item in projects.toList()) {
            // Age is measured from createdAt with the current retention setting, not from
            // originalExpiryDate, so a new setting applies to existing photos.
            val expired = item.photos.filter { it.originalFileName != null && nowMillis() - it.createdAt > originalRetentionDays.value.toLong() * 86_400_000 }
            // Example: with 7 retention days, an original created 8 days ago is expired, one
            // created 6 days ago is not.
            val ids = expired.map { it.id }.toSet()
            if (ids.isEmpty()) continue
            val photos = item.photos.map { if (it.id in ids) it.copy(originalFileName = null, originalExpiryDate = null) else it }
            // If saving this project fails, its files are kept and counting moves on to the next
            // project.
            if (!updateProject(item.copy(photos = photos))) continue
            // The records come from before the update, so originalFileName is still set, as the
            // filter required.
            expired.forEach { storage.deleteImage(it.originalFileName!!, item.id, ImageTier.Original) }
            count += expired.size
        }
        return count
    }
    fun autoArchiveIdleProjects() {
        // A project with no photos is never auto-archived; each match is archived with its own
        // commit and is also unpinned.
        projects.toList().filter { !it.archived && it.photos.isNotEmpty() && nowMillis() - it.photos.maxOf { photo -> photo.createdAt } > 30 * 86_400_000L }.forEach { setArchived(true, it.id) }
    }
    fun thumbnail(photo: PhotoRecord, projectID: String): Bitmap? = storage.loadBitmap(photo.thumbnailFileName, projectID, ImageTier.Thumbnail)
    fun compressed(photo: PhotoRecord, projectID: String): Bitmap? = storage.loadBitmap(photo.compressedFileName, projectID, ImageTier.Compressed)
    fun storageUsage(): StorageUsage = storage.storageUsage()
    /**
     * SharedPreferences apply writes in the background, and the state value is updated right away.
     */
    fun setKeepOriginals(value: Boolean) { prefs.edit().putBoolean("keepOriginals", value).apply(); keepOriginals.value = value }
    /**
     * Values outside 1 to 365 throw IllegalArgumentException before anything is stored.
     */
    fun setRetentionDays(value: Int) { require(value in 1..365); prefs.edit().putInt("retentionDays", value).apply(); originalRetentionDays.value = value }
    fun setDarkMode(value: Boolean) { prefs.edit().putBoolean("darkMode", value).apply(); darkMode.value = value }

    /**
     * Sorts by photoNo and then by order, renumbers order from 0, and replaces a photoNo of 0 or
     * less with position + 1. Example: photoNo [3, 0, 3] with order [0, 1, 2] becomes photoNo [1,
     * 3, 3] with order [0, 1, 2]; duplicate numbers are kept.
     */
    private fun normalizePhotos(photos: List<PhotoRecord>): List<PhotoRecord> = photos
        .sortedWith(compareBy<PhotoRecord> { it.photoNo }.thenBy { it.order })
        .mapIndexed { index, photo -> photo.copy(photoNo = photo.photoNo.takeIf { it > 0 } ?: (index + 1), order = index) }
}
