package com.jason.photoorg

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

@Composable
fun HomeScreen(store: PhotoOrgStore, open: (Screen) -> Unit, openProject: (String) -> Unit) {
    val tab = remember { mutableStateOf(Tab.Active) }
    // null: no dialog; a blank record: create; a project: edit it.
    val editing = remember { mutableStateOf<ProjectRecord?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp)) {
            Text("现场照片", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).padding(top = 8.dp))
            TextButton(onClick = { open(Screen.Trash) }) { Text("回收站") }
            TextButton(onClick = { open(Screen.Settings) }) { Text("设置") }
        }
        PrimaryTabRow(selectedTabIndex = tab.value.ordinal) {
            Tab.entries.forEach { item ->
                Tab(selected = tab.value == item, onClick = { tab.value = item }, text = { Text(if (item == Tab.Active) "进行中" else "已归档") })
            }
        }
        Button(onClick = { editing.value = ProjectRecord(id = "", name = "", date = defaultDate()) }, modifier = Modifier.padding(8.dp)) { Text("新建项目") }
        LazyColumn(Modifier.weight(1f)) {
            items(if (tab.value == Tab.Active) store.activeProjects else store.archivedProjects, key = { it.id }) { project ->
                Column(Modifier.fillMaxWidth().clickable { openProject(project.id) }.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    ProjectSummary(project)
                    Row {
                        if (!project.archived) {
                            TextButton(onClick = { store.togglePinned(project.id) }) { Text(if (store.isPinned(project.id)) "取消置顶" else "置顶") }
                        }
                        TextButton(onClick = { store.setArchived(!project.archived, project.id) }) { Text(if (project.archived) "取消归档" else "归档") }
                        TextButton(onClick = { editing.value = project }) { Text("编辑") }
                        TextButton(onClick = { store.deleteProject(project.id) }) { Text("删除") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
    editing.value?.let { project ->
        ProjectDialog(store, project, onDone = { editing.value = null }, openProject = openProject)
    }
}

@Composable
private fun ProjectSummary(project: ProjectRecord) {
    Text(project.name, style = MaterialTheme.typography.titleMedium)
    Text("编号 ${project.projectNo}　${project.location}　${project.date}　${project.photos.size} 张")
    if (project.latitude != null && project.longitude != null) {
        Text(coordinates(project.latitude, project.longitude, project.locationAccuracy))
    }
}

private fun coordinates(latitude: Double, longitude: Double, accuracy: Double?) = "坐标 %.5f, %.5f（±%.0f 米）".format(latitude, longitude, accuracy ?: 0.0)

@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context) = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { manager ->
    manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
}

@Composable
private fun ProjectDialog(store: PhotoOrgStore, project: ProjectRecord, onDone: () -> Unit, openProject: (String) -> Unit) {
    val context = LocalContext.current
    val name = remember { mutableStateOf(project.name) }
    val projectNo = remember { mutableStateOf(project.projectNo) }
    val location = remember { mutableStateOf(project.location) }
    val date = remember { mutableStateOf(project.date) }
    val place = remember { mutableStateOf(Triple(project.latitude, project.longitude, project.locationAccuracy)) }
    val readLocation = {
        lastKnownLocation(context)?.let { place.value = Triple(it.latitude, it.longitude, it.accuracy.toDouble()) }
            ?: run { store.errorMessage.value = "无法获取当前位置。" }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) readLocation() }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(if (project.id.isEmpty()) "新建项目" else "编辑项目") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("项目名称") })
                OutlinedTextField(projectNo.value, { projectNo.value = it }, label = { Text("项目编号") })
                OutlinedTextField(location.value, { location.value = it }, label = { Text("地点") })
                OutlinedTextField(date.value, { date.value = it }, label = { Text("日期") })
                TextButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) readLocation()
                    else permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }) { Text("使用当前位置") }
                place.value.let { (latitude, longitude, accuracy) ->
                    if (latitude != null && longitude != null) Text(coordinates(latitude, longitude, accuracy))
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val (latitude, longitude, accuracy) = place.value
                if (project.id.isEmpty()) {
                    store.createProject(name.value, projectNo.value, location.value, date.value, latitude, longitude, accuracy)?.let { id -> onDone(); openProject(id) }
                } else if (store.updateProject(project.copy(name = name.value.trim(), projectNo = projectNo.value.trim(), location = location.value.trim(), date = date.value,
                        latitude = latitude, longitude = longitude, locationAccuracy = accuracy))) {
                    onDone()
                }
            }, enabled = name.value.isNotBlank()) { Text(if (project.id.isEmpty()) "创建" else "保存") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("取消") } },
    )
}

@Composable
fun TrashScreen(store: PhotoOrgStore, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp)) {
            TextButton(onClick = onBack) { Text("返回") }
            Text("回收站", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 8.dp))
        }
        if (store.trashedProjects.isEmpty()) Text("回收站是空的。", Modifier.padding(12.dp))
        LazyColumn {
            items(store.trashedProjects.toList(), key = { it.id }) { project ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                    ProjectSummary(project)
                    Row {
                        TextButton(onClick = { store.restoreProject(project.id) }) { Text("恢复") }
                        TextButton(onClick = { store.permanentlyDeleteProject(project.id) }) { Text("彻底删除") }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}
