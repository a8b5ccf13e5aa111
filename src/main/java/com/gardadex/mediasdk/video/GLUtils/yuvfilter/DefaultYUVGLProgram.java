/*
 * Converts YUV frames to RGB on the GPU, with an optional blur-based smoothing pass in the
 * fragment shader. Frames arrive through one of two upload methods. uploadYuvFrame takes three
 * separate planes and uploadNv12Frame takes a Y plane plus one interleaved chroma plane. Both keep
 * GL texture names in the y/u/v/uv fields and recreate them when the frame size changes.
 * buildShaders links the program, initHandles looks up the sampler and type uniforms, and prepare
 * binds the stored textures to units and sets type before a draw. The type field picks the chroma
 * layout in both prepare and the shader, and draw does nothing while type is -1.
 */
package com.gardadex.mediasdk.video.GLUtils.yuvfilter;

import android.opengl.GLES20;
import android.util.Log;

import com.gardadex.mediasdk.video.GLUtils.program.DefaultGLProgram;

import java.nio.Buffer;

public class DefaultYUVGLProgram extends DefaultGLProgram {
    // YUV数据
    protected int yHandle=-1;
    /**
     * Sampler and type uniform locations, filled by initHandles; -1 is what GL returns for a
     * uniform it cannot find.
     */
    protected int uHandle=-1;
    protected int vHandle=-1;
    protected int uvHandle=-1;
    protected int typeHandle=-1;
    /**
     * GL texture names, -1 until the first upload; uploadTexture treats any negative value as no
     * texture and generates one. uTexture and vTexture serve types 0 and 1, uvTexture types 2 and
     * 3.
     */
    protected int yTexture=-1;
    protected int uTexture=-1;
    protected int vTexture=-1;
    protected int uvTexture=-1;
    protected int singleStepOffsetHandle=-1;
    protected int paramsHandle=-1;
    protected int brightnessHandle=-1;
    protected int showBeautyHandle=-1;
    /**
     * Chroma layout, -1 until setType. Type 0 takes the blue-difference term (yuv.y, which feeds
     * B) from tex_u and the red-difference term (yuv.z, which feeds R) from tex_v, and type 1
     * swaps the two planes. Type 2 takes the red-difference from the first byte of each
     * interleaved pair and the blue-difference from the second, and type 3 does the reverse.
     */
    protected int type=-1;
    /**
     * Size of the last uploaded frame; each upload compares its size with these to decide whether
     * its textures must be recreated.
     */
    protected int width=0;
    protected int height=0;



    public DefaultYUVGLProgram(int index){
        super(index);
    }

    /**
     * Values 0 to 3 are the layouts prepare and the shader handle; -1 keeps draw from rendering.
     */
    public void setType(int type) {
        this.type = type;
    }





    /**
     * Builds both shader sources and links them. When showBeauty is above 0.5, the fragment shader
     * blurs luma from 24 tex_y samples spaced by singleStepOffset plus the centre weighted 22; the
     * weights 22 + 12×1 + 8×2 + 4×3 sum to 62, the divisor. gray minus that blur plus 0.5 is a
     * high-pass value, pushed away from 0.5 by five hardLight passes (0.25 becomes 0.125, 0.75
     * becomes 0.875). alpha = gray to the power params.r weights the lvse and bianliang blends,
     * params.g is an exponent on smoothColor, params.b mixes in rouguang, params.a mixes in the
     * saturateMatrix result, and brightness is added last.
     */
    public void buildShaders() {
        // Passes the vertex position through unchanged and hands the texture coordinate to the
        // fragment shader as tc.
        final String vs = "" +
                "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 tc;\n" +
                "void main() {\n" +
                "gl_Position = position;\n" +
                "tc = inputTextureCoordinate;\n" +
                "}\n";
        // Y is offset by 16/255 and chroma by 0.5, then rgb = cm * yuv with cm in GLSL column
        // order. That gives R = 1.164Y + 1.596V, G = 1.164Y - 0.392U - 0.813V and B = 1.164Y +
        // 2.017U, with U as yuv.y and V as yuv.z. For example, a texel with Y at 0.5 and both
        // chroma at 0.5 gives U = V = 0 and each channel 1.164 × (0.5 - 0.0627) ≈ 0.509. Unless
        // showBeauty is above 0.5, that rgb is written out directly.
        final String fs="precision mediump float;\n" +
                "uniform sampler2D tex_y;\n" +
                "uniform sampler2D tex_u;\n" +
                "uniform sampler2D tex_v;\n" +
                "uniform sampler2D tex_uv;\n" +
                "uniform lowp float type;\n" +
                "uniform mediump vec2 singleStepOffset;\n"+
                "uniform mediump vec4 params;\n"+
                "uniform mediump float brightness;\n"+
                "uniform lowp float showBeauty;\n" +
                "const mediump vec3 W = vec3(0.299, 0.587, 0.114);\n" +
                "const mediump mat3 saturateMatrix = mat3(\n" +
                "                                            1.1102, -0.0598, -0.061,\n" +
                "                                            -0.0774, 1.0826, -0.1186,\n" +
                "                                            -0.0228, -0.0228, 1.1772);\n" +
                "mediump vec2 blurCoordinates[24];\n" +
                "varying vec2 tc;\n" +
                "mat3 cm = mat3(1.164,1.164,1.164,\n" +
                "0.0,-0.392, 2.017,\n" +
                "1.596, -0.813, 0.0);\n" +
                "mediump float hardLight(highp float color) {\n" +
                "        if (color <= 0.5)\n" +
                "            color = color * color * 2.0;\n" +
                "        else\n" +
                "            color = 1.0 - ((1.0 - color)*(1.0 - color) * 2.0);\n" +
                "        return color;\n" +
                "    }\n"+
                "\n" +
                "void main() {\n" +
                "mediump float gray;\n" +
                "mediump vec3 yuv;\n" +
                "lowp vec3 rgb;\n" +
                "yuv.x = (texture2D(tex_y, tc).r - 16./255.);\n" +
                "if (type==0.0){\n" +
                "yuv.y=(texture2D(tex_u, tc).r - 0.5);\n" +
                "yuv.z=(texture2D(tex_v, tc).r - 0.5);\n" +
                "}\n" +
                "else if (type==1.0){\n" +
                "yuv.y=(texture2D(tex_v, tc).r - 0.5);\n" +
                "yuv.z=(texture2D(tex_u, tc).r - 0.5);\n" +
                "}\n" +
                "else if (type==2.0) {\n" +
                "yuv.y = (texture2D(tex_uv, tc).a - 0.5);\n" +
                "yuv.z = (texture2D(tex_uv, tc).r - 0.5);\n" +
                "}\n" +
                "else if (type==3.0){\n" +
                "yuv.y=(texture2D(tex_uv, tc).r - 0.5);\n" +
                "yuv.z=(texture2D(tex_uv, tc).a - 0.5);\n" +
                "}\n" +
                "rgb=cm * yuv;\n" +
                "gray = yuv.x;\n" +
                "if(showBeauty > 0.5){\n" +
                "            blurCoordinates[0] = tc.xy + singleStepOffset * vec2(0.0, -10.0);\n" +
                "            blurCoordinates[1] = tc.xy + singleStepOffset * vec2(0.0, 10.0);\n" +
                "            blurCoordinates[2] = tc.xy + singleStepOffset * vec2(-10.0, 0.0);\n" +
                "            blurCoordinates[3] = tc.xy + singleStepOffset * vec2(10.0, 0.0);\n" +
                "            blurCoordinates[4] = tc.xy + singleStepOffset * vec2(5.0, -8.0);\n" +
                "            blurCoordinates[5] = tc.xy + singleStepOffset * vec2(5.0, 8.0);\n" +
                "            blurCoordinates[6] = tc.xy + singleStepOffset * vec2(-5.0, 8.0);\n" +
                "            blurCoordinates[7] = tc.xy + singleStepOffset * vec2(-5.0, -8.0);\n" +
                "            blurCoordinates[8] = tc.xy + singleStepOffset * vec2(8.0, -5.0);\n" +
                "            blurCoordinates[9] = tc.xy + singleStepOffset * vec2(8.0, 5.0);\n" +
                "            blurCoordinates[10] = tc.xy + singleStepOffset * vec2(-8.0, 5.0);\n" +
                "            blurCoordinates[11] = tc.xy + singleStepOffset * vec2(-8.0, -5.0);\n" +
                "            blurCoordinates[12] = tc.xy + singleStepOffset * vec2(0.0, -6.0);\n" +
                "            blurCoordinates[13] = tc.xy + singleStepOffset * vec2(0.0, 6.0);\n" +
                "            blurCoordinates[14] = tc.xy + singleStepOffset * vec2(6.0, 0.0);\n" +
                "            blurCoordinates[15] = tc.xy + singleStepOffset * vec2(-6.0, 0.0);\n" +
                "            blurCoordinates[16] = tc.xy + singleStepOffset * vec2(-4.0, -4.0);\n" +
                "            blurCoordinates[17] = tc.xy + singleStepOffset * vec2(-4.0, 4.0);\n" +
                "            blurCoordinates[18] = tc.xy + singleStepOffset * vec2(4.0, -4.0);\n" +
                "            blurCoordinates[19] = tc.xy + singleStepOffset * vec2(4.0, 4.0);\n" +
                "            blurCoordinates[20] = tc.xy + singleStepOffset * vec2(-2.0, -2.0);\n" +
                "            blurCoordinates[21] = tc.xy + singleStepOffset * vec2(-2.0, 2.0);\n" +
                "            blurCoordinates[22] = tc.xy + singleStepOffset * vec2(2.0, -2.0);\n" +
                "            blurCoordinates[23] = tc.xy + singleStepOffset * vec2(2.0, 2.0);\n" +
                "            \n" +
                "            mediump float sampleColor = gray * 22.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[0]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[1]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[2]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[3]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[4]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[5]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[6]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[7]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[8]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[9]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[10]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[11]).r;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[12]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[13]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[14]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[15]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[16]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[17]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[18]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[19]).r * 2.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[20]).r * 3.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[21]).r * 3.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[22]).r * 3.0;\n" +
                "            sampleColor += texture2D(tex_y, blurCoordinates[23]).r * 3.0;\n" +
                "            \n" +
                "            sampleColor = sampleColor / 62.0;" +
                "            mediump float highPass = gray - sampleColor + 0.5;\n" +
                "            for (int i = 0; i < 5; i++) {\n" +
                "                highPass = hardLight(highPass);\n" +
                "            }\n" +
                "            mediump float lumance = gray;\n" +
                "            \n" +
                "            mediump float alpha = pow(lumance, params.r);\n" +
                "            mediump vec3 smoothColor = rgb.rgb + (rgb.rgb-vec3(highPass))*alpha*0.1;\n" +
                "            \n" +
                "            smoothColor.r = clamp(pow(smoothColor.r, params.g), 0.0, 1.0);\n" +
                "            smoothColor.g = clamp(pow(smoothColor.g, params.g), 0.0, 1.0);\n" +
                "            smoothColor.b = clamp(pow(smoothColor.b, params.g), 0.0, 1.0);\n" +
                "            mediump vec3 lvse = vec3(1.0)-(vec3(1.0)-smoothColor)*(vec3(1.0)-rgb.rgb);\n" +
                "            mediump vec3 bianliang = max(smoothColor, rgb.rgb);\n" +
                "            mediump vec3 rouguang = 2.0*rgb.rgb*smoothColor + rgb.rgb*rgb.rgb - 2.0*rgb.rgb*rgb.rgb*smoothColor;\n" +
                "            \n" +
                "            gl_FragColor = vec4(mix(rgb.rgb, lvse, alpha), 1.0);\n" +
                "            gl_FragColor.rgb = mix(gl_FragColor.rgb, bianliang, alpha);\n" +
                "            gl_FragColor.rgb = mix(gl_FragColor.rgb, rouguang, params.b);\n" +
                "            mediump vec3 satcolor = gl_FragColor.rgb * saturateMatrix;\n" +
                "            gl_FragColor.rgb = mix(gl_FragColor.rgb, satcolor, params.a);\n" +
                "            gl_FragColor.rgb = vec3(gl_FragColor.rgb + vec3(brightness));\n" +
                "}\n" +
                "else{\n" +
                "            gl_FragColor=vec4(rgb,1);\n" +
                "}\n" +
                "}\n";
        linkProgram(vs,fs);
    }

    public void linkProgram(String vs,String fs){
        super.createProgram(vs,fs);
    }

    @Override
    public void initHandles(){
        // Each of the five lookups throws as soon as its uniform is not found, so a shader that
        // renames tex_y, tex_u, tex_v, tex_uv or type fails here. GL also reports -1 for a uniform
        // the compiler finds inactive, so every one of these must stay referenced in the shader's
        // main.
        super.initHandles();
        yHandle = GLES20.glGetUniformLocation(program, "tex_y");
        Log.d("DefaultYUVGLProgram","_yhandle = "+yHandle);
        checkGlError("glGetUniformLocation tex_y");
        if (yHandle == -1) {
            throw new RuntimeException("Could not get uniform location for tex_y");
        }

        uHandle = GLES20.glGetUniformLocation(program, "tex_u");
        Log.d("DefaultYUVGLProgram","_uhandle = "+uHandle);
        checkGlError("glGetUniformLocation tex_u");
        if (uHandle == -1) {
            throw new RuntimeException("Could not get uniform location for tex_u");
        }

        vHandle = GLES20.glGetUniformLocation(program, "tex_v");
        Log.d("DefaultYUVGLProgram","_vhandle = "+vHandle);
        checkGlError("glGetUniformLocation tex_v");
        if (vHandle == -1) {
            throw new RuntimeException("Could not get uniform location for tex_v");
        }

        uvHandle = GLES20.glGetUniformLocation(program, "tex_uv");
        Log.d("DefaultYUVGLProgram","_uvhandle = "+uvHandle);
        checkGlError("glGetUniformLocation tex_uv");
        if (uvHandle == -1) {
            throw new RuntimeException("Could not get uniform location for tex_uv");
        }

        typeHandle = GLES20.glGetUniformLocation(program, "type");
        Log.d("DefaultYUVGLProgram","_typehandle = "+typeHandle);
        checkGlError("glGetUniformLocation type");
        if (typeHandle == -1) {
            throw new RuntimeException("Could not get uniform location for _typehandle");
        }
    }

    @Override
    public void setRotateAndCut(boolean requestFlip, int requestRotate, float picRatio, float viewRatio){
        super.setRotateAndCut(requestFlip,requestRotate,picRatio,viewRatio);
    }

    @Override
    public void prepare(){

        // Unit 0 carries the Y plane for every type. Types 0 and 1 then bind the separate U and V
        // planes to units 1 and 2, while types 2 and 3 bind the interleaved plane to unit 1. In
        // both cases the type uniform is set to match, so the shader reads the same layout. Any
        // other type binds only Y and leaves the type uniform as it was.
        GLES20.glActiveTexture(textureUnit0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture);
        GLES20.glUniform1i(yHandle, textureIndex0);

        switch (type){
            case 0:
            case 1:
                 // Set the uTexture as input to our texture unit (x) for the shader.
                GLES20.glActiveTexture(textureUnit1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexture);
                GLES20.glUniform1i(uHandle, textureIndex1);

                GLES20.glActiveTexture(textureUnit2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexture);
                GLES20.glUniform1i(vHandle, textureIndex2);


                // The int is converted to float for the shader's exact comparisons with 0.0 to
                // 3.0; these small values convert without loss.
                GLES20.glUniform1f(typeHandle, type);
                break;
            case 2:
            case 3:
                // Set the uvTexture as input to our texture unit (x) for the shader.
                GLES20.glActiveTexture(textureUnit1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
                GLES20.glUniform1i(uvHandle, textureIndex1);
                GLES20.glUniform1f(typeHandle, type);
                break;
            default:
                break;
        }

    }

    @Override
    public void draw(int width,int height){
        // Nothing is drawn until a frame type has been set
        if(type!=-1){
            super.draw(width,height);
        }
    }

    @Override
    public void cleanup() {
        // Names that are not textures, such as the -1 of a plane never uploaded, are ignored.
        GLES20.glDeleteTextures(4, new int[]{yTexture, uTexture, vTexture, uvTexture}, 0);
        // Resetting to -1 makes the next upload generate new names rather than bind deleted ones.
        yTexture = uTexture = vTexture = uvTexture = -1;
    }

    public void setBeautyEnabled(boolean enabled) {

    }

    /**
     * Uploads three one-byte-per-texel planes: Y at full size, and U and V at half size in each
     * direction with integer division. For example, 1280×720 gives 640×360 chroma textures, and a
     * width of 641 gives 320. A size change recreates all three textures, while the same size
     * reuses them and only re-specifies the data.
     */
    public void uploadYuvFrame(Buffer y, Buffer u, Buffer v, int outWidth, int outHeight) {
        boolean updated = outWidth != width || outHeight != height;
        if (updated) {
            width = outWidth;
            height = outHeight;
        }
        yTexture = uploadTexture(yTexture, width, height, y, GLES20.GL_LUMINANCE, updated);
        uTexture = uploadTexture(uTexture, width / 2, height / 2, u, GLES20.GL_LUMINANCE, updated);
        vTexture = uploadTexture(vTexture, width / 2, height / 2, v, GLES20.GL_LUMINANCE, updated);
    }

    /**
     * Uploads the Y plane and one interleaved chroma plane as GL_LUMINANCE_ALPHA, two bytes per
     * texel, with the first byte sampled as .r and the second as .a. A 1280×720 frame gives a
     * 640×360 chroma texture whose rows hold 1280 bytes, the same as an interleaved row. width and
     * height are shared with uploadYuvFrame, and uvTexture starts at -1, so the first NV12 frame
     * creates it even without a size change.
     */
    public void uploadNv12Frame(Buffer y, Buffer uv, int outWidth, int outHeight) {
        boolean updated = outWidth != width || outHeight != height;
        if (updated) {
            width = outWidth;
            height = outHeight;
            Log.d("DefaultYUVGLProgram","buildPicTextures videoSizeChanged: w=" + width + " h=" + height);
        }
        yTexture = uploadTexture(yTexture, width, height, y, GLES20.GL_LUMINANCE, updated);
        uvTexture = uploadTexture(uvTexture, width / 2, height / 2, uv, GLES20.GL_LUMINANCE_ALPHA, updated);
    }

    /**
     * Returns the texture name, which the caller must store. A negative texture means none exists
     * yet, since the fields start at -1. recreate forces a new one, and the old one is deleted first.
     * The data and parameters are always re-specified, and the texture is left bound to the active
     * unit.
     */
    private int uploadTexture(int texture, int width, int height, Buffer buf, int glFormat, boolean recreate) {
        if (texture < 0 || recreate) {
            if (texture >= 0) {
                int[] text = new int[1];
                text[0] = texture;
                GLES20.glDeleteTextures(1, text, 0);
                checkGlError("glDeleteTextures");
            }

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            checkGlError("glGenTextures");
            texture = textures[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        checkGlError("glBindTexture");
        // buf must hold at least width × height bytes for GL_LUMINANCE and twice that for
        // GL_LUMINANCE_ALPHA.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0,
                glFormat, GLES20.GL_UNSIGNED_BYTE, buf);
        checkGlError("glTexImage2D");
        setTexParameters();
        return texture;
    }
}
