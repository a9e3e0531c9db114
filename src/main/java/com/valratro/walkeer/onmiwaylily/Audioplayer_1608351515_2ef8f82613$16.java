package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351515_2ef8f82613$16 implements TrackLoader.TrackListener
{

   /** The item. */
   final AudioItem item;

   /** The player. */
   final Audioplayer_1608351515_2ef8f82613 player;

   Audioplayer_1608351515_2ef8f82613$16(final Audioplayer_1608351515_2ef8f82613 player,
      final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(final TrackBundle track)
   {
      Audioplayer_1608351515_2ef8f82613.access$2900(this.player, this.item, track);
   }

   @Override
   public final void onStatusChanged(final String uri, final int status)
   {
      // Only statuses -3 and -1 record the URI in failedTrackUri. Any other status leaves it
      // unchanged.
      if ((status == -3) || (status == -1))
      {
         this.player.failedTrackUri = uri;
      }
   }
}
