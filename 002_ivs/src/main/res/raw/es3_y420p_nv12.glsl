#version 300 es
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;
// uPlane 0 copies the luma plane, 1 interleaves the chroma planes
uniform int uPlane;
uniform sampler2D sTextureY;
uniform sampler2D sTextureU;
uniform sampler2D sTextureV;
void main() {
    vec4 color = uPlane == 0 ? vec4(texture(sTextureY, vTextureCoord).r, 0.0, 0.0, 1.0)
        : vec4(texture(sTextureU, vTextureCoord).r, texture(sTextureV, vTextureCoord).r, 0.0, 1.0);
    fragColor = color;
}
