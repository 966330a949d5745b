@file:JvmName("ImageStorageManagerKt")

package com.jason.photoorg

import java.io.File
import kotlin.io.walkTopDown

/**
 * A missing path counts 0 and a file counts its own length. A directory counts all files nested at
 * any depth.
 */
internal fun File.directorySize(): Long =
    if (!exists()) 0L else if (isFile) length() else walkTopDown().filter { it.isFile }.sumOf { it.length() }
