package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351515_2ef8f82613_TrackListener implements TrackLoader.TrackListener
{

   /** The item. */
   final AudioItem item;

   /** The player. */
   final Audioplayer_1608351515_2ef8f82613 player;

   Audioplayer_1608351515_2ef8f82613_TrackListener(final Audioplayer_1608351515_2ef8f82613 player,
      final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(final TrackBundle track)
   {
      Audioplayer_1608351515_2ef8f82613.playLoadedTrack(this.player, this.item, track);
   }

   @Override
   public final void onStatusChanged(final String uri, final int status)
   {
      // Only statuses NOT_MOUNTED and ERROR record the URI in failedTrackUri. Any other status
      // leaves it unchanged.
      if ((status == TrackLoader.NOT_MOUNTED) || (status == TrackLoader.ERROR))
      {
         this.player.failedTrackUri = uri;
      }
   }
}
