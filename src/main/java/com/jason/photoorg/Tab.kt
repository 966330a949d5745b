package com.jason.photoorg

/**
 * Private to this file, so no other file can reference these values.
 */
private enum class Tab { Active, Archived }
