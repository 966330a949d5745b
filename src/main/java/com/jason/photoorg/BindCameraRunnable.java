package com.jason.photoorg;

import androidx.camera.view.PreviewView;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.MutableState;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

// Runs the camera binding once the camera provider future completes.
public final class BindCameraRunnable implements Runnable {
    /**
     * Set once in the constructor, so every run() forwards the same captured objects.
     */
    public final ColumnScope columnScope;
    public final ListenableFuture future;
    public final LifecycleOwner lifecycleOwner;
    public final PreviewView previewView;
    public final MutableState providerState;
    public final MutableState captureState;
    public final MutableState rotationState;
    public final MutableState errorState;
    public final MutableState busyState;
    public final MutableState photoState;

    public BindCameraRunnable(ColumnScope columnScope, ListenableFuture future, LifecycleOwner lifecycleOwner, PreviewView previewView, MutableState providerState, MutableState captureState, MutableState rotationState, MutableState errorState, MutableState busyState, MutableState photoState) {
        this.columnScope = columnScope;
        this.future = future;
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
        this.providerState = providerState;
        this.captureState = captureState;
        this.rotationState = rotationState;
        this.errorState = errorState;
        this.busyState = busyState;
        this.photoState = photoState;
    }

    @Override
    public final void run() {
        // The six states are all MutableState and passed by position, so a swapped order still
        // compiles but wires the wrong state into bindCamera.
        CameraScreenKt.bindCamera(columnScope, future, lifecycleOwner, previewView, providerState, captureState, rotationState, errorState, busyState, photoState);
    }
}
