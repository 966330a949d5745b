/*
 * Serializable index of projects, trashed projects and pin strings; every field has a default, so
 * absent keys decode to those defaults.
 */
package com.jason.photoorg

import kotlinx.serialization.Serializable

@Serializable
data class ProjectIndex(
    val version: Int = 1,
    val projects: List<ProjectRecord> = emptyList(),
    val trash: List<ProjectRecord> = emptyList(),
    val pins: List<String> = emptyList(),
)
