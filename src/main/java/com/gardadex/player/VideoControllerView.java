/*
 * Draws a control overlay for an MP4Player and keeps it in step with playback. setMediaPlayer
 * installs a player callback whose events drive the loading spinner, error view, seek bar and
 * labels, then pass each event on to a VideoControlCallback. onPlaying and onEnd post runnables,
 * so their UI work runs from this view's message queue. show() makes the panels visible, starts a
 * progress refresh that ticks about once per second and schedules a fade-out, while hide() stops
 * the refresh. The flags isPlaying, mShowing, mDragging, isScreenLock and isNoBehavior are shared
 * by all these paths, and setMediaPlayer must run before any control is used, because the click
 * and seek handlers call mPlayer without a null check.
 */
package com.gardadex.player;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.player.listener.OnVideoControlListener;
import com.gardadex.player.listener.SimpleOnVideoControlListener;
import com.gardadex.player.utils.DisplayUtils;
import com.gardadex.player.utils.StringUtils;

/**
 * Handles its own clicks only for the playback speed label; every other control gets its own
 * listener in initControllerPanel.
 */
public class VideoControllerView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "VideoControllerView";
    /**
     * Milliseconds the controls stay up after show() before mFadeOut hides them.
     */
    public static final int DEFAULT_SHOW_TIME = 3000;

    /**
     * While true, show() returns at once. showError sets it, and hideErrorView or setNoBehavior
     * clears it.
     */
    private boolean isNoBehavior = false;
    /**
     * The view's own idea of the play state. It picks the play or pause icon and decides whether
     * mShowRunnable keeps rescheduling. doPauseResume, playingRunnable and endRunnable change it.
     */
    private boolean isPlaying = false;

    private View mControllerBack;
    private View mControllerTitle;
    private TextView tv_videoTitle;
    private View mControllerBottom;
    private MP4Player mPlayer;
    private SeekBar sb_player;
    private ImageView ivVideoFullScreen;
    private ImageView ivScreenLock;
    private TextView tvVideoProgress;
    private TextView tvVideoDuration;
    private TextView tvVideoSpeed;
    private VideoErrorView mErrorView;
    private ENPlayView enVideoPlayState;
    private ENDownloadView enDownloadState;
    private SpeedPopupWindow speedPopupWindow;

    private VideoControlCallback videoControlCallback;
    private AudioManager mAudioManager;

    public void setOnVideoControlListener(OnVideoControlListener onVideoControlListener) {
        this.onVideoControlListener = onVideoControlListener;
    }

    private OnVideoControlListener onVideoControlListener;


    private boolean mAllowUnWifiPlay;
    private boolean isScreenLock;
    /**
     * True between show() and hide(). toggleDisplay and toggleVideoLayoutParams read it.
     */
    private boolean mShowing;
    /**
     * While true, setPlayingProgressUI leaves the bar and labels alone, so the refresh cannot pull
     * the thumb back under the user's finger.
     */
    private boolean mDragging;
    /**
     * Target position in milliseconds during a drag. onStopTrackingTouch seeks to it.
     */
    private long mDraggingProgress;

    public VideoControllerView(Context context) {
        super(context);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors come here. The layout is inflated into this view before any
     * findViewById lookup, so each lookup below depends on it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_media_controller, this);
        initControllerPanel();
    }

    private void initControllerPanel() {
        mControllerBack = findViewById(R.id.video_back);
        mControllerBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onVideoControlListener != null) {
                    onVideoControlListener.onBack();
                }
            }
        });
        // The audio manager comes from the application context, unlike the telephony manager
        // below, which uses the view's context.
        mAudioManager = (AudioManager) MediaSdkApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tmgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // This listener only logs call states. release() unregisters it.
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        mControllerTitle = findViewById(R.id.video_controller_title);
        tv_videoTitle = mControllerTitle.findViewById(R.id.video_title);

        mControllerBottom = findViewById(R.id.video_controller_bottom);
        enVideoPlayState = findViewById(R.id.en_play_pause);
        enDownloadState = findViewById(R.id.en_download);
        sb_player = mControllerBottom.findViewById(R.id.player_seek_bar);
        tvVideoProgress = mControllerBottom.findViewById(R.id.player_progress);
        tvVideoDuration = mControllerBottom.findViewById(R.id.player_duration);
        ivVideoFullScreen = mControllerBottom.findViewById(R.id.video_full_screen);
        enVideoPlayState.setOnClickListener(mOnPlayerPauseClick);
        enVideoPlayState.setDuration(500);
        // The icon starts in the play state before any player is attached, so the first tap takes
        // the pause branch of doPauseResume.
        isPlaying = true;
        enVideoPlayState.play();
        sb_player.setOnSeekBarChangeListener(mSeekListener);
        ivVideoFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onVideoControlListener != null) {
                    onVideoControlListener.onFullScreen();
                }
            }
        });

        ivScreenLock = this.findViewById(R.id.player_lock_screen);
        ivScreenLock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScreenLock) {
                    unlock();
                } else {
                    lock();
                }
                // show() runs after the toggle so the panels match the new lock state. When
                // locked, it hides the title, bottom bar and play icon, and in landscape it keeps
                // the lock icon so the user can unlock.
                show();
            }
        });
        mErrorView = findViewById(R.id.video_controller_error);
        mErrorView.setOnVideoControlListener(new SimpleOnVideoControlListener() {
            @Override
            public void onRetry(int errorStatus) {
                retry(errorStatus);
            }
        });

        // The seek bar works in per-mille of the duration (0 to 1000). setPlayingProgressUI,
        // setBufferProgressUI and the seek listener all assume this scale.
        sb_player.setMax(1000);
        tvVideoSpeed = findViewById(R.id.player_speed);
        if (speedPopupWindow == null) {
            speedPopupWindow = new SpeedPopupWindow(getContext());
        }
        tvVideoSpeed.setOnClickListener(this);
    }

    /**
     * Replaces any callback already set on the player. The callback given here is told of each
     * event after the view has updated its own UI, except onLoading, which is forwarded last as
     * well, and onEnd, which is forwarded before the posted endRunnable runs.
     */
    public void setMediaPlayer(MP4Player player, VideoControlCallback videoControlCallback) {
        mPlayer = player;
        this.videoControlCallback = videoControlCallback;
        mPlayer.setCallback(new SimplePlayerCallback() {
            @Override
            public void onDuration(float duration) {
                Log.i(TAG, "onDuration:" + duration);
                if (videoControlCallback != null) {
                    videoControlCallback.onDuration(duration);
                }
                // A new duration clears the buffered mark left by an earlier source.
                sb_player.setSecondaryProgress(0);
            }

            @Override
            public void onLoading() {
                Log.i(TAG, "onLoading:");
                // The spinner takes the play icon's place. show() only brings the play icon back
                // once the spinner is GONE again.
                enDownloadState.start();
                enDownloadState.setVisibility(VISIBLE);
                enVideoPlayState.setVisibility(GONE);
                hideErrorView();
                if (videoControlCallback != null) {
                    videoControlCallback.onLoading();
                }
            }

            @Override
            public void onError(int event) {
                Log.i(TAG, "onError: event:" + event);
                // Starts from the unknown-error text. Each listed code swaps in its own string
                // resource, and any other code keeps the default.
                String content = getContext().getString(R.string.kMP4ErrorUnknown);
                switch (event) {
                    case -9999:
                        content = getContext().getString(R.string.kMP4ErrorFileNameEmpty);
                        break;
                    case -9998:
                        content = getContext().getString(R.string.kMP4ErrorFileNotExists);
                        break;
                    case -9997:
                        content = getContext().getString(R.string.kMP4ErrorFileNoPermission);
                        break;
                    case -9996:
                        content = getContext().getString(R.string.kMP4ErrorNotFile);
                        break;
                    case -9995:
                        content = getContext().getString(R.string.kMP4ErrorPlay);
                        break;
                    case -9994:
                        content = getContext().getString(R.string.kMP4ErrorFormat);
                        break;
                    case -9993:
                        content = getContext().getString(R.string.kMP4ErrorData);
                        break;
                    case -9992:
                        content = getContext().getString(R.string.kMP4ErrorInvalidURL);
                        break;
                    case -9991:
                        content = getContext().getString(R.string.kMP4ErrorDNS);
                        break;
                    case -9990:
                        content = getContext().getString(R.string.kMP4ErrorNetwork);
                        break;
                    case -9989:
                        content = getContext().getString(R.string.kMP4ErrorNetworkTimeout);
                        break;
                    case -9988:
                        content = getContext().getString(R.string.kMP4ErrorServer);
                        break;
                    case -9987:
                        content = getContext().getString(R.string.kMP4ErrorServerNoFile);
                        break;
                    case -9986:
                        content = getContext().getString(R.string.kMP4ErrorNotSupportHTTPS);
                        break;
                    case -9985:
                        content = getContext().getString(R.string.kMP4ErrorMissedCryptModule);
                        break;
                    case -9984:
                        content = getContext().getString(R.string.kMP4ErrorLoadedCryptModule);
                        break;
                }

                enDownloadState.setVisibility(GONE);
                enVideoPlayState.setVisibility(GONE);
                // showError hides the controls and blocks show() until hideErrorView runs, which
                // happens on the next onLoading or onPlaying.
                showError(content);
                if (videoControlCallback != null) {
                    videoControlCallback.onError(event, content);
                }
            }

            @Override
            public void onWarning(int event) {
                Log.i(TAG, "onWarning: event:" + event);
                // Maps codes the same way as onError, but shows no error view. It only clears the
                // spinner and play icon, then passes the text on.
                String content = getContext().getString(R.string.kMP4WarningUnknown);
                switch (event) {
                    case -8888:
                        content = getContext().getString(R.string.kMP4WarningVideoNotSupport);
                        break;
                    case -8887:
                        content = getContext().getString(R.string.kMP4WarningAudioNotSupport);
                        break;
                    case -8886:
                        content = getContext().getString(R.string.kMP4WarningWillUseCellular);
                        break;
                    case -8885:
                        content = getContext().getString(R.string.kMP4WarningNoNetwork);
                        break;
                    case -8884:
                        content = getContext().getString(R.string.kMP4WarningAudioDecodeFailed);
                        break;
                    case -8883:
                        content = getContext().getString(R.string.kMP4WarningVideoDecodeFailed);
                        break;
                }
                enDownloadState.setVisibility(GONE);
                enVideoPlayState.setVisibility(GONE);
                if (videoControlCallback != null) {
                    videoControlCallback.onWarning(event, content);
                }
            }

            @Override
            public void onPlaying(float current, float duration) {
                // Posting runs playingRunnable through this view's queue rather than inside the
                // player callback itself.
                post(playingRunnable);
            }


            @Override
            public void onBuffering(long cachePos, long cacheDuration) {
                Log.i(TAG, "onBuffering: current:" + cachePos + " duration:" + cacheDuration);
                // Cache values go straight to the secondary progress. Only their ratio matters, so
                // any unit works as long as both use the same one.
                setBufferProgressUI(cachePos, cacheDuration);
            }

            @Override
            public void onEnd() {
                // The callback is told at once, while the posted endRunnable updates the UI later.
                post(endRunnable);
                if (videoControlCallback != null) {
                    videoControlCallback.onEnd();
                }

            }
        });
    }

    /**
     * Posted by show(timeout) and removed by pause() and release().
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };


    /**
     * Refreshes the progress, then reschedules for the next whole second of playback. For example,
     * at 12340 ms, 12340 % 1000 = 340, so the next run comes 660 ms later. The loop ends once a
     * drag starts, the panel hides or playback stops, and show() restarts it.
     */
    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            int pos = setPlayingProgressUI();
            if (!mDragging && mShowing && isPlaying) {
                postDelayed(mShowRunnable, 1000 - pos % 1000);
            }
        }
    };

    public void toggleDisplay() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    public void show() {
        show(DEFAULT_SHOW_TIME);
    }

    /**
     * A timeout of zero or less schedules no fade-out, but it also leaves an already pending
     * mFadeOut in place, so that one still fires.
     */
    public void show(int timeout) {

        if (isNoBehavior) {
            return;
        }
        setPlayingProgressUI();
        if (!isScreenLock) {
            mControllerBack.setVisibility(VISIBLE);
            mControllerTitle.setVisibility(VISIBLE);
            mControllerBottom.setVisibility(VISIBLE);
            // The play icon appears only while the spinner is gone, so the two never overlap.
            if (enDownloadState.getVisibility() == GONE) {
                enVideoPlayState.setVisibility(VISIBLE);
            }
        } else {
            // When locked, the back button is hidden only in landscape. In portrait it keeps
            // whatever visibility it had.
            if (!DisplayUtils.isPortrait(getContext())) {
                mControllerBack.setVisibility(GONE);
            }
            mControllerTitle.setVisibility(GONE);
            mControllerBottom.setVisibility(GONE);
            enVideoPlayState.setVisibility(GONE);
        }

        // The lock icon is only ever made visible in landscape. In portrait,
        // toggleVideoLayoutParams hides it.
        if (!DisplayUtils.isPortrait(getContext())) {
            ivScreenLock.setVisibility(VISIBLE);
        }
        mShowing = true;
        updatePausePlayUI();
        post(mShowRunnable);
        if (timeout > 0) {
            // The old fade-out is removed first, so repeated calls restart the countdown instead
            // of stacking. For example, show() at 0 ms and again at 2000 ms hides the panel at
            // 5000 ms.
            removeCallbacks(mFadeOut);
            postDelayed(mFadeOut, timeout);
        }
    }

    /**
     * Does nothing when the panel is already hidden. Unlike show(), it leaves any pending fade-out
     * queued.
     */
    public void hide() {
        if (mShowing) {
            if (!DisplayUtils.isPortrait(getContext())) {
                mControllerBack.setVisibility(GONE);
            }
            mControllerTitle.setVisibility(GONE);
            mControllerBottom.setVisibility(GONE);
            enVideoPlayState.setVisibility(GONE);
            ivScreenLock.setVisibility(GONE);
            removeCallbacks(mShowRunnable);
            mShowing = false;
        }
    }

    /**
     * Does the same as hide(), but without checking mShowing, and it hides the back button in
     * either orientation.
     */
    public void needToHide() {
        mControllerBack.setVisibility(GONE);
        mControllerTitle.setVisibility(GONE);
        mControllerBottom.setVisibility(GONE);
        enVideoPlayState.setVisibility(GONE);
        ivScreenLock.setVisibility(GONE);
        removeCallbacks(mShowRunnable);
        mShowing = false;
    }

    /**
     * Runs on every onPlaying event. It clears the spinner, the error view and isNoBehavior, and
     * marks the state as playing.
     */
    final private Runnable playingRunnable = new Runnable() {
        @Override
        public void run() {

            enDownloadState.setVisibility(GONE);
            isPlaying = true;
            hideErrorView();
            updatePausePlayUI();
        }
    };

    /**
     * Sets the player's position to its duration, so setPlayingProgressUI then takes its end path:
     * the bar and the progress label both read 0.
     */
    final private Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
            updatePausePlayUI();
            mPlayer.setPlayingCurrent(mPlayer.getDuration());
            setPlayingProgressUI();
            enDownloadState.setVisibility(GONE);
        }
    };


    /**
     * Converts the player's seconds to milliseconds and the bar to per-mille. For example, 45.5 s
     * of 90 s gives 45500 and 90000, so the bar is set to 1000 × 45500 / 90000 = 505. It returns
     * the position in milliseconds, or 0 when there is no player, a drag is in progress, or
     * playback is at its end.
     */
    private int setPlayingProgressUI() {
        int position = 0;
        if (mPlayer != null && !mDragging) {
            position = (int) (mPlayer.getPlayingCurrent() * 1000);
            int duration = (int) (mPlayer.getDuration() * 1000);
            if (sb_player != null && duration > 0) {
                // The long math matters because 1000 × position overflows an int once position
                // passes 2147483 ms (about 35.8 minutes). A full bar of 1000 wraps to 0.
                long pos = 1000L * position / duration;
                if (pos == 1000) {
                    pos = 0;
                }
                sb_player.setProgress((int) pos);
            }
            // At the end, the label reads 0 while the duration label still shows the full length.
            if (position == duration || mPlayer.isEnd()) {
                position = 0;
            }
            tvVideoProgress.setText(StringUtils.stringForTime(position));
            tvVideoDuration.setText(StringUtils.stringForTime(duration));

        }
        return position;

    }

    /**
     * Puts the buffered mark 80 per-mille ahead of the cached ratio and caps it at the bar's
     * maximum. For example, 30 of 100 gives 380, and 95 of 100 gives 1030, which is capped to
     * 1000.
     */
    private void setBufferProgressUI(long position, long duration) {
        if (sb_player != null && duration > 0) {
            int pos = (int) (1000.f * position / duration) + 80;
            if (pos > 1000) {
                pos = 1000;
            }
            sb_player.setSecondaryProgress(pos);
        }
    }

    /**
     * Also clears isNoBehavior, so show() works again.
     */
    public void hideErrorView() {
        isNoBehavior = false;
        mErrorView.hideError();
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Uses a one-hour timeout so the controls stay up for the whole drag.
            // onStopTrackingTouch puts back the normal fade-out.
            show(3600000);
            mDragging = true;
            // Stops the refresh loop so it cannot move the thumb during the drag.
            removeCallbacks(mShowRunnable);
            // Until the thumb moves, a release seeks to where playback already is.
            mDraggingProgress = (long) (mPlayer.getPlayingCurrent() * 1000);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }


            // If playback has ended, it restarts the player before moving the position, so the
            // drag works from the end state.
            if (mPlayer.isEnd()) {
                mPlayer.reStart();
            }

            // The duration is taken in whole milliseconds. For example, 90 s at progress 250 gives
            // 22500 ms.
            long duration = (long) (mPlayer.getDuration() * 1000);
            // Progress is per-mille of the duration in milliseconds, so newposition is also in
            // milliseconds.
            long newposition = (duration * progress) / 1000;
            mDraggingProgress = newposition;
            if (tvVideoProgress != null) {
                tvVideoProgress.setText(StringUtils.stringForTime((int) mDraggingProgress));
            }
            // Only the player's current position moves during a drag. The real seek waits until
            // the thumb is released.
            mPlayer.setPlayingCurrent(newposition / 1000.f);

        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Converts back to seconds. The value is reset afterwards; the next drag sets it again
            // when it starts.
            mPlayer.seek(mDraggingProgress / 1000.f);
            mDragging = false;
            mDraggingProgress = 0;
            // Restarts the refresh loop that was stopped when the drag began, and the usual
            // fade-out in place of the drag's hour.
            show();
        }
    };


    /**
     * A tap on the play/pause icon toggles playback through doPauseResume.
     */
    private View.OnClickListener mOnPlayerPauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };


    /**
     * Removes every runnable this view posts and its phone state listener, so none runs after the
     * view is discarded.
     */
    public void release() {
        removeCallbacks(mShowRunnable);
        removeCallbacks(mFadeOut);
        removeCallbacks(playingRunnable);
        removeCallbacks(endRunnable);
        ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Status 1 goes to the outer listener. Status 2 resumes the player and asks for audio focus.
     * Any other status is only logged.
     */
    private void retry(int status) {
        Log.i(TAG, "retry " + status);
        switch (status) {
            case 1:
                if (onVideoControlListener != null) {
                    onVideoControlListener.onRetry(status);
                }
                break;
            case 2:
                mPlayer.resume();
                setAudioFocusGain();
                break;
        }
    }

    /**
     * hide() runs before isNoBehavior is set, and after that show() does nothing. Unlocking means
     * the lock does not stay on once the error clears.
     */
    private void showError(String content) {
        mErrorView.showError(content);
        hide();
        isNoBehavior = true;
        if (isScreenLock) {
            unlock();
        }
    }

    public boolean isLock() {
        return isScreenLock;
    }

    /**
     * Changes only the flag and the icon. The caller's following show() applies the matching panel
     * visibility.
     */
    private void lock() {
        Log.i(TAG, "lock");
        isScreenLock = true;
        ivScreenLock.setImageResource(R.drawable.video_locked);
    }

    private void unlock() {
        Log.i(TAG, "unlock");
        isScreenLock = false;
        ivScreenLock.setImageResource(R.drawable.video_unlock);
    }

    /**
     * Records that playback off Wi-Fi is allowed, then resumes or restarts through
     * playFromUnWifiError.
     */
    private void allowUnWifiPlay() {
        Log.i(TAG, "allowUnWifiPlay");
        mAllowUnWifiPlay = true;
        playFromUnWifiError();
    }

    /**
     * If the player reports it is still loading, playback goes through start(). Otherwise it
     * resumes and asks for audio focus.
     */
    private void playFromUnWifiError() {
        if (mPlayer.onLoading()) {
            mPlayer.start("", "");
        } else {
            mPlayer.resume();
            setAudioFocusGain();
        }
    }

    /**
     * Draws the icon from isPlaying alone, so callers must set the flag before calling this.
     */
    public void updatePausePlayUI() {
        if (isPlaying) {
            enVideoPlayState.play();
        } else {
            enVideoPlayState.pause();
        }
    }

    /**
     * Flips isPlaying first, so the icon update inside pause() and the later refresh in play()
     * both see the new state.
     */
    private void doPauseResume() {
        if (isPlaying) {
            isPlaying = false;
            pause();
        } else {
            isPlaying = true;
            play();
        }
    }

    /**
     * Cancels the fade-out so the controls stay up while paused. The refresh loop stops by itself
     * on its next tick, because isPlaying is now false.
     */
    private void pause() {
        mPlayer.pause();
        updatePausePlayUI();
        removeCallbacks(mFadeOut);
        setAudioFocusLoss();
    }

    /**
     * At the end of the video, it stops and restarts from the beginning; otherwise it resumes.
     * show() then restarts the refresh and the fade-out.
     */
    private void play() {
        if (mPlayer.isEnd()) {
            mPlayer.stop();
            mPlayer.reStart();
        } else {
            mPlayer.resume();
        }
        show();
        setAudioFocusGain();
    }

    /**
     * Only logs focus changes. The same object is passed to requestAudioFocus and
     * abandonAudioFocus, so releasing focus matches the earlier request.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "onAudioFocusChange: " + focusChange);
            switch (focusChange) {
            }

        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                am.getStreamVolume(AudioManager.STREAM_RING);
                Log.i(TAG, "onCallStateChanged: CALL_STATE_RINGING");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Log.i(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Log.i(TAG, "onCallStateChanged: CALL_STATE_IDLE");
            }
        }
    };

    /**
     * Applies the orientation rules of toggleVideoLayoutParams each time the configuration
     * changes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggleVideoLayoutParams();
    }

    /**
     * In portrait, the back button is shown and the lock icon hidden. In landscape, the
     * full-screen button is hidden and the lock icon appears only while the panel is showing.
     */
    void toggleVideoLayoutParams() {
        boolean isPortrait = DisplayUtils.isPortrait(getContext());
        if (isPortrait) {
            mControllerBack.setVisibility(VISIBLE);
            ivScreenLock.setVisibility(GONE);
        } else {
            ivVideoFullScreen.setVisibility(GONE);
            if (mShowing) {
                ivScreenLock.setVisibility(VISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Only the speed label is routed here, and any other id is ignored. A second tap while the
        // popup is open closes it.
        int id = v.getId();
        if (id == R.id.player_speed) {
            if (speedPopupWindow.isShowing()) {
                speedPopupWindow.dismiss();
            } else {
                // The listener is set again each time the popup opens. A choice changes the
                // player's speed and sets the label from the float, so 1.5 shows as "1.5X".
                speedPopupWindow.setOnSpeedListener(new SpeedPopupWindow.OnSpeedListener() {
                    @Override
                    public void speed(float speed) {
                        if (mPlayer != null) {
                            mPlayer.speedup(speed);
                        }
                        tvVideoSpeed.setText(speed + "X");
                    }
                });
                // The popup is anchored to the player's window. If the player has no window,
                // nothing is shown.
                if (mPlayer.getWindow() != null) {
                    speedPopupWindow.showPopupWindow(mPlayer.getWindow());
                }
            }
        }
    }

    /**
     * Asks for transient focus on the music stream. play() and retry status 2 call this, and
     * pause() gives focus back.
     */
    public void setAudioFocusGain() {
        mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void setAudioFocusLoss() {
        mAudioManager.abandonAudioFocus(audioFocusChangeListener);
    }

    /**
     * Receives player events after this view has updated its own UI. onError and onWarning get the
     * resolved message text along with the raw code.
     */
    public interface VideoControlCallback {

        void onDuration(float duration);

        void onLoading();

        void onError(int event, String content);

        void onWarning(int event, String content);

        void onEnd();
    }

    /**
     * Lets the owner block or allow show() directly, alongside showError and hideErrorView.
     */
    public void setNoBehavior(boolean noBehavior) {
        isNoBehavior = noBehavior;
    }

    /**
     * Resets the player position, both bar progresses and the progress label to zero, but leaves
     * the duration label as it is.
     */
    public void initSeek() {
        mPlayer.setPlayingCurrent(0);
        sb_player.setProgress(0);
        sb_player.setSecondaryProgress(0);
        tvVideoProgress.setText(StringUtils.stringForTime(0));
    }
}
