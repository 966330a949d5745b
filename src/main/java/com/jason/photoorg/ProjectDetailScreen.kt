package com.jason.photoorg

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ProjectDetailScreen(store: PhotoOrgStore, projectID: String, open: (Screen) -> Unit) {
    val project = store.project(projectID) ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedIDs = remember { mutableStateOf(emptySet<String>()) }
    val photoMenu = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    val showExport = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<PhotoRecord?>(null) }
    val cropping = remember { mutableStateOf<PhotoRecord?>(null) }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) scope.launch { importPhotos(store, projectID, uris, context, importing) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp)) {
            TextButton(onClick = { open(Screen.Home) }) { Text("返回") }
            Text(project.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(top = 8.dp))
            ProjectDetailTopBarActions(project, importer, selectedIDs, photoMenu, store, projectID, importing, showExport)
        }
        if (selectedIDs.value.isEmpty()) {
            Button(onClick = { open(Screen.Camera) }, enabled = !project.archived, modifier = Modifier.padding(horizontal = 8.dp)) { Text("拍照") }
        } else {
            Button(onClick = { store.deletePhotos(projectID, selectedIDs.value); selectedIDs.value = emptySet() }, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("删除所选（${selectedIDs.value.size}）")
            }
        }
        LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.weight(1f)) {
            items(project.photos, key = { it.id }) { photo ->
                val toggle = { selectedIDs.value = if (photo.id in selectedIDs.value) selectedIDs.value - photo.id else selectedIDs.value + photo.id }
                val selected = photo.id in selectedIDs.value
                Column(Modifier.padding(4.dp)
                    // A 0.dp border still draws a hairline, so only a selected tile gets one.
                    .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary) else Modifier)
                    .combinedClickable(onLongClick = toggle, onClick = { if (selectedIDs.value.isEmpty()) editing.value = photo else toggle() })) {
                    // Keyed on the project's update time, so a new crop shows its new thumbnail.
                    val bitmap = remember(photo.id, project.updatedAt) { store.thumbnail(photo, projectID) }
                    DisposableEffect(bitmap) { BitmapRecycler(bitmap) }
                    bitmap?.let { Image(it.asImageBitmap(), "照片 ${photo.photoNo}", Modifier.fillMaxWidth().aspectRatio(1f), contentScale = ContentScale.Crop) }
                    Text("照片 ${photo.photoNo}", style = MaterialTheme.typography.labelLarge)
                    Text(photo.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    editing.value?.let { photo ->
        val no = remember(photo.id) { mutableStateOf(photo.photoNo.toString()) }
        val caption = remember(photo.id) { mutableStateOf(photo.caption) }
        val scale = remember(photo.id) { mutableStateOf(1f) }
        val offset = remember(photo.id) { mutableStateOf(Offset.Zero) }
        val bitmap = remember(photo.id) { store.compressed(photo, projectID) ?: store.thumbnail(photo, projectID) }
        DisposableEffect(bitmap) { BitmapRecycler(bitmap) }
        Dialog(onDismissRequest = { editing.value = null }) {
            Surface {
                Column {
                    // Above the editor's scrolling column, which takes the rest of the dialog's height.
                    TextButton(onClick = { editing.value = null; cropping.value = photo }) { Text("裁切") }
                    PhotoEditorContent(photo, bitmap, no, caption, scale, offset, store, projectID) { editing.value = null }
                }
            }
        }
    }
    cropping.value?.let { photo -> PhotoEditor(store, projectID, photo) { cropping.value = null } }
    if (showExport.value) ExportDialog(store, project) { showExport.value = false }
}
