/*
 * Keeps a speech vocabulary of user terms, corrections and enabled libraries in shared
 * preferences, merged with bundled JSON assets, and exposes it as Compose state. Every mutation
 * builds a new VocabularyData copy and passes it to save, which writes first and publishes only on
 * success. A failed parse at startup turns all saves into no-ops. correct rewrites recognized text
 * and contextualStrings builds a hint list. learnCaption and learnCorrection grow the vocabulary
 * from captions and from user edits, the latter via the diff in inferredCorrections.
 */
package com.jason.photoorg

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class VocabularyStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("photo_org.vocabulary", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Read once at construction; opening a missing asset throws, so the constructor fails.
     */
    val assets = json.decodeFromString<VocabularyAssets>(
        context.assets.open("speech-vocabulary.json").bufferedReader().use { it.readText() }
    )
    val data: MutableState<VocabularyData> = mutableStateOf(VocabularyData())

    // Set when stored data cannot be parsed, so that saving never overwrites it.
    private var readOnly = false
    val error = mutableStateOf<String?>(null)

    init {
        try {
            // A missing key keeps the default value; only a decode failure blocks saving.
            prefs.getString("data", null)?.let { data.value = json.decodeFromString(it) }
        } catch (_: Exception) {
            readOnly = true
            error.value = "词库读取失败，已保留原数据并阻止覆盖。"
        }
    }

    val libraryNames = linkedMapOf(
        "buildingInspection" to "建筑检测",
        "buildingDesign" to "建筑设计",
        "buildingMonitoring" to "建筑监测",
        "fireSafety" to "消防排查"
    )

    private fun save(next: VocabularyData) {
        if (readOnly) return
        // commit writes synchronously and reports failure, so state changes only after the data is
        // on disk.
        if (prefs.edit().putString("data", json.encodeToString(next)).commit()) {
            data.value = next
        } else {
            error.value = "词库保存失败，请检查存储空间。"
        }
    }

    fun toggleLibrary(id: String) = save(data.value.copy(
        enabled = if (id in data.value.enabled) data.value.enabled - id else data.value.enabled + id
    ))

    fun add(term: EntityTerm) {
        val text = term.text.trim()
        if (text.isBlank() || text.length > 64) return
        // The same text in the same library is merged: adding "东立面" twice leaves one entry with
        // frequency 2, moved to the list end.
        val old = data.value.terms.firstOrNull { it.text == text && it.library == term.library }
        val next = term.copy(text = text, frequency = (old?.frequency ?: 0) + 1)
        save(data.value.copy(terms = data.value.terms.filterNot { it.text == text && it.library == term.library } + next))
    }

    fun remove(term: EntityTerm) = save(data.value.copy(terms = data.value.terms - term))

    fun addCorrection(wrong: String, right: String) {
        if (wrong.isBlank() || right.isBlank() || wrong == right) return
        // Only the trimmed pair is stored; a later correction with the same key replaces the
        // earlier one.
        save(data.value.copy(corrections = data.value.corrections + (wrong.trim() to right.trim())))
    }

    fun removeCorrection(wrong: String) = save(data.value.copy(corrections = data.value.corrections - wrong))

    fun correct(text: String): String {
        val terms = data.value.terms.filter { it.library in data.value.enabled }
        val termAliases = terms.flatMap { term -> term.aliases.map { it to term.text } }.toMap()
        // On duplicate keys later maps win, so user corrections override aliases, which override
        // bundled corrections; aliases come only from enabled libraries.
        val maps = assets.corrections + termAliases + data.value.corrections
        // Longest keys are replaced first so shorter keys don't break them up.
        return CaptionNormalizer.normalize(
            maps.entries.sortedByDescending { it.key.length }
                .fold(text) { acc, item -> acc.replace(item.key, item.value) }
        )
    }

    /**
     * Earlier groups take priority: duplicates keep their first position and the list is cut at
     * 500.
     */
    fun contextualStrings(): ArrayList<String> = ArrayList(
        (
            data.value.terms.filter { it.library in data.value.enabled }
                .sortedByDescending { it.frequency }
                .flatMap { listOf(it.text) + it.aliases } +
                data.value.corrections.values +
                assets.contextual +
                data.value.enabled.flatMap { assets.libraries[it] ?: emptyList() }
            ).distinct().take(500)
    )

    fun rememberProject(project: ProjectRecord) {
        listOf(
            project.name to "建筑实体", project.projectNo to "常用词", project.location to "地点"
        ).filter { it.first.isNotBlank() }.forEach { (term, type) ->
            if (data.value.terms.none { it.text == term }) {
                add(EntityTerm(term, type, source = "项目信息"))
            }
        }
    }

    fun candidates(text: String): List<String> {
        // Includes terms from all libraries, enabled or not.
        val known = (assets.libraries.values.flatten().toSet() + assets.contextual + data.value.terms.map { it.text })
        val patterns = listOf(
            "[东南西北]{1,2}立面",
            "[A-Za-z0-9一二三四五六七八九十]+[号栋层楼]",
            "[\\p{IsHan}A-Za-z0-9]{2,16}(?:公司|学校|医院|大厦|园区)",
            "[\\p{IsHan}]{2,10}(?:路|街|镇|村)"
        )
        // Matches are grouped by pattern order: "3号楼东立面" yields "东立面", then "3号".
        return patterns.flatMap { Regex(it).findAll(text).map { m -> m.value }.toList() }
            .distinct().filterNot { it in known }
    }

    fun learnCaption(text: String) = candidates(text).forEach {
        add(EntityTerm(it, source = "自动学习"))
    }

    fun learnCorrection(before: String, after: String) = inferredCorrections(before, after).forEach { (a, b) ->
        addCorrection(a, b)
    }
}

fun inferredCorrections(before: String, after: String): List<Pair<String, String>> {
    // The table below is (n+1)×(m+1) ints, hence the 512-character cap.
    if (before == after || before.isEmpty() || after.isEmpty() || maxOf(before.length, after.length) > 512) {
        return emptyList()
    }
    fun flush(output: MutableList<Pair<String, String>>, removed: StringBuilder, inserted: StringBuilder, next: Char? = null) {
        // Pure insertions, pure deletions and punctuation-only changes are dropped.
        if (removed.isNotEmpty() && inserted.isNotEmpty() &&
            removed.any { it.isLetterOrDigit() } && inserted.any { it.isLetterOrDigit() }
        ) {
            // A one-character replacement carries the next matching character as context: "东力面" to
            // "东立面" gives ("力面", "立面").
            val suffix = if (removed.length == 1 && next != null) next.toString() else ""
            output.add("$removed$suffix" to "$inserted$suffix")
        }
        removed.clear()
        inserted.clear()
    }
    // Longest-common-subsequence lengths of every pair of suffixes
    val table = Array(before.length + 1) { IntArray(after.length + 1) }
    // table[i][j] is the common-subsequence length of before[i..] and after[j..]; filling from the
    // end makes row i+1 and column j+1 ready.
    for (i in before.lastIndex downTo 0) for (j in after.lastIndex downTo 0) {
        table[i][j] = if (before[i] == after[j]) table[i + 1][j + 1] + 1
        else maxOf(table[i + 1][j], table[i][j + 1])
    }
    val output = mutableListOf<Pair<String, String>>()
    val removed = StringBuilder()
    val inserted = StringBuilder()
    var i = 0
    var j = 0
    while (i < before.length || j < after.length) {
        when {
            i < before.length && j < after.length && before[i] == after[j] -> {
                flush(output, removed, inserted, before[i])
                i++
                j++
            }
            // On ties, insertion is taken before removal, so a changed run collects its inserted
            // text before its removed text.
            j < after.length && (i == before.length || table[i][j + 1] >= table[i + 1][j]) -> inserted.append(after[j++])
            else -> removed.append(before[i++])
        }
    }
    // Flushes a trailing change, which has no following character and so gets no suffix.
    flush(output, removed, inserted)
    return output
}
