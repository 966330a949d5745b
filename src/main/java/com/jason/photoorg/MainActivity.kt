package com.jason.photoorg

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf

/** The screens MainActivity switches between; project screens show the open project. */
enum class Screen { Home, Detail, Camera, Settings, Vocabulary, Trash }

class MainActivity : ComponentActivity() {
    lateinit var store: PhotoOrgStore
    private val screen = mutableStateOf(Screen.Home)
    private val projectID = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = PhotoOrgStore(applicationContext)
        store.cleanupExpiredOriginals()
        store.autoArchiveIdleProjects()
        val open = { next: Screen -> screen.value = next }
        setContent {
            MaterialTheme(colorScheme = if (store.darkMode.value) darkColorScheme() else lightColorScheme()) {
                Surface {
                    BackHandler(screen.value != Screen.Home) {
                        screen.value = if (screen.value == Screen.Camera) Screen.Detail else Screen.Home
                    }
                    when (screen.value) {
                        Screen.Home -> HomeScreen(store, open) { id -> projectID.value = id; open(Screen.Detail) }
                        Screen.Detail -> ProjectDetailScreen(store, projectID.value, open)
                        Screen.Camera -> CameraScreen(store, projectID.value) { open(Screen.Detail) }
                        Screen.Settings -> SettingsScreen(store, open)
                        Screen.Vocabulary -> VocabularyScreen(store.vocabulary) { open(Screen.Settings) }
                        Screen.Trash -> TrashScreen(store) { open(Screen.Home) }
                    }
                    store.errorMessage.value?.let { message ->
                        // Dismissing only clears the message; a read-only store stays read-only.
                        AlertDialog(
                            onDismissRequest = { store.errorMessage.value = null },
                            confirmButton = { TextButton(onClick = { store.errorMessage.value = null }) { Text("知道了") } },
                            text = { Text(message) },
                        )
                    }
                }
            }
        }
    }
}
