precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
// uPlane 0 writes the luma plane, 1 the interleaved chroma plane (half size)
uniform int uPlane;
vec3 rgbToYuv(vec3 c) {
    return vec3(0.0625 + dot(c, vec3(0.257, 0.504, 0.098)),
                0.5 + dot(c, vec3(-0.148, -0.291, 0.439)),
                0.5 + dot(c, vec3(0.439, -0.368, -0.071)));
}
void main() {
    vec3 yuv = rgbToYuv(texture2D(sTexture, vTextureCoord).bgr);
    vec4 color = uPlane == 0 ? vec4(yuv.x, 0.0, 0.0, 1.0) : vec4(yuv.y, yuv.z, 0.0, 1.0);
    gl_FragColor = color;
}
