precision mediump float;
varying vec2 vTextureCoord;
// uPlane 0 copies the luma plane, 1 the chroma plane
uniform int uPlane;
uniform sampler2D sTextureY;
uniform sampler2D sTextureUV;
void main() {
    vec4 color = uPlane == 0 ? vec4(texture2D(sTextureY, vTextureCoord).r, 0.0, 0.0, 1.0)
        : vec4(texture2D(sTextureUV, vTextureCoord).ra, 0.0, 1.0);
    gl_FragColor = color;
}
