/*
 * Relays one item's track loader events to the activity: a loaded bundle goes to playLoadedTrack
 * with the item, and a failing status stores its uri in failedTrackUri.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351974_c707c0458e_TrackListener implements TrackLoader.TrackListener
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e_TrackListener(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackBundle bundle)
	{
		Audioplayer_1608351974_c707c0458e.playLoadedTrack(this.activity, this.item, bundle);
	}

	@Override
	public final void onStatusChanged(final String uri, final int status)
	{
		// Only statuses NOT_MOUNTED and ERROR update failedTrackUri. All other values are ignored.
		if (status == TrackLoader.NOT_MOUNTED || status == TrackLoader.ERROR)
		{
			// A later failure overwrites the stored uri, and neither a success nor any other
			// status clears it.
			this.activity.failedTrackUri = uri;
		}
	}

}
