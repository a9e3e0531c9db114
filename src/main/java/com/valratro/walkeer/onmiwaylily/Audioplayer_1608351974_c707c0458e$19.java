package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351974_c707c0458e$19 implements Runnable
{
	final Audioplayer_1608351974_c707c0458e activity;

	Audioplayer_1608351974_c707c0458e$19(final Audioplayer_1608351974_c707c0458e activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is dismissed before the long toast appears.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
