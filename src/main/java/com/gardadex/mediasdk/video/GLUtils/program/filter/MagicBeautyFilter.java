package com.gardadex.mediasdk.video.GLUtils.program.filter;

/**
 * Beauty type 1: light skin smoothing.
 */
public class MagicBeautyFilter extends FramebufferFilter {

    /**
     * smoothSkin(rgb, level): blurs the green channel, which carries most skin detail, over 8
     * directions at 4 and 8 steps, keeps the high-pass part hardened so edges stay, and brightens
     * the smooth rest by a screen blend weighted by luminance. level 0 returns rgb, 1 the full
     * effect. Needs FRAGMENT_HEADER and the singleStepOffset uniform.
     */
    protected static final String SMOOTH_SKIN = "" +
            "uniform vec2 singleStepOffset;\n" +
            "const vec3 W = vec3(0.299, 0.587, 0.114);\n" +
            "float hardLight(float color) {\n" +
            "    return color <= 0.5 ? color * color * 2.0 : 1.0 - (1.0 - color) * (1.0 - color) * 2.0;\n" +
            "}\n" +
            "vec3 smoothSkin(vec3 rgb, float level) {\n" +
            "    float sum = rgb.g * 8.0;\n" +
            "    for (int i = 0; i < 8; i++) {\n" +
            "        float a = float(i) * 0.7853982;\n" +
            "        vec2 dir = vec2(cos(a), sin(a)) * singleStepOffset;\n" +
            "        sum += texture2D(inputImageTexture, tc + dir * 4.0).g;\n" +
            "        sum += texture2D(inputImageTexture, tc + dir * 8.0).g;\n" +
            "    }\n" +
            "    float highPass = rgb.g - sum / 24.0 + 0.5;\n" +
            "    for (int i = 0; i < 3; i++) {\n" +
            "        highPass = hardLight(highPass);\n" +
            "    }\n" +
            "    float alpha = pow(dot(rgb, W), 0.33) * level;\n" +
            "    vec3 smoothColor = clamp(rgb + (rgb - vec3(highPass)) * alpha * 0.1, 0.0, 1.0);\n" +
            "    vec3 screen = vec3(1.0) - (vec3(1.0) - smoothColor) * (vec3(1.0) - rgb);\n" +
            "    return mix(rgb, max(screen, rgb), alpha);\n" +
            "}\n";

    public MagicBeautyFilter(int index) {
        super(index);
        fragmentShader = FRAGMENT_HEADER + SMOOTH_SKIN +
                "void main() {\n" +
                "vec4 color = texture2D(inputImageTexture, tc);\n" +
                "gl_FragColor = vec4(smoothSkin(color.rgb, 0.6), 1.0);\n" +
                "}\n";
    }
}
