#version 300 es
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;
// uPlane 0 copies the luma plane, 1 the chroma plane
uniform int uPlane;
uniform sampler2D sTextureY;
uniform sampler2D sTextureUV;
void main() {
    vec4 color = uPlane == 0 ? vec4(texture(sTextureY, vTextureCoord).r, 0.0, 0.0, 1.0)
        : vec4(texture(sTextureUV, vTextureCoord).rg, 0.0, 1.0);
    fragColor = color;
}
