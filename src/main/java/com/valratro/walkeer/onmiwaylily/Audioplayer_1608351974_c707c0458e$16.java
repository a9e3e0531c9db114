package com.valratro.walkeer.onmiwaylily;

/**
 * Listener for one item. It hands a loaded bundle to the activity together with that item.
 */
final class Audioplayer_1608351974_c707c0458e$16 implements TrackLoader.TrackListener
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e$16(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackBundle bundle)
	{
		Audioplayer_1608351974_c707c0458e.access$2900(this.activity, this.item, bundle);
	}

	@Override
	public final void onStatusChanged(final String errorMessage, final int retryCounter)
	{
		// Only retry counters -3 and -1 update lastErrorMessage. All other values are ignored.
		if (retryCounter == -3 || retryCounter == -1)
		{
			this.activity.lastErrorMessage = errorMessage;
		}
	}

}
