/*
 * Export target formats, each carrying its display label.
 */
package com.jason.photoorg

enum class ExportFormat(val label: String) {
    Pdf("PDF"),
    Word("Word")
}
