package com.jason.photoorg

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
private fun TitleRow(title: String, onBack: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    TextButton(onClick = onBack) { Text("返回") }
    Text(title, style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, Modifier.weight(1f))
    Switch(checked = checked, onCheckedChange = onChange)
}

@Composable
fun SettingsScreen(store: PhotoOrgStore, open: (Screen) -> Unit) {
    val days = remember { mutableStateOf(store.originalRetentionDays.value.toString()) }
    val message = remember { mutableStateOf<String?>(null) }
    val usage = remember { mutableStateOf(store.storageUsage()) }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        TitleRow("设置") { open(Screen.Home) }
        SwitchRow("深色模式", store.darkMode.value, store::setDarkMode)
        SwitchRow("保留原图", store.keepOriginals.value, store::setKeepOriginals)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(days.value, { days.value = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("原图保留天数（1–365）") })
            TextButton(onClick = {
                try {
                    store.setRetentionDays(days.value.toIntOrNull() ?: 0)
                    message.value = "原图保留 ${store.originalRetentionDays.value} 天"
                } catch (_: IllegalArgumentException) {
                    days.value = store.originalRetentionDays.value.toString()
                    message.value = "保留天数须在 1 到 365 之间"
                }
            }) { Text("保存") }
        }
        val mb = { bytes: Long -> "%.2f MB".format(bytes / 1_048_576.0) }
        usage.value.let {
            Text("原图 ${mb(it.originals)}　压缩图 ${mb(it.compressed)}　缩略图 ${mb(it.thumbnails)}")
            Text("录音 ${mb(it.audio)}　合计 ${mb(it.total)}")
        }
        Button(onClick = {
            message.value = "已清理 ${store.cleanupExpiredOriginals()} 张过期原图"
            usage.value = store.storageUsage()
        }) { Text("清理过期原图") }
        TextButton(onClick = { open(Screen.Vocabulary) }) { Text("词库") }
        message.value?.let { Text(it) }
    }
}

@Composable
fun VocabularyScreen(vocabulary: VocabularyStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val type = remember { mutableStateOf("建筑实体") }
    val term = remember { mutableStateOf("") }
    val aliases = remember { mutableStateOf("") }
    val library = remember { mutableStateOf("buildingInspection") }
    val pasted = remember { mutableStateOf("") }
    val candidates = remember { mutableStateOf(emptyList<String>()) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val wrong = remember { mutableStateOf("") }
    val right = remember { mutableStateOf("") }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { pasted.value = context.contentResolver.openInputStream(it)?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty() }
    }
    val panel = VocabularyPanelItem(vocabulary, type, term, aliases, library, pasted, importer, candidates, selected)
    val data = vocabulary.data.value
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        item {
            TitleRow("词库", onBack)
            vocabulary.error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            vocabulary.libraryNames.forEach { (id, name) -> SwitchRow(name, id in data.enabled) { vocabulary.toggleLibrary(id) } }
            Row {
                vocabulary.libraryNames.forEach { (id, name) ->
                    TextButton(onClick = { library.value = id }) { Text(if (library.value == id) "✓$name" else name) }
                }
            }
        }
        item { with(panel) { Content() } }
        items(candidates.value) { word ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(word in selected.value, { selected.value = if (it) selected.value + word else selected.value - word })
                Text(word)
            }
        }
        if (candidates.value.isNotEmpty()) item {
            Button(onClick = {
                selected.value.forEach { vocabulary.add(EntityTerm(it, library = library.value, source = "导入")) }
                candidates.value = emptyList(); selected.value = emptySet()
            }) { Text("添加所选词语") }
        }
        items(data.terms) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.text}（${item.type}，${vocabulary.libraryNames[item.library] ?: item.library}）" +
                    if (item.aliases.isEmpty()) "" else " 别名：${item.aliases.joinToString("、")}", Modifier.weight(1f))
                TextButton(onClick = { vocabulary.remove(item) }) { Text("删除") }
            }
        }
        item {
            Text("纠错规则", style = MaterialTheme.typography.titleMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(wrong.value, { wrong.value = it }, Modifier.weight(1f), label = { Text("误识别") })
                OutlinedTextField(right.value, { right.value = it }, Modifier.weight(1f), label = { Text("正确") })
                TextButton(onClick = { vocabulary.addCorrection(wrong.value, right.value); wrong.value = ""; right.value = "" }) { Text("添加") }
            }
        }
        items(data.corrections.entries.toList()) { (from, to) ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("$from → $to", Modifier.weight(1f))
                TextButton(onClick = { vocabulary.removeCorrection(from) }) { Text("删除") }
            }
        }
    }
}
