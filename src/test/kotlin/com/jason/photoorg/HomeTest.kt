/*
 * Exercises the home screen through Compose semantics: creating a project with the device
 * location, editing it, pinning and archiving, and moving a project through the trash. Each test
 * checks both the UI and the store, and where it matters the index file or the project folder on
 * disk. A change that only updated memory or only the screen would fail. Row order is compared by
 * the top edge of each name's bounds.
 */
package com.jason.photoorg

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Uses the unmerged tree so the name text is found inside its row; a smaller top means the row
     * sits higher.
     */
    private fun top(text: String) = compose.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createWithLocationThenEdit() {
        // The granted permission and this last known GPS fix are what 使用当前位置 is expected to store
        // on the new project.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.4; accuracy = 8f })
        val activity = launchMain()
        compose.click("新建项目")
        // The create button stays disabled until a name is typed.
        compose.onNodeWithText("创建").assertIsNotEnabled()
        compose.onNodeWithText("项目名称").performTextInput("二号楼")
        compose.onNodeWithText("项目编号").performTextInput("P-2")
        compose.click("使用当前位置")
        compose.click("创建")
        val project = activity.store.projects.single()
        // Accuracy 8f widens to exactly 8.0, so Double equality holds.
        assertEquals(Triple(39.9, 116.4, 8.0), Triple(project.latitude, project.longitude, project.locationAccuracy))
        assertEquals(defaultDate(), project.date)
        assertTrue(indexFile.readText().contains("\"latitude\":39.9"))
        compose.click("返回")
        // The detail line prints 39.9 with five decimals as 39.90000 and the accuracy 8 as ±8 米.
        compose.onNodeWithText("坐标 39.90000, 116.40000（±8 米）").assertIsDisplayed()
        compose.click("编辑")
        compose.onNodeWithText("项目名称").performTextClearance()
        compose.onNodeWithText("项目名称").performTextInput("二号楼北")
        compose.click("保存")
        assertEquals("二号楼北", activity.store.project(project.id)!!.name)
    }

    @Test
    fun pinThenArchive() {
        val activity = launchMain()
        val older = activity.store.createProject("甲楼", "", "", "2026-01-01")!!
        activity.store.createProject("乙楼", "", "", "2026-01-02")
        compose.waitForIdle()
        // Before any pin change, 乙楼 (created second, dated a day later) is listed above 甲楼.
        assertTrue(top("乙楼") < top("甲楼"))
        compose.onAllNodesWithText("取消置顶", useUnmergedTree = true)[1].performClick()
        compose.click("置顶")
        assertTrue(top("甲楼") < top("乙楼"))
        // Index 0 is the top row, now 甲楼; afterwards the 已归档 view must list only it, and its pin
        // must be cleared.
        compose.onAllNodesWithText("归档", useUnmergedTree = true)[0].performClick()
        compose.click("已归档")
        compose.onNodeWithText("甲楼", useUnmergedTree = true).assertIsDisplayed()
        compose.onNodeWithText("乙楼", useUnmergedTree = true).assertDoesNotExist()
        assertTrue(activity.store.project(older)!!.archived)
        assertFalse(activity.store.isPinned(older))
    }

    @Test
    fun trashRestoreAndDeleteForGood() {
        val activity = launchMain()
        val id = activity.store.createProject("丙楼", "", "", "2026-01-03")!!
        val folder = activity.store.storage.projectDirectory(id)
        // A file in the thumbnail tier makes the project folder non-empty, so permanent deletion
        // has to remove a whole tree, not an empty directory.
        File(activity.store.storage.tierDirectory(id, ImageTier.Thumbnail), "p.jpg").writeBytes(ByteArray(10))
        compose.click("删除")
        compose.click("回收站")
        compose.click("恢复")
        assertEquals(id, activity.store.projects.single().id)
        compose.click("返回")
        compose.click("删除")
        compose.click("回收站")
        compose.click("彻底删除")
        compose.onNodeWithText("回收站是空的。").assertIsDisplayed()
        assertFalse(indexFile.readText().contains(id))
        assertFalse(folder.exists())
    }
}
