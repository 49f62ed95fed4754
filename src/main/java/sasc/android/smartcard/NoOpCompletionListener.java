/*
 * MediaPlayer completion listener that ignores completion, leaving the player unreleased; it holds
 * a CardReadTask reference.
 */
package sasc.android.smartcard;

import android.media.MediaPlayer;

/** Completion listener that does nothing. */
final class NoOpCompletionListener implements MediaPlayer.OnCompletionListener{
		
	final CardReadTask task;
		
		NoOpCompletionListener(final CardReadTask task){
			this.task = task;
		}
		
		@Override
		public final void onCompletion(final MediaPlayer mp) {//Nothing
		}
	}
