/*
 * Four storage sizes, each zero by default; total recomputes their sum on every read.
 */
package com.jason.photoorg

data class StorageUsage(
    val originals: Long = 0L,
    val compressed: Long = 0L,
    val thumbnails: Long = 0L,
    val audio: Long = 0L,
) {
    val total: Long get() = originals + compressed + thumbnails + audio
}
