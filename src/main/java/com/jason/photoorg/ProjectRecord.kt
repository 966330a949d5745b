/*
 * Holds one project's immutable data (naming, optional coordinates, layout, flags, photos and
 * timestamps); default arguments such as newId() and nowMillis() are evaluated again for each new
 * instance.
 */
package com.jason.photoorg

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, and PhotoRecord must have its own
 * serializer.
 */
@Serializable
data class ProjectRecord(
    val id: String = newId(), val name: String, val projectNo: String = "", val location: String = "", val date: String,
    val latitude: Double? = null, val longitude: Double? = null, val locationAccuracy: Double? = null,
    val layoutMode: LayoutMode = LayoutMode.Double, val archived: Boolean = false, val showPortraitWarning: Boolean = false,
    val photos: List<PhotoRecord> = emptyList(), val createdAt: Long = nowMillis(), val updatedAt: Long = nowMillis(),
    val exportedAt: Long? = null
)
