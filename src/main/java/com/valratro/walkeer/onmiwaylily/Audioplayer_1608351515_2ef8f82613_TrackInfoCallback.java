/*
 * Handles a finished track info lookup for one audio item by ending the lookup, copying the item's
 * title and location and any found artist, album and genre into the player, composing the info
 * text, then swapping the waiting dialog for the track info dialog.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351515_2ef8f82613_TrackInfoCallback
   implements TrackInfoCallback
{

   final Audioplayer_1608351515_2ef8f82613 player;
   final AudioItem item;

   Audioplayer_1608351515_2ef8f82613_TrackInfoCallback(final Audioplayer_1608351515_2ef8f82613 player,
         final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      this.player.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1608351515_2ef8f82613.endInfoLookup(this.player);
      this.player.infoTitle = this.item.title;

      // A null trackInfo sets artist, album and genre to empty strings, so values from an earlier
      // lookup are not carried over.
      if (trackInfo != null)
      {
         this.player.infoArtist = trackInfo.artist;
         this.player.infoAlbum = trackInfo.album;
         this.player.infoGenre = trackInfo.genre;
      }
      else
      {
         this.player.infoArtist = "";
         this.player.infoAlbum = "";
         this.player.infoGenre = "";
      }

      this.player.infoComment = "";
      this.player.infoLocation = this.item.location;

      Audioplayer_1608351515_2ef8f82613.composeInfoText(this.player);
      this.player.trackInfoReady = true;
      Audioplayer_1608351515_2ef8f82613.removeInfoDialog(this.player);
      this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
   }

}
