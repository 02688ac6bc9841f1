/*
 * Drives Stage objects in one process through six jobs and a few edge cases, and checks each one
 * only by the text lines its renderers record. A token such as
 * "s1:alice:a1:PUBLISH+SUBSCRIBE:role=host" sets the participant id, user id, capabilities and
 * attributes that the joined event later reports. Stages whose tokens share the first field see
 * each other. Heard turns every renderer callback into a string, and App is a strategy whose
 * fields a test changes before calling refreshStrategy or replaceStrategy. Every stage and the
 * shared discovery go into releasables, which tearDown frees after each test.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.Surface;

import androidx.annotation.NonNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Jobs S1 to S6, run as an app runs them: Stages in one process, through the stage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StageJobsTest {

    /** Notes what a renderer hears, one line an event. */
    static class Heard implements StageRenderer {
        /**
         * Every callback appends one line here in arrival order, and last compares against the
         * tail of this list.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Holds the streams from every onStreamsAdded call in the order reported, so s5 can take
         * index 0 as audio and index 1 as video after "added alice AUDIO,VIDEO".
         */
        final List<StageStream> streams = new ArrayList<>();

        /**
         * Joins the stream types with commas and adds "=muted" to muted ones: an unmuted
         * microphone and camera give "AUDIO,VIDEO", and a muted microphone gives "AUDIO=muted".
         */
        private static String types(List<StageStream> streams) {
            return streams.stream().map(s -> s.getStreamType() + (s.getMuted() ? "=muted" : "")).collect(Collectors.joining(","));
        }

        @Override
        public void onError(@NonNull BroadcastException exception) {
            events.add("error " + exception.getError());
        }

        @Override
        public void onConnectionStateChanged(@NonNull Stage stage, @NonNull Stage.ConnectionState state, BroadcastException exception) {
            events.add(state.name());
        }

        @Override
        public void onParticipantJoined(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            // Appends the capability list and the attribute map in their toString forms, so a host
            // reads "joined alice a1[PUBLISH, SUBSCRIBE]{role=host} local"; the suffix marks the
            // stage's own participant.
            events.add("joined " + info.participantId + " " + info.userId + info.capabilities + info.attributes + (info.isLocal ? " local" : ""));
        }

        @Override
        public void onParticipantLeft(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            events.add("left " + info.participantId);
        }

        @Override
        public void onParticipantPublishStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull Stage.PublishState state) {
            // Publish and subscribe states share the "<participant> <state>" form, so tests tell
            // them apart only by the state name.
            events.add(info.participantId + " " + state);
        }

        @Override
        public void onParticipantSubscribeStateChanged(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull Stage.SubscribeState state) {
            events.add(info.participantId + " " + state);
        }

        @Override
        public void onStreamsAdded(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull List<StageStream> streams) {
            events.add("added " + info.participantId + " " + types(streams));
            this.streams.addAll(streams);
        }

        @Override
        public void onStreamsRemoved(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull List<StageStream> streams) {
            events.add("removed " + info.participantId + " " + types(streams));
        }

        @Override
        public void onStreamsMutedChanged(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull List<StageStream> streams) {
            events.add("muted " + info.participantId + " " + types(streams));
        }

        @Override
        public void onStreamLayersChanged(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull RemoteStageStream stream,
                                          @NonNull List<RemoteStageStream.Layer> layers) {
            // Lists the offered layers by label, for example "layers
            // 360x640@15/640000,720x1280@30/1280000" for the two-layer simulcast in s4.
            events.add("layers " + layers.stream().map(layer -> layer.label).collect(Collectors.joining(",")));
        }

        @Override
        public void onStreamLayerSelected(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull RemoteStageStream stream,
                                          RemoteStageStream.Layer layer, @NonNull RemoteStageStream.LayerSelectedReason reason) {
            events.add("selected " + layer.label + " " + reason);
        }

        @Override
        public void onStreamAdaptionChanged(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull RemoteStageStream stream, boolean adaptive) {
            events.add("adaptive " + adaptive);
        }
    }

    /** Notes what a stream's listener hears. */
    static class Stats implements StageStream.Listener {
        /**
         * Gets one entry per stats callback; mute changes are not recorded.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onMutedChanged(boolean muted) {
        }

        @Override
        public void onRTCStats(@NonNull Map<String, Map<String, String>> stats) {
            heard.add(stats.toString());
        }

        @Override
        public void onLocalAudioStats(@NonNull LocalAudioStats stats) {
            heard.add("sent " + stats.packetsSent + " " + stats.bytesSent);
        }

        @Override
        public void onLocalVideoStats(@NonNull List<LocalVideoStats> stats) {
            heard.add(stats.stream().map(layer -> "sent " + layer.framesSent + " " + layer.frameWidth + "x" + layer.frameHeight).collect(Collectors.joining(",")));
        }

        @Override
        public void onRemoteAudioStats(@NonNull RemoteAudioStats stats) {
            // The audio level is printed as a float so its text matches the level from the stats
            // callback, "0.19764236" in s5; the last value is the jitter buffer minimum delay.
            heard.add("received " + stats.packetsReceived + " " + stats.bytesReceived + " " + (float) stats.audioLevel + " " + stats.jitterBufferMinimumDelay);
        }

        @Override
        public void onRemoteVideoStats(@NonNull RemoteVideoStats stats) {
            heard.add("received " + stats.framesReceived + " " + stats.frameWidth + "x" + stats.frameHeight);
        }
    }

    /** An app's strategy: what it publishes, how it subscribes, and the layer it prefers by label. */
    static class App implements Stage.Strategy {
        /**
         * These fields are read again on every strategy call, so a test changes one and then calls
         * refreshStrategy on the stage to apply it.
         */
        List<LocalStageStream> streams = List.of();
        boolean publish = true;
        Stage.SubscribeType subscribe = Stage.SubscribeType.AUDIO_VIDEO;
        /**
         * The same configuration object is returned for every participant, so the gain and jitter
         * settings from s5 apply to all of its subscriptions.
         */
        final SubscribeConfiguration configuration = new SubscribeConfiguration();
        /**
         * A label prefix; the default "none" matches no layer label, so preferredLayerForStream
         * returns null.
         */
        String layer = "none";

        @NonNull
        @Override
        public Stage.SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            return subscribe;
        }

        @Override
        public boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            return publish;
        }

        @NonNull
        @Override
        public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            return streams;
        }

        @Override
        public RemoteStageStream.Layer preferredLayerForStream(@NonNull Stage stage, @NonNull ParticipantInfo info, @NonNull RemoteStageStream stream) {
            // Picks the first layer whose label starts with the prefix: "720x" picks
            // "720x1280@30/1280000", and with no match the result is null.
            return stream.getLayers().stream().filter(l -> l.label.startsWith(layer)).findFirst().orElse(null);
        }

        @Override
        public SubscribeConfiguration subscribeConfigrationForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo info) {
            return configuration;
        }
    }

    /**
     * Holds everything made through stage and discovery, which tearDown releases in creation
     * order.
     */
    private final List<Releasable> releasables = new ArrayList<>();
    private DeviceDiscovery discovery;

    @Before
    public void setUp() {
        // The audio manager is one per process; each test starts with a fresh one.
        ReflectionHelpers.setStaticField(StageAudioManager.class, "gInstance", null);
    }

    @After
    public void tearDown() {
        // Releases everything first, then lets the host run the work those releases queued before
        // the next test starts.
        releasables.forEach(Releasable::release);
        Host.idle();
    }

    /**
     * Attaches the renderers before the caller joins, so they hear events from the first
     * CONNECTING, and registers the stage for release.
     */
    private Stage stage(String token, Stage.Strategy strategy, Heard... renderers) {
        Stage stage = new Stage(Host.context(), token, strategy);
        for (Heard renderer : renderers) {
            stage.addRenderer(renderer);
        }
        releasables.add(stage);
        return stage;
    }

    /**
     * Creates one DeviceDiscovery per test on first use, shares it among every microphone and
     * camera, and registers it for release.
     */
    private DeviceDiscovery discovery() {
        if (discovery == null) {
            discovery = new DeviceDiscovery(Host.context());
            releasables.add(discovery);
        }
        return discovery;
    }

    private AudioLocalStageStream microphone() {
        // Makes a one-channel, 48 kHz, 16-bit source; s5 casts its device to CustomAudioSource to
        // feed samples by hand.
        return new AudioLocalStageStream(discovery().createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16));
    }

    private ImageLocalStageStream camera(StageVideoConfiguration configuration) {
        // Makes a 720x1280 image source; s5 casts its device to SurfaceSource to draw frames into
        // it.
        return new ImageLocalStageStream(discovery().createImageInputSource(new BroadcastConfiguration.Vec2(720, 1280)), configuration);
    }

    /**
     * Returns a strategy that publishes exactly the given streams and leaves subscription at
     * AUDIO_VIDEO.
     */
    private static App publishing(LocalStageStream... streams) {
        App app = new App();
        app.streams = List.of(streams);
        return app;
    }

    static void until(Object what, BooleanSupplier done) {
        // Fails the test, with the watched value in the message, when Host.idleUntil gives up
        // before done holds.
        assertTrue("timed out: " + what, Host.idleUntil(done));
    }

    /** Waits until the last events heard are these. */
    static void last(Heard heard, String... events) {
        // Holds only when the given events are, in order, the newest ones at the moment of a
        // check. Earlier events are ignored, but an extra later event breaks the match.
        until(heard.events, () -> heard.events.size() >= events.length
                && heard.events.subList(heard.events.size() - events.length, heard.events.size()).equals(List.of(events)));
    }

    @Test
    public void s1JoinsAndLeaves() {
        Heard alice = new Heard();
        Heard bob = new Heard();
        App watcher = new App();
        // Alice does not publish, so this job sees only joins and leaves, with no stream events.
        watcher.publish = false;
        stage("s1:alice:a1:PUBLISH+SUBSCRIBE:role=host", watcher, alice).join();
        // Alice's renderer hears the connection states first and then her own join, marked local.
        last(alice, "CONNECTING", "CONNECTED", "joined alice a1[PUBLISH, SUBSCRIBE]{role=host} local");

        Stage second = stage("s1:bob:b1:SUBSCRIBE", new App(), bob);
        second.join();
        // Bob hears himself first and then alice, who was already on the stage; alice hears bob's
        // join as remote.
        last(bob, "joined bob b1[SUBSCRIBE]{} local", "joined alice a1[PUBLISH, SUBSCRIBE]{role=host}");
        last(alice, "joined bob b1[SUBSCRIBE]{}");

        second.leave();
        last(alice, "left bob");
        // Bob's side ends with DISCONNECTED after he hears alice leave, so "left alice" is checked
        // with contains rather than as the tail.
        last(bob, "DISCONNECTED");
        assertTrue(bob.events.contains("left alice"));
    }

    @Test
    public void s2PublishesTheStrategysStreams() {
        AudioLocalStageStream microphone = microphone();
        App host = publishing(microphone, camera(null));
        Heard alice = new Heard();
        Heard bob = new Heard();
        Stage publisher = stage("s2:alice:a1:PUBLISH", host, alice);
        publisher.join();
        // With the strategy's microphone and camera, alice's renderer hears her local streams
        // added before the publish states.
        last(alice, "added alice AUDIO,VIDEO", "alice ATTEMPTING_PUBLISH", "alice PUBLISHED");
        stage("s2:bob:b1:SUBSCRIBE", new App(), bob).join();
        last(bob, "added alice AUDIO,VIDEO", "alice SUBSCRIBED");

        // Muting the local audio reaches both the publisher's and the subscriber's renderer as a
        // muted change on AUDIO.
        microphone.setMuted(true);
        last(alice, "muted alice AUDIO=muted");
        last(bob, "muted alice AUDIO=muted");

        // Setting publish to false takes effect only when refreshStrategy makes the stage ask the
        // strategy again. Bob then loses the streams and both his subscribe and publish states.
        host.publish = false;
        publisher.refreshStrategy();
        last(alice, "alice NOT_PUBLISHED");
        last(bob, "removed alice AUDIO=muted,VIDEO", "alice NOT_SUBSCRIBED", "alice NOT_PUBLISHED");

        // The new strategy keeps only the microphone, which is still muted. Alice hears just the
        // camera removed and publishes again, and bob resubscribes to audio that stays muted.
        publisher.replaceStrategy(publishing(microphone));
        last(alice, "removed alice VIDEO", "alice ATTEMPTING_PUBLISH", "alice PUBLISHED");
        last(bob, "alice PUBLISHED", "alice ATTEMPTING_SUBSCRIBE", "added alice AUDIO=muted", "alice SUBSCRIBED");
    }

    @Test
    public void s3SubscribesAsTheStrategySays() {
        Heard alice = new Heard();
        Heard bob = new Heard();
        // A second renderer on the same stage; the end of the test checks that it hears exactly
        // what bob's first renderer hears.
        Heard bobsOther = new Heard();
        Heard carol = new Heard();
        App audioOnly = new App();
        // Carol subscribes to audio only, so she gets alice's AUDIO stream but not VIDEO.
        audioOnly.subscribe = Stage.SubscribeType.AUDIO_ONLY;
        Stage publisher = stage("s3:alice:a1:PUBLISH", publishing(microphone(), camera(null)), alice);
        publisher.join();
        last(alice, "alice PUBLISHED");
        Stage audience = stage("s3:carol:c1:SUBSCRIBE", audioOnly, carol);
        audience.join();
        last(carol, "alice ATTEMPTING_SUBSCRIBE", "added alice AUDIO", "alice SUBSCRIBED");
        stage("s3:bob:b1:SUBSCRIBE", new App(), bob, bobsOther).join();
        // Bob joins after carol, so his tail has carol's join between alice's publish state and
        // his own subscription.
        last(bob, "alice PUBLISHED", "joined carol c1[SUBSCRIBE]{}", "alice ATTEMPTING_SUBSCRIBE", "added alice AUDIO,VIDEO", "alice SUBSCRIBED");

        // Switching to NONE and refreshing drops carol's audio and ends her subscription, while
        // she stays on the stage.
        audioOnly.subscribe = Stage.SubscribeType.NONE;
        audience.refreshStrategy();
        last(carol, "removed alice AUDIO", "alice NOT_SUBSCRIBED");

        publisher.leave();
        // When the publisher leaves, subscribers hear the streams removed, then both states reset,
        // and last the leave.
        String[] gone = {"removed alice AUDIO,VIDEO", "alice NOT_PUBLISHED", "alice NOT_SUBSCRIBED", "left alice"};
        last(bob, gone);
        last(bobsOther, gone);
    }

    /**
     * Builds one layer per height, with width height*9/16, 30 fps above 640 and 15 otherwise, and
     * a max bitrate of height*1000. For 640 that gives 360x640 at 15 fps and 640000; for 1280 it
     * gives 720x1280 at 30 fps and 1280000, which is how the layer labels read.
     */
    private static StageVideoConfiguration simulcast(int... heights) {
        StageVideoConfiguration configuration = new StageVideoConfiguration();
        List<StageVideoConfiguration.Simulcast.Layer> layers = new ArrayList<>();
        for (int height : heights) {
            layers.add(StageVideoConfiguration.Simulcast.Layer.with(layer -> {
                layer.setSize(height * 9 / 16, height);
                layer.setTargetFramerate(height > 640 ? 30 : 15);
                layer.setMaxBitrate(height * 1000);
                return layer;
            }));
        }
        configuration.simulcast.setEnabled(true);
        configuration.simulcast.setLayers(layers);
        return configuration;
    }

    @Test
    public void s4SelectsSimulcastLayers() {
        ImageLocalStageStream camera = camera(simulcast(640, 1280));
        App viewer = new App();
        // Prefers the 720x1280 layer. Bob first gets 360x640 with adaptation on, then adaptation
        // turns off and the preferred layer is selected.
        viewer.layer = "720x";
        Heard bob = new Heard();
        stage("s4:alice:a1:PUBLISH", publishing(camera)).join();
        stage("s4:bob:b1:SUBSCRIBE", viewer, bob).join();

        last(bob, "layers 360x640@15/640000,720x1280@30/1280000", "adaptive true", "selected 360x640@15/640000 SELECTED",
                "adaptive false", "selected 720x1280@30/1280000 SELECTED");

        // Heights 640 and 960 offer 360x640 and 540x960. "720x" now matches nothing, so the tail
        // ends with adaptation on and 360x640 selected.
        camera.setVideoConfiguration(simulcast(640, 960));
        last(bob, "layers 360x640@15/640000,540x960@30/960000", "adaptive true", "selected 360x640@15/640000 SELECTED");
    }

    @Test
    public void s5CountsStatsOfWhatWasCarried() {
        AudioLocalStageStream microphone = microphone();
        ImageLocalStageStream camera = camera(simulcast(640, 1280));
        App viewer = new App();
        // Prefers the lower layer, so the video stats report 360x640.
        viewer.layer = "360x";
        viewer.configuration.setInitialGain(0.5f);
        // The custom minimum delay of 250 reads back as 0.25 in the remote audio stats below.
        viewer.configuration.jitterBuffer.setMinDelay(JitterBufferConfiguration.JitterBufferDelay.CUSTOM(250));
        Heard bob = new Heard();
        stage("s5:alice:a1:PUBLISH", publishing(microphone, camera)).join();
        stage("s5:bob:b1:SUBSCRIBE", viewer, bob).join();
        last(bob, "selected 360x640@15/640000 SELECTED", "adaptive false");
        // Index 0 is audio because alice's streams were added as AUDIO,VIDEO.
        AudioStageStream sound = (AudioStageStream) bob.streams.get(0);
        List<String> levels = new ArrayList<>();
        sound.setStatsCallback((peak, rms) -> levels.add(peak + " " + rms));

        // Four 16-bit samples in native order make 8 bytes. They are appended twice, which gives
        // the 2 packets and 16 bytes counted in the audio stats below.
        ByteBuffer samples = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder());
        samples.asShortBuffer().put(new short[] {16384, -16384, 8192, -8192});
        ((CustomAudioSource) microphone.getDevice()).appendBuffer(samples, 8, 0);
        ((CustomAudioSource) microphone.getDevice()).appendBuffer(samples, 8, 20_000);
        // Each append yields one level report, and the second report is the one checked.
        until(levels, () -> levels.size() == 2);
        assertEquals("0.25 0.19764236", levels.get(1));

        Stats sent = new Stats();
        Stats received = new Stats();
        Stats video = new Stats();
        microphone.setListener(sent);
        sound.setListener(received);
        bob.streams.get(1).setListener(video);
        // Each stream is asked for both RTC and quality stats, so each listener gets two entries,
        // with the RTC entry first.
        for (StageStream stream : List.of(microphone, sound, bob.streams.get(1))) {
            stream.requestRTCStats();
            stream.requestQualityStats();
        }
        // Only the video listener is awaited; the audio assertions that follow expect their
        // reports to be in by then.
        until(video.heard, () -> video.heard.size() == 2);
        assertEquals(List.of("{outbound-audio={type=outbound-rtp, kind=audio, packetsSent=2, bytesSent=16}}", "sent 2 16"), sent.heard);
        assertEquals(List.of("{inbound-audio={type=inbound-rtp, kind=audio, packetsReceived=2, bytesReceived=16}}",
                "received 2 16 0.19764236 0.25"), received.heard);
        // Before any frame is drawn, the subscriber reports 0 frames at 360x640.
        assertEquals("received 0 360x640", video.heard.get(1));

        Surface input = ((SurfaceSource) camera.getDevice()).getInputSurface();
        // Locking and posting the whole canvas pushes one frame into the camera source.
        input.unlockCanvasAndPost(input.lockCanvas(null));
        // Quality stats come only on request, so each pass asks again until one report counts the
        // frame.
        until(video.heard, () -> {
            bob.streams.get(1).requestQualityStats();
            return video.heard.contains("received 1 360x640");
        });
        // The sent listener already holds two audio entries, so the check uses contains. The
        // camera reports each simulcast layer, each with one frame.
        camera.setListener(sent);
        camera.requestQualityStats();
        until(sent.heard, () -> sent.heard.contains("sent 1 360x640,sent 1 720x1280"));
    }

    @Test
    public void s6ManagesTheHostAudioAroundStages() {
        AudioManager audio = Host.context().getSystemService(AudioManager.class);
        StageAudioManager manager = StageAudioManager.getInstance(Host.context());
        // Setting a preset is allowed while no stage exists.
        manager.setPreset(StageAudioManager.UseCasePreset.VIDEO_CHAT);
        Heard heard = new Heard();
        Stage stage = stage("s6:alice:a1:SUBSCRIBE", new App(), heard);
        // While a stage exists, even before it joins, changing the preset or mode management
        // throws.
        assertThrows(IllegalStateException.class, () -> manager.setPreset(StageAudioManager.UseCasePreset.STUDIO));
        assertThrows(IllegalStateException.class, () -> manager.setAudioModeManagementEnabled(false));

        stage.join();
        last(heard, "CONNECTED", "joined alice a1[SUBSCRIBE]{} local");
        // Joining puts the host audio into communication mode, and releasing the stage restores
        // normal mode before release returns.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        stage.release();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // After release no stage holds the manager, so turning mode management off is allowed, and
        // the next stage leaves the mode at normal.
        manager.setAudioModeManagementEnabled(false);
        // The renderer is reused, so last checks only the new tail.
        stage = stage("s6b:bob:b1:SUBSCRIBE", new App(), heard);
        stage.join();
        last(heard, "CONNECTED", "joined bob b1[SUBSCRIBE]{} local");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void joinFailsOffTheMainThreadAfterReleaseOrWithAMalformedToken() throws InterruptedException {
        Heard heard = new Heard();
        Stage stage = stage("s:alice:a1:PUBLISH+WATCH", new App(), heard);
        // join reports problems by throwing on the calling thread; this token is refused with
        // ERROR_INVALID_PARAMETER.
        assertEquals(ErrorType.ERROR_INVALID_PARAMETER, assertThrows(BroadcastException.class, stage::join).getError());

        // The one-element array lets the lambda hand its exception back, and Thread.join makes
        // that write visible before the check.
        BroadcastException[] thrown = new BroadcastException[1];
        Thread other = new Thread(() -> thrown[0] = assertThrows(BroadcastException.class, stage::join));
        other.start();
        other.join();
        // Off the main thread the error is ERROR_WRONG_THREAD rather than the token error, so the
        // thread check comes first.
        assertEquals(ErrorType.ERROR_WRONG_THREAD, thrown[0].getError());

        stage.release();
        assertEquals(ErrorType.ERROR_INVALID_STATE, assertThrows(BroadcastException.class, stage::join).getError());
        // leave after release does not throw; it reports ERROR_INVALID_STATE to the renderer
        // instead.
        stage.leave();
        last(heard, "error ERROR_INVALID_STATE");
        // None of the thrown join failures reach the renderer, so that report is its only event.
        assertEquals(1, heard.events.size());
    }

    @Test
    public void lateRendererHearsTheStateAndReleaseLeaves() {
        Heard bob = new Heard();
        Heard late = new Heard();
        Stage publisher = stage("r:alice:a1:PUBLISH", publishing(microphone()));
        publisher.join();
        Stage viewer = stage("r:bob:b1:SUBSCRIBE", new App(), bob);
        viewer.join();
        last(bob, "alice SUBSCRIBED");

        // Adding a renderer to a connected stage replays the current state to it before
        // addRenderer returns, so these checks need no wait.
        viewer.addRenderer(late);
        assertEquals("CONNECTED", late.events.get(0));
        int alice = late.events.indexOf("joined alice a1[PUBLISH]{}");
        // In the replay, alice's join is followed by her publish state, bob's subscription and her
        // audio stream.
        assertEquals(List.of("alice PUBLISHED", "alice SUBSCRIBED", "added alice AUDIO"), late.events.subList(alice + 1, alice + 4));

        // Releasing the publisher makes it leave, which the late renderer hears as "left alice".
        publisher.release();
        last(late, "left alice");
    }
}
