/*
 * Provides two Compose pieces of the photo detail screen: an audio row that draws a waveform and
 * drives a MediaPlayer, and a full-screen dialog for zooming, panning, renumbering and captioning
 * a photo. AudioPlayback prepares one MediaPlayer per file inside a DisposableEffect, polls its
 * position from a coroutine while playing, and lets the slider seek it. PhotoEditor loads a bitmap
 * from the store and draws it with the scale and pan that detectPhotoEditorGestures writes into
 * shared MutableState. On save it converts the pan to bitmap pixels and passes everything to
 * saveEdited.
 */
package com.jason.photoorg

import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
fun AudioPlayback(file: File, waveform: List<Double>) {
    // Every piece of state is keyed on file, so switching recordings resets the player, progress
    // and error together.
    var player by remember(file) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(file) { mutableStateOf(false) }
    var position by remember(file) { mutableStateOf(0f) }
    var duration by remember(file) { mutableStateOf(1f) }
    var error by remember(file) { mutableStateOf<String?>(null) }
    // The effect reruns when file changes; the result it returns is disposed then and when the
    // composable leaves the screen.
    DisposableEffect(file) {
        val next = MediaPlayer()
        try {
            next.setDataSource(file.path)
            next.prepare()
            // MediaPlayer reports -1 when the length is unknown; the floor of 1 ms keeps the
            // slider range 0f..duration non-empty.
            duration = next.duration.toFloat().coerceAtLeast(1f)
            // The player is published only after prepare succeeds, so on failure it stays null and
            // the play button stays disabled.
            player = next
            next.setOnCompletionListener {
                playing = false
                // Parking the position at the end makes the next press of play seek back to 0
                // before starting.
                position = duration
            }
        } catch (_: Throwable) {
            error = "录音无法读取"
        }
        MediaPlayerReleaser(next)
    }
    // Restarts whenever playing flips; while true it copies the player's position in milliseconds
    // every 100 ms, and setting playing to false ends the loop.
    LaunchedEffect(playing) {
        while (playing) {
            position = player?.currentPosition?.toFloat() ?: 0f
            delay(100)
        }
    }
    Column {
        Canvas(Modifier.fillMaxWidth().height(32.dp)) {
            // Thin the waveform out to at most 120 bars
            val samples = waveform.filterIndexed { index, _ -> index % max(1, (waveform.size + 119) / 120) == 0 }.take(120)
            // The step rounds up, so the bars span the whole recording: with 1000 samples it is 9,
            // which keeps 112 bars; with 200 samples it is 2, which keeps 100.
            samples.forEachIndexed { index, value ->
                val x = size.width * index / max(1, samples.size)
                // The 0.03 floor keeps silent samples visible as a short tick; values above 1 are
                // capped at the full 32 dp height.
                val h = value.toFloat().coerceIn(0.03f, 1f) * size.height
                drawLine(Color(0xFF607D8B), Offset(x, size.height / 2 - h / 2), Offset(x, size.height / 2 + h / 2), 2f)
            }
        }
        Row {
            TextButton(
                onClick = {
                    val p = player ?: return@TextButton
                    if (playing) p.pause() else {
                        // Only after playback has reached the end does play restart from the
                        // beginning; otherwise it resumes where it paused.
                        if (position >= duration) p.seekTo(0)
                        p.start()
                    }
                    playing = !playing
                },
                enabled = player != null && error == null
            ) { Text(if (playing) "暂停" else "回听") }
            // The value is clamped into the range because the polled position can differ from the
            // prepared duration; each drag step seeks the player straight away.
            Slider(value = position.coerceIn(0f, duration), onValueChange = { position = it; player?.seekTo(it.toInt()) }, valueRange = 0f..duration, modifier = Modifier.weight(1f))
            // Milliseconds are truncated to whole seconds, so 12,999 ms shows as 12.
            Text("${(position / 1000).toInt()}秒", modifier = Modifier.padding(top = 16.dp))
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun PhotoEditor(store: PhotoOrgStore, projectID: String, photo: PhotoRecord, onDismiss: () -> Unit) {
    var no by remember(photo.id) { mutableStateOf(photo.photoNo.toString()) }
    var caption by remember(photo.id) { mutableStateOf(photo.caption) }
    val scaleState = remember { mutableStateOf(1f) }
    val offsetState = remember { mutableStateOf(Offset.Zero) }
    val scale by scaleState
    val offset by offsetState
    // The pan is in canvas pixels; saveEdited takes it in bitmap pixels.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Uses the compressed image when the store has one and falls back to the thumbnail; if both
    // are null nothing is drawn and saving does nothing.
    val bitmap = remember(photo.id) { store.compressed(photo, projectID) ?: store.thumbnail(photo, projectID) }
    // Disposed when the bitmap changes or the dialog leaves composition.
    DisposableEffect(bitmap) {
        BitmapRecycler(bitmap)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.95f)) {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "关闭") }
                    Text("裁切编辑", fontWeight = FontWeight.Bold)
                    Row {
                        Button(onClick = {
                            bitmap?.let {
                                // The pan is scaled by the bitmap-to-canvas ratio on each axis:
                                // with a 1080 px wide canvas and a 2160 px wide bitmap, a 100 px
                                // drag becomes 200. The dialog closes only after the save call
                                // returns.
                                store.saveEdited(projectID, photo, no, caption, it, scale, Offset(offset.x * it.width / canvasSize.width, offset.y * it.height / canvasSize.height))
                                onDismiss()
                            }
                        }) { Text("保留") }
                        TextButton(onClick = onDismiss) { Text("取消") }
                    }
                }
                Canvas(Modifier.weight(1f).fillMaxWidth().clipToBounds().onSizeChanged { canvasSize = it }.background(Color.Black).pointerInput(Unit) { detectPhotoEditorGestures(scaleState, offsetState) }) {
                    bitmap?.let {
                        // The bitmap is stretched to the canvas size times scale, whatever its own
                        // aspect ratio: a 1000×800 canvas at scale 1.5 gives 1500×1200.
                        val dstSize = IntSize((size.width * scale).toInt(), (size.height * scale).toInt())
                        drawImage(
                            image = it.asImageBitmap(),
                            srcOffset = IntOffset.Zero,
                            srcSize = IntSize(it.width, it.height),
                            dstOffset = IntOffset((offset.x - dstSize.width / 2 + size.width / 2).toInt(), (offset.y - dstSize.height / 2 + size.height / 2).toInt()),
                            dstSize = dstSize
                        )
                    }
                    // The yellow frame sits 18 px inside each edge and does not move with scale or
                    // pan.
                    drawRect(Color.Yellow, Offset(18f, 18f), Size(size.width - 36f, size.height - 36f), style = Stroke(3f))
                }
                Column(Modifier.padding(16.dp)) {
                    // Non-digits are dropped as typed, so pasting "12a3" gives "123"; the field
                    // can still be left empty.
                    OutlinedTextField(no, { no = it.filter(Char::isDigit) }, label = { Text("编号") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(caption, { caption = it }, label = { Text("说明") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                    Text("双指缩放，单指拖动；截图无效，EXIF不随磁盘文件输出。")
                }
            }
        }
    }
}
