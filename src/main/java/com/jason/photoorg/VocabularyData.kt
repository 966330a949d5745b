package com.jason.photoorg

import kotlinx.serialization.Serializable

/**
 * Serializable vocabulary data.
 */
@Serializable
data class VocabularyData(
    val terms: List<EntityTerm> = emptyList(),
    val corrections: Map<String, String> = emptyMap(),
    val enabled: Set<String> = setOf("buildingInspection"),
)
