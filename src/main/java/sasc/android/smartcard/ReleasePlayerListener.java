/*
 * MediaPlayer completion listener that frees the player as soon as playback ends.
 */
package sasc.android.smartcard;

import android.media.MediaPlayer;

final class ReleasePlayerListener implements MediaPlayer.OnCompletionListener{

		final CardReadTask task;
		
		ReleasePlayerListener(final CardReadTask task){
			this.task = task;
		}
		
		@Override
		public final void onCompletion(final MediaPlayer mp) {
			// After release the player must not be used again.
			mp.release();
		}
	}
