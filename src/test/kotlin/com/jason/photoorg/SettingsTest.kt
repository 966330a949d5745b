/*
 * Covers the settings screen on a tall 400×1400 dp display: dark mode, original-photo retention
 * with its 1–365 range, per-tier storage figures, cleanup of expired originals and the vocabulary
 * editor. UI actions are checked against store values and the bytes on disk. vocabularyRules tests
 * VocabularyStore directly: correction order, the contextual-string list and unreadable saved
 * data.
 */
package com.jason.photoorg

import android.content.Context
import androidx.compose.ui.test.isToggleable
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun retentionStorageAndCleanup() {
        val activity = launchMain()
        val store = activity.store
        val id = store.createProject("己楼", "", "", "2026-05-01")!!
        store.addPhoto(id, bitmap(400, 300), 400.0, 300.0, 1, "", "portrait")
        val project = store.project(id)!!
        // Backdating by 8 × 86,400,000 ms makes the photo eight days old: it is kept under 30-day
        // retention and becomes expired once the limit drops to 7.
        store.updateProject(project.copy(photos = project.photos.map { it.copy(createdAt = nowMillis() - 8 * 86_400_000L) }))
        compose.click("设置")
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(store.darkMode.value)
        // Clears the retention field, types the value and saves; invalid input must leave the
        // stored value unchanged.
        val days = { value: String -> compose.onNodeWithText("原图保留天数（1–365）").run { performTextClearance(); performTextInput(value) }; compose.click("保存") }
        days("30")
        assertEquals(30, store.originalRetentionDays.value)
        days("0")
        compose.onNodeWithText("保留天数须在 1 到 365 之间").assertExists()
        assertEquals(30, store.originalRetentionDays.value)
        val size = { tier: String -> File(store.storage.projectDirectory(id), tier).walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        val usage = store.storageUsage()
        // Each tier of the store's usage must equal the bytes found in the matching folder; no
        // recordings were made, so audio is 0.
        assertEquals(listOf(size("original"), size("compressed"), size("thumbnail"), 0L), listOf(usage.originals, usage.compressed, usage.thumbnails, usage.audio))
        // The total in bytes is divided by 1,048,576 and shown with two decimals, so 2,097,152
        // bytes would read 合计 2.00 MB.
        compose.onNodeWithText("合计 %.2f MB".format(usage.total / 1_048_576.0), substring = true).assertExists()
        days("7")
        compose.click("清理过期原图")
        // Only the one backdated photo is older than 7 days, so one original is cleaned and the
        // original folder ends at 0 bytes.
        compose.onNodeWithText("已清理 1 张过期原图").assertExists()
        assertEquals(0L, size("original"))
    }

    @Test
    fun vocabularyTermsCandidatesAndCorrections() {
        val vocabulary = launchMain().store.vocabulary
        compose.click("设置")
        compose.click("词库")
        compose.onAllNodesWithText("建筑设计", useUnmergedTree = true)[1].performClick()
        compose.onNodeWithText("词语").performTextInput("剪力墙")
        compose.onNodeWithText("别名（逗号分隔）").performTextInput("简历墙")
        compose.click("添加词语")
        // Right after 添加词语 the alias is not applied yet; only after the second switch is toggled
        // does 简历墙 become 剪力墙.
        assertEquals("简历墙开裂", vocabulary.correct("简历墙开裂"))
        compose.onAllNodes(isToggleable())[1].performClick()
        assertEquals("剪力墙开裂", vocabulary.correct("简历墙开裂"))

        compose.onNodeWithText("粘贴 TXT / CSV 内容").performTextInput("北立面3号楼裂缝")
        compose.click("识别候选词")
        compose.onAllNodes(isToggleable())[5].performClick()
        compose.click("添加所选词语")
        // Toggling the sixth switch selects 北立面 from the candidates, and it is appended after 剪力墙.
        assertEquals(listOf("剪力墙", "北立面"), vocabulary.data.value.terms.map { it.text })

        compose.onNodeWithText("误识别").performTextInput("梁低")
        compose.onNodeWithText("正确").performTextInput("梁底")
        compose.click("添加")
        assertEquals(mapOf("梁低" to "梁底"), vocabulary.data.value.corrections)
        compose.onAllNodesWithText("删除", useUnmergedTree = true).apply { get(fetchSemanticsNodes().lastIndex).performClick() }
        assertTrue(vocabulary.data.value.corrections.isEmpty())
    }

    @Test
    fun vocabularyRules() {
        val vocabulary = VocabularyStore(app)
        // User corrections over term aliases over bundled corrections ("消火拴" → "消火栓").
        vocabulary.add(EntityTerm("消防栓", aliases = listOf("消火拴")))
        assertEquals("消防栓", vocabulary.correct("消火拴"))
        vocabulary.addCorrection("消火拴", "消火栓箱")
        assertEquals("消火栓箱", vocabulary.correct("消火拴"))
        // Longest key first: the bundled "空谷" goes before the user's "谷".
        vocabulary.addCorrection("谷", "古")
        // "空谷" matches as a whole before "谷" alone, giving 空鼓 rather than 空古.
        assertEquals("空鼓", vocabulary.correct("空谷"))

        vocabulary.data.value = VocabularyData(terms = (1..600).map { EntityTerm("词$it") } +
            EntityTerm("关闭库的词", library = "fireSafety") + EntityTerm("高频词", frequency = 9))
        val strings = vocabulary.contextualStrings()
        // 602 terms are capped at 500 strings, the frequency-9 term comes first, and the
        // fireSafety term is left out.
        assertEquals(500, strings.size)
        assertEquals("高频词", strings.first())
        assertFalse("关闭库的词" in strings)

        // Unparseable saved data yields an error instead of an empty store, and a later add must
        // not overwrite the stored text.
        val prefs = app.getSharedPreferences("photo_org.vocabulary", Context.MODE_PRIVATE)
        prefs.edit().putString("data", "{bad").commit()
        val unreadable = VocabularyStore(app)
        assertNotNull(unreadable.error.value)
        unreadable.add(EntityTerm("新词"))
        assertEquals("{bad", prefs.getString("data", null))
    }
}
