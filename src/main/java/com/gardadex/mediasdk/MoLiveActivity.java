/*
 * An activity that plays an RTMP stream through RTMPLivePlayerSession. The user edits the URL and
 * presses Start. The session then starts with the GL surface and the current speaker index, the
 * Start/Stop buttons swap, a touch helper is built and transient audio focus is requested.
 * Stopping reverses all of this. The session reports back through the LivePlayerCallback methods,
 * which post toasts or byte counters onto the UI thread. The full-screen icon toggles beLandscape
 * and asks the session for landscape mode. Orientation requests arrive through
 * onScreenOrientation, and every configuration change resizes the video containers and attaches or
 * detaches touch handling according to beLandscape.
 */
package com.gardadex.mediasdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.mediasdk.utils.utils;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;
import com.gardadex.mediasdk.wrapper.LiveConstant;
import com.gardadex.mediasdk.wrapper.RTMPLivePlayerSession;

public class MoLiveActivity extends Activity implements View.OnClickListener, RTMPLivePlayerSession.LivePlayerCallback {

    private static final String TAG = "RTMPLivePlayerActivity";
    private static final String HKSURL = "rtmp://live.hkstv.hk.lxdns.com/live/hks2";

    private RTMPLivePlayerSession mLiveSession;

    private Button mBtnOpen;
    private Button mBtnStop;
    private EditText et_rtmpUrl;
    private DefaultGLSurfaceView mRemoteView;
    private ImageView iv_full;
    private LinearLayout ll_surface;
    private RelativeLayout rl_control;
    private RelativeLayout ll_hidesurface;
    private TextView tv_recvBytes;
    private TextView tv_sendBytes;
    private Button btnSpeaker;

    /**
     * Starts as the preset address shown in the edit box. Each start with non-empty text replaces
     * it with the box contents.
     */
    private String rtmpUrl = HKSURL;
    private MoSurfaceTouchView surfaceTouchView = null;

    /**
     * Portrait height of both video containers, in dip. utils.dip2px converts it to pixels before
     * use.
     */
    private final int DEFAULT_VIDEO_PORTAIT_HEIGHT_DIP = 300;
    private AudioManager mAudioManager;
    /**
     * Always 0 or 1. It is passed to session start and flipped by setSpeakerIcon: 0 shows the
     * megaphone icon and 1 the receiver icon.
     */
    private int mSpeakerIdx = 0;
    /**
     * Stream whose volume the touch helper reads and sets through AudioManager.
     */
    private int mStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Toggled by the full-screen icon and cleared by Back. onRotation reads it to choose the
     * layout.
     */
    private boolean beLandscape = false;
    final int currentSDKVersion = Build.VERSION.SDK_INT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaSdkApplication.registContext(this.getApplication());
        setContentView(R.layout.mo_activity_rtmp_live_player);
        /**保持屏幕常亮*/
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String appParam = getIntent().getStringExtra("appParam");
        // Started on its own there is no appParam: a toast with null text throws from API 30.
        Toast.makeText(this,appParam == null ? "" : appParam, Toast.LENGTH_LONG).show();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Removed again in onDestroy with LISTEN_NONE. The listener itself only logs call states.
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The activity itself is the LivePlayerCallback, so the on* methods below receive this
        // session's events.
        mLiveSession = new RTMPLivePlayerSession(this);

        mBtnOpen = (Button)findViewById(R.id.btn_start);
        mBtnStop = (Button)findViewById(R.id.btn_stop);
        // Stop stays hidden until StartMediaSDK calls updateUI.
        mBtnStop.setVisibility(View.GONE);

        et_rtmpUrl = (EditText)findViewById(R.id.et_rtmp_url);

        ll_surface = (LinearLayout)findViewById(R.id.ll_surface);

        iv_full = (ImageView)findViewById(R.id.iv_full);

        ll_hidesurface = (RelativeLayout)findViewById(R.id.ll_hidesurface);

        tv_recvBytes = (TextView)findViewById(R.id.tv_recvBytes);

        tv_sendBytes = (TextView)findViewById(R.id.tv_sendBytes);

        mRemoteView = (DefaultGLSurfaceView)findViewById(R.id.remote_View);

        rl_control = (RelativeLayout)findViewById(R.id.rl_control);

        btnSpeaker = (Button)findViewById(R.id.btn_speaker);

        et_rtmpUrl.setText(rtmpUrl);

        mBtnOpen.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
        iv_full.setOnClickListener(this);
        btnSpeaker.setOnClickListener(this);
    }

    private void StartMediaSDK(){
        // No result from start is checked. The touch helper, the UI swap and the audio focus
        // request always follow.
        mLiveSession.start(rtmpUrl, mRemoteView, mSpeakerIdx);
        // Of the helper's callbacks, only the volume ones act: they go through AudioManager on
        // mStreamType. Brightness only logs, and the position callbacks do nothing and report 0.
        surfaceTouchView = new MoSurfaceTouchView(this, false, new MoSurfaceTouchView.SurfaceTouchCallback() {
            @Override
            public void setBrightness(int progress) {
                Log.i(TAG, "setBrightness: " + progress);
            }

            @Override
            public void setProgress(int position) {

            }

            @Override
            public int getCurrentPositionWhenPlaying() {
                return 0;
            }

            @Override
            public void setVolume(int volume) {
                Log.i(TAG, "test1 RTMPLivePlayerActivity setVolume: " + volume);
                mAudioManager.setStreamVolume(mStreamType, volume, 0);
            }

            @Override
            public int getVolume() {
                return mAudioManager.getStreamVolume(mStreamType);
            }

            @Override
            public int getMaxVolume() {
                return mAudioManager.getStreamMaxVolume(mStreamType);
            }
        });
        updateUI();
        setAudioFocusGain();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_start) {
            // Empty text shows a toast and nothing starts. Otherwise the box text becomes rtmpUrl
            // before starting.
            if(TextUtils.isEmpty(et_rtmpUrl.getText().toString())){
                Toast.makeText(this, R.string.stream_cannot_set_null, Toast.LENGTH_LONG).show();
            }else {
                rtmpUrl = et_rtmpUrl.getText().toString();
                StartMediaSDK();
            }
        } else if (id == R.id.btn_stop) {
            Log.d(TAG, "click on video and audio stop");
            stopMediaSDK();
            // After stopping, the view is given uid -1, its touch listener is removed and the
            // touch helper is dropped.
            mRemoteView.setUid(-1);
            mRemoteView.setOnTouchListener(null);
            if (surfaceTouchView != null){
                surfaceTouchView = null;
            }
        } else if (id == R.id.btn_speaker) {
            mLiveSession.switchSpeaker();
            // The icon and index flip right after asking the session. If onSwitchSpeaker later
            // reports FAIL, they flip back.
            setSpeakerIcon();
        } else if (id == R.id.iv_full) {
            // Only requests landscape mode from the session. The layout itself changes in
            // onRotation once the configuration changes.
            beLandscape = beLandscape ? false : true;
            mLiveSession.setLandscapeMode(beLandscape);
        }
    }

    @Override
    public void onScreenOrientation(int oritation) {
        // Maps the session's orientation constants to a requested screen orientation. Any other
        // value leaves the orientation as it is.
        switch (oritation){
            case LiveConstant.LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case LiveConstant.PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchSpeaker(int type) {
        // Only FAIL is handled. setSpeakerIcon toggles mSpeakerIdx back, undoing the flip made
        // when the button was clicked.
        switch (type){
            case LiveConstant.FAIL:
                setSpeakerIcon();
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onConnected() {
        // Posted with runOnUiThread so the toast is shown on the UI thread, whichever thread
        // delivered the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MoLiveActivity.this, IMediaSDK.MediaSDKType(202),Toast.LENGTH_LONG).show();
            }
        });
        mRemoteView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReconnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = IMediaSDK.MediaSDKType(206);
                Toast.makeText(MoLiveActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDisconnected(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text;
                // Each disconnect code maps to an IMediaSDK.MediaSDKType message, and unknown
                // codes use MediaSDKType(0). Only RECONNECT_FAIL also stops the session and
                // returns the screen to idle.
                switch (code){
                    case LiveConstant.UNKOWN_NET_ERROR:
                        text = IMediaSDK.MediaSDKType(-203);
                        break;
                    case LiveConstant.RECONNECT_FAIL:
                        text = IMediaSDK.MediaSDKType(-415);
                        stopMediaSDK();
                        break;
                    case LiveConstant.HANDSHAKE_FAIL:
                        text = IMediaSDK.MediaSDKType(-205);
                        break;
                    case LiveConstant.NET_TIMEOUT:
                        text = IMediaSDK.MediaSDKType(-204);
                        break;
                    case LiveConstant.SEVER_CONNECT_FAIL:
                        text = IMediaSDK.MediaSDKType(-201);
                        break;
                    default:
                        text = IMediaSDK.MediaSDKType(0);
                        break;
                }
                Toast.makeText(MoLiveActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStreamStatus(final int status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text;
                // Stream status codes map to messages the same way, with MediaSDKType(0) for
                // anything unlisted.
                switch (status){
                    case LiveConstant.NO_STREAM:
                        text = IMediaSDK.MediaSDKType(205);
                        break;
                    case LiveConstant.BEGIN_OF_STREAM:
                        text = IMediaSDK.MediaSDKType(203);
                        break;
                    case LiveConstant.END_OF_STREAM:
                        text = IMediaSDK.MediaSDKType(204);
                        break;
                    default:
                        text = IMediaSDK.MediaSDKType(0);
                        break;
                }
                Toast.makeText(MoLiveActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onNetType(final int type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The default is the wifi text, so unknown network types are reported as wifi. All
                // three mobile generations share one message.
                String typeString = "using wifi";
                switch (type){
                    case LiveConstant.NET_2G:
                    case LiveConstant.NET_3G:
                    case LiveConstant.NET_4G:
                        typeString = "using mobile telephony traffic";
                        break;
                    case LiveConstant.NET_WIFI:
                        typeString = "using wifi";
                        break;
                    default:
                        break;
                }
                Toast.makeText(MoLiveActivity.this,typeString,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onNetStatistics(final int recvBytes, final int sendBytes) {
        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                // Bytes are shown as KB with three decimals. For example, 1536 bytes gives 1.500
                // KB, formatted with the default locale's decimal separator.
                String recvKb = String.format("%.3f KB", (float)recvBytes/1024);
                String sendKb = String.format("%.3f KB", (float)sendBytes/1024);

                tv_recvBytes.setText(recvKb);
                tv_sendBytes.setText(sendKb);

            }
        });
    }

    private void setSpeakerIcon(){
        // Toggles between 0 and 1 before choosing the icon, so each call flips both the index and
        // the icon.
        mSpeakerIdx = (mSpeakerIdx == 0) ? 1 : 0;
        if (mSpeakerIdx == 0){
            btnSpeaker.setBackgroundResource(R.drawable.mo_megaphone);
        }else {
            btnSpeaker.setBackgroundResource(R.drawable.mo_btn_tel_receiver);
        }
    }

    /**
     * Logs each call state change only. The stream keeps playing during a call.
     */
    private  PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String number) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
                Log.i(TAG, "onCallStateChanged: CALL_STATE_RINGING");
            }else if (state == TelephonyManager.CALL_STATE_OFFHOOK){
                Log.i(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
            }else if(state == TelephonyManager.CALL_STATE_IDLE){
                Log.i(TAG, "onCallStateChanged: CALL_STATE_IDLE");
            }
        }
    };

    /**
     * Reached from the Stop button, from RECONNECT_FAIL and from onDestroy. Only mLiveSession is
     * null-checked; the UI is then reset to idle and audio focus is abandoned.
     */
    private void stopMediaSDK()
    {
        Log.i(TAG, "stopMediaSDK: ");
        if(mLiveSession != null)
            mLiveSession.stop();
        setStopUI();
        setAudioFocusLoss();
    }

    /**
     * Puts the screen into the playing state: the URL box is locked, Stop is shown and Start is
     * hidden. setStopUI reverses each of these.
     */
    public void updateUI(){
        Log.i(TAG, "updateUI: ");
        et_rtmpUrl.setEnabled(false);
        mBtnStop.setVisibility(View.VISIBLE);
        mBtnOpen.setVisibility(View.GONE);
    }

    @SuppressLint("SetTextI18n")
    private void setStopUI(){
        et_rtmpUrl.setEnabled(true);
        // Byte counters go back to zero text until the next onNetStatistics.
        tv_recvBytes.setText("0KB");
        tv_sendBytes.setText("0KB");
        mBtnStop.setVisibility(View.GONE);
        mBtnOpen.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
        // The GL view is paused and resumed together with the activity.
        mRemoteView.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        mRemoteView.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        stopMediaSDK();
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        // In landscape, Back only leaves landscape mode. A second Back then closes the activity.
        if (beLandscape){
            beLandscape = false;
            mLiveSession.setLandscapeMode(false);
        }else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout follows beLandscape, not newConfig, so it reflects the last toggle or Back
        // press.
        onRotation();
    }
    private void onRotation() {
        Log.i(TAG, "onRotation: beLandscape:" + beLandscape);
        if (beLandscape){
            // Landscape hides the controls and lets both video containers fill their parent.
            rl_control.setVisibility(View.GONE);
            setViewLandSize();
        }else {
            rl_control.setVisibility(View.VISIBLE);
            setViewPortaitSize();
        }
    }
    private void setViewLandSize(){
        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams)ll_surface.getLayoutParams();
        params0.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params0.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        ll_surface.setLayoutParams(params0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll_hidesurface.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        ll_hidesurface.setLayoutParams(params);
        // Touch gestures are attached only here, in landscape, and setViewPortaitSize removes
        // them.
        mRemoteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(surfaceTouchView != null){
                    // The screen size is reread on every touch event. After setViewLandSize both
                    // params are MATCH_PARENT, so on a 1920x1080 screen the helper's surface size
                    // also becomes 1920x1080.
                    int W = utils.getScreenWidth(MoLiveActivity.this);
                    int H = utils.getScreenHeight(MoLiveActivity.this);
                    surfaceTouchView.setScreenSize(W, H);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll_surface.getLayoutParams();
                    int viewWidth = (params.width == RelativeLayout.LayoutParams.MATCH_PARENT) ? W : params.width;
                    int viewHeight = (params.height == RelativeLayout.LayoutParams.MATCH_PARENT) ? H : params.height;
                    surfaceTouchView.setSurfaceSize(W,H);
                    surfaceTouchView.setSurfaceSize(viewWidth, viewHeight);
                    surfaceTouchView.setLand(beLandscape);
                }
                float x = event.getX();
                float y = event.getY();
                Log.d(TAG, "onTouch: x:" + x);
                Log.d(TAG, "onTouch: y:" + y);
                // Only DOWN, MOVE and UP reach the helper. Returning true consumes every event, so
                // the view receives the whole gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(surfaceTouchView != null)
                            surfaceTouchView.touchSurfaceDown(x , y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(surfaceTouchView != null)
                            surfaceTouchView.touchSurfaceMove(x , y);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(surfaceTouchView != null)
                            surfaceTouchView.touchSurfaceUp();
                        break;
                }
                return true;
            }
        });
    }

    private void setViewPortaitSize(){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll_surface.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Fixed 300 dip height, converted to pixels by utils.dip2px; the hidden container gets the
        // same height.
        lp.height = utils.dip2px(this, DEFAULT_VIDEO_PORTAIT_HEIGHT_DIP);
        ll_surface.setLayoutParams(lp);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_hidesurface.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = utils.dip2px(this, DEFAULT_VIDEO_PORTAIT_HEIGHT_DIP);
        ll_hidesurface.setLayoutParams(params);
        mRemoteView.setOnTouchListener(null);
    }

    /**
     * Only logs focus changes. Losing focus does not pause the stream.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.i(TAG, "onAudioFocusChange: " + focusChange);
                }
            };

    public void setAudioFocusGain(){
        // Requested with this listener object, so abandonAudioFocus in setAudioFocusLoss releases
        // this same request.
        mAudioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void setAudioFocusLoss(){
        mAudioManager.abandonAudioFocus(audioFocusChangeListener);
    }
}
