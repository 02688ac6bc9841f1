/*
 * Checks the resources that Platform and CertValidator load. Every shader name, both base shaders
 * and eight fragment conversions for each of es2 and es3, must read a source with its GLSL dialect
 * marker, and an unknown name must read null. The default root bundle must parse as X.509
 * certificates, with one parsed certificate for each PEM block.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;

/** The resources the native core asks for: shaders by name and the default trusted roots. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyShaderNameReadsItsSource() {
        // Eight conversions, each read for es2 and es3: sixteen fragment sources plus two base
        // shaders.
        String[] fragments = {"bgra_bgra", "bgra_nv12", "nv12_nv12", "nv12_bgra", "rgba_bgra",
                "y420p_bgra", "imc4_bgra", "y420p_nv12"};
        for (String es : new String[]{"es2", "es3"}) {
            assertTrue(Platform.readResource(context, es + "_base").contains("gl_Position"));
            for (String f : fragments) {
                String source = Platform.readResource(context, es + "_" + f);
                assertNotNull(es + "_" + f, source);
                // es2 sources must write gl_FragColor, and es3 sources must declare "#version 300
                // es".
                assertTrue(es + "_" + f, source.contains(es.equals("es2") ? "gl_FragColor" : "#version 300 es"));
            }
        }
        // An unknown name reads null rather than throwing.
        assertNull(Platform.readResource(context, "es2_unknown"));
    }

    @Test
    public void defaultRootsAreCertificates() throws Exception {
        String roots = new CertValidator(context, 0).loadDefaultRoots();
        // generateCertificates reads every PEM block in the ASCII text, not only the first.
        int count = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(roots.getBytes(StandardCharsets.US_ASCII))).size();
        // Splitting on the marker gives one more piece than there are markers (two blocks give
        // three pieces), so this requires every block to parse; the next line requires at least
        // one.
        assertEquals(roots.split("BEGIN CERTIFICATE").length - 1, count);
        assertTrue(count > 0);
    }
}
