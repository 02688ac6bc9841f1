package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/** Renderer for analytics events.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public interface AnalyticsStageRenderer extends StageRenderer {
    /** Called when an analytics event is submitted
     * @param eventName Name of the analytics event
     * @param eventData Details of the analytics event
     */
    void onAnalyticsEvent(@NonNull String eventName, @NonNull String eventData);
}
