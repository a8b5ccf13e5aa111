/*
 * Shades each pixel with full-strength skin smoothing, then a warm pink tint.
 */
package com.gardadex.mediasdk.video.GLUtils.program.filter;

/**
 * Beauty type 2 (romance): full skin smoothing, then a warm pink tone.
 */
public class BeautyTextureProgram extends FramebufferFilter {

    public BeautyTextureProgram(int index) {
        super(index);
        // Red is scaled by 1.06 and green by 0.97, small offsets are added, the result is clamped
        // to 0..1, and alpha is set to 1.
        fragmentShader = FRAGMENT_HEADER + MagicBeautyFilter.SMOOTH_SKIN +
                "void main() {\n" +
                "vec3 color = smoothSkin(texture2D(inputImageTexture, tc).rgb, 1.0);\n" +
                "gl_FragColor = vec4(clamp(color * vec3(1.06, 0.97, 1.0) + vec3(0.02, 0.0, 0.01), 0.0, 1.0), 1.0);\n" +
                "}\n";
    }
}
