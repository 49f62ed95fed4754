/*
 * Turns integer result and error codes from a callback interface into readable names and writes
 * them to the debug log. Method a logs an allowed result. Method b logs a refused result. Method c
 * logs an error and then reports it through b.
 */
package sasc.android.smartcard;

final class LicenseCallback implements com.google.android.a.a.m {
	final MainActivity activity;
	private LicenseCallback(final MainActivity activity){
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored; this only delegates to the private constructor.
	 */
	LicenseCallback(final MainActivity activity, final byte unused){
		this(activity);
	}

		@Override
		public final void a(final int reason) {
			DebugLog.logDebug("LVL.allow(" + reason + ")");
		}

		@Override
		public final void b(final int reason) {
			String reasonStr = "unknown";
			// Codes other than 256, 561 and 291 are logged as "unknown".
			switch(reason){
			case 256:
				reasonStr = "LICENSED";
				break;
			case 561:
				reasonStr = "NOT_LICENSED";
				break;
			case 291:
				reasonStr = "RETRY";
				break;
			}
			DebugLog.logDebug("LVL.dontAllow(" + reasonStr + ")");
		}

		@Override
		public final void c(final int errorCode) {
			String errorStr = "unknown";
			// Error codes outside 1 to 6 are logged as "unknown".
			switch(errorCode){
			case 4:
				errorStr = "CHECK_IN_PROGRESS";
				break;
			case 1:
				errorStr = "INVALID_PACKAGE_NAME";
				break;
			case 5:
				errorStr = "INVALID_PUBLIC_KEY";
				break;
			case 6:
				errorStr = "MISSING_PERMISSION";
				break;
			case 2:
				errorStr = "NON_MATCHING_UID";
				break;
			case 3:
				errorStr = "NOT_MARKET_MANAGED";
				break;
			}
			DebugLog.logDebug("LVL.applicationError(" + errorStr + ")");
			// Application errors are reported as not licensed
			b(561);
		}
}
