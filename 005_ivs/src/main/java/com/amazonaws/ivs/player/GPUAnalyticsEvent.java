/*
 * Packages GPU details and performance numbers as analytics events of three kinds: initialization,
 * periodic status and error. The static factories build each kind. The base constructor fills the
 * GPU name, GL version and vendor by querying a HardwareInfo at that moment. Status events take
 * one Performance snapshot each for capture, transform and render, record their sample counts and
 * times, and sum the times.
 */
package com.amazonaws.ivs.player;

import android.opengl.GLES20;
import android.text.TextUtils;

abstract class GPUAnalyticsEvent {
    final String gpuName;
    final String gpuArchitecture;
    final String gpuVendor;

    static GPUErrorAnalyticsEvent createErrorEvent(HardwareInfo hardwareInfo, EGLException error) {
        return new GPUErrorAnalyticsEvent(hardwareInfo, error.message, error.errorCode);
    }

    static GPUErrorAnalyticsEvent createErrorEvent(HardwareInfo hardwareInfo, GLError error) {
        // A GLError can hold several codes; only the first is reported, and GL_NONE is used when
        // the list is empty.
        return new GPUErrorAnalyticsEvent(hardwareInfo, error.description, error.errorCodes.isEmpty() ? GLES20.GL_NONE : error.errorCodes.get(0));
    }

    static GPUInitAnalyticsEvent createInitEvent(HardwareInfo hardwareInfo, Performance.Snapshot snapshot) {
        // gpuConfig is always empty when the event comes from this factory.
        return new GPUInitAnalyticsEvent(hardwareInfo, snapshot, "");
    }

    static GPUStatusAnalyticsEvent createStatusEvent(HardwareInfo hardwareInfo, Performance.Snapshot capture, Performance.Snapshot transform, Performance.Snapshot render) {
        return new GPUStatusAnalyticsEvent(hardwareInfo, capture, transform, render);
    }

    GPUAnalyticsEvent(HardwareInfo hardwareInfo) {
        this.gpuName = hardwareInfo.getGPURenderer();
        // Holds the GL version string that HardwareInfo reports.
        this.gpuArchitecture = hardwareInfo.getGlVersion();
        this.gpuVendor = hardwareInfo.getGPUVendor();
    }

    static final class GPUInitAnalyticsEvent extends GPUAnalyticsEvent {
        final long cpuCoreCount;
        final String gpuFeatures;
        final long totalRam;
        final float timeInit;
        final String gpuConfig;

        private GPUInitAnalyticsEvent(HardwareInfo hardwareInfo, Performance.Snapshot snapshot, String gpuConfig) {
            super(hardwareInfo);
            this.cpuCoreCount = hardwareInfo.getTotalCoreCount();
            // Extensions arrive already sorted and are joined with commas; for example, GL_B and
            // GL_A become "GL_A,GL_B".
            this.gpuFeatures = TextUtils.join(",", hardwareInfo.getGPUExtensions());
            this.totalRam = hardwareInfo.getTotalMemory();
            this.timeInit = snapshot.time();
            this.gpuConfig = gpuConfig;
        }
    }

    static final class GPUStatusAnalyticsEvent extends GPUAnalyticsEvent {
        final int framesCaptured;
        final int framesTransformed;
        final int framesRendered;
        final float timeCapture;
        final float timeTransform;
        final float timeRender;
        final float timeEndToEnd;

        private GPUStatusAnalyticsEvent(HardwareInfo hardwareInfo,
                                        Performance.Snapshot capture,
                                        Performance.Snapshot transform,
                                        Performance.Snapshot render) {
            super(hardwareInfo);
            this.framesCaptured = capture.samples();
            this.timeCapture = capture.time();
            this.framesTransformed = transform.samples();
            this.timeTransform = transform.time();
            this.framesRendered = render.samples();
            this.timeRender = render.time();
            // End-to-end time is the plain sum of the three stage times; for example, 2 + 5 + 3
            // gives 10.
            this.timeEndToEnd = this.timeCapture + this.timeTransform + this.timeRender;
        }
    }

    static final class GPUErrorAnalyticsEvent extends GPUAnalyticsEvent {
        final String errorMessage;
        final String errorSource;
        final int errorCode;

        GPUErrorAnalyticsEvent(HardwareInfo hardwareInfo, String errorMessage, int errorCode) {
            super(hardwareInfo);
            this.errorMessage = errorMessage;
            // Error events built here always have an empty source.
            this.errorSource = "";
            this.errorCode = errorCode;
        }
    }
}
