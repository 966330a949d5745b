/*
 * Gives each image tier its folder name, JPEG quality and optional long-side limit.
 */
package com.jason.photoorg

enum class ImageTier(val directoryName: String, val quality: Int, val maxLongSide: Int?) {
    Original("original", 92, null),
    Compressed("compressed", 75, 1800),
    Thumbnail("thumbnail", 65, 400)
}
