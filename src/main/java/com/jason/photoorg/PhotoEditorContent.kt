/*
 * Renders an editor for one photo record: a zoomable, pannable preview, fields for the photo
 * number and caption, an optional raw transcript with a re-correct action, optional audio
 * playback, and cancel and save buttons. Every editable value is a MutableState that the caller
 * passes in, so edits, zoom and pan persist across recomposition and the caller can read or reset
 * them. Saving goes through the store, and the editor closes only if the store shows no error
 * afterwards.
 */
package com.jason.photoorg

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PhotoEditorContent(
    photo: PhotoRecord,
    bitmap: Bitmap?,
    no: MutableState<String>,
    caption: MutableState<String>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
    store: PhotoOrgStore,
    projectID: String,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "照片 ${photo.photoNo}", style = MaterialTheme.typography.titleLarge)

        if (bitmap != null) {
            // Setting clip to true keeps the scaled or shifted image inside this 300 dp box
            // instead of drawing over the fields below it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .graphicsLayer { clip = true }
                    .pointerInput(Unit) {
                        // Zoom factors multiply into the stored scale, so gestures compound: a
                        // scale of 2 followed by a pinch of 1.5 gives 3. Pan deltas in pixels add
                        // to the offset.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale.value = scale.value * zoom
                            offset.value = offset.value + pan
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "照片预览",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The transform is applied only at draw time, so the image's layout
                            // size stays the box size whatever the zoom.
                            scaleX = scale.value
                            scaleY = scale.value
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                )
            }
        }

        // Restores the identity transform, with scale 1 and no offset.
        TextButton(
            onClick = {
                scale.value = 1f
                offset.value = Offset.Zero
            },
            content = { Text("复位") },
        )

        // Drops every non-digit character, so typing "1a2" stores "12".
        OutlinedTextField(
            value = no.value,
            onValueChange = { no.value = it.filter { ch -> ch.isDigit() } },
            label = { Text("照片编号") },
        )
        OutlinedTextField(
            value = caption.value,
            onValueChange = { caption.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("说明文字") },
            minLines = 3,
        )

        // Shown only when a raw transcript exists. The button overwrites the caption with the
        // vocabulary-corrected transcript, which replaces any manual edits.
        photo.rawTranscript?.let { raw ->
            Text("原始转写：$raw")
            TextButton(
                onClick = { caption.value = store.vocabulary.correct(raw) },
                content = { Text("重新校正") },
            )
        }

        // The audio file is resolved by name inside this project's audio directory and is passed
        // along with the stored waveform.
        photo.voiceRecordingFileName?.let { fileName ->
            AudioPlayback(
                file = File(store.storage.audioDirectory(projectID), fileName),
                waveform = photo.voiceWaveform,
            )
        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onDismiss,
                content = { Text("取消") },
            )
            // Save is enabled only when the number parses to a positive integer. An empty field or
            // "0" falls back to 0 and disables the button, so toInt on click receives a positive
            // value.
            Button(
                onClick = {
                    store.updatePhoto(
                        projectID = projectID,
                        photoID = photo.id,
                        photoNo = no.value.toInt(),
                        caption = caption.value,
                    )
                    if (store.errorMessage.value == null) {
                        // The store's error message is checked right after updatePhoto returns. If
                        // it is set, the editor stays open with the user's input intact.
                        onDismiss()
                    }
                },
                enabled = (no.value.toIntOrNull() ?: 0) > 0,
                content = { Text("保存") },
            )
        }
    }
}
