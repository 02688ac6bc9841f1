/*
 * Stand-in for the real-time stage service and for the broadcast core's stage engine: an
 * in-process server holding the stages and their participants, so that Stages joined with tokens
 * for the same stage see each other. The Shadow* stage classes beside this file hand it the
 * natives' calls; it answers each Stage on one "stage" thread, through the private callbacks the
 * Java code declares, in the order that code expects. Nothing is encoded or streamed: what it
 * reports is computed from what the participants send, and its stats count the audio buffers and
 * frames that the publishers' devices deliver while published (a frame counted as raw YUV 4:2:0).
 *
 * A token reads stage:participant:user:CAPABILITIES[:key=value&key=value], the capabilities
 * being PUBLISH, SUBSCRIBE or both joined by '+', or empty.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class StageServer {
    private static final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "stage"));
    /** The stages by name, each with its participants by id in the order they joined. */
    private static final Map<String, Map<String, Client>> stages = new LinkedHashMap<>();
    private static final Map<Long, Client> clients = new ConcurrentHashMap<>();

    private StageServer() {
    }

    static Client client(long handle) {
        return clients.get(handle);
    }

    /** Runs on the stage thread, after everything asked before. */
    static void run(Runnable task) {
        thread.execute(task);
    }

    /** Runs on the stage thread for the Stage of that handle, unless it is released. */
    static void run(long handle, Consumer<Client> task) {
        Client client = clients.get(handle);
        if (client != null) {
            run(() -> task.accept(client));
        }
    }

    /** A Stage's native side; the mixer slots of its session live in BroadcastCore. */
    static long instantiate(Stage stage, Context context, StageConfiguration configuration) {
        long handle = BroadcastCore.add(new BroadcastCore.SessionState(null, configuration.mixer.slots));
        clients.put(handle, new Client(stage, context, handle));
        return handle;
    }

    static void release(long handle) {
        Client client = clients.remove(handle);
        BroadcastCore.releaseSession(handle);
        if (client != null) {
            run(() -> {
                client.released = true;
                client.leave();
            });
        }
    }

    /** Audio that a device delivered: carried to the subscribers of the Stage publishing it. */
    static void audio(long device, long bytes, float peak, float rms) {
        carry(device, client -> client.carry(true, bytes, peak, rms));
    }

    /** A frame that an image device delivered. */
    static void frame(long device) {
        carry(device, client -> client.carry(false, 0, 0, 0));
    }

    private static void carry(long device, Consumer<Client> task) {
        for (Client client : clients.values()) {
            BroadcastCore.SessionState session = BroadcastCore.get(client.handle, BroadcastCore.SessionState.class);
            if (session == null) {
                continue;
            }
            synchronized (session) {
                if (session.devices.values().stream().anyMatch(attached -> attached.getHandle() == device)) {
                    run(() -> task.accept(client));
                }
            }
        }
    }

    /** The subscription receiving a remote audio device's sound. */
    static void remoteAudio(long device, Consumer<Subscription> task) {
        run(() -> {
            for (Client client : clients.values()) {
                for (Subscription subscription : client.subscriptions.values()) {
                    if (subscription.audio != null && subscription.audio.getDevice().getHandle() == device) {
                        task.accept(subscription);
                    }
                }
            }
        });
    }

    /** Packets (audio buffers or frames) and bytes carried. */
    static final class Counts {
        long packets;
        long bytes;
    }

    static final class Token {
        final String stage;
        final String participantId;
        final String userId;
        final boolean publish;
        final boolean subscribe;
        final Map<String, String> attributes = new LinkedHashMap<>();

        /**
         * Tokens here are colon-separated text checked only for shape. The real service issues
         * signed JWT participant tokens, and a JWT has no colons, so it would be rejected here as
         * malformed. No signature or expiry is ever checked.
         */
        Token(String text) {
            String[] parts = text.split(":", -1);
            if (parts.length < 4 || parts.length > 5 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                throw invalid(text);
            }
            stage = parts[0];
            participantId = parts[1];
            userId = parts[2];
            List<String> capabilities = parts[3].isEmpty() ? List.of() : List.of(parts[3].split("\\+", -1));
            publish = capabilities.contains("PUBLISH");
            subscribe = capabilities.contains("SUBSCRIBE");
            if (capabilities.size() != (publish ? 1 : 0) + (subscribe ? 1 : 0)) {
                throw invalid(text);
            }
            for (String pair : parts.length == 5 ? parts[4].split("&") : new String[0]) {
                int equals = pair.indexOf('=');
                if (equals < 1) {
                    throw invalid(text);
                }
                attributes.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }

        private static BroadcastException invalid(String text) {
            return new BroadcastException("Stage", ErrorType.ERROR_INVALID_PARAMETER, 0, "Malformed token: " + text, true);
        }
    }

    /** What one subscriber receives from one publisher. */
    static final class Subscription {
        SubscribeConfiguration configuration = new SubscribeConfiguration();
        boolean subscribed;
        boolean videoPaused;
        AudioStageStream audio;
        ImageStageStream image;
        RemoteStageStream.Layer selected;
        RemoteStageStream.LayerSelectedReason reason;
        Boolean adaptive;
        float gain;
        boolean audioStats;
        float level;
        final Counts audioReceived = new Counts();
        final Counts videoReceived = new Counts();
    }

    /** The core's side of one Stage: its participant once joined, what it publishes and receives. */
    static final class Client {
        final Stage stage;
        final Context context;
        final long handle;
        volatile Token token;
        volatile boolean released;
        Map<String, Client> room;
        boolean published;
        boolean hasAudio;
        boolean hasVideo;
        boolean audioMuted;
        boolean videoMuted;
        List<RemoteStageStream.Layer> layers = new ArrayList<>();
        List<StageVideoConfiguration.Simulcast.Layer> simulcast = new ArrayList<>();
        boolean layerListener;
        BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(0, 0);
        int framerate;
        final Counts audioSent = new Counts();
        final Counts videoSent = new Counts();
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
        final Map<String, SubscribeConfiguration> configurations = new LinkedHashMap<>();

        Client(Stage stage, Context context, long handle) {
            this.stage = stage;
            this.context = context;
            this.handle = handle;
        }

        String id() {
            return token.participantId;
        }

        /** Calls the Stage's private callback of that name. */
        void send(String name, Object... args) {
            if (released) {
                return;
            }
            for (Method method : Stage.class.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(stage, args);
                        return;
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
            throw new IllegalArgumentException(name);
        }

        ParticipantInfo info(boolean local) {
            ParticipantInfo info = new ParticipantInfo(token.participantId, token.userId, token.publish, token.subscribe, local);
            token.attributes.forEach((key, value) -> ReflectionHelpers.callInstanceMethod(info, "addAttribute",
                    ClassParameter.from(String.class, key), ClassParameter.from(String.class, value)));
            return info;
        }

        Iterable<Client> others() {
            List<Client> others = new ArrayList<>(room.values());
            others.remove(this);
            return others;
        }

        void join(Token token) {
            if (room != null) {
                return;
            }
            this.token = token;
            send("onConnectionStateChanged", Stage.ConnectionState.CONNECTING, null);
            send("initAudio");
            room = stages.computeIfAbsent(token.stage, name -> new LinkedHashMap<>());
            send("onConnectionStateChanged", Stage.ConnectionState.CONNECTED, null);
            send("onJoinedStage", info(true));
            for (Client other : others()) {
                send("onParticipantJoined", other.info(false));
                if (other.published) {
                    send("onParticipantStateChanged", other.id(), Stage.PublishState.PUBLISHED, other.audioMuted, other.videoMuted);
                }
                other.send("onParticipantJoined", info(false));
            }
            room.put(id(), this);
        }

        void leave() {
            if (room == null) {
                return;
            }
            room.remove(id());
            for (Client other : room.values()) {
                other.drop(id(), false);
                other.send("onParticipantLeft", id());
            }
            published = false;
            subscriptions.clear();
            configurations.clear();
            room = null;
            send("onConnectionStateChanged", Stage.ConnectionState.DISCONNECTED, null);
        }

        /**
         * Publishing never fails here: ATTEMPTING_PUBLISH is followed straight by PUBLISHED in the
         * same task. The real SDK negotiates with the service first and can end the attempt in an
         * error state.
         */
        void publish(boolean publish) {
            if (room == null || published == publish) {
                return;
            }
            if (publish) {
                send("onPublishStateChanged", Stage.PublishState.ATTEMPTING_PUBLISH);
            }
            published = publish;
            Stage.PublishState state = publish ? Stage.PublishState.PUBLISHED : Stage.PublishState.NOT_PUBLISHED;
            send("onPublishStateChanged", state);
            for (Client other : others()) {
                if (!publish) {
                    other.drop(id(), true);
                }
                other.send("onParticipantStateChanged", id(), state, audioMuted, videoMuted);
            }
        }

        void media(boolean audio, boolean video) {
            hasAudio = audio;
            hasVideo = video;
            forSubscribers(Client::sync);
        }

        void mute(boolean audio, boolean muted) {
            if ((audio ? audioMuted : videoMuted) == muted) {
                return;
            }
            if (audio) {
                audioMuted = muted;
            } else {
                videoMuted = muted;
            }
            if (room == null) {
                return;
            }
            send("onLocalParticipantMuted", info(true), audioMuted, videoMuted);
            for (Client other : others()) {
                other.send("onParticipantStateChanged", id(),
                        published ? Stage.PublishState.PUBLISHED : Stage.PublishState.NOT_PUBLISHED, audioMuted, videoMuted);
            }
        }

        /** Each simulcast layer is offered under a label made of its size, rate and bitrate. */
        void video(StageVideoConfiguration configuration) {
            size = configuration.getSize();
            framerate = configuration.getTargetFramerate();
            List<StageVideoConfiguration.Simulcast.Layer> simulcast = configuration.simulcast.isEnabled()
                    ? configuration.simulcast.getLayers() : List.of();
            if (simulcast.equals(this.simulcast)) {
                return;
            }
            this.simulcast = new ArrayList<>(simulcast);
            layers = new ArrayList<>();
            for (StageVideoConfiguration.Simulcast.Layer layer : simulcast) {
                layers.add(new RemoteStageStream.Layer((int) layer.getSize().x + "x" + (int) layer.getSize().y
                        + "@" + (int) layer.getTargetFramerate() + "/" + layer.getMaxBitrate()));
            }
            forSubscribers((subscriber, publisher) -> subscriber.offerLayers(publisher));
        }

        private void forSubscribers(BiConsumer<Client, String> action) {
            if (room != null && published) {
                for (Client other : others()) {
                    if (other.subscriptions.containsKey(id())) {
                        action.accept(other, id());
                    }
                }
            }
        }

        /**
         * Subscribing to a participant present in the room always reaches SUBSCRIBED, with no
         * error state. The real SDK can fail a subscription after the attempt.
         */
        void subscribe(String publisher) {
            if (room == null || !room.containsKey(publisher) || subscriptions.containsKey(publisher)) {
                return;
            }
            Subscription subscription = new Subscription();
            subscription.configuration = configurations.getOrDefault(publisher, subscription.configuration);
            subscriptions.put(publisher, subscription);
            send("onParticipantSubscribeStateChanged", publisher, Stage.SubscribeState.ATTEMPTING_SUBSCRIBE);
            // Answered after the Stage's current task, so the pause or resume it asks along comes first.
            BroadcastCore.post(() -> run(() -> {
                if (subscriptions.get(publisher) == subscription && !released) {
                    subscription.subscribed = true;
                    sync(publisher);
                    send("onParticipantSubscribeStateChanged", publisher, Stage.SubscribeState.SUBSCRIBED);
                }
            }));
        }

        void configure(String publisher, SubscribeConfiguration configuration) {
            configurations.put(publisher, configuration);
            Subscription subscription = subscriptions.get(publisher);
            if (subscription != null) {
                subscription.configuration = configuration;
            }
        }

        void pause(String publisher, boolean paused) {
            Subscription subscription = subscriptions.get(publisher);
            if (subscription != null) {
                subscription.videoPaused = paused;
                sync(publisher);
            }
        }

        /** Ends a subscription: its streams are removed, and the subscriber told if asked. */
        void drop(String publisher, boolean tell) {
            Subscription subscription = subscriptions.remove(publisher);
            if (subscription == null) {
                return;
            }
            List<StageStream> removed = new ArrayList<>();
            if (subscription.audio != null) {
                removed.add(subscription.audio);
            }
            if (subscription.image != null) {
                removed.add(subscription.image);
            }
            if (tell) {
                if (!removed.isEmpty()) {
                    send("onStreamsRemoved", publisher, removed.toArray(new StageStream[0]));
                }
                send("onParticipantSubscribeStateChanged", publisher, Stage.SubscribeState.NOT_SUBSCRIBED);
            }
        }

        /** Adds and removes the streams of a subscription as the publisher's media and the pause say. */
        void sync(String publisher) {
            Subscription subscription = subscriptions.get(publisher);
            Client from = room == null ? null : room.get(publisher);
            if (subscription == null || !subscription.subscribed || from == null) {
                return;
            }
            boolean audio = from.published && from.hasAudio;
            boolean video = from.published && from.hasVideo && !subscription.videoPaused;
            List<StageStream> added = new ArrayList<>();
            List<StageStream> removed = new ArrayList<>();
            if (audio != (subscription.audio != null)) {
                if (audio) {
                    subscription.gain = subscription.configuration.getInitialGain();
                    subscription.audio = remoteStream(AudioStageStream.class, publisher, true);
                    added.add(subscription.audio);
                } else {
                    removed.add(subscription.audio);
                    subscription.audio = null;
                }
            }
            if (video != (subscription.image != null)) {
                if (video) {
                    subscription.image = remoteStream(ImageStageStream.class, publisher, false);
                    added.add(subscription.image);
                } else {
                    removed.add(subscription.image);
                    subscription.image = null;
                    subscription.selected = null;
                    subscription.adaptive = null;
                }
            }
            if (!removed.isEmpty()) {
                send("onStreamsRemoved", publisher, removed.toArray(new StageStream[0]));
            }
            if (!added.isEmpty()) {
                send("onStreamsAdded", publisher, added.toArray(new StageStream[0]));
            }
            if (subscription.image != null && added.contains(subscription.image)) {
                offerLayers(publisher);
            }
        }

        private <T extends RemoteStageStream> T remoteStream(Class<T> type, String publisher, boolean audio) {
            Device.Descriptor descriptor = ParticipantImageSource.createParticipantDescriptor(token.stage, publisher, audio);
            Device device = BroadcastCore.newObject(handle -> audio
                    ? ReflectionHelpers.callConstructor(ParticipantAudioSource.class,
                            ClassParameter.from(Device.Descriptor.class, descriptor), ClassParameter.from(Context.class, context),
                            ClassParameter.from(String.class, Long.toString(handle)), ClassParameter.from(long.class, handle))
                    : ReflectionHelpers.callConstructor(ParticipantImageSource.class,
                            ClassParameter.from(Device.Descriptor.class, descriptor), ClassParameter.from(Context.class, context),
                            ClassParameter.from(android.os.Handler.class, BroadcastCore.mediaHandler()),
                            ClassParameter.from(String.class, Long.toString(handle)), ClassParameter.from(long.class, handle)));
            T stream = ReflectionHelpers.callConstructor(type, ClassParameter.from(Device.class, device),
                    ClassParameter.from(String.class, publisher));
            stream.setHandle(handle);
            return stream;
        }

        /** Layer events start once the Stage has said it listens for them. */
        void offerLayers(String publisher) {
            Subscription subscription = subscriptions.get(publisher);
            Client from = room == null ? null : room.get(publisher);
            if (layerListener && subscription != null && subscription.image != null && from != null && !from.layers.isEmpty()) {
                send("onStreamLayersChanged", publisher, from.layers.toArray(new RemoteStageStream.Layer[0]));
            }
        }

        void listenForLayers() {
            layerListener = true;
            for (String publisher : new ArrayList<>(subscriptions.keySet())) {
                offerLayers(publisher);
            }
        }

        /**
         * The layer with the label, or with an empty or unknown label the one the subscribe
         * configuration prefers at first (by pixels, then bitrate); only the latter adapts.
         */
        void select(String publisher, String label) {
            Subscription subscription = subscriptions.get(publisher);
            Client from = room == null ? null : room.get(publisher);
            if (!layerListener || subscription == null || subscription.image == null || from == null || from.layers.isEmpty()) {
                return;
            }
            int index = -1;
            for (int i = 0; i < from.layers.size(); i++) {
                if (from.layers.get(i).label.equals(label)) {
                    index = i;
                }
            }
            boolean adaptive = index < 0;
            RemoteStageStream.LayerSelectedReason reason = adaptive && !label.isEmpty()
                    ? RemoteStageStream.LayerSelectedReason.UNAVAILABLE : RemoteStageStream.LayerSelectedReason.SELECTED;
            if (adaptive) {
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < from.simulcast.size(); i++) {
                    order.add(i);
                }
                Comparator<Integer> quality = Comparator.comparingDouble(i -> from.simulcast.get(i).getSize().x * from.simulcast.get(i).getSize().y);
                order.sort(quality.thenComparingInt(i -> from.simulcast.get(i).getMaxBitrate()));
                boolean highest = subscription.configuration.simulcast.getInitialLayerPreference()
                        == SubscribeSimulcastConfiguration.InitialLayerPreference.HIGHEST_QUALITY;
                index = order.get(highest ? order.size() - 1 : 0);
            }
            if (subscription.adaptive == null || subscription.adaptive != adaptive) {
                subscription.adaptive = adaptive;
                send("onStreamAdaptionChanged", publisher, adaptive);
            }
            RemoteStageStream.Layer layer = from.layers.get(index);
            if (layer != subscription.selected || reason != subscription.reason) {
                subscription.selected = layer;
                subscription.reason = reason;
                send("onStreamLayerSelected", publisher, layer, reason);
            }
        }

        /** Carries what a device delivered to the subscribers receiving it; the sound at their gain. */
        void carry(boolean audio, long bytes, float peak, float rms) {
            if (room == null || !published || !(audio ? hasAudio && !audioMuted : hasVideo && !videoMuted)) {
                return;
            }
            long carried = audio ? bytes : (long) (size.x * size.y * 3 / 2);
            add(audio ? audioSent : videoSent, carried);
            for (Client other : others()) {
                Subscription subscription = other.subscriptions.get(id());
                if (subscription == null || (audio ? subscription.audio : subscription.image) == null) {
                    continue;
                }
                add(audio ? subscription.audioReceived : subscription.videoReceived, carried);
                if (audio) {
                    subscription.level = rms * subscription.gain;
                    if (subscription.audioStats) {
                        ReflectionHelpers.callInstanceMethod(subscription.audio.getDevice(), "onStats",
                                ClassParameter.from(float.class, peak * subscription.gain), ClassParameter.from(float.class, subscription.level));
                    }
                }
            }
        }

        private static void add(Counts counts, long bytes) {
            counts.packets++;
            counts.bytes += bytes;
        }

        /** What was sent, for this Stage's participant, or received from another. */
        private Counts counts(String participant, boolean audio) {
            if (participant.equals(id())) {
                return audio ? audioSent : videoSent;
            }
            Subscription subscription = subscriptions.get(participant);
            return subscription == null ? null : audio ? subscription.audioReceived : subscription.videoReceived;
        }

        void rtcStats(String participant, boolean audio) {
            Counts counts = counts(participant, audio);
            if (counts == null) {
                return;
            }
            String direction = participant.equals(id()) ? "outbound" : "inbound";
            String suffix = direction.equals("outbound") ? "Sent" : "Received";
            // Each report here holds only type, kind and the packet and byte counts, under one key
            // made of direction and kind. A real WebRTC stats report carries ids, timestamps and
            // many more fields per entry.
            Map<String, String> stats = new LinkedHashMap<>();
            stats.put("type", direction + "-rtp");
            stats.put("kind", audio ? "audio" : "video");
            stats.put("packets" + suffix, Long.toString(counts.packets));
            stats.put("bytes" + suffix, Long.toString(counts.bytes));
            send("onRTCStats", participant, audio, Map.of(direction + "-" + stats.get("kind"), stats));
        }

        void qualityStats(String participant, boolean audio) {
            Counts counts = counts(participant, audio);
            if (counts == null) {
                return;
            }
            // Network quality is fixed at EXCELLENT here, and the timing, loss and jitter fields
            // are zeros. The real SDK measures these on the live connection.
            QualityStats.NetworkQuality quality = QualityStats.NetworkQuality.EXCELLENT;
            if (participant.equals(id()) && audio) {
                send("onLocalAudioStats", participant, new LocalAudioStats(quality, 0, counts.packets, 0, counts.bytes, 0, 0, 0, "audio/opus"));
            } else if (participant.equals(id())) {
                List<LocalVideoStats> stats = new ArrayList<>();
                for (int i = 0; i < Math.max(1, simulcast.size()); i++) {
                    StageVideoConfiguration.Simulcast.Layer layer = simulcast.isEmpty() ? null : simulcast.get(i);
                    BroadcastConfiguration.Vec2 at = layer == null ? size : layer.getSize();
                    stats.add(new LocalVideoStats(quality, 0, counts.packets, 0, counts.bytes, 0, 0, 0, 0, 0, counts.packets, 0, 0, 0,
                            counts.packets, 0, "none", 0, 0, 0, true, (long) at.x, (long) at.y,
                            layer == null ? framerate : layer.getTargetFramerate(), layer == null ? "" : layers.get(i).label, "video/avc"));
                }
                send("onLocalVideoStats", participant, stats.toArray(new LocalVideoStats[0]));
            } else {
                Subscription subscription = subscriptions.get(participant);
                JitterBufferConfiguration.JitterBufferDelay delay = subscription.configuration.jitterBuffer.getMinDelay();
                double minimum = delay instanceof JitterBufferConfiguration.CustomJitterBufferDelay
                        ? ((JitterBufferConfiguration.CustomJitterBufferDelay) delay).delayInMS / 1000.0 : 0;
                if (audio) {
                    send("onRemoteAudioStats", participant, new RemoteAudioStats(quality, 0, counts.packets, 0, 0, counts.bytes, 0, 0, 0,
                            minimum, 0, 0, 0, 0, 0, 0, 0, 0, 0, subscription.level, "audio/opus"));
                } else {
                    Client from = room.get(participant);
                    int layer = from.layers.indexOf(subscription.selected);
                    BroadcastConfiguration.Vec2 size = layer < 0 ? from.size : from.simulcast.get(layer).getSize();
                    send("onRemoteVideoStats", participant, new RemoteVideoStats(quality, 0, counts.packets, 0, 0, 0, counts.bytes, 0, 0, 0, 0,
                            minimum, 0, counts.packets, counts.packets, 0, 0, 0, 0, 0, 0, 0, 0, (long) size.x, (long) size.y,
                            layer < 0 ? from.framerate : from.simulcast.get(layer).getTargetFramerate(), "video/avc"));
                }
            }
        }
    }
}
