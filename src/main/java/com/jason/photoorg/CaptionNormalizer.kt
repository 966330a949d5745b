/*
 * Turns spoken or typed construction captions into a compact written form: misheard axis words are
 * fixed, Chinese numerals become digits, counts become "3x", axis ranges become "A～C", and units
 * become mm, cm or m. normalize runs ordered regex passes, each on the previous pass's result, and
 * uses number for every numeral conversion.
 */
package com.jason.photoorg

import java.util.Locale

object CaptionNormalizer {
    private val digits = mapOf(
        '零' to 0,'〇' to 0,'一' to 1,'二' to 2,'两' to 2,'三' to 3,'四' to 4,'五' to 5,'六' to 6,'七' to 7,'八' to 8,'九' to 9
    )

    // Converts a Chinese (or mixed) numeral such as "一百二十" or "三点五" to Arabic digits; returns the input unchanged if it can't be parsed.
    private fun number(part: String): String {
        if (part.all { it in '0'..'9' }) return part
        if ('点' in part) {
            val before = number(part.substringBefore('点'))
            val after = part.substringAfter('点').map { c -> digits[c]?.toString() ?: c.toString() }.joinToString("")
            return "$before.$after"
        }
        // Example: 一百二十 gives total 100 at 百, then 120 at 十, and returns 120. A leading 十 counts
        // as 10. Any unknown character returns the part unchanged.
        var total = 0; var current = 0
        part.forEach { c ->
            when (c) {
                '十','百' -> { total += (if (current == 0) 1 else current) * if (c == '十') 10 else 100; current = 0 }
                else -> current = digits[c] ?: c.digitToIntOrNull() ?: return part
            }
        }
        return (total + current).toString()
    }

    fun normalize(input: String): String {
        var text = input
        // Common speech-recognition mishearings of "轴梁" / "轴柱"
        listOf("周良" to "轴梁","轴良" to "轴梁","周住" to "轴柱","轴住" to "轴柱").forEach { (a, b) -> text = text.replace(a, b) }
        val op = "(?:成|交|乘|叉|[xX＊*×✕✖])"
        // Only Chinese counts right before 成, 交, 乘 or 叉 become digits here, so the later \d{1,2}
        // rules can match them. Values outside 1 to 50 are kept as written.
        text = Regex("([一二两三四五六七八九十]+)(?=[成交乘叉])").replace(text) { match ->
            val n = number(match.value); if (n.toIntOrNull() in 1..50) n else match.value
        }
        text = Regex("(\\d{1,2})\\s*$op\\s*([A-Za-z]|\\d+)到([A-Za-z]|\\d+)轴?([梁柱板])").replace(text) { m ->
            val (n,a,b,c)=m.destructured
            if (n.toInt() !in 1..50) m.value else {
                // Orders the range ends numerically when both are numbers and by string otherwise,
                // so 3乘5到2柱 becomes 3x2～5轴柱.
                val p=listOf(a.uppercase(Locale.ROOT),b.uppercase(Locale.ROOT)).sortedWith { x,y -> if(x.toIntOrNull()!=null && y.toIntOrNull()!=null) x.toInt().compareTo(y.toInt()) else x.compareTo(y) }
                "${n}x${p[0]}～${p[1]}轴$c"
            }
        }
        text = Regex("(\\d{1,2})\\s*$op\\s*([A-Za-z]|\\d+)轴?([梁柱板])").replace(text) { m ->
            val (n,a,c)=m.destructured
            if (n.toInt() !in 1..50) m.value else "${n}x${a.uppercase(Locale.ROOT)}轴$c"
        }
        text = Regex("(\\d{1,2})\\s*$op(?=$|[\\s，,。；;、])").replace(text) { match ->
            if (match.groupValues[1].toInt() in 1..50) "${match.groupValues[1]}x" else match.value
        }
        // Runs after the axis rules, which need 到 still present to find ranges.
        text = Regex("([A-Za-z\\d])到([A-Za-z\\d])").replace(text, "$1～$2")
        // The emoji form with its variation selector goes first, so the selector isn't left
        // behind.
        listOf("✖\uFE0F","✖","✕","×").forEach { text = text.replace(it, "x") }
        // Spoken "一米五" becomes "1.5m" and "1米20" becomes "1.20m". This runs before the unit rule,
        // which would otherwise leave "1m五".
        text = Regex("([一二两三四五六七八九\\d])\\s*米\\s*([一二三四五六七八九]|\\d+)").replace(text) { m ->
            "${number(m.groupValues[1])}.${number(m.groupValues[2])}m"
        }
        // Longer unit names come first in the alternation, so 毫米 and mm aren't cut to 米 or m. For
        // example, 三点五厘米 becomes 3.5cm.
        return Regex("([零〇一二两三四五六七八九十百\\d]+(?:[点.][零〇一二两三四五六七八九\\d]+)?)\\s*(毫米|厘米|公分|米|mm|cm|m)").replace(text) { m ->
            val u = when(m.groupValues[2]) { "毫米"->"mm"; "厘米"->"cm"; "公分"->"cm"; "米"->"m"; else->m.groupValues[2] }
            number(m.groupValues[1]) + u
        }
    }
}
