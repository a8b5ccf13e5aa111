/*
 * Draws a volume or brightness indicator during a drag. show picks an icon from the type and
 * level, sets the bar's range and fill, and writes the level as a whole percentage. hide only
 * takes the box out of layout.
 */
package com.gardadex.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Volume or brightness box shown during a vertical drag: icon, percentage and bar.
 */
public class VideoSystemOverlay extends FrameLayout {

    public enum SystemType {
        VOLUME, BRIGHTNESS
    }

    private ImageView systemImage;
    private TextView systemTitle;
    private ProgressBar systemBar;

    public VideoSystemOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.video_overlay_system, this);
        systemImage = findViewById(R.id.system_ui_image);
        systemTitle = findViewById(R.id.system_ui_title);
        systemBar = findViewById(R.id.system_ui_seek_bar);
        // Hidden until the first show.
        hide();
    }

    public void show(SystemType type, int max, int progress) {
        if (type == SystemType.BRIGHTNESS) {
            systemImage.setImageResource(R.drawable.system_ui_brightness);
        } else if (progress == 0) {
            systemImage.setImageResource(R.drawable.system_ui_no_volume);
        } else {
            systemImage.setImageResource(R.drawable.system_ui_volume);
        }
        systemBar.setMax(max);
        systemBar.setProgress(progress);
        // Integer division truncates: progress 7 of max 15 gives 700 / 15 = 46%. A max of 0 or
        // less shows 0% instead of dividing by zero.
        systemTitle.setText((max > 0 ? progress * 100 / max : 0) + "%");
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
