package sasc.android.smartcard;

import android.media.MediaPlayer;

final class ReleasePlayerListener implements MediaPlayer.OnCompletionListener{

		final CardReadTask service;
		
		ReleasePlayerListener(final CardReadTask service){
			this.service = service;
		}
		
		@Override
		public final void onCompletion(final MediaPlayer mp) {
			// Frees the player once playback ends; mp must not be used afterwards.
			mp.release();
		}
	}
