package com.amazonaws.ivs.broadcast;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

/**
 * This class defines the callback object used to receive
 * notifications from an asynchronously operating codec and forward
 * buffer availability to the native layer.
 */
@Keep
@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
class CodecCallback extends MediaCodec.Callback {

    /**
     * Zeroed by release(). The buffer callbacks keep forwarding it afterwards, so native code
     * receives 0 once released.
     */
    private long handle;

    /**
     * Creates a CodecCallback bound to the given native handle.
     */
    CodecCallback(long handle) {
        super();
        this.handle = handle;
    }

    /**
     * Called when an input buffer becomes available.
     *
     * @param codec The MediaCodec object.
     * @param index The index of the available input buffer.
     */
    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
        // Synchronized with release(), so the handle read here is either the live value or 0,
        // never one cleared partway through the call.
        inputBufferAvailable(handle, index);
    }

    /**
     * Called when an output buffer becomes available.
     *
     * @param codec The MediaCodec object.
     * @param index The index of the available output buffer.
     * @param info Info regarding the available output buffer {@link MediaCodec.BufferInfo}.
     */
    @Override
    public synchronized void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
        outputBufferAvailable(handle, index, info);
    }

    /**
     * Called when the MediaCodec encounters an error.
     *
     * @param codec The MediaCodec object.
     * @param e The CodecException object detailing the error.
     */
    @Override
    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
    }

    /**
     * Called when the output format has changed.
     *
     * @param codec The MediaCodec object.
     * @param format The new format.
     */
    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
    }

    /**
     * Only clears the handle; neither the codec nor any native object is freed here.
     */
    public synchronized void release() {
        handle = 0;
    }

    private native void outputBufferAvailable(long handle, int index, MediaCodec.BufferInfo info);
    private native void inputBufferAvailable(long handle, int index);
}
