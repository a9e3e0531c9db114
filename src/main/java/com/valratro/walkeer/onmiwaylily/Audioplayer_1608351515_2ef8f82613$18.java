package com.valratro.walkeer.onmiwaylily;

final class Audioplayer_1608351515_2ef8f82613$18
   implements Runnable
{

   final Audioplayer_1608351515_2ef8f82613 player;
   final AudioItem item;

   Audioplayer_1608351515_2ef8f82613$18(final Audioplayer_1608351515_2ef8f82613 player,
         final AudioItem item)
   {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(3);
      Audioplayer_1608351515_2ef8f82613.access$4500(this.player);
      Audioplayer_1608351515_2ef8f82613.access$4700(this.player);
      this.player.infoTitle = this.item.title;
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
      this.player.infoComment = "";
      this.player.infoLocation = this.item.location;
      Audioplayer_1608351515_2ef8f82613.access$4300(this.player);
      this.player.trackInfoReady = true;
      this.player.showDialog(2);
   }

}
