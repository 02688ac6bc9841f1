package com.amazonaws.ivs.player;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Analytics module is responsible for handling what analytics events are generated.
 * Its primary responsibilities include:
 * <ul>
 * <li>Maintaining the underlying state machine</li>
 * <li>Generating the appropriate events for the underlying state transitions created by the player
 * <li>Tracking and providing event metadata to listeners and events without requiring the player know
 * the contents or frequency of the emitted events.
 * <li>Batching events for the current player session into metadata associated with each event
 * </ul>
 */
class Analytics {
    private static final String ENDPOINT_STAGING_URL = "https://data-staging.stats.live-video.net/";
    private static final String ENDPOINT_PROD_URL = "https://player.stats.live-video.net/";

    private final Context context;
    private final MediaPlayer player;
    private final EventHandler handler;
    private final Configurations config;

    Analytics(Context context, MediaPlayer player) {
        this(context, player, new Configurations());
    }

    Analytics(Context context, MediaPlayer player, Configurations config) {
        this.context = context;
        this.player = player;
        this.config = config;

        boolean staging = config.getBoolean(Configurations.Group.ANALYTICS,
            Configurations.KEY_STAGING);
        // The endpoint is fixed here from the staging flag. Later changes to config do not move
        // it. Messages run on the main looper, so event building, property resets and listener
        // calls happen on the main thread.
        handler = new EventHandler(Looper.getMainLooper(), player, new JobSender(context,
            staging ? ENDPOINT_STAGING_URL : ENDPOINT_PROD_URL));

        // TODO: If you fold the playback listener into the main listener, you can skip this.
        EventDetector eventDetector = new EventDetector(handler);
        // Registered for both callbacks because state changes and controller operations arrive
        // through separate listener interfaces.
        player.addListener(eventDetector);
        player.addPlaybackListener(eventDetector);
    }

    void addListener(Listener l) {
        handler.addListener(l);
    }

    void removeListener(Listener l) {
        handler.removeListener(l);
    }

    enum Event {
        BUFFER_2_SECS("tmp_buffer_2_seconds"),
        BUFFER_EMPTY("tmp_buffer_empty"),
        BUFFER_REFILL("tmp_buffer_refill"),
        MINUTE_WATCHED("tmp_minute_watched"),
        VIDEO_ERROR("tmp_video_error"),
        VIDEO_INIT("tmp_video_init"),
        VIDEO_PLAY("tmp_video_play"),
        ;

        final String name;

        Event(String name) {
            this.name = name;
        }
    }

    interface EventSender {
        void schedule(Event type, JSONArray payload);
    }

    interface Listener {
        void onEventAvailable(Event type, String json);
    }

    static class EventBuilder {
        /**
         * The object is returned even if a put fails, so it may lack "event" or "properties".
         */
        static JSONObject build(Event event, PropertiesStore properties) {
            JSONObject jsonEvent = new JSONObject();
            try {
                jsonEvent.put("event", event.name);
                jsonEvent.put("properties", properties.get(event));
            } catch (JSONException jsone) {
                Logging.w("Failed to populate JSON object for " + event, jsone);
            }
            return jsonEvent;
        }

        /**
         * Wraps whatever is passed, even nothing, in one array. Callers here always pass a single
         * event.
         */
        static JSONArray batch(JSONObject... events) {
            JSONArray jsonEventBatch = new JSONArray();
            for (JSONObject o : events) {
                jsonEventBatch.put(o);
            }
            return jsonEventBatch;
        }
    }

    /**
     * Controls what method is used to send an analytics event. This implementation
     * generates a job using Android's JobScheduler API. Jobs scheduled with this API
     * gives the system autonomy to delay the initiation of the job based on system health.
     */
    static class JobSender implements EventSender {
        /**
         * Ids run from 11213 to 11228. Scheduling an id that is still pending replaces that job,
         * so at most 16 sends are queued, and a 17th event within the delay replaces the oldest.
         */
        private static final int BASE_JOB_ID = 11213;

        // Cycles job ids through a small range starting at BASE_JOB_ID
        private static final AtomicInteger sequenceNum = new AtomicInteger();

        private final Context context;
        private final String endpointUrl;
        private final ComponentName serviceName;

        JobSender(Context context, String endpointUrl) {
            this.context = context;
            this.endpointUrl = endpointUrl;
            this.serviceName = new ComponentName(
                context, AnalyticsService.class.getName());
        }

        @Override
        public void schedule(Event type, JSONArray payload) {
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Without a scheduler service, the event is dropped without notice.
            if (js != null) {

                // Initialize the AnalyticsService upon first job being scheduled
                AnalyticsService.prepare(context);

                // Build the extras for the job using the event data provided
                PersistableBundle params = new PersistableBundle();
                // AnalyticsService reads these same two keys back.
                params.putString("url", endpointUrl);
                params.putString("events", payload.toString());

                // Delay the job by a minimum latency and require network access
                js.schedule(new JobInfo.Builder(nextJobId(), serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5000)
                    .setExtras(params)
                    .build());
            }
        }

        private int nextJobId() {
            // Example: the 18th call gives 11213 + 17 % 16 = 11214. After the counter passes
            // Integer.MAX_VALUE, the remainder turns negative and ids fall below BASE_JOB_ID.
            return BASE_JOB_ID + sequenceNum.getAndIncrement() % 16;
        }
    }

    /**
     * The primary responsibility of the EventHandler is to maintain the lifecycle for events
     * in the player context and notifies any listeners of their state changes. Sending events
     * is delegated to the EventSender.
     */
    static class EventHandler extends Handler {
        /**
         * msg.obj carries the Event. For recurring messages, arg1 carries the interval in
         * milliseconds.
         */
        static final int MSG_SEND_EVENT = 1;
        static final int MSG_SEND_RECURRING_EVENT = 2;
        static final int MSG_INVALILDATE_PROPERTIES = 3;

        private final Set<Listener> listeners;
        private final MediaPlayer player;
        private final EventSender sender;
        private PropertiesStore properties;

        EventHandler(Looper looper, MediaPlayer player, EventSender sender) {
            super(looper);
            this.player = player;
            this.sender = sender;
            // Copy-on-write lets listeners add or remove themselves while being notified. Adding
            // the same listener twice keeps one entry.
            this.listeners = new CopyOnWriteArraySet<>();
            this.properties = new PropertiesStore(player);
        }

        void addListener(Listener l) {
            listeners.add(l);
        }

        void removeListener(Listener l) {
            listeners.remove(l);
        }

        @Override
        public void handleMessage(Message msg) {
            Event event = (Event) msg.obj;
            int intervalMs = msg.arg1;

            switch (msg.what) {
                case MSG_SEND_EVENT: {
                    // If there any current events tracked by properties, get them now
                    JSONObject jsonEvent = EventBuilder.build(event, properties);
                    JSONArray batchedEvent = EventBuilder.batch(jsonEvent);

                    sender.schedule(event, batchedEvent);

                    // Listeners get only the properties object as text, not the whole event. If it
                    // is missing, each listener's call is skipped with a warning.
                    for (Listener l : listeners) {
                        try {
                            l.onEventAvailable(event,
                                jsonEvent.getJSONObject("properties").toString());
                        } catch (JSONException jsone) {
                            Logging.w("Failed to get event properties for " + event, jsone);
                        }
                    }
                } break;
                case MSG_SEND_RECURRING_EVENT: {
                    JSONObject jsonEvent = EventBuilder.build(event, properties);
                    JSONArray batchedEvent = EventBuilder.batch(jsonEvent);
                    sender.schedule(event, batchedEvent);

                    // Reschedule this message again to track this information in
                    // the event at a set interval
                    sendMessageDelayed(obtainMessage(MSG_SEND_RECURRING_EVENT,
                        intervalMs, -1, event), intervalMs);

                    for (Listener l : listeners) {
                        try {
                            l.onEventAvailable(event,
                                jsonEvent.getJSONObject("properties").toString());
                        } catch (JSONException jsone) {
                            Logging.w("Failed to get event properties for " + event, jsone);
                        }
                    }
                } break;
                case MSG_INVALILDATE_PROPERTIES: {
                    // Later events start from a fresh store built from the player.
                    this.properties = new PropertiesStore(player);
                } break;
            }
        }
    }
}
