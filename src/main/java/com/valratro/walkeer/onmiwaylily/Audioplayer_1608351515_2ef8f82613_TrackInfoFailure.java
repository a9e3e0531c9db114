/*
 * Runs when track info cannot be fetched: it removes the progress dialog and shows a long toast,
 * and leaves the info fields and the ready flag as they were.
 */
package com.valratro.walkeer.onmiwaylily;

import android.widget.Toast;

final class Audioplayer_1608351515_2ef8f82613_TrackInfoFailure
   implements Runnable

{

   final Audioplayer_1608351515_2ef8f82613 player;

   Audioplayer_1608351515_2ef8f82613_TrackInfoFailure(final Audioplayer_1608351515_2ef8f82613 player)
   {
      this.player = player;
   }

   @Override
   public final void run()
   {
      this.player.removeDialog(Audioplayer.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
