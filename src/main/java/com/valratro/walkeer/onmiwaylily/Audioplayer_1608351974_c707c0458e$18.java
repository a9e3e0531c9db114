package com.valratro.walkeer.onmiwaylily;

/**
 * Fallback when no track info is available. Metadata fields are cleared to empty strings, and the
 * title and url are taken from the item.
 */
final class Audioplayer_1608351974_c707c0458e$18 implements Runnable
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e$18(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audioplayer_1608351974_c707c0458e.access$4500(this.activity);
		Audioplayer_1608351974_c707c0458e.access$4700(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.location;
		Audioplayer_1608351974_c707c0458e.access$4300(this.activity);
		// The confirm flag is set before dialog 2 is shown.
		this.activity.downloadConfirmPending = true;
		this.activity.showDialog(2);
	}

}
