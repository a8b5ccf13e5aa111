/*
 * Defines the contract a renderer implements: program setup, size and orientation parameters, data
 * preparation, drawing, teardown and beauty selection. It also holds state shared by all renderers
 * and some orientation helpers. In the shown subclasses, setProgram loads the programs that
 * initData and draw then use. The helpers turn a camera-facing flag, a mirror or local flag and an
 * android.view.Surface rotation constant into a small integer code that the programs consume.
 * getMirrorDegree then remaps those codes.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer;

import android.view.Surface;

import com.gardadex.mediasdk.constant.VideoStrategy;

public abstract class IGLRenderer {
    //init opengl program
    public abstract void setProgram();

    /**
     * Stores the picture, display-surface and encode sizes plus the camera facing, local flag and
     * Surface rotation; in the shown implementation this only stores values, so initData has to
     * run afterwards for them to take effect.
     */
    public abstract void setParams(int picWidth, int picHeight, int surWidth, int surHeight, int encWidth, int encHeight,
                                   boolean front, boolean local, int direction);

    /**
     * In CallbackOesRenderer this returns 1 when the surface size changed and -1 when it was
     * already the same.
     */
    public abstract int setSurWH(int surWidth, int surHeight);

    //init data for opegl
    public abstract void initData();

    //draw logic
    public abstract void draw();

    public abstract void destroy();

    public abstract void setDirection(int direction);

    /**
     * Beauty type codes accepted by setBeautyType; CallbackOesRenderer maps each one to a
     * different filter program.
     */
    public static final int NO_BEAUTY = 0;
    public static final int LITTLE_BEAUTY = 1;
    public static final int MAGIC_ROMANCE = 2;
    public static final int WHITE_BEAUTY = 3;

    /**
     * Gates OesRenderer.draw; it stays false until setDrawEnable(true) is called or a frame
     * listener is set.
     */
    protected boolean mEnableDraw = false;

    /**
     * Set from the constructor argument in CallbackOesRenderer, and compared with
     * VideoStrategy.enLibraryStrategy in getYUVDegree; -1 means no strategy was given.
     */
    protected int mVideoStragey = -1;
    /**
     * Chooses between setRotateAndCut and setCutAndRotate for the output program in
     * OesRenderer.initData.
     */
    protected boolean mNoBlack = false;

    public void setDrawEnable(boolean enable) {
        mEnableDraw = enable;
    }

    public abstract void setBeautyType(int beautyType);

    public void setNoBlack(boolean noBlack) {
        mNoBlack = noBlack;
    }

    /**
     * 计算SurfaceTexture的旋转角度
     */
    public int getSurfaceTextureDegree(boolean front, boolean mirror, int direction) {

        // Back camera: the four rotations map to codes 0 to 3 in order, and an unknown value falls
        // back to 0.
        int from;
        if (!front) {
            switch (direction) {
                case Surface.ROTATION_0:
                    from = 0;
                    break;
                case Surface.ROTATION_90:
                    from = 1;
                    break;
                case Surface.ROTATION_180:
                    from = 2;
                    break;
                case Surface.ROTATION_270:
                    from = 3;
                    break;
                default:
                    from = 0;
                    break;
            }
        } else {
            // Front camera collapses to two codes: 0 for rotations 0 and 180, and 1 for 90 and
            // 270.
            switch (direction) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    from = 0;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    from = 1;
                    break;
                default:
                    from = 0;
                    break;
            }
        }

        // Mirroring swaps 0 with 1 and 2 with 3; for example, a back camera at ROTATION_180 gives
        // 2, which becomes 3 when mirrored.
        if (mirror) {
            switch (from) {
                case 0:
                    from = 1;
                    break;
                case 1:
                    from = 0;
                    break;
                case 2:
                    from = 3;
                    break;
                case 3:
                    from = 2;
                    break;
                default:
                    break;
            }
        }

        return from;
    }

    /**
     * 计算YUV图像的旋转角度，
     * <p>根据摄像头的朝向和当前的方向决定旋转角度。
     *
     * @param direction Surface方向
     */
    protected int getYUVDegree(boolean front, boolean local, int direction) {
        // Starts at 0, so unknown rotations, and a front camera under the library strategy, both
        // return 0.
        int from = 0;
        // Back camera maps rotations 0, 90, 180 and 270 to codes 0, 3, 2 and 1.
        if (!front) {
            switch (direction) {
                case Surface.ROTATION_0:
                    from = 0;
                    break;
                case Surface.ROTATION_90:
                    from = 3;
                    break;
                case Surface.ROTATION_180:
                    from = 2;
                    break;
                case Surface.ROTATION_270:
                    from = 1;
                    break;
                default:
                    break;
            }
        } else {
            // Front camera, not local: the same rotations give codes 1, 0, 3 and 2.
            if (!local) {
                if (mVideoStragey != VideoStrategy.enLibraryStrategy) {
                    switch (direction) {
                        case Surface.ROTATION_0:
                            from = 1;
                            break;
                        case Surface.ROTATION_90:
                            from = 0;
                            break;
                        case Surface.ROTATION_180:
                            from = 3;
                            break;
                        case Surface.ROTATION_270:
                            from = 2;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Front camera, local: the codes are 5, 4, 7 and 6; for example, ROTATION_90 gives
                // 4.
                if (mVideoStragey != VideoStrategy.enLibraryStrategy) {
                    switch (direction) {
                        case Surface.ROTATION_0:
                            from = 5;
                            break;
                        case Surface.ROTATION_90:
                            from = 4;
                            break;
                        case Surface.ROTATION_180:
                            from = 7;
                            break;
                        case Surface.ROTATION_270:
                            from = 6;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        return from;
    }

    /**
     * 获取YUV图像的镜像位置
     */
    protected int getMirrorDegree(int degree) {
        // Pairs 0 with 6, 1 with 5, 2 with 4 and 3 with 7 in both directions, so applying it twice
        // returns the input; values outside 0 to 7 pass through unchanged.
        switch (degree) {
            case 0:
                degree = 6;
                break;
            case 1:
                degree = 5;
                break;
            case 2:
                degree = 4;
                break;
            case 3:
                degree = 7;
                break;
            case 4:
                degree = 2;
                break;
            case 5:
                degree = 1;
                break;
            case 6:
                degree = 0;
                break;
            case 7:
                degree = 3;
                break;
            default:
                break;
        }
        return degree;
    }
}
