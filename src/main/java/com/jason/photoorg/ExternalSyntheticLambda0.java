package com.jason.photoorg;

import androidx.camera.view.PreviewView;
import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.runtime.MutableState;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;

// Runs the camera binding once the camera provider future completes.
public final class ExternalSyntheticLambda0 implements Runnable {
    /**
     * Set once in the constructor, so every run() forwards the same captured objects.
     */
    public final ColumnScope columnScope;
    public final ListenableFuture future;
    public final LifecycleOwner lifecycleOwner;
    public final PreviewView previewView;
    public final MutableState state1;
    public final MutableState state2;
    public final MutableState state3;
    public final MutableState state4;
    public final MutableState state5;
    public final MutableState state6;

    public ExternalSyntheticLambda0(ColumnScope columnScope, ListenableFuture future, LifecycleOwner lifecycleOwner, PreviewView previewView, MutableState state1, MutableState state2, MutableState state3, MutableState state4, MutableState state5, MutableState state6) {
        this.columnScope = columnScope;
        this.future = future;
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
        this.state1 = state1;
        this.state2 = state2;
        this.state3 = state3;
        this.state4 = state4;
        this.state5 = state5;
        this.state6 = state6;
    }

    @Override
    public final void run() {
        // The six states are all MutableState and passed by position, so a swapped order still
        // compiles but wires the wrong state into bindCamera.
        CameraScreenKt.bindCamera(columnScope, future, lifecycleOwner, previewView, state1, state2, state3, state4, state5, state6);
    }
}
