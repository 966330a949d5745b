/*
 * Starts MainActivity over an index file written beforehand. A valid index must list the pinned
 * project above a newer unpinned one. An unparseable one must show the read-failure dialog and
 * leave the store read-only, with the bad file kept exactly as written.
 */
package com.jason.photoorg

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun homeListsProjectsPinnedFirst() {
        val old = ProjectRecord(id = "a", name = "老项目", date = "2026-01-01", updatedAt = 1)
        val new = ProjectRecord(id = "b", name = "新项目", date = "2026-02-01", updatedAt = 2)
        indexFile.writeText(kotlinx.serialization.json.Json.encodeToString(ProjectIndex.serializer(), ProjectIndex(projects = listOf(old, new), pins = listOf("a"))))
        launchMain()
        val top = { name: String -> compose.onNodeWithText(name).assertIsDisplayed().fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("老项目") < top("新项目"))
    }

    @Test
    fun unreadableIndexShowsReadOnlyAndRefusesChanges() {
        indexFile.writeText("{not json")
        val activity = launchMain()
        compose.onNodeWithText("项目索引读取失败", substring = true).assertIsDisplayed()
        compose.click("知道了")
        // createProject returns null instead of writing, so the bad index is never replaced.
        assertNull(activity.store.createProject("新", "", "", "2026-01-01"))
        assertEquals("{not json", indexFile.readText())
    }
}
