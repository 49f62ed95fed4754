/*
 * Process-wide startup. It configures ACRA crash dialogs to include filtered logcat output, then
 * records the instance and process id. It logs whether the premium key package shares this app's
 * signature, prepares the NFC adapter, and loads the USB id table and the lookup and reference
 * data once, before any component runs.
 */
package sasc.android.smartcard;

import android.app.Application;
import android.content.pm.PackageManager;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import sasc.android.nfc.NfcManager;

@ReportsCrashes (
        logcatArguments = { "-t", "200", "-v", "long", "AndroidEMV:V", "*:S" },
        mode = ReportingInteractionMode.DIALOG,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resToastText = R.string.crash_toast_text
        )
public class MainApplication extends Application {
	
	private static MainApplication instance = null;
	
	private int processId;
	
	@Override
	public void onCreate(){
        // ACRA is initialised before super.onCreate so that crashes during the rest of startup are
        // reported.
        org.acra.ACRA.init(this);
        
		super.onCreate();
		instance = this;
		processId = android.os.Process.myPid();
		
        final PackageManager pm = this.getPackageManager();
        // checkSignatures returns zero or more only on a signature match; the result is only
        // logged here.
        final boolean premiumLicense = pm.checkSignatures("sasc.android.smartcard.premium.key", "sasc.android.smartcard") >= 0;
        DebugLog.logDebug("Premium license? " + premiumLicense);
		
        final NfcManager nfcManager = NfcManager.getInstance();
        nfcManager.initAdapter(getApplicationContext());
        
        // The USB id table is read from a raw resource bundled with the app.
        final java.io.InputStream usbIdsStream = getResources().openRawResource(R.raw.usb_ids_gz);
        sasc.android.usb.UsbIdLookup.load(usbIdsStream);
        
        sasc.lookup.AidMatcher.initialize();
        sasc.data.DataTableLoader.initialize();
        sasc.data.ReferenceDataLoader.initialize();

		DebugLog.logDebug("MainApplication.onCreate() end");
	}

	
}
