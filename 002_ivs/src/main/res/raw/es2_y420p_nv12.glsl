precision mediump float;
varying vec2 vTextureCoord;
// uPlane 0 copies the luma plane, 1 interleaves the chroma planes
uniform int uPlane;
uniform sampler2D sTextureY;
uniform sampler2D sTextureU;
uniform sampler2D sTextureV;
void main() {
    vec4 color = uPlane == 0 ? vec4(texture2D(sTextureY, vTextureCoord).r, 0.0, 0.0, 1.0)
        : vec4(texture2D(sTextureU, vTextureCoord).r, texture2D(sTextureV, vTextureCoord).r, 0.0, 1.0);
    gl_FragColor = color;
}
