/*
 * Builds the project detail top bar actions. When any photo is selected, only a select-all toggle
 * is shown. Otherwise the bar shows an overflow menu with layout, portrait-warning and deletion
 * options, an import button that launches the image-only picker, and an export button. All state
 * arrives as caller-owned MutableState, so these actions only flip values that the caller reads.
 */
package com.jason.photoorg

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ProjectDetailTopBarActions(
    project: ProjectRecord,
    importer: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    selectedIDs: MutableState<Set<String>>,
    photoMenu: MutableState<Boolean>,
    store: PhotoOrgStore,
    projectID: String,
    importing: MutableState<Boolean>,
    showExport: MutableState<Boolean>,
) {
    // Selection mode replaces the whole set of actions, so import, export and the menu are hidden
    // while any photo is selected.
    if (selectedIDs.value.isNotEmpty()) {
        TextButton(onClick = { selectAllPhotos(project, selectedIDs) }) { selectionLabel(project, selectedIDs) }
    } else {
        IconButton(onClick = { photoMenu.value = true }) {
            photoMenuIcon()
        }
        DropdownMenu(
            expanded = photoMenu.value,
            onDismissRequest = { photoMenu.value = false },
        ) {
            photoMenuItems(
                store = store,
                project = project,
                projectId = projectID,
                photoMenu = photoMenu,
            )
        }
        // The button is disabled while importing is true or the project is archived, so no second
        // pick can be launched from here during a running import.
        TextButton(
            onClick = {
                importer.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            },
            enabled = !importing.value && !project.archived,
        ) {
            importLabel(importing)
        }
        IconButton(onClick = { showExport.value = true }) {
            exportIcon()
        }
    }
}

/**
 * This toggles by comparing counts, not ids. With 3 of 5 selected, it selects all 5 ids. With 5 of
 * 5 selected, it clears the selection. The label in selectionLabel uses the same comparison, so
 * its wording matches what a click will do.
 */
private fun selectAllPhotos(
    project: ProjectRecord,
    selectedIDs: MutableState<Set<String>>,
) {
    selectedIDs.value = if (selectedIDs.value.size == project.photos.size) {
        emptySet()
    } else {
        project.photos.map { it.id }.toSet()
    }
}

@Composable
internal fun selectionLabel(project: ProjectRecord, selectedIDs: MutableState<Set<String>>) {
    // The count reads as selected over total, for example 2/5. Equal counts switch the label to
    // the deselect wording.
    val count = "${selectedIDs.value.size}/${project.photos.size}"
    Text(if (selectedIDs.value.size == project.photos.size) "取消全选（$count）" else "全选（$count）")
}

@Composable
internal fun photoMenuIcon() = Icon(Icons.Default.MoreVert, contentDescription = "更多")

@Composable
internal fun exportIcon() = Icon(Icons.Default.Share, contentDescription = "导出")

@Composable
internal fun photoMenuItems(
    store: PhotoOrgStore,
    project: ProjectRecord,
    projectId: String,
    photoMenu: MutableState<Boolean>,
) {
    // The current layout mode gets a check-mark prefix. Each item calls the store and then closes
    // the menu.
    mapOf(LayoutMode.Single to "每页一张", LayoutMode.Double to "每页两张").forEach { (mode, label) ->
        DropdownMenuItem(
            text = { Text(if (project.layoutMode == mode) "✓$label" else label) },
            onClick = { store.updateLayoutMode(mode, projectId); photoMenu.value = false },
        )
    }
    // The label names the action a click performs, which is the opposite of the current setting.
    DropdownMenuItem(
        text = { Text(if (project.showPortraitWarning) "关闭竖拍提醒" else "开启竖拍提醒") },
        onClick = { store.updatePortraitWarning(!project.showPortraitWarning, projectId); photoMenu.value = false },
    )
    // Both deletion entries pass only the project id, so they act on the whole project rather than
    // on any selection.
    DropdownMenuItem(
        text = { Text("删除原图") },
        onClick = { store.deleteOriginals(projectId); photoMenu.value = false },
    )
    DropdownMenuItem(
        text = { Text("删除原图和压缩图") },
        onClick = { store.deleteOriginalsAndCompressed(projectId); photoMenu.value = false },
    )
}
