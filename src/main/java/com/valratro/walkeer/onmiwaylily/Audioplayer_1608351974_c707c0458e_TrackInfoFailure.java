/*
 * Handles a failed track-info lookup for its page by dismissing the progress dialog and showing a
 * long toast. Unlike the timeout, it neither ends the lookup nor touches the info fields.
 */
package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351974_c707c0458e_TrackInfoFailure implements Runnable
{
	final Audioplayer_1608351974_c707c0458e activity;

	Audioplayer_1608351974_c707c0458e_TrackInfoFailure(final Audioplayer_1608351974_c707c0458e activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// The progress dialog is dismissed before the long toast appears.
		this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
