#version 300 es
precision mediump float;
in vec2 vTextureCoord;
out vec4 fragColor;
uniform sampler2D sTexture;
void main() {
    vec4 color = texture(sTexture, vTextureCoord);
    fragColor = color;
}
