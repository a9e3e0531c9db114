/*
 * Handles a finished track-info lookup for one AudioItem: closes the waiting dialog and ends the
 * lookup, fills the activity's track fields, composes the info text and opens the track info
 * dialog.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351974_c707c0458e_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e_TrackInfoCallback(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
		Audioplayer_1608351974_c707c0458e.endInfoLookup(this.activity);
		// The title and URL always come from the item; when no info came back, artist, album and
		// genre are blanked so values from an earlier track do not remain.
		this.activity.trackTitle = this.item.title;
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
		// The comment field is always cleared, since the lookup result carries no comment.
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.location;
		Audioplayer_1608351974_c707c0458e.composeInfoText(this.activity);
		// The ready flag is set before the track info dialog is shown.
		this.activity.trackInfoReady = true;
		Audioplayer_1608351974_c707c0458e.removeInfoDialog(this.activity);
		this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
