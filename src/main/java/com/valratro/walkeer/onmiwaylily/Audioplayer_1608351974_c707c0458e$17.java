package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351974_c707c0458e$17 implements TrackInfoCallback
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e$17(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audioplayer_1608351974_c707c0458e.access$4500(this.activity);
		this.activity.trackTitle = this.item.title;
		// When trackInfo is null, artist, album and genre become empty strings, not null. The
		// title and url always come from the item.
		if (trackInfo != null)
		{
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackGenre = trackInfo.genre;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.location;
		Audioplayer_1608351974_c707c0458e.access$4300(this.activity);
		// The confirm flag is set before dialog 2 is shown.
		this.activity.downloadConfirmPending = true;
		Audioplayer_1608351974_c707c0458e.access$4700(this.activity);
		this.activity.showDialog(2);
	}

}
