package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351820_6aaffc6e43$19 implements Runnable {
    final Audioplayer_1608351820_6aaffc6e43 activity;

    Audioplayer_1608351820_6aaffc6e43$19(final Audioplayer_1608351820_6aaffc6e43 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; the info fields and infoReady are left unchanged.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
