/*
 * Stand-in for the LiteAV SDK's live player (the SDK's classes fail verification on a JVM and its
 * natives are ARM-Android only). startPlay opens a TCP connection to the URL's host:port (rtmp
 * default 1935) on its own thread: PLAY_EVT_PLAY_BEGIN when it connects, PLAY_ERR_NET_DISCONNECT
 * when it fails or the server closes it, delivered to the listener on the main thread. A host that
 * is not a literal IPv4 address is replaced by the environment variable STUB_HOST (default
 * 127.0.0.1); no DNS lookup is made. What the server sends is read and dropped, nothing is drawn;
 * the other settings are kept as plain state.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.function.IntConsumer;

public class TXLivePlayer {
    private static final int PLAY_EVT_PLAY_BEGIN = 2004;
    private static final int PLAY_ERR_NET_DISCONNECT = -2301;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener mListener;
    private TXCloudVideoView mView;
    /** The current session's connection; null while not playing. Used on the main thread only. */
    private Socket mSocket;
    private int mType;
    private boolean mPaused;
    private boolean mMute;
    private float mRate = 1;
    private int mRenderMode;
    private int mRenderRotation;

    public TXLivePlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        mView = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    public void startPlay(String url, int type) {
        stopPlay(false);
        mType = type;
        mPaused = false;
        final Socket socket = new Socket();
        mSocket = socket;
        connect("TXLivePlayer", socket, url, PLAY_EVT_PLAY_BEGIN, PLAY_ERR_NET_DISCONNECT,
                event -> mMainHandler.post(() -> {
                    if (socket != mSocket) {
                        return; // stopped or restarted since
                    }
                    if (event == PLAY_ERR_NET_DISCONNECT) {
                        mSocket = null;
                    }
                    if (mListener != null) {
                        mListener.onPlayEvent(event, new Bundle());
                    }
                }));
    }

    /** Plays url in place of the current stream. */
    public void switchStream(String url) {
        if (mSocket != null) {
            startPlay(url, mType);
        }
    }

    public void stopPlay(boolean clearLastFrame) {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    public boolean isPlaying() {
        return mSocket != null;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    /**
     * Connects socket to url's host:port on a thread of its own and reports begin once connected,
     * then lost when the connection fails or ends. Shared with TXLivePusher.
     */
    static void connect(String name, final Socket socket, final String url, final int begin,
                        final int lost, final IntConsumer report) {
        Thread thread = new Thread(() -> {
            try {
                socket.connect(address(url), 5000);
                report.accept(begin);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                while (in.read(buffer) != -1) {
                    // dropped
                }
            } catch (IOException | RuntimeException e) {
                // failed or lost
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            report.accept(lost);
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static InetSocketAddress address(String url) {
        URI uri = URI.create(url);
        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("no host in " + url);
        }
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            String stubHost = System.getenv("STUB_HOST");
            host = stubHost == null || stubHost.isEmpty() ? "127.0.0.1" : stubHost;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "http".equals(uri.getScheme()) ? 80 : "https".equals(uri.getScheme()) ? 443 : 1935;
        }
        return new InetSocketAddress(host, port);
    }
}
