/*
 * When a track info look-up times out, this fills the activity's track fields from the item alone,
 * then shows the track info dialog in place of the progress dialog, just as a completed look-up
 * would.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351974_c707c0458e_TrackInfoTimeout implements Runnable
{
	final Audioplayer_1608351974_c707c0458e activity;
	final AudioItem item;

	Audioplayer_1608351974_c707c0458e_TrackInfoTimeout(final Audioplayer_1608351974_c707c0458e activity, final AudioItem item)
	{
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
		Audioplayer_1608351974_c707c0458e.endInfoLookup(this.activity);
		Audioplayer_1608351974_c707c0458e.removeInfoDialog(this.activity);
		this.activity.trackTitle = this.item.title;
		// Artist, album, genre and comment are set to empty strings rather than left alone, so
		// nothing from an earlier track survives into the dialog.
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.location;
		Audioplayer_1608351974_c707c0458e.composeInfoText(this.activity);
		// The ready flag is set before the track info dialog is shown.
		this.activity.trackInfoReady = true;
		this.activity.showDialog(Audioplayer.DIALOG_TRACK_INFO);
	}

}
