/*
 * Helpers for a random UUID string, the current epoch milliseconds, and today's date as
 * yyyy-MM-dd.
 */
package com.jason.photoorg

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

fun nowMillis(): Long = System.currentTimeMillis()

fun defaultDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
