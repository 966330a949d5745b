/*
 * A serializable enum with two constants and no other members.
 */
package com.jason.photoorg

import kotlinx.serialization.Serializable

@Serializable
enum class LayoutMode {
    Single,
    Double
}
