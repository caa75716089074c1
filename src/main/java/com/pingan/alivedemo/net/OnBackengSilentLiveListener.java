package com.pingan.alivedemo.net;

/**
 * The backend's answer to a silent-liveness check.
 */
public interface OnBackengSilentLiveListener {
    void onFailed(String msg);

    void onSuccess(boolean isAlive);
}
