package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.List;

/**
 * A stream received from a remote participant. The Stage keeps its simulcast layers, the
 * selected layer and whether it adapts, as the remote side reports them.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class RemoteStageStream extends StageStream {
    /**
     * One simulcast layer of a remote video stream, named by its label.
     */
    public static class Layer {
        @NonNull
        public final String label;

        Layer(@NonNull String label) {
            this.label = label;
        }
    }

    /**
     * Why a layer was selected: the one asked for, or another because it was unavailable.
     */
    public enum LayerSelectedReason {
        SELECTED,
        UNAVAILABLE
    }

    private List<Layer> layers = Collections.emptyList();
    @Nullable
    private Layer selectedLayer;
    private boolean adaption;

    RemoteStageStream(@NonNull Device device, ParticipantInfo participantInfo, Type type) {
        super(device, participantInfo, type);
    }

    /** The layers the remote side offers, as last reported. */
    @NonNull
    public List<Layer> getLayers() {
        return layers;
    }

    /** The layer being received, or null before one is selected. */
    @Nullable
    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    public boolean isAdaptive() {
        return adaption;
    }

    void changeLayers(@NonNull List<Layer> layers) {
        this.layers = layers;
    }

    void selectLayer(@Nullable Layer layer, @NonNull LayerSelectedReason reason) {
        this.selectedLayer = layer;
    }

    void changeAdaption(boolean adaption) {
        this.adaption = adaption;
    }
}
