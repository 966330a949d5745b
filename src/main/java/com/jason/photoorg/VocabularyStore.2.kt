package com.jason.photoorg

/**
 * Inputs over 512 characters are skipped because the table below holds (length + 1)² ints.
 */
fun inferredCorrections(before: String, after: String): List<Pair<String, String>> {
    if (before == after || before.isEmpty() || after.isEmpty() || maxOf(before.length, after.length) > 512) {
        return emptyList()
    }
    fun flush(output: MutableList<Pair<String, String>>, removed: StringBuilder, inserted: StringBuilder, next: Char? = null) {
        if (removed.isNotEmpty() && inserted.isNotEmpty() &&
            removed.any { it.isLetterOrDigit() } && inserted.any { it.isLetterOrDigit() }
        ) {
            // A one-character removal is widened with the following matched character. For
            // example, "cat" → "cut" yields ("at", "ut").
            val suffix = if (removed.length == 1 && next != null) next.toString() else ""
            output.add("$removed$suffix" to "$inserted$suffix")
        }
        removed.clear()
        inserted.clear()
    }
    // Longest-common-subsequence lengths of every pair of suffixes
    val table = Array(before.length + 1) { IntArray(after.length + 1) }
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
            // On ties, insertion is taken before removal, so a replaced run collects its inserted
            // text first.
            j < after.length && (i == before.length || table[i][j + 1] >= table[i + 1][j]) -> inserted.append(after[j++])
            else -> removed.append(before[i++])
        }
    }
    flush(output, removed, inserted)
    return output
}
