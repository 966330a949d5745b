/*
 * Renders a vocabulary panel as an item inside a lazy list. The user can pick a term type, enter a
 * term with aliases and add it to the store. The user can also paste text or import a file to
 * produce candidate terms. Every input and result lives in MutableState objects the caller passes
 * in, so the panel keeps no state of its own, and the caller sees the candidate list and selection
 * as soon as a button updates them. The library name is read from libraryState, which this panel
 * only reads and never edits.
 */
package com.jason.photoorg

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The importer launcher is only launched here. The Uri it returns goes to the callback its creator
 * registered.
 */
class VocabularyPanelItem(
    private val store: VocabularyStore,
    private val typeState: MutableState<String>,
    private val termState: MutableState<String>,
    private val aliasesState: MutableState<String>,
    private val libraryState: MutableState<String>,
    private val pastedState: MutableState<String>,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val candidatesState: MutableState<List<String>>,
    private val selectedState: MutableState<Set<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text("启用的场景词和自定义词用于辅助离线识别。")
        Row(verticalAlignment = Alignment.Top) {
            // Each button writes its fixed label into typeState, so the chosen type is simply the
            // last label clicked.
            listOf("人名", "地点", "机构", "建筑实体", "常用词").forEach { type ->
                TextButton(
                    onClick = { typeState.value = type },
                    contentPadding = PaddingValues(3.dp)
                ) {
                    // Marks the currently chosen type
                    Text(if (typeState.value == type) "✓$type" else type)
                }
            }
        }
        OutlinedTextField(
            value = termState.value,
            onValueChange = { termState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("词语") }
        )
        OutlinedTextField(
            value = aliasesState.value,
            onValueChange = { aliasesState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("别名（逗号分隔）") }
        )
        // Aliases are split on both the ASCII comma and the full-width comma, trimmed, and blank
        // entries dropped, so "a, b，,c" becomes [a, b, c]. After adding, only the term and alias
        // fields are cleared; the type and library stay for the next entry.
        TextButton(
            onClick = {
                store.add(
                    EntityTerm(
                        text = termState.value,
                        type = typeState.value,
                        library = libraryState.value,
                        aliases = aliasesState.value.split(',', '，').map { item -> item.trim() }.filter { item -> item.isNotBlank() }
                    )
                )
                termState.value = ""
                aliasesState.value = ""
            }
        ) { Text("添加词语") }
        OutlinedTextField(
            value = pastedState.value,
            onValueChange = { pastedState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("粘贴 TXT / CSV 内容") },
            maxLines = 5
        )
        Row(verticalAlignment = Alignment.Top) {
            // Opens the system document picker limited to text and CSV MIME types.
            TextButton(
                onClick = {
                    importer.launch(arrayOf("text/*", "application/csv"))
                }
            ) { Text("导入文件") }
            // Replaces any earlier candidates with those found in the pasted text and preselects
            // all of them, so an earlier selection never carries over.
            TextButton(
                onClick = {
                    candidatesState.value = store.candidates(pastedState.value)
                    selectedState.value = candidatesState.value.toSet()
                }
            ) { Text("识别候选词") }
        }
    }
}
