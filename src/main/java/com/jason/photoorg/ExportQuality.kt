/*
 * Quality presets, each pairing a display label with a pixel cap and a JPEG quality level.
 */
package com.jason.photoorg

enum class ExportQuality(
    val label: String,
    val maxPixel: Int,
    val jpegQuality: Int
) {
    Low("低质量", 800, 60),
    Medium("中质量", 1200, 80),
    High("高质量", 2400, 95)
}
