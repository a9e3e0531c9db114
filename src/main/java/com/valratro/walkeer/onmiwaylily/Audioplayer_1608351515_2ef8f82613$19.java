package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351515_2ef8f82613$19
   implements Runnable

{

   final Audioplayer_1608351515_2ef8f82613 player;

   Audioplayer_1608351515_2ef8f82613$19(final Audioplayer_1608351515_2ef8f82613 player)
   {
      this.player = player;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
   }

}
