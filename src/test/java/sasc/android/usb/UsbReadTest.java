package sasc.android.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.smartcardio.CardTerminals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import sasc.android.smartcard.MainActivity;
import sasc.android.smartcard.R;
import sasc.android.stubs.AppHost;
import sasc.android.stubs.EmvCardStandIn;
import sasc.android.stubs.ShadowUsbHost;
import sasc.android.stubs.ShadowUsbLink;
import sasc.android.stubs.UsbCcidReaderStandIn;
import sasc.util.ByteUtil;

/** A USB read through the app: a CCID reader plugged into the phone, cards put into it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.HostApplication.class, shadows = {ShadowUsbLink.class, ShadowUsbHost.class})
public class UsbReadTest {

    private MainActivity main;

    @Before
    public void setUp() {
        UsbCcidReaderStandIn.reset();
        main = AppHost.launch();
    }

    @After
    public void tearDown() {
        // The USB controller is one for the process: the service's end releases it for the next test.
        ((Service) ReflectionHelpers.getField(main, "cardReaderService")).onDestroy();
    }

    private String awaitScreen(String text) {
        // Polls the screen every 100 ms of idle time for up to 20 s; the final assert puts the
        // whole screen in its failure message.
        long end = System.currentTimeMillis() + 20000;
        String screen = AppHost.describeScreen(main);
        while (!screen.contains(text) && System.currentTimeMillis() < end) {
            AppHost.idle(100);
            screen = AppHost.describeScreen(main);
        }
        assertTrue(screen, screen.contains(text));
        return screen;
    }

    /** Waits until the scanner has set the reader up (descriptors, slot status, interrupt pipe). */
    private void awaitReaderReady(UsbDevice device) {
        UsbControllerImpl controller = (UsbControllerImpl) UsbControllerProvider.getInstance();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The info exists once the scanner has seen the device, and initialized turns true
            // only when setup is done, so both are checked.
            UsbDeviceInfo info = (UsbDeviceInfo) controller.devicesByDevice.get(device);
            if (info != null && info.initialized.get()) {
                return;
            }
            AppHost.idle(100);
        }
        throw new AssertionError("reader not set up");
    }

    private int dumpCount() {
        // One directory per card read under the app's dumps folder.
        return main.getDir("dumps", 0).list().length;
    }

    @Test
    public void readsEachInsertedCardOnce() throws Exception {
        UsbCcidReaderStandIn reader = UsbCcidReaderStandIn.plugIn(main, true);
        awaitReaderReady(reader.getDevice());
        EmvCardStandIn card = new EmvCardStandIn();
        reader.insert(card);

        String screen = awaitScreen("Card Read #1");
        // The screen shows the ATR in hex and the PAN masked.
        assertTrue(screen, screen.contains(ByteUtil.toHexString(card.getAtr())));
        assertTrue(screen, screen.contains("PAN: ****"));
        File dump = AppHost.newestDump(main);
        // The dump directory name ends with the read number, _1 for the first card.
        assertTrue(dump.getName(), dump.getName().endsWith("_1"));
        String info = new String(Files.readAllBytes(new File(dump, "info.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(info, info.trim().endsWith("true"));
        assertTrue(new File(dump, "detailed.txt").length() > 10);

        // left in the reader, the card is not read again
        AppHost.idle(2500);
        // After 2.5 s of idling with the card still in, neither screen nor dumps may show a second
        // read.
        assertFalse(AppHost.describeScreen(main).contains("Card Read #2"));
        assertEquals(1, dumpCount());

        reader.remove();
        // Gives the scanner time to see the slot empty before the next card goes in.
        AppHost.idle(500);
        reader.insert(new EmvCardStandIn());
        awaitScreen("Card Read #2");
        assertEquals(2, dumpCount());
    }

    @Test
    public void unpluggedReaderIsClosedWhenTheScannerNoticesIt() {
        UsbCcidReaderStandIn reader = UsbCcidReaderStandIn.plugIn(main, true);
        awaitReaderReady(reader.getDevice());
        UsbControllerImpl controller = (UsbControllerImpl) UsbControllerProvider.getInstance();
        UsbDeviceInfo info = (UsbDeviceInfo) controller.devicesByDevice.get(reader.getDevice());
        UsbDeviceConnection connection = info.connection;
        // The reader's poll thread; its end shows the reader was closed.
        Thread poll = ((DeviceState) controller.readersByDevice.get(reader.getDevice())).getThread();

        // gone from the USB host, with no detach broadcast: the scanner's next pass finds it missing
        shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).removeUsbDevice(reader.getDevice());
        // Only the shadow's device list changes and no detach intent is sent, so only a scanner
        // pass can notice.
        long end = System.currentTimeMillis() + 5000;
        while (poll.isAlive() && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        assertFalse(poll.isAlive());
        // The saved connection reports descriptor -1 once closed.
        assertEquals(-1, connection.getFileDescriptor());
    }

    @Test
    public void readerWithoutDescriptorsLeavesOneConnectionOpen() {
        UsbCcidReaderStandIn reader = UsbCcidReaderStandIn.plugIn(main, false);
        AppHost.idle(500);
        // the user allows it, but the reader no longer answers: no descriptors, so it is skipped each pass
        reader.answerPermission(true);
        UsbCcidReaderStandIn.reset();
        UsbControllerImpl controller = (UsbControllerImpl) UsbControllerProvider.getInstance();
        UsbDeviceInfo info = (UsbDeviceInfo) controller.devicesByDevice.get(reader.getDevice());
        UsbDeviceConnection first = null;
        long end = System.currentTimeMillis() + 5000;
        // Records the first connection seen, then waits until the scanner has replaced it with a
        // new one.
        while ((first == null || info.connection == first) && System.currentTimeMillis() < end) {
            if (first == null) {
                first = info.connection;
            }
            AppHost.idle(100);
        }
        assertTrue(first != null && info.connection != first);
        // The replaced connection was closed, so only the newest stays open across passes.
        assertEquals(-1, first.getFileDescriptor());
    }

    @Test
    public void stoppingWithoutPermissionRequestUnregistersTheAttachReceiver() {
        ((Service) ReflectionHelpers.getField(main, "cardReaderService")).onDestroy();
        // With the service stopped before any permission request, no receiver left for the attach
        // intent may be a UsbEventReceiver.
        for (BroadcastReceiver receiver : shadowOf(main.getApplication()).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))) {
            assertFalse(receiver instanceof UsbEventReceiver);
        }
    }

    @Test
    public void unsupportedReaderAndDeniedPermission() {
        // Vendor 072F, product 90CC: a device the app warns about as unsupported.
        UsbCcidReaderStandIn reader = UsbCcidReaderStandIn.plugIn(main, false, 0x072F, 0x90CC);
        awaitScreen(main.getString(R.string.warning_unsupported_device));
        // Though unsupported, it is still listed as a terminal.
        assertEquals(1, UsbControllerProvider.getInstance().getTerminals(CardTerminals.State.ALL).size());

        reader.answerPermission(false);
        // The denial names the device as vendor:product in upper-case hex.
        awaitScreen("Permission denied on 072F:90CC");
    }
}
