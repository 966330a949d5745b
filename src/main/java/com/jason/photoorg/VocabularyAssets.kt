/*
 * Serializable vocabulary data with no defaults, so decoding requires all three fields present.
 */
package com.jason.photoorg

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyAssets(
    val libraries: Map<String, List<String>>,
    val corrections: Map<String, String>,
    val contextual: List<String>,
)
