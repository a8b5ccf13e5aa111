/*
 * Holds one video's source, name and trim range within its duration, plus playing and error flags.
 * endTime -1 means no end is known yet. Each setter that fixes an end recomputes cutDuration as
 * end minus start. setStartTime and setEndTime return false instead of storing a start that is not
 * before the end.
 */
package com.gardadex.player;

public class VideoBean {
    private String name = "";
    private String path;
    private boolean local = true;
    private float startTime = 0;
    private float endTime = -1;
    private float duration = 0;
    /**
     * Stays 0 until an end is known.
     */
    private float cutDuration = 0; //剪切的秒数
    private boolean isPlaying = false; //标记当前视频是否正在播放
    private boolean isError = false; //标记当前视频是否播放失败

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public float getStartTime() {
        return startTime;
    }

    public boolean setStartTime(float startTime) {
        // Any start is accepted while the end is unset; otherwise it must lie before the end. With
        // end 30, start 10 gives cutDuration 20 and start 30 returns false.
        if (this.endTime == -1 ||
                endTime != -1 && startTime < endTime){
            this.startTime = startTime;
            if (this.endTime != -1){
                this.cutDuration = this.endTime - this.startTime;
            }
            return true;
        }
        return false; //sdk接口调用错误
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * An end past the duration is clamped to it first: with duration 30, 45 becomes 30. An end
     * that is not after the start once clamped is refused with false, e.g. any end while the
     * duration is still 0. Passing -1 stores -1 and leaves cutDuration unchanged.
     */
    public boolean setEndTime(float endTime) {
        if (endTime > duration){
            endTime = duration;
        }
        if (endTime == -1 ||
                startTime < endTime){
            this.endTime = endTime;
            if (this.endTime != -1){
                this.cutDuration = this.endTime - this.startTime;
            }
            return true;
        }
        return false; //sdk接口调用错误
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
        // A first duration fills an unset end: with start 5 and duration 20 the end becomes 20 and
        // cutDuration 15. An end that is already set is kept.
        if (this.endTime == -1){
            this.endTime = duration;
        }
        if (this.endTime != -1){
            this.cutDuration = this.endTime - this.startTime;
        }
    }

    public float getCutDuration() {
        return cutDuration;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }
}
