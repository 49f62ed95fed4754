package sasc.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sasc.android.smartcard.CardReaderService;
import sasc.android.smartcard.MainActivity;
import sasc.android.stubs.AppHost;
import sasc.android.stubs.EmvCardStandIn;
import sasc.android.stubs.OmniKey2061StandIn;

/**
 * A Bluetooth read through the app: the bonded OmniKey 2061 is found, connected, and each card
 * put into it is read.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReadTest {

    private static final String HEADSET = "00:1A:7D:DA:71:13";
    private static final String MODEM = "00:1A:7D:DA:71:14";

    private ServiceController<CardReaderService> service;

    @Before
    public void resetController() {
        // resetController switches off the adapter the singleton held; assigning this test's
        // default adapter points the controller at the shadow that bond and pairAndEnable change.
        OmniKey2061TerminalTest.resetController().adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void stopService() {
        // service is set only once the test installs the app, so a test that fails earlier leaves
        // it null.
        if (service != null) {
            service.destroy();
        }
        OmniKey2061TerminalTest.resetController();
    }

    /**
     * Gives a shadow device a class, its service UUIDs and the bonded state. The bonded set is
     * copied and extended, so the reader paired earlier stays listed.
     */
    private static void bond(String address, int deviceClass, String... uuids) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ParcelUuid[] parcelUuids = new ParcelUuid[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            parcelUuids[i] = ParcelUuid.fromString(uuids[i]);
        }
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setUuids(parcelUuids);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Thirty-second deadline; each round runs the main looper for 100 ms so posted work
        // advances, and the assertion fails once the deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle(100);
        }
    }

    /** Waits for the dump of read number n and returns its brief.txt. */
    private static String awaitDump(final MainActivity main, final int n) throws Exception {
        await(() -> {
            File dump = AppHost.newestDump(main);
            // The folder of read n ends in "_n" and counts only once log.txt exists; for n = 1 a
            // name ending "_11" does not match.
            return dump != null && dump.getName().endsWith("_" + n) && new File(dump, "log.txt").exists();
        });
        // The other files are read only after a further half second of looper time.
        AppHost.idle(500);
        File dump = AppHost.newestDump(main);
        // The third line of info.txt holds the success flag; HistoryTest writes info.txt as date,
        // ATR, flag.
        assertEquals("true", Files.readAllLines(new File(dump, "info.txt").toPath()).get(2));
        assertTrue(new File(dump, "detailed.txt").length() > 0);
        return new String(Files.readAllBytes(new File(dump, "brief.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsEachCardPutIntoTheBondedReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OmniKey2061StandIn reader = OmniKey2061StandIn.pairAndEnable(app);
        String spp = OmniKey2061StandIn.SPP_UUID.toString();
        // an audio headset, and a peripheral of the reader's class offering a second service
        bond(HEADSET, 0x240404, spp);
        bond(MODEM, 0x0500, spp, "00001103-0000-1000-8000-00805F9B34FB");

        service = AppHost.install();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

        final BluetoothController controller = BluetoothController.getInstance();
        // Waits until the reader's address maps to a terminal whose state is CONNECTED.
        await(() -> controller.devices.containsKey(OmniKey2061StandIn.ADDRESS)
                && controller.devices.get(OmniKey2061StandIn.ADDRESS).getState() == ConnectionState.CONNECTED);
        // Both extra devices advertise the reader's SPP UUID yet end up as unsupported, and only
        // the reader is kept as a device.
        assertEquals(new HashSet<String>(Arrays.asList(HEADSET, MODEM)), controller.unsupportedDevices);
        assertEquals(1, controller.devices.size());

        reader.insert(new EmvCardStandIn());
        String brief = awaitDump(main, 1);
        // (?s) lets .* cross lines: the brief must contain "AID: " and then a PAN of asterisks
        // ending in four digits and a newline, such as "PAN: ************1234".
        assertTrue(brief, brief.matches("(?s).*AID: .*PAN: \\*+[0-9]{4}\n.*"));
        String screen = AppHost.describeScreen(main);
        assertTrue(screen, screen.contains("[notification] Card Read #1"));
        // The screen shows at least the brief's first line.
        assertTrue(screen, screen.contains(brief.substring(0, brief.indexOf('\n'))));

        // The card is removed and a fresh one inserted; an identical brief in dump 2 shows the
        // second read is not affected by the first.
        reader.remove();
        reader.insert(new EmvCardStandIn());
        assertEquals(brief, awaitDump(main, 2));
        assertTrue(AppHost.describeScreen(main).contains("[notification] Card Read #2"));
    }
}
