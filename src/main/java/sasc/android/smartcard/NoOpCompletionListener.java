package sasc.android.smartcard;

import android.media.MediaPlayer;

/** Completion listener that does nothing. */
final class NoOpCompletionListener implements MediaPlayer.OnCompletionListener{
		
	final CardReadTask service;
		
		NoOpCompletionListener(final CardReadTask service){
			this.service = service;
		}
		
		@Override
		public final void onCompletion(final MediaPlayer mp) {//Nothing
		}
	}
