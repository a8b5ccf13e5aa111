/*
 * Shows a side popup of four playback speed choices and reports the chosen speed to a registered
 * listener. The constructor sizes, styles and inflates the content once. showPopupWindow resizes
 * the popup for the current orientation before each display. A tap on a speed entry calls the
 * listener and then dismisses the popup, and every dismissal resets the host Activity window's
 * alpha to fully opaque.
 */
package com.gardadex.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.player.utils.DisplayUtils;

public class SpeedPopupWindow extends PopupWindow implements View.OnClickListener{
    private Context mContext;
    private TextView tv_one,tv_two,tv_three,tv_four;

    public SpeedPopupWindow(Context context) {
        super(context);
        mContext = context;
        init();
    }
    private void init() {
        // The starting size matches the landscape branch of showPopupWindow: 200dp wide, full
        // height, and unclipped so it can extend past the screen edge. The dp conversion uses the
        // application context rather than mContext.
        setWidth(DisplayUtils.dp2px(MediaSdkApplication.getContext(), 200f));
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setClippingEnabled(false);
        setFocusable(true);
        setOutsideTouchable(false);
        // The alpha byte of this ARGB value is zero, so the background is fully transparent.
        ColorDrawable cd = new ColorDrawable(0x000000);
        setBackgroundDrawable(cd);
        setAnimationStyle(R.style.SelectPopupWindowAnim);// 动画效果
        // Inflated with a null parent, so the root layout's own layout params are not applied and
        // the size comes from setWidth and setHeight.
        View view = LayoutInflater.from(mContext).inflate(R.layout.video_speed_dialog, null);
        initView(view);
        setContentView(view);
    }

    private void initView(View view){
        // Field names follow position, not speed: tv_one is 0.5x, tv_two 1x, tv_three 1.5x and
        // tv_four 2x, matching onClick.
        tv_one = view.findViewById(R.id.speed_half);
        tv_two = view.findViewById(R.id.speed_normal);
        tv_three = view.findViewById(R.id.speed_three_times);
        tv_four = view.findViewById(R.id.speed_four_times);
        tv_one.setOnClickListener(this);
        tv_two.setOnClickListener(this);
        tv_three.setOnClickListener(this);
        tv_four.setOnClickListener(this);
    }

    /**
     * @param bgAlpha 透明度变化
     */
    private void backgroundAlpha(float bgAlpha) {
        // Only an Activity has a window to adjust, so for any other context the call does nothing.
        if (mContext instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) mContext).getWindow().getAttributes();
            lp.alpha = bgAlpha; //0.0-1.0
            ((Activity) mContext).getWindow().setAttributes(lp);
        }
    }

    public void showPopupWindow(View parent) {
        // A call while the popup is already showing is ignored, so size changes only take effect
        // on the next show.
        if (!this.isShowing()) {
            //popwindow布局大小变化
            if (DisplayUtils.isPortrait(mContext)) {
                setWidth(DisplayUtils.dp2px(MediaSdkApplication.getContext(), 100f));
                setHeight(DisplayUtils.dp2px(MediaSdkApplication.getContext(), 200f));
                setClippingEnabled(true);
            } else {
                setWidth(DisplayUtils.dp2px(MediaSdkApplication.getContext(), 200f));
                setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                setClippingEnabled(false);
            }
            // 显示窗口
            this.showAtLocation(parent, Gravity.END | Gravity.TOP, 0, 0); //设置层级,显示大小,位置
        }
    }
    @Override
    public void dismiss() {
        super.dismiss();
        // 关闭popupWindow界面，背景还原
        backgroundAlpha(1.0f);
    }

    @Override
    public void onClick(View v) {
        // Ids map to 0.5, 1, 1.5 and 2. With no listener the choice is dropped, but the popup
        // still closes after any click.
        if(v.getId() == R.id.speed_half){
            if(listener != null) listener.speed(0.5f);
        }else if(v.getId() == R.id.speed_normal){
            if(listener != null) listener.speed(1f);
        }else if(v.getId() == R.id.speed_three_times){
            if(listener != null) listener.speed(1.5f);
        }else if(v.getId() == R.id.speed_four_times){
            if(listener != null) listener.speed(2f);
        }
        dismiss();
    }


    public interface OnSpeedListener{
        void speed(float speed);
    }
    /**
     * Holds one listener: a later call replaces it, and null turns reporting off.
     */
    private OnSpeedListener listener;
    public void setOnSpeedListener(OnSpeedListener listener){
        this.listener = listener;
    }
}
