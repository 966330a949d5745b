/*
 * Releases the media player when its Compose disposable effect is disposed.
 */
package com.jason.photoorg

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult

internal class MediaPlayerReleaser(private val player: MediaPlayer) : DisposableEffectResult {
    override fun dispose() = player.release()
}
