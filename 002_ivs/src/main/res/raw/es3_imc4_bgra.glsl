#version 300 es
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;
// IMC4 chroma rows hold U in the left half and V in the right half
uniform sampler2D sTextureY;
uniform sampler2D sTextureUV;
vec3 yuvToRgb(float y, float u, float v) {
    y = 1.164 * (y - 0.0625);
    u -= 0.5;
    v -= 0.5;
    return clamp(vec3(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u), 0.0, 1.0);
}
void main() {
    vec2 c = vec2(vTextureCoord.x * 0.5, vTextureCoord.y);
    float u = texture(sTextureUV, c).r;
    float v = texture(sTextureUV, c + vec2(0.5, 0.0)).r;
    vec3 rgb = yuvToRgb(texture(sTextureY, vTextureCoord).r, u, v);
    vec4 color = vec4(rgb.bgr, 1.0);
    fragColor = color;
}
