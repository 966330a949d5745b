package com.jason.photoorg

import java.io.File

/**
 * One recording from VoiceCapture.stop(): the WAV file, the raw 16 kHz mono 16-bit PCM it was built
 * from, and the peak level (0..1) of every read.
 */
data class VoiceClip(val wav: File, val pcm: File, val levels: List<Double>)
