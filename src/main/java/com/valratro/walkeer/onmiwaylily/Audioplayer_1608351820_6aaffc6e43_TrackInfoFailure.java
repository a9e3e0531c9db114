package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351820_6aaffc6e43_TrackInfoFailure implements Runnable {
    final Audioplayer_1608351820_6aaffc6e43 activity;

    Audioplayer_1608351820_6aaffc6e43_TrackInfoFailure(final Audioplayer_1608351820_6aaffc6e43 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the progress dialog is removed; the info fields and infoReady are left unchanged.
        this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
