// Stand-in for the broadcast core's codec discovery (the natives of CodecDiscovery): it tries no
// encoder, and reports the H264 entry and one entry for the H265 encoder that the Java side found
// on the host, both locked, built from the configuration asked for.
package com.amazonaws.ivs.broadcast;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = CodecDiscovery.class, isInAndroidSdk = false)
public class ShadowCodecDiscovery {
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private CodecDiscovery realObject;

    @Implementation
    protected long instantiate(Context context) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void releaseImpl(long handle) {
    }

    @Implementation
    protected void gatherCodecs(long handle, String customerId, BroadcastConfiguration config, String codecName, String callback) {
        BroadcastConfiguration.Video h265 = new BroadcastConfiguration.Video(config.video);
        h265.setCodec(new VideoCodec("H265"));
        CodecDiscovery.Result[] results = {new CodecDiscovery.Result(config.video), new CodecDiscovery.Result(h265)};
        ReflectionHelpers.callInstanceMethod(realObject, "onAvailableCodecs",
                from(String.class, callback), from(CodecDiscovery.Result[].class, results));
    }
}
