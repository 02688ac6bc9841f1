/*
 * Stand-in for the broadcast library's native core ("broadcastcore"), an engine and a renderer
 * that is not rebuilt. The Shadow* classes beside this file take the place of the natives that the
 * Java classes declare; this class holds the core's in-process state they share: the handles it
 * hands out and what each stands for (sessions with their mixer, devices, previews). Nothing is
 * encoded, streamed or rendered.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;

final class BroadcastCore {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private static MediaHandler mediaHandler;

    private BroadcastCore() {
    }

    static long add(Object object) {
        long handle = lastHandle.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    /** What the handle stands for, or null when it is unknown, released or of another kind. */
    static <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    static void remove(long handle) {
        objects.remove(handle);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The core's media thread, shared by the devices it makes. */
    static synchronized Handler mediaHandler() {
        if (mediaHandler == null) {
            mediaHandler = new MediaHandler();
        }
        return mediaHandler.getHandler();
    }

    /** The cameras (first) and microphones the host reports, as the Java side describes them. */
    static Device.Descriptor[] hostDevices(Context context, boolean cameras, boolean microphones) {
        List<Device.Descriptor> list = new ArrayList<>();
        if (cameras) {
            try {
                list.addAll(Arrays.asList(CameraSource.getCameraDevices(context)));
            } catch (CameraAccessException e) {
                Logging.e("Listing cameras failed", e);
            }
        }
        if (microphones) {
            Device.Descriptor[] found = ReflectionHelpers.callStaticMethod(AudioSource.class, "getAudioDevices",
                    ClassParameter.from(Context.class, context));
            list.addAll(Arrays.asList(found));
        }
        return list.toArray(new Device.Descriptor[0]);
    }

    /** A camera or microphone device for a descriptor, or null for any other type. */
    static Device newDevice(Context context, Device.Descriptor descriptor) {
        return newObject(handle -> {
            switch (descriptor.type) {
                case CAMERA:
                    return new CameraSource(descriptor, context, mediaHandler(), Long.toString(handle), handle);
                case MICROPHONE:
                    return new AudioSource(descriptor, Long.toString(handle), handle);
                default:
                    return null;
            }
        });
    }

    /** Makes an object that needs its own handle, and keeps it under that handle. */
    static <T> T newObject(LongFunction<T> make) {
        long handle = lastHandle.incrementAndGet();
        T object = make.apply(handle);
        if (object != null) {
            objects.put(handle, object);
        }
        return object;
    }

    /** Makes a preview of a session's or device's image, kept under its own handle. */
    static <T> T newPreview(long source, int aspect, Object surface, int width, int height, LongFunction<T> make) {
        long handle = lastHandle.incrementAndGet();
        T view = make.apply(handle);
        Preview preview = new Preview(view, source, aspect);
        preview.show(surface, width, height);
        objects.put(handle, preview);
        return view;
    }

    /** The preview the core keeps for a view or surface target, or null. */
    static Preview previewOf(Object view) {
        for (Object object : objects.values()) {
            if (object instanceof Preview && ((Preview) object).view == view) {
                return (Preview) object;
            }
        }
        return null;
    }

    /** Drops a session and releases the previews of its image. */
    static void releaseSession(long handle) {
        remove(handle);
        for (Map.Entry<Long, Object> entry : objects.entrySet()) {
            if (entry.getValue() instanceof Preview && ((Preview) entry.getValue()).source == handle) {
                objects.remove(entry.getKey());
                Object view = ((Preview) entry.getValue()).view;
                if (view instanceof ImagePreviewView) {
                    ((ImagePreviewView) view).release();
                } else if (view instanceof ImagePreviewSurfaceView) {
                    ((ImagePreviewSurfaceView) view).release();
                }
            }
        }
    }

    /** A session: its mixer slots, the devices attached to it by tag, their bindings, its state, its configuration. */
    static final class SessionState {
        final Session session;
        final String id = UUID.randomUUID().toString();
        final Map<String, BroadcastConfiguration.Mixer.Slot> slots = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        final Map<String, String> bindings = new HashMap<>();
        volatile BroadcastSession.State state = BroadcastSession.State.DISCONNECTED;
        BroadcastConfiguration configuration;

        SessionState(Session session, BroadcastConfiguration.Mixer.Slot[] slots) {
            this.session = session;
            for (BroadcastConfiguration.Mixer.Slot slot : slots) {
                this.slots.put(slot.getName(), new BroadcastConfiguration.Mixer.Slot(slot));
            }
        }
    }

    /** A preview: the view or target, whose image it shows, and the surface it would draw into. */
    static final class Preview {
        final Object view;
        final long source;
        final int aspect;
        volatile boolean mirrored;
        volatile Object surface;
        volatile int width;
        volatile int height;

        Preview(Object view, long source, int aspect) {
            this.view = view;
            this.source = source;
            this.aspect = aspect;
        }

        void show(Object surface, int width, int height) {
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        static void mirror(long handle, boolean mirrored) {
            Preview preview = get(handle, Preview.class);
            if (preview != null) {
                preview.mirrored = mirrored;
            }
        }

        static void show(long handle, Object surface, int width, int height) {
            Preview preview = get(handle, Preview.class);
            if (preview != null) {
                preview.show(surface, width, height);
            }
        }
    }
}
