/*
 * Serializable record of one entity term; every field except text has a default, so decoding can
 * omit them.
 */
package com.jason.photoorg

import kotlinx.serialization.Serializable

@Serializable
data class EntityTerm(
    val text: String,
    val type: String = "建筑实体",
    val library: String = "buildingInspection",
    val source: String = "手动添加",
    val aliases: List<String> = emptyList(),
    val frequency: Int = 1
)
