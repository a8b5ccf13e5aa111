/*
 * Wraps a native media engine behind the IMediaSDK API and runs most engine calls on one
 * background HandlerThread, so they execute one at a time in the order they were posted. Argument
 * checks happen on the caller's thread, and only accepted requests are queued. Events and results
 * travel the other way: the public dispatch methods and notifyOperationResult repost them to the
 * main looper for the app's MediaSDKCallback or a per-call OperationCallback. Video settings are
 * picked by index from fixed option tables. Camera, switch-camera and flash requests park their
 * callbacks in a static slot map until the matching success or failure event arrives.
 */
package com.gardadex.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.gardadex.mediasdk.event.MediaEventConstant;

import java.util.HashMap;
import java.util.UUID;

public final class MediaSDKImpl extends IMediaSDK {
    /**
     * Static, so one setting covers every instance; this class never passes it to the engine and
     * only exposes it through isForceHardEncode.
     */
    private static boolean forceHardEncode = false;
    /**
     * Pending callbacks by slot: 0 for enabling the camera, 1 for switching camera, 2 for flash.
     * The map is static and never cleared, so a later request of the same kind replaces the
     * earlier callback. A null callback still occupies its slot, and a stored callback is notified
     * again on each later event of that kind.
     */
    private static HashMap<Integer, OperationCallback> operationCallbacks =
            new HashMap<Integer, OperationCallback>();

    private MediaSDKJni sdkJni;

    /**
     * Handler on the "MediaSDK" worker thread; each task posted here runs after every task posted
     * before it.
     */
    private Handler workHandler;
    /**
     * Handler on the main looper, which receives every callback to the app.
     */
    private Handler mainHandler;
    private HandlerThread handlerThread;

    /**
     * Passed unchanged to sdkJni.create and never reassigned.
     */
    private int codecType;
    private MediaSDKCallback mediaSDKCallback;
    private int streamType;
    private int audioSampleRate;
    private int outputSampleRate;
    private int audioBitDepth;
    private int audioFrameDurationMs;
    private int audioChannels;

    private int videoWidth;
    private int videoHeight;
    private int videoBitrate;
    private int videoFps;

    /**
     * Bitrate range last sent by setAutoBitrate; both bounds collapse to videoBitrate when auto
     * bitrate is off.
     */
    private int maxBitrate;
    private int minBitrate;

    /**
     * Parallel tables: widthOptions[i] and heightOptions[i] form one resolution, so they must stay
     * the same length, which is the six entries setParams accepts (0 to 5).
     */
    private int[] widthOptions;
    private int[] heightOptions;
    /**
     * setParams hard-codes the accepted indices to these lengths: 0 to 4 for bitrate and 0 to 3
     * for frame rate.
     */
    private int[] bitrateOptions;
    private int[] fpsOptions;

    private int resolutionIndex;
    private int bitrateIndex;
    private int fpsIndex;
    /**
     * Changed only when create's task accepts a mode; startRTMP's task reads it to decide whether
     * to send default audio parameters.
     */
    private int sdkMode;

    /**
     * Written when the start, stop, camera and destroy tasks run on the worker thread, so it
     * reflects tasks already executed, not ones still queued.
     */
    private boolean started;
    /**
     * Sent to the engine by setAutoBitrate before each new bitrate range.
     */
    private int netStatisticsInterval;

    public MediaSDKImpl() {
        super();

        // The JNI wrapper is handed this instance.
        sdkJni = new MediaSDKJni(this);
        workHandler = null;
        mainHandler = null;
        handlerThread = null;

        codecType = 3;
        streamType = 2;
        audioSampleRate = 44100;
        outputSampleRate = 48000;
        audioBitDepth = 16;
        audioFrameDurationMs = 20;
        videoWidth = 1280;
        videoHeight = 720;
        videoBitrate = 400000;
        videoFps = 15;
        audioChannels = 2;
        maxBitrate = 1000000;
        minBitrate = 200000;
        widthOptions = new int[]{1920, 1280, 640, 480, 320, 192};
        heightOptions = new int[]{1080, 720, 480, 360, 240, 144};
        bitrateOptions = new int[]{1024000, 800000, 600000, 400000, 200000};
        fpsOptions = new int[]{30, 25, 20, 15};
        resolutionIndex = 1;
        bitrateIndex = 1;
        fpsIndex = 2;
        started = false;
        sdkMode = 0;
        netStatisticsInterval = 5;

        // Runs in the constructor so both handlers exist before any API method posts to
        // workHandler.
        initHandlers();
    }



    @Override
    public void setLogLevel(int level) {
        // Only levels 2 through 7 are accepted. Outside that range, the exception is thrown and
        // caught on the spot just to print a stack trace, so the caller sees no error and the
        // level stays unchanged.
        if (level < 2 || level > 7) {
            try {
                throw new Exception("set LogLevel error ,level is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Static native call made right away on the caller's thread instead of being queued.
            MediaSDKJni.set_log_level(level);
        }

    }

    @Override
    public void setForceHardEncode(boolean force) {
        forceHardEncode = force;
    }

    public static boolean isForceHardEncode() {
        return forceHardEncode;
    }

    @Override
    public void create(final int mode, final String uuid) {
        workHandler.post(new Runnable() {
            public void run() {
                String id;
                // A null or empty uuid gets a fresh random UUID string, so the engine always
                // receives an id.
                if (uuid == null || uuid.length() == 0) {
                    UUID uid = UUID.randomUUID();
                    id = uid.toString();
                } else {
                    id = uuid;
                }

                // An unknown mode drops the request without logging: sdkMode keeps its old value
                // and the engine is not created.
                if (mode != MediaSDKMode.RTMP && mode != MediaSDKMode.UDP && mode != MediaSDKMode.HYBIRD) {
                } else {
                    Log.i("MediaSDK", "uuid:" +id);
                    // Set on the worker thread, so start calls posted after create see the new
                    // mode when they run.
                    sdkMode = mode;
                    sdkJni.create(sdkMode, codecType, id);
                }
            }
        });
    }

    private void setAudioParams(boolean echoCancel, int channels, int sampleRate, int bitDepth, int frameDuration, int outSampleRate) {
        sdkJni.setAudioParams(echoCancel, channels, sampleRate, bitDepth, frameDuration, outSampleRate);
    }

    private void applyDefaultAudioParams() {
        boolean echoCancel = true;
        int channels = 1;
        int sampleRate = 8000;
        int bitDepth = 16;
        int frameDuration = 20;//ms
        int outSampleRate = 8000;
        setAudioParams(echoCancel, channels, sampleRate, bitDepth, frameDuration, outSampleRate);
    }


    @Override
    public void startRTMP(final String url, final boolean announce) {
        // A null url is ignored without logging.
        if (url != null) {
            workHandler.post(new Runnable() {
                public void run() {
                    int timeout = 30000;
                    // Default 8 kHz mono audio is sent before announcing streams and in hybrid
                    // mode; otherwise no audio parameters are sent before starting.
                    if (announce || sdkMode == MediaSDKMode.HYBIRD) {
                        applyDefaultAudioParams();
                    }

                    sdkJni.startRTMP(url, announce, timeout);
                    // Set after startRTMP returns whatever its outcome, because its result is not
                    // checked.
                    started = true;
                }
            });
        }
    }

    @Override
    public void startUDP(final int mode, final int flags, final String serverName, final String[] ips, final short[][] ports, String[] backupUips, short[][] backupUdpPorts) {
        Log.v("MediaSDK", "udp params, ip:" + ips + ", port:" + ports);
        if (ips != null && ports != null) {
            if (ips.length != 0 && ports.length != 0) {
                int validIPCnt = 0;
                // Holds one packed address per input entry. Entries that fail to split into four
                // parts stay 0 but keep their position in the array.
                final int[] ipInts = new int[ips.length];

                int i;
                for (int x = 0; x < ips.length; x++) {
                    String[] addr = ips[x].split("\\.");
                    if (addr.length != 4) {
                        Log.e("MediaSDK", "invalid udp params, split ip:" + ips[x] + " error.length:" + addr.length);
                    } else {
                        ++validIPCnt;
                        ipInts[x] = 0;

                        // Pack the four dotted parts into one int, most significant first
                        for (i = 0; i < 4; ++i) {
                            // A non-numeric part makes Integer.parseInt throw
                            // NumberFormatException to the caller, before anything is posted.
                            int ipPart = Integer.parseInt(addr[i]);
                            ipInts[x] = (ipInts[x] << 8) + (255 & ipPart);
                        }
                    }
                }

                // The request goes ahead when at least one address parsed, and any invalid entries
                // are sent as 0.
                if (validIPCnt == 0) {
                    Log.e("MediaSDK", "invalid udp params, no invalid udp server ip");
                } else {
                    this.workHandler.post(new Runnable() {
                        public void run() {
                            // Default audio is always applied before a UDP start, whereas RTMP
                            // applies it only in the cases checked in startRTMP.
                            MediaSDKImpl.this.applyDefaultAudioParams();
                            MediaSDKImpl.this.sdkJni.startUDP(mode, flags, serverName, ipInts, ports);
                            MediaSDKImpl.this.started = true;
                        }
                    });
                }
            } else {
                Log.e("MediaSDK", "invalid udp params, ip.length:" + ips.length + ", port.length:" + ports.length);
            }
        } else {
            Log.e("MediaSDK", "invalid udp params, ip:" + ips + ", port:" + ports);
        }
    }

    @Override
    public void stopUDP() {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.stopUDP();
                MediaSDKImpl.this.started = false;
            }
        });
    }

    @Override
    public void enableAutoReconnect(final boolean enable) {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.enableAutoReconnect(enable);
            }
        });
    }

    @Override
    public void setMediaSDKCallback(MediaSDKCallback callback) {
        this.mediaSDKCallback = callback;
    }

    @Override
    public void switchSpeaker(final int speakerIdx, final OperationCallback callback) {
        // Only the upper bound is checked, so any index of 1 or less, negatives included, reaches
        // the engine.
        if (speakerIdx <= 1) {
            this.workHandler.post(new Runnable() {
                public void run() {
                    int ret = MediaSDKImpl.this.sdkJni.switchSpeaker(speakerIdx);
                    // The engine's return code picks the callback: negative gives Fail, zero or
                    // more gives Success.
                    MediaSDKImpl.this.notifyOperationResult(ret, callback);
                }
            });
        } else {
            try {
                throw new Exception("set switchSpeaker error ,SpeakerIdx is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void enableAudioPlay(final boolean enable, final OperationCallback callback) {
        this.workHandler.post(new Runnable() {
            public void run() {
                int ret = MediaSDKImpl.this.sdkJni.enableAudioPlay(enable);
                MediaSDKImpl.this.notifyOperationResult(ret, callback);
            }
        });
    }

    @Override
    public void enableMicrophone(boolean mute) {
        // Same as the callback form with a null callback, so the engine's result is dropped.
        this.enableMicrophone(mute, null);
    }

    @Override
    public void enableMicrophone(final boolean mute, final OperationCallback callback) {
        this.workHandler.post(new Runnable() {
            public void run() {
                int ret = MediaSDKImpl.this.sdkJni.enableMicrophone(mute);
                MediaSDKImpl.this.notifyOperationResult(ret, callback);
            }
        });
    }

    @Override
    public int setParams(final int resolutionIndex, final int bitrateIndex, final int fpsIndex, final int orientation, final SurfaceView localSurfaceView) {
        int ret = 0;
        // Each bound matches its table. For example, indices (1, 1, 2) select 1280x720 at 800000
        // and 20 fps.
        if (resolutionIndex <= 5 && resolutionIndex >= 0 && bitrateIndex <= 4 && bitrateIndex >= 0 && fpsIndex <= 3 && fpsIndex >= 0) {
            // The fields change on the caller's thread. The posted task reads them when it runs,
            // so it sends the latest values stored by then.
            this.resolutionIndex = resolutionIndex;
            this.bitrateIndex = bitrateIndex;
            this.fpsIndex = fpsIndex;
            this.videoWidth = this.widthOptions[this.resolutionIndex];
            this.videoHeight = this.heightOptions[this.resolutionIndex];
            this.videoBitrate = this.bitrateOptions[this.bitrateIndex];
            this.videoFps = this.fpsOptions[this.fpsIndex];
            this.workHandler.post(new Runnable() {
                public void run() {
                    // The chosen size is passed twice, filling both width and height pairs of the
                    // engine call.
                    MediaSDKImpl.this.sdkJni.setVideoParams(MediaSDKImpl.this.videoWidth, MediaSDKImpl.this.videoHeight, MediaSDKImpl.this.videoWidth,
                            MediaSDKImpl.this.videoHeight, MediaSDKImpl.this.videoFps, orientation, MediaSDKImpl.this.videoBitrate, localSurfaceView);
                }
            });
        } else {
            try {
                throw new Exception("set params ,params is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
                // -1 is the only failure result. A valid call returns 0 before the engine has
                // applied anything.
                ret = -1;
            }
        }

        return ret;
    }

    @Override
    public void setRemoteView(final int uid, final SurfaceView remoteSurfaceView) {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.setRemoteView(uid, remoteSurfaceView);
            }
        });
    }

    @Override
    public void setAutoBitrate(final boolean autoBitrate, final int minBitrate, final int maxBitrate) {
        // Equal bounds are allowed. Reversed bounds are rejected and nothing is sent.
        if (maxBitrate >= minBitrate) {
            this.maxBitrate = maxBitrate;
            this.minBitrate = minBitrate;
            this.workHandler.post(new Runnable() {
                public void run() {
                    MediaSDKImpl.this.sdkJni.setNetStatisticsInterval(MediaSDKImpl.this.netStatisticsInterval);
                    // With auto bitrate off, both bounds become the current videoBitrate,
                    // overwriting the values just stored. For example, after setParams with
                    // bitrateIndex 2, the range becomes 600000 to 600000.
                    if (!autoBitrate) {
                        MediaSDKImpl.this.maxBitrate = MediaSDKImpl.this.videoBitrate;
                        MediaSDKImpl.this.minBitrate = MediaSDKImpl.this.videoBitrate;
                    }

                    MediaSDKImpl.this.sdkJni.setVideoBirateRange(MediaSDKImpl.this.minBitrate, MediaSDKImpl.this.maxBitrate);
                }
            });
        } else {
            try {
                throw new Exception("set auto bitrate ,params is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void enableCamera(boolean enable) {
        this.enableCamera(enable, null);
    }

    @Override
    public void enableCamera(final boolean enable, final OperationCallback callback) {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.enableCamera(enable);
                // The callback is not called here; it waits in slot 0 until dispatchSDKEvent sees
                // the camera-open success or failure event.
                MediaSDKImpl.operationCallbacks.put(0, callback);
                // Becomes true whether enable is true or false.
                MediaSDKImpl.this.started = true;
            }
        });
    }

    @Override
    public void setLandscapeMode(final boolean landscapeMode) {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.setLandscape(landscapeMode);
            }
        });
    }

    @Override
    public void switchCamera(int cameraIdx) {
        this.switchCamera(cameraIdx, null);
    }

    @Override
    public void switchCamera(final int cameraIdx, final OperationCallback callback) {
        // Only the upper bound is checked, so negative indices are passed on.
        if (cameraIdx <= 1) {
            this.workHandler.post(new Runnable() {
                public void run() {
                    MediaSDKImpl.this.sdkJni.switchCamera(cameraIdx);
                    // Waits in slot 1 for the switch-camera result event.
                    MediaSDKImpl.operationCallbacks.put(1, callback);
                }
            });
        } else {
            try {
                throw new Exception("switch camera ,cameraIdx is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void setFullScreen(boolean fullscreen) {
        this.setFullScreen(fullscreen, null);
    }

    @Override
    public void setFullScreen(final boolean fullscreen, final OperationCallback callback) {
        this.workHandler.post(new Runnable() {
            public void run() {
                int ret = MediaSDKImpl.this.sdkJni.setFullScreen(fullscreen);
                MediaSDKImpl.this.notifyOperationResult(ret, callback);
            }
        });
    }

    @Override
    public void switchFlash(boolean flashOn) {
        this.switchFlash(flashOn, null);
    }

    @Override
    public int getVolume() {
        // Runs synchronously on the caller's thread, so it can read the volume before a queued
        // setVolume has run.
        return this.sdkJni.getVolume();
    }

    @Override
    public void setVolume(final int volum) {
        this.workHandler.post(new Runnable() {
            public void run() {
                Log.d("MediaSDK", "run: set volume:" + volum);
                MediaSDKImpl.this.sdkJni.setVolume(volum);
            }
        });
    }

    @Override
    public void switchFlash(final boolean flashOn, final OperationCallback callback) {
        this.workHandler.post(new Runnable() {
            public void run() {
                Log.d("MediaSDK", "run: switchFlash:" + flashOn);
                MediaSDKImpl.this.sdkJni.switchFlash(flashOn);
                // Waits in slot 2 for the flash result event.
                MediaSDKImpl.operationCallbacks.put(2, callback);
            }
        });
    }

    @Override
    public void setVideoStragey(final int videoStragey) {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.setVideoStragey(videoStragey);
            }
        });
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void stop() {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.stop();
                // stop and destroy both clear started only once the engine call has returned.
                MediaSDKImpl.this.started = false;
            }
        });
    }

    @Override
    public void destroy() {
        this.workHandler.post(new Runnable() {
            public void run() {
                MediaSDKImpl.this.sdkJni.destroy();
                MediaSDKImpl.this.started = false;
            }
        });
    }

    private void initHandlers() {
        // initHandlers is private and called only from the constructor, where handlerThread is
        // still null, so the first branch is the one taken.
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread("MediaSDK");
            this.handlerThread.start();
        } else if (!this.handlerThread.isAlive()) {
            this.handlerThread.start();
        }

        // getLooper blocks until the started thread has prepared its looper, so workHandler can
        // take tasks at once.
        this.workHandler = new Handler(this.handlerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public void dispatchSDKEvent(final int event) {
        int errorCode = -1;
        int opCallbackIdx = -1;
        // The app callback is looked up when this task runs, so a callback set after the event was
        // raised still receives it.
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (MediaSDKImpl.this.mediaSDKCallback != null) {
                    MediaSDKImpl.this.mediaSDKCallback.onSDKEvent(event);
                }

            }
        });
        // A success event clears the error code and shares the callback slot of its error event
        switch (event) {
            // For example, V_OPEN_CAMERA_SUCCESS sets errorCode 0 and falls into slot 0.
            // E_OPEN_CAMERA_FAIL keeps -1, so the same stored callback gets Fail.
            case MediaEventConstant.V_OPEN_CAMERA_SUCCESS:
                errorCode = 0;
            case MediaEventConstant.E_OPEN_CAMERA_FAIL:
                opCallbackIdx = 0;
                break;
            case MediaEventConstant.V_SWITCH_CAMERA_SUCCESS:
                errorCode = 0;
            case MediaEventConstant.E_SWITCH_CAMERA_FAIL:
                opCallbackIdx = 1;
                break;
            case MediaEventConstant.V_SWITCH_FLASH_SUCCESS:
                errorCode = 0;
            case MediaEventConstant.E_SWITCH_FLASH_FAIL:
                opCallbackIdx = 2;
                break;
        }

        // Other events leave the slot at -1, which is never a key, so only the app callback sees
        // them. A slot holding null, from a request made without a callback, is skipped.
        if (operationCallbacks.containsKey(opCallbackIdx)) {
            OperationCallback cb = operationCallbacks.get(opCallbackIdx);
            if (cb != null) {
                this.notifyOperationResult(errorCode, cb);
            }
        }

    }

    public void dispatchVideoStragey(final int videoStragey) {
        // Only values above 2 are rejected. An accepted value goes to the app on the main thread
        // and back to the engine on the worker thread.
        if (videoStragey > 2) {
            try {
                throw new Exception("SDKVideoStrageyChanged ,videoStragey is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (MediaSDKImpl.this.mediaSDKCallback != null) {
                        MediaSDKImpl.this.mediaSDKCallback.onVideoStrageyChanged(videoStragey);
                    }

                }
            });
            this.workHandler.post(new Runnable() {
                public void run() {
                    MediaSDKImpl.this.sdkJni.setVideoStragey(videoStragey);
                }
            });
        }

    }

    public void dispatchRemoteEvent(final int uid, final int event) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Log.i("MediaSDK", "run: onRemoteStream uid:" + uid);
                if (MediaSDKImpl.this.mediaSDKCallback != null) {
                    MediaSDKImpl.this.mediaSDKCallback.onRemoteEvent(uid, event);
                }

            }
        });
    }

    public void dispatchNetStatistics(final int lossRate, final int delayMs) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (MediaSDKImpl.this.mediaSDKCallback != null) {
                    MediaSDKImpl.this.mediaSDKCallback.onNetStatistics(lossRate, delayMs);
                }

            }
        });
    }

    @Override
    public void setBeauty(int type, int beauty, int bright) {
        setBeauty(type, beauty, bright, null);
    }
    @Override
    public void setBeauty(final int type, final int beauty, final int bright, final OperationCallback callback) {
        // Levels are checked before the type. Either failure only prints a stack trace, and the
        // callback is never called.
        if (beauty < 0 || beauty > 100 || bright < 0 || bright > 100) {
            try {
                throw new Exception("beauty and bright must between 0 to 100");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (type < 0 || type > 3){
            try {
                throw new Exception("only 4 beauty type ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            this.workHandler.post(new Runnable() {
                public void run() {
                    int ret = MediaSDKImpl.this.sdkJni.setBeauty(type, beauty, bright);
                    MediaSDKImpl.this.notifyOperationResult(ret, callback);
                }
            });
        }
    }

    /**
     * A null callback posts nothing. Otherwise the result is judged on the main thread, so
     * dispatchSDKEvent's -1 counts as failure and 0 as success.
     */
    public void notifyOperationResult(final int resultCode, final OperationCallback callback) {
        if (callback != null) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (resultCode < 0) {
                        callback.Fail();
                    } else {
                        callback.Success();
                    }

                }
            });
        }

    }
}
