/*
 * Builds the platform objects a peer connection needs to reuse a caller's existing EGL setup: a
 * root EglBase made from the caller's context and config, and encoder and decoder factories that
 * refuse certain hardware codecs. The constructor reads the caller's config to derive attributes,
 * then creates the root EglBase that every factory and the getNativeEglContext and
 * getEglBaseContext calls share. Encoder capability lookups scan the device codec list once per
 * process and cache results per codec key. release() must be called to free the root EglBase.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

class IVSPeerConnectionPlatform {
  /**
   * Static, so one device codec scan serves every instance; it is filled on the first capability
   * lookup.
   */
  private static MediaCodecInfo[] cachedMediaCodecInfos;
  private final EglBase rootEglBase;
  private final int[] mEglConfigAttrs;

  private VideoEncoderFactory videoEncoderFactory;
  /**
   * Maps a VideoCodecMimeType constant name to the encoder name the factory chose for it;
   * getVideoEncoderInfo relies on getVideoEncoderCapabilities having filled this first.
   */
  private final Map<String, String> codecNameMap = new HashMap<>();
  private final Map<String, MediaCodecInfo.VideoCapabilities> videoEncoderAlignmentMap =
      new HashMap<>();

  public IVSPeerConnectionPlatform(
      Context applicationContext,
      EGLContext eglContext,
      EGLConfig eglConfig,
      EGLDisplay eglDisplay) {
    EglBase14Impl.Context context = new EglBase14Impl.Context(eglContext);

    // Attributes must exist before EglBase.create, which uses them so the root context matches the
    // caller's config.
    this.mEglConfigAttrs = makeEglConfigAttributes(eglDisplay, eglConfig);
    this.rootEglBase = EglBase.create(context, mEglConfigAttrs);
    ContextUtils.initialize(applicationContext);
  }

  public void release() {
    rootEglBase.release();
  }

  public long getNativeEglContext() {
    return rootEglBase.getEglBaseContext().getNativeEglContext();
  }

  public EglBase.Context getEglBaseContext() {
    return rootEglBase.getEglBaseContext();
  }

  /**
   * Each call builds a new factory; the predicate decides per codec whether hardware encoding may
   * use it.
   */
  public VideoEncoderFactory createVideoEncoderFactory() {
    return new IVSVideoEncoderFactory(
        rootEglBase.getEglBaseContext(),
        false,
        false,
        (info) -> {
          String codecName = info.getName();
          // This AVC encoder is refused only on the two listed device models and accepted
          // elsewhere.
          if (codecName.equals("OMX.qcom.video.encoder.avc")) {
            if (Build.MANUFACTURER.equals("Sony") && Build.MODEL.equals("SO-02K")) {
              return false;
            } else if (Build.MANUFACTURER.equals("Google")
                && Build.MODEL.equals("Pixel 2 XL")) {
              return false;
            }
          } else if (codecName.startsWith("OMX.hisi.")) {
            return false;
          }
          return true;
        });
  }

  public int[] getEglConfigAttrs() {
    return mEglConfigAttrs;
  }

  /**
   * The decoder filter refuses only the name prefix the encoder filter also refuses.
   */
  public VideoDecoderFactory createVideoDecoderFactory() {
    return new IVSVideoDecoderFactory(
        rootEglBase.getEglBaseContext(), (info) -> !info.getName().startsWith("OMX.hisi."));
  }

  /**
   * Uses the stricter of the two alignments; for example width alignment 2 and height alignment 16
   * returns 16, and an unknown codec falls back to 2.
   */
  public int getVideoEncoderAlignment(String mime) {
    MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoEncoderCapabilities(mime);
    if (videoCapabilities == null) {
      return 2; // default alignment
    }

    int widthAlignment = videoCapabilities.getWidthAlignment();
    int heightAlignment = videoCapabilities.getHeightAlignment();
    return Math.max(widthAlignment, heightAlignment);
  }

  /**
   * Returns an empty string when no matching encoder capabilities are found.
   */
  public String getVideoEncoderInfo(String mime) {
    MediaCodecInfo.VideoCapabilities videoCapabilities = getVideoEncoderCapabilities(mime);
    if (videoCapabilities == null) {
      return "";
    }

    String codecName = codecNameMap.get(mime);
    return "Type = "
        + mime
        + ", Name = "
        + codecName
        + ", BitrateRange = "
        + videoCapabilities.getBitrateRange()
        + ", SupportedWidths = "
        + videoCapabilities.getSupportedWidths()
        + ", SupportedHeights = "
        + videoCapabilities.getSupportedHeights()
        + ", SupportedFrameRates = "
        + videoCapabilities.getSupportedFrameRates()
        + ", Alignment = "
        + videoCapabilities.getWidthAlignment()
        + "x"
        + videoCapabilities.getHeightAlignment();
  }

  /**
   * The mime argument is a VideoCodecMimeType constant name, not a MIME string; valueOf throws
   * IllegalArgumentException for any other value.
   */
  private MediaCodecInfo.VideoCapabilities getVideoEncoderCapabilities(String mime) {
    // Hits return early; misses are not stored, so an unmatched key rescans on every call.
    if (videoEncoderAlignmentMap.containsKey(mime)) {
      return videoEncoderAlignmentMap.get(mime);
    }

    if (cachedMediaCodecInfos == null) {
      MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      cachedMediaCodecInfos = mediaCodecList.getCodecInfos();
    }

    // A factory is made lazily only to ask which codec name it would pick for this key.
    if (videoEncoderFactory == null) {
      videoEncoderFactory = createVideoEncoderFactory();
    }

    String codecName;
    if (codecNameMap.containsKey(mime)) {
      codecName = codecNameMap.get(mime);
    } else {
      codecName = ((IVSVideoEncoderFactory) videoEncoderFactory).getCodecName(mime);
      codecNameMap.put(mime, codecName);
    }

    // Skips decoders and any encoder other than the chosen one, then matches its supported types
    // case-insensitively against the constant's MIME type.
    for (MediaCodecInfo info : cachedMediaCodecInfos) {
      if (!info.isEncoder()) {
        continue;
      }

      if (!info.getName().equals(codecName)) {
        continue;
      }

      String[] types = info.getSupportedTypes();
      VideoCodecMimeType videoCodecMimeType = VideoCodecMimeType.valueOf(mime);

      for (String type : types) {
        // Check if MIME type is supported.
        if (!type.equalsIgnoreCase(videoCodecMimeType.mimeType())) {
          continue;
        }

        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
        if (capabilities == null) {
          continue;
        }

        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
        // Caches the first matching type's capabilities, ending the search.
        videoEncoderAlignmentMap.put(mime, videoCapabilities);
        return videoCapabilities;
      }
    }

    return null;
  }

  /**
   * Throws IllegalStateException unless the frame holds a texture buffer; getTransformMatrix below
   * follows the same rule.
   */
  public static int getTextureId(VideoFrame frame) {
    VideoFrame.Buffer buffer = frame.getBuffer();
    if (buffer instanceof VideoFrame.TextureBuffer) {
      VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
      return textureBuffer.getTextureId();
    } else {
      throw new IllegalStateException("video frame is not texture frame");
    }
  }

  public static Matrix getTransformMatrix(VideoFrame frame) {
    VideoFrame.Buffer buffer = frame.getBuffer();
    if (buffer instanceof VideoFrame.TextureBuffer) {
      VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
      return textureBuffer.getTransformMatrix();
    } else {
      throw new IllegalStateException("video frame is not texture frame");
    }
  }

  /**
   * Copies the alpha size and a single renderable type from the caller's config, fixes RGB at 8
   * bits each, and asks for window plus pbuffer surfaces that are recordable.
   */
  private int[] makeEglConfigAttributes(EGLDisplay eglDisplay, EGLConfig eglConfig) {
    int[] alphaSizeValues = new int[1];
    EGL14.eglGetConfigAttrib(
        eglDisplay, eglConfig, EGL14.EGL_ALPHA_SIZE, alphaSizeValues, 0);

    int[] renderableTypeValues = new int[1];
    EGL14.eglGetConfigAttrib(
        eglDisplay, eglConfig, EGL14.EGL_RENDERABLE_TYPE, renderableTypeValues, 0);

    // The renderable type is a bitmask, so these comparisons keep only its highest known bit: a
    // mask of 0x45 (ES, ES2 and ES3) becomes the ES3 bit 0x40, and 0x5 becomes the ES2 bit 0x4.
    if (renderableTypeValues[0] >= EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
      renderableTypeValues[0] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
    } else if (renderableTypeValues[0] >= EGL14.EGL_OPENGL_ES2_BIT) {
      renderableTypeValues[0] = EGL14.EGL_OPENGL_ES2_BIT;
    } else {
      renderableTypeValues[0] = EGL14.EGL_OPENGL_ES_BIT;
    }

    // Attribute keys and values alternate in pairs, and EGL_NONE must stay last to end the list.
    return new int[] {
      EGL14.EGL_RED_SIZE,
      8,
      EGL14.EGL_GREEN_SIZE,
      8,
      EGL14.EGL_BLUE_SIZE,
      8,
      EGL14.EGL_ALPHA_SIZE,
      alphaSizeValues[0],
      EGL14.EGL_SURFACE_TYPE,
      EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
      EGL14.EGL_RENDERABLE_TYPE,
      renderableTypeValues[0],
      12610, // EGL_RECORDABLE_ANDROID
      1,
      EGL14.EGL_NONE
    };
  }
}
