package com.gardadex.mediasdk.video.GLUtils.program.filter;

/**
 * Beauty type 3: full skin smoothing, then whitening by a log curve that lifts the darks and mid
 * tones and keeps 0 and 1 in place.
 */
public class WhiteBeautyFilter extends FramebufferFilter {

    public WhiteBeautyFilter(int index) {
        super(index);
        fragmentShader = FRAGMENT_HEADER + MagicBeautyFilter.SMOOTH_SKIN +
                "void main() {\n" +
                "vec3 color = smoothSkin(texture2D(inputImageTexture, tc).rgb, 1.0);\n" +
                "gl_FragColor = vec4(log(color * 2.0 + 1.0) / log(3.0), 1.0);\n" +
                "}\n";
    }
}
