/*
 * Stand-in for the hybrid-app host's call context (the host is not served by any registry).
 * It carries one call's JSON arguments and hands each success reply to the host.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {

    /** The host's side of a call: receives each reply the module sends. */
    public interface Replies {
        void onSuccess(JSONObject ret, boolean delete);
    }

    private final JSONObject mArgs;
    private final Context mContext;
    private final Replies mReplies;

    public UZModuleContext(JSONObject args, Context context, Replies replies) {
        mArgs = args;
        mContext = context;
        mReplies = replies;
    }

    public Context getContext() {
        return mContext;
    }

    public int optInt(String name) {
        return mArgs.optInt(name);
    }

    public String optString(String name) {
        return mArgs.optString(name);
    }

    public boolean optBoolean(String name) {
        return mArgs.optBoolean(name);
    }

    public double optDouble(String name) {
        return mArgs.optDouble(name);
    }

    public void success(JSONObject ret, boolean delete) {
        mReplies.onSuccess(ret, delete);
    }
}
