package com.jason.photoorg

/**
 * The home screen's two lists: active and archived projects.
 */
enum class Tab { Active, Archived }
