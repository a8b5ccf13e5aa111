/*
 * Plays a video file in an inline view and can move the picture into a draggable floating window
 * over other apps. The layout is inflated first, then an EGLRender surface is placed in the inline
 * container. An MP4Player is driven through the inflated VideoControllerView, whose callback
 * passes events on to an optional HZVideoViewCallback and sets the error and end flags.
 * startWindowTiny and stopWindowTiny move that one surface between the inline container and the
 * overlay window and record the move in mScreenState. The host must forward its lifecycle calls,
 * which do nothing to playback while the view is floating. Closing the float window with NO_SCREEN
 * destroys the player and broadcasts the path and position, which OpenVideoReceiver turns into a
 * one-item list for updateAdapter.
 */
package com.gardadex.mediasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardadex.mediasdk.utils.utils;
import com.gardadex.mediasdk.video.EGLRender;
import com.gardadex.player.MP4Player;
import com.gardadex.player.VideoBean;
import com.gardadex.player.VideoBehaviorView;
import com.gardadex.player.VideoControllerView;
import com.gardadex.player.VideoProgressOverlay;
import com.gardadex.player.VideoSystemOverlay;
import com.gardadex.player.listener.OnVideoControlListener;
import com.gardadex.player.utils.NetworkUtils;
import com.gardadex.player.utils.StringUtils;

import java.util.ArrayList;

public class HZVideoView extends VideoBehaviorView {

  private final String TAG = "HZVideoView";

  /**
   * 正常尺寸
   */
  public final static int NORMAL_SCREEN = 0x0;

  /**
   * 全屏尺寸
   */
  public final static int FULL_SCREEN = 0x1;

  /**
   * 微小窗口模式进行播放
   */
  public final static int TINY_SCREEN = 0x2;

  /**
   * 结束
   */
  public final static int NO_SCREEN = 0x3;


  /**
   * The single render surface for this view. Only one parent may hold it at a time, because
   * ViewGroup.addView throws if the child already has a parent, so every move removes it first.
   */
  private SurfaceView mSurfaceView;

  /**
   * Set by the controller's onError or onWarning and cleared by each startPlayPathVideo. While it
   * is set, startWindowTiny refuses to float the video.
   */
  private boolean isErrorOrWarning = false;

  private View mLoading;

  public ImageView tiny;
  public ImageView cover;
  public ImageView mClose;

  public VideoControllerView mediaController;

  private HZVideoViewCallback hzVideoViewCallback;

  private MP4Player mMediaPlayer;

  private VideoSystemOverlay videoSystemOverlay;
  private VideoProgressOverlay videoProgressOverlay;

  public FrameLayout windowContainer;

  /**
   * Holds one of the four screen constants. As an int field it starts at 0, which is
   * NORMAL_SCREEN.
   */
  public int mScreenState;

  private FrameLayout flWhole;
  private FrameLayout floatVideoView;

  private NetChangedReceiver netChangedReceiver;
  private OpenVideoReceiver openVideoReceiver;

  private View mFloatView;
  private WindowManager mWindowManager;
  private WindowManager.LayoutParams mLayout;
  /**
   * Last raw screen coordinates seen by the float window's touch listener.
   */
  float x;
  float y;

  /**
   * Float window size in pixels, used both as the window size and to centre the window under the
   * finger while dragging.
   */
  private int floatViewWitdh = 500;
  private int floatViewHeight = 500;

  private String mPath;
  public boolean isEnd = false;
  /**
   * True from onPause until the next onResume, and exposed through isBackgroundPause().
   */
  private boolean isBackgroundPause;

  public HZVideoView(Context context) {
    super(context);
    init();
  }

  public HZVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public HZVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public boolean isLock() {
    return mediaController.isLock();
  }

  /**
   * Inflating must come first so that the findViewById calls find the children. initPlayer needs
   * mediaController to be set already, and the receivers are registered last, once the views
   * exist.
   */
  private void init() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(R.layout.mo_video_view, this);

    mSurfaceView = new EGLRender(getContext());

    flWhole = findViewById(R.id.fl_whole);
    windowContainer = findViewById(R.id.video_surface);
    windowContainer.addView(mSurfaceView);

    mLoading = findViewById(R.id.video_loading);

    tiny = findViewById(R.id.iv_tiny);
    cover = findViewById(R.id.iv_cover);

    mediaController = findViewById(R.id.video_controller);
    mediaController.toggleDisplay();

    videoSystemOverlay = findViewById(R.id.video_system_overlay);
    videoProgressOverlay = findViewById(R.id.video_progress_overlay);

    this.initPlayer();
    this.initTiny();

    this.registerNetChangedReceiver();
    this.registerOpenVideoReceiver();

  }

  /**
   * Builds the overlay window parameters once. The window itself is added only in startWindowTiny.
   */
  private void initTiny() {

    mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    mLayout = new WindowManager.LayoutParams();
    // TYPE_APPLICATION_OVERLAY exists only from API 26, so older releases use TYPE_SYSTEM_ALERT
    // instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
      mLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    } else {
      mLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }
    // A non-focusable window lets key input go to the window beneath it.
    mLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    mLayout.format = PixelFormat.RGBA_8888;
    mLayout.gravity = Gravity.LEFT | Gravity.TOP;
    // With gravity LEFT|TOP, the start position on a 1080x1920 screen is x=1080 and
    // y=1920*3/4=1440.
    mLayout.x = utils.getScreenWidth(getContext()); // 设置窗口初始位置x轴
    mLayout.y = utils.getScreenHeight(getContext()) * 3 / 4; // 设置窗口初始位置y轴
    mLayout.width = floatViewWitdh;
    mLayout.height = floatViewHeight;
    mFloatView = View.inflate(getContext(), R.layout.mo_float_layout, null);

    mClose = mFloatView.findViewById(R.id.iv_close);
    floatVideoView = mFloatView.findViewById(R.id.videoView);

    // Dragging keeps the window centred on the finger. A raw move to (600, 900) sets x=600-250=350
    // and y=900-250=650 with the 500x500 size. Returning true claims every event so the MOVE
    // events keep arriving.
    mFloatView.setOnTouchListener(new View.OnTouchListener() {//设置触摸监听事件，实现拖动
      float mTouchStartX;
      float mTouchStartY;

      public boolean onTouch(View v, MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY();
        event.getX();
        event.getY();
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN: {
            // 记录按下时的屏幕坐标
            mTouchStartX = event.getRawX();
            mTouchStartY = event.getRawY();
            break;
          }
          case MotionEvent.ACTION_MOVE: {
            mLayout.x = (int) x - floatViewWitdh / 2;
            mLayout.y = (int) y - floatViewHeight / 2;
            mWindowManager.updateViewLayout(mFloatView, mLayout); // 刷新显示
            break;
          }
        }
        return true;
      }
    });
  }

  /**
   * 初始化播放器
   */
  private void initPlayer() {

    // create() is called on the player before any other instance call. The controller then takes
    // the player and a callback that passes each event on only when a host callback is set.
    mMediaPlayer = new MP4Player();

    MP4Player.SetLogLevel(2);

    mMediaPlayer.create();
    mMediaPlayer.set_crypt_info("libmp4secret.so", "create_mp4_secret");

    mediaController.setMediaPlayer(mMediaPlayer, new VideoControllerView.VideoControlCallback() {
      @Override
      public void onDuration(float duration) {
        if (hzVideoViewCallback != null)
          hzVideoViewCallback.onDuration(duration);
      }

      @Override
      public void onLoading() {
        if (hzVideoViewCallback != null)
          hzVideoViewCallback.onLoading();
      }

      @Override
      public void onError(int event, String content) {
        if (hzVideoViewCallback != null)
          hzVideoViewCallback.onError(event, content);
        isErrorOrWarning = true;
      }

      @Override
      public void onWarning(int event, String content) {
        if (hzVideoViewCallback != null)
          hzVideoViewCallback.onWarning(event, content);
        isErrorOrWarning = true;
      }

      @Override
      public void onEnd() {
        if (hzVideoViewCallback != null)
          hzVideoViewCallback.onEnd();
        // isEnd is set here and is not cleared again in this class, not even by a new start.
        isEnd = true;
        mediaController.hide();
        // Ending inside the float window closes it with NORMAL_SCREEN, which puts the surface
        // back into the inline container.
        if (mScreenState == TINY_SCREEN) {
          stopWindowTiny(NORMAL_SCREEN);
        }
      }
    });
    // Hidden until a path is started, because startPlayPathVideo makes it visible again.
    mediaController.setVisibility(GONE);
  }

  private void showLoading() {
    mLoading.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    mLoading.setVisibility(View.GONE);
  }

  /**
   * 移到画中画
   */
  public void startWindowTiny() {
    // Floating needs a path and no recorded error. A second call while already floating returns
    // early, so the surface and overlay window are not added twice.
    if (isErrorOrWarning || TextUtils.isEmpty(mPath))
      return;

    if (mScreenState == TINY_SCREEN)
      return;

    mScreenState = TINY_SCREEN;
    windowContainer.removeView(mSurfaceView);
    floatVideoView.addView(mSurfaceView);
    mWindowManager.addView(mFloatView, mLayout);
    mediaController.setVisibility(GONE);
  }


  /**
   * 移出画中画
   *
   * @param state 恢复状态
   */
  public void stopWindowTiny(final int state) {
    // The state is stored first, because the branches below read mScreenState. The surface is
    // removed from both containers, since removeView ignores a view that is not a child, and the
    // overlay window is taken off the screen.
    mScreenState = state;
    if (floatVideoView != null) {
      floatVideoView.removeView(mSurfaceView);
      mWindowManager.removeView(mFloatView);
      windowContainer.removeView(mSurfaceView);
    }

    if (mScreenState == NO_SCREEN) {
      // The position is read while the player still exists. Then the player is stopped, destroyed
      // and released, and the path and time are broadcast under the package-scoped
      // "openVideoReceiver" action.
      float time = getPosition();
      mMediaPlayer.stop();
      mMediaPlayer.destroy();
      mediaController.release();
      Intent intent = new Intent("openVideoReceiver");
      intent.setPackage(activity.getPackageName());
      intent.putExtra("path", mPath);
      intent.putExtra("startTime", time);
      activity.sendBroadcast(intent);
    } else if (mScreenState == NORMAL_SCREEN) {
      windowContainer.addView(mSurfaceView);
      mediaController.setVisibility(VISIBLE);
    }


  }

  /**
   * 开始播放视频
   *
   * @param path
   */
  public void startPlayPathVideo(@NonNull String path) {
    // Starts from time 0 with an empty key.
    this.startPlayPathVideo(path, 0, "");
  }

  /**
   * 开始播放视频
   *
   * @param path
   * @param time
   */
  public void startPlayPathVideo(@NonNull String path, float time) {
    this.startPlayPathVideo(path, time, "");
    Log.d("--------player>", "start");
  }

  /**
   * 开始播放视频
   *
   * @param path
   * @param time
   * @param securtKey
   */
  public void startPlayPathVideo(@NonNull String path, float time, String securtKey) {
    // Any current playback is stopped before the new path starts. The start time and surface are
    // set after start(). The controller is shown, audio focus is requested, gestures are enabled
    // and the error flag is reset. Because init always creates the player, the null check fails
    // only if that assignment changes.
    if (mMediaPlayer != null) {
      mMediaPlayer.stop();

      mPath = path;
      mediaController.initSeek();
      mMediaPlayer.start(path, securtKey);
      mMediaPlayer.setStartTime(time);
      mMediaPlayer.setWindow(mSurfaceView);
      mediaController.setVisibility(VISIBLE);
      mediaController.setAudioFocusGain();
      setNoBehavior(false);
      isErrorOrWarning = false;
      Log.e(TAG, path);
    }

  }

  /**
   * 开始播放视频
   *
   * @param uri
   */
  public void startPlayUriVideo(@NonNull Uri uri) {
    // Turns the Uri into a file path with StringUtils.getRealPath, then uses the path overload.
    String path = StringUtils.getRealPath(uri);
    startPlayPathVideo(path);
  }

  /**
   * 开始播放视频
   *
   * @param uri
   * @param time
   */
  public void startPlayUriVideo(@NonNull Uri uri, float time) {
    String path = StringUtils.getRealPath(uri);
    startPlayPathVideo(path, time);
  }

  /**
   * 开始播放视频
   *
   * @param uri
   * @param time
   * @param securtKey
   */
  public void startPlayUriVideo(@NonNull Uri uri, float time, String securtKey) {
    String path = StringUtils.getRealPath(uri);
    startPlayPathVideo(path, time, securtKey);
  }

  /**
   * 当生命周期调用onResume时，调用该方法。
   */
  public void onResume() {
    isBackgroundPause = false;
    Log.i(TAG, "onResume: ");
    if (!TextUtils.isEmpty(mPath)) {
      // Only a pause made by onPause is undone here, so playback paused some other way is not
      // resumed by the lifecycle.
      if (isMediaPlayerPause) {
        mMediaPlayer.resume();
        isMediaPlayerPause = false;
      }
      setNoBehavior(false);
    }
  }

  /**
   * 当生命周期调用onPause时，调用该方法。
   */
  public void onPause() {
    // The background flag is set even when floating, but then the early return keeps playback
    // running in the overlay.
    isBackgroundPause = true;

    if (!TextUtils.isEmpty(mPath)) {
      if (mScreenState == TINY_SCREEN) {
        return;
      }
      mMediaPlayer.pause();
      isMediaPlayerPause = true;
      setNoBehavior(true);
    }

  }

  /**
   * 当生命周期调用onStop时，调用该方法。
   */
  public void onStop() {
    if (!TextUtils.isEmpty(mPath)) {
      if (mScreenState == TINY_SCREEN) {
        return;
      }
      Log.e("-------stop>", "stop");
      mMediaPlayer.stop();
    }

  }

  public boolean isBackgroundPause() {
    return isBackgroundPause;
  }

  /**
   * Set only by onPause and cleared only by onResume.
   */
  private boolean isMediaPlayerPause = false;

  /**
   * 当生命周期调用onDestroy时，调用该方法。
   */
  public void onDestroy() {
    if (!TextUtils.isEmpty(mPath)) {
      // A floating player survives onDestroy. The receivers are unregistered in every case.
      if (mScreenState != TINY_SCREEN) {
        Log.e("-------destroy>", "destroy");
        mMediaPlayer.destroy();
        mediaController.release();
      }
    }

    this.unRegisterNetChangedReceiver();
    this.unRegisterOpenVideoReceiver();
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    //单击
    mediaController.toggleDisplay();
    return super.onSingleTapUp(e);
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // While locked, down and scroll gestures are refused so the controls cannot be changed.
    if (isLock()) {
      return false;
    }
    return super.onDown(e);
  }

  @Override
  public void setNoBehavior(boolean noBehavior) {
    // Apart from passing the flag on, true asks the controller to hide and false shows it.
    mediaController.setNoBehavior(noBehavior);
    if (noBehavior)
      mediaController.needToHide();
    else
      mediaController.show();
    super.setNoBehavior(noBehavior);
  }

  @Override
  public boolean onScroll(final MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

    if (isLock()) {
      return false;
    }

    return super.onScroll(e1, e2, distanceX, distanceY);
  }

  @Override
  protected void endGesture(int behaviorType) {
    // 1: 进度; 2, 3: 音量/亮度
    switch (behaviorType) {
      case 1:
        Log.e(TAG, (videoProgressOverlay.getTargetProgress() / 1000f) + "");
        // The overlay works in milliseconds and the player in seconds, so 75500 becomes 75.5.
        mMediaPlayer.seek(videoProgressOverlay.getTargetProgress() / 1000f);

        videoProgressOverlay.hide();
        break;
      case 2:
      case 3:
        videoSystemOverlay.hide();
        break;
    }
  }

  @Override
  protected void updateSeekUI(int delProgress) {
    // Player seconds become whole milliseconds for the overlay, so 12.34 s becomes 12340.
    videoProgressOverlay.show(delProgress, (int) (mMediaPlayer.getPlayingCurrent() * 1000), (int) (mMediaPlayer.getDuration() * 1000));
  }

  @Override
  protected void updateVolumeUI(int max, int progress) {
    videoSystemOverlay.show(VideoSystemOverlay.SystemType.VOLUME, max, progress);
  }

  @Override
  protected void updateLightUI(int max, int progress) {
    videoSystemOverlay.show(VideoSystemOverlay.SystemType.BRIGHTNESS, max, progress);
  }

  /**
   * 设置视频控制监听
   *
   * @param onVideoControlListener
   */
  public void setOnVideoControlListener(OnVideoControlListener onVideoControlListener) {
    mediaController.setOnVideoControlListener(onVideoControlListener);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  public void registerNetChangedReceiver() {
    // The null check stops a second registration. The field is cleared again on unregister.
    if (netChangedReceiver == null) {
      netChangedReceiver = new NetChangedReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      activity.registerReceiver(netChangedReceiver, filter);
    }
  }

  public void unRegisterNetChangedReceiver() {
    if (activity != null && netChangedReceiver != null) {
      activity.unregisterReceiver(netChangedReceiver);
      netChangedReceiver = null;
    }
  }

  public void registerOpenVideoReceiver() {
    if (openVideoReceiver == null) {
      openVideoReceiver = new OpenVideoReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction("openVideoReceiver");
      // From API 33, receivers registered in code must declare export. The flag is NOT_EXPORTED
      // because the broadcast is sent only within this package.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.registerReceiver(openVideoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(openVideoReceiver, filter);
      }
    }
  }

  public void unRegisterOpenVideoReceiver() {
    if (activity != null && openVideoReceiver != null) {
      activity.unregisterReceiver(openVideoReceiver);
      openVideoReceiver = null;
    }
  }

  private class NetChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Parcelable parcelableExtra = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (parcelableExtra instanceof NetworkInfo) {
        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
        // 网络状态变化时暂不做处理
        if (NetworkUtils.isNetworkConnected(context) && networkInfo.getState() != NetworkInfo.State.CONNECTED) {
        }
      }
    }
  }

  private class OpenVideoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String path = intent.getStringExtra("path");
      // startTime defaults to 0 when the extra is absent, and path may then be null. The result is
      // always a one-item list.
      float startTime = intent.getFloatExtra("startTime", 0);

      Log.i(TAG, " onReceive: startTime:" + startTime);

      ArrayList<VideoBean> videoList = new ArrayList<>();
      VideoBean videoBean = new VideoBean();
      videoBean.setPath(path);
      videoBean.setStartTime(startTime);
      videoList.add(videoBean);
      if (hzVideoViewCallback != null)
        hzVideoViewCallback.updateAdapter(videoList);
    }
  }

  public void setHzVideoViewCallback(HZVideoViewCallback hzVideoViewCallback) {
    this.hzVideoViewCallback = hzVideoViewCallback;
  }

  public void seek(float time) {
    // Seeks are ignored until the duration reaches 1 s, which covers a duration still reported as
    // 0. A time past the end restarts from 0, so with a 60 s duration, seek(75) goes to 0.
    if (mMediaPlayer.getDuration() < 1.0f)
      return;

    if (time > mMediaPlayer.getDuration())
      time = 0;

    mMediaPlayer.seek(time);
  }

  public void setSpeedRate(float rate) {
    mMediaPlayer.speedup(rate);
  }

  public float getPosition() {
    return mMediaPlayer.getPlayingCurrent();
  }


  /**
   * The first five methods mirror the controller callback. updateAdapter comes only from
   * OpenVideoReceiver.
   */
  public interface HZVideoViewCallback {
    void onDuration(float duration);
    void onLoading();
    void onError(int event, String content);
    void onWarning(int event, String content);
    void onEnd();
    void updateAdapter(ArrayList<VideoBean> list);
  }

}
