precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTextureY;
uniform sampler2D sTextureUV;
vec3 yuvToRgb(float y, float u, float v) {
    y = 1.164 * (y - 0.0625);
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u), 0.0, 1.0);
}
void main() {
    vec2 uv = texture2D(sTextureUV, vTextureCoord).ra;
    vec3 rgb = yuvToRgb(texture2D(sTextureY, vTextureCoord).r, uv.x, uv.y);
    vec4 color = vec4(rgb.bgr, 1.0);
    gl_FragColor = color;
}
