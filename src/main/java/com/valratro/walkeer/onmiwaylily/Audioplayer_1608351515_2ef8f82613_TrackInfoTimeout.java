/*
 * When the info lookup times out, ends the lookup and shows the info dialog with only the item's
 * title and location, every other field empty. The result matches a null TrackInfo in the
 * callback.
 */
package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351515_2ef8f82613_TrackInfoTimeout
   implements Runnable
{

   final Audioplayer_1608351515_2ef8f82613 player;
   final AudioItem item;

   Audioplayer_1608351515_2ef8f82613_TrackInfoTimeout(final Audioplayer_1608351515_2ef8f82613 player,
         final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
      Audioplayer_1608351515_2ef8f82613.endInfoLookup(this.player);
      // The old info dialog is removed before the fields change, unlike the callback, which
      // removes it after setting trackInfoReady.
      Audioplayer_1608351515_2ef8f82613.removeInfoDialog(this.player);
      this.player.infoTitle = this.item.title;
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
      this.player.infoComment = "";
      this.player.infoLocation = this.item.location;
      Audioplayer_1608351515_2ef8f82613.composeInfoText(this.player);
      this.player.trackInfoReady = true;
      this.player.showDialog(Audioplayer.DIALOG_TRACK_INFO);
   }

}
