/*
 * Runs as a background polling loop that turns attached USB smart-card readers into usable
 * terminals. On each pass it asks the controller to enumerate. Then, for each device whose wrapper
 * is ready, attached and not yet initialized, it opens a connection, checks the descriptors, reads
 * the string descriptors and the CCID data rates and clock frequencies, and claims a CCID
 * interface that has bulk endpoints. That interface gets a UsbCcidTransport, reader patches, an
 * initial slot-status poll, proprietary settings and, when it has an interrupt endpoint, an
 * InterruptListener thread. It shares the controller's disabled flag, device map and USB manager,
 * and sleeps one second between passes.
 */
package sasc.android.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import sasc.android.smartcard.DebugLog;
import sasc.android.smartcardio.CardProtocolException;
import sasc.android.smartcardio.CcidProtocol;
import sasc.android.smartcardio.CcidTerminal;
import sasc.android.util.AndroidUtils;
import sasc.util.ByteUtil;

/**
 * Scan opened USB devices for CCID class interfaces.
 * Claim exclusive access to CCID interfaces, query USB descriptors,
 * register slots (readers) and supported features and options.
 */
final class CcidScannerRunnable implements Runnable {
	/**
	 * Source of the device map, the USB manager and the disabled flag that stops the loop; it also
	 * receives the state-change notification.
	 */
	final UsbControllerImpl controller;

	CcidScannerRunnable(final UsbControllerImpl controller) {
		this.controller = controller;
	}

	@Override
	@SuppressWarnings({ "CallToThreadDumpStack", "UseSpecificCatch" })
	public final void run() {
		// Polls every second until the controller is disabled. Each pass sets up devices that are
		// ready, not detached and not yet initialized. The 256-byte buffer is reused for every
		// standard control read.
		final byte[] buffer = new byte[256];

		// The loop ends when disabled is set. An interrupt during sleep ends it only if the flag
		// is already set; otherwise polling resumes with the thread's interrupt flag restored.
		while (!controller.disabled.get()) {
			controller.enumerate();

			// Loop USB devices
			for (final Iterator<UsbDevice> deviceIt = controller.readersByDevice.keySet().iterator(); deviceIt.hasNext();) {

				final android.hardware.usb.UsbDevice androidUsbDevice = deviceIt.next();
				final DeviceState deviceState = (DeviceState) controller.readersByDevice.get(androidUsbDevice);
				if (deviceState == null) {
					continue;
				}

				final CcidTerminal terminal = deviceState.getCcidReader();
				if (terminal == null) {
					DebugLog.logVerbose("ccidReader == null");
					continue;
				}

				final UsbDeviceInfo deviceWrapper = deviceState.getDeviceWrapper();
				if (deviceWrapper == null) {
					DebugLog.logVerbose("deviceWrapper == null");
					continue;
				}

				// Devices already initialized, detached or not ready are skipped, so each device
				// is set up at most once per initialization.
				if (deviceWrapper.initialized.get() || deviceWrapper.detached.get() || !deviceWrapper.ready.get()) {
					continue;
				}

				// A null connection leaves initialized false, so the device is tried again on the
				// next pass.
				final UsbDeviceConnection connection = controller.usbManager.openDevice(androidUsbDevice);

				if (connection == null) {
					DebugLog.logUsb("Device open failed (conn == null) for " + controller.describeDevice(androidUsbDevice) + " " + androidUsbDevice);
					continue;
				} else {
					// The connection is stored before the descriptors are checked, so it stays on
					// the wrapper even when the device is skipped below; the one from an earlier
					// skipped try is closed first.
					if (deviceWrapper.connection != null) {
						deviceWrapper.connection.close();
					}
					deviceWrapper.connection = connection;
				}

				// New kernel raw descriptors
				DeviceDescriptor deviceDescriptor = DeviceDescriptor.fromBytes((byte[]) AndroidUtils.invokeNoArgMethod(connection, "getRawDescriptors"));
				if (deviceDescriptor == null) {
					DebugLog.logUsb("getRawDescriptors() not available or returned empty array. Performing manual read.");

					final ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// fetch device descriptor
					final int wValueDevice = ByteUtil.makeWord((byte) 1, (byte) 0);
					final int indexZeroLang = 0x00;
					Arrays.fill(buffer, (byte) 0);
					connection.controlTransfer(UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_STANDARD, 0x06 /* GET_DESCRIPTOR */, wValueDevice, indexZeroLang, buffer, buffer.length, 500);
					// Byte 0 of a device descriptor is its length. Only a length above 2 that fits
					// the buffer is copied, so a zeroed buffer from a failed transfer adds
					// nothing.
					if (buffer[0] > 2 && buffer[0] <= buffer.length) {
						bos.write(buffer, 0, buffer[0]);
					}

					// fetch configuration descriptor
					final int wValueCfg = ByteUtil.makeWord((byte) 2, (byte) 0);
					Arrays.fill(buffer, (byte) 0);
					connection.controlTransfer(UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_STANDARD, 0x06 /* GET_DESCRIPTOR */, wValueCfg, indexZeroLang, buffer, buffer.length, 500);
					// In a configuration descriptor, byte 2 is the low byte of wTotalLength, the
					// length of the configuration together with its interface and endpoint
					// descriptors, so that many bytes follow the device descriptor in the stream.
					if (buffer[2] > 2 && buffer[2] <= buffer.length) {
						bos.write(buffer, 0, buffer[2]);
					}

					// The parser gets the device descriptor followed by the configuration, the
					// same order the raw descriptors use.
					deviceDescriptor = DeviceDescriptor.fromBytes(bos.toByteArray());
					DebugLog.logUsb("dd=" + deviceDescriptor);
				}

				if (deviceDescriptor == null) {
					// might not be a CCID device. Skipping
					DebugLog.logUsb("Unable to get device descriptors. Skipping device: " + controller.describeDevice(androidUsbDevice));
					continue;
				} else {
					// Stays true unless some alternate setting carries a CCID descriptor. When it
					// stays true the device is skipped, but its connection stays stored on the
					// wrapper.
					boolean erronousDeviceDescriptor = true;
					// Only alternate settings with exactly 3 endpoints and a CCID descriptor
					// qualify. The break leaves only the interface loop, so a later configuration
					// with a match calls setCcidDescriptor again.
					for (final Iterator it = deviceDescriptor.getConfigurations().keySet().iterator(); it.hasNext();) {
						final Integer key = (Integer) it.next();
						final ConfigurationDescriptor cd = deviceDescriptor.getConfigurations().get(key);
						if (cd != null) {
							for (final Integer iKey : cd.getInterfaces().keySet()) {
								final AlternateSetting as = cd.getInterfaces().get(iKey);
								if (as != null && as.getEndpoints().size() == 3) { // CCID class have 2 bulk and one interrupt endpoint
									if (as.getCcidDescriptor() != null) {
										terminal.setCcidDescriptor(as.getCcidDescriptor());
										erronousDeviceDescriptor = false;
										break;
									}
								}
							}
						}
					}
					if (erronousDeviceDescriptor) {
						DebugLog.logUsb("Erroneous device descriptors. Skipping device: " + controller.describeDevice(androidUsbDevice));
						continue;
					}
				}

				// Stored only after the CCID check has passed.
				deviceWrapper.descriptor = deviceDescriptor;

				// Fetch language IDs
				String supportedLanguages = null;
				// Stays 0 when no language list is read. Otherwise it ends on the first English
				// variant found or, if none matches, on the last ID in the list.
				int langId = 0;
				// Type 3 is the string descriptor; index 0 returns the list of supported language
				// IDs rather than a string.
				final int wValueLang = ByteUtil.makeWord((byte) 3, (byte) 0);
				final int wIndexLang = 0x00; // index always 0 for language dscriptor
				Arrays.fill(buffer, (byte) 0);
				connection.controlTransfer(UsbConstants.USB_DIR_IN + UsbConstants.USB_TYPE_STANDARD, 0x06 /* GET_DESCRIPTOR */, wValueLang, wIndexLang, buffer, buffer.length, 500);
				// Byte 0 is the descriptor length and the two-byte IDs start at byte 2; the upper
				// bound keeps the copy from index 2 inside the buffer.
				if (buffer[0] > 2 && buffer[0] <= buffer.length - 2) {
					final byte[] languageIds = new byte[buffer[0] - 2];
					System.arraycopy(buffer, 2, languageIds, 0, languageIds.length);
					supportedLanguages = ByteUtil.describeBytes(languageIds);

					//only interested to see if anything matches EN-us...
					if (languageIds.length >= 2 && languageIds.length % 2 == 0) {
						for (int i = 0; i < languageIds.length / 2; i++) {
							// IDs are little-endian, so the odd byte is the high byte: the bytes
							// 09 04 give 0x0409.
							langId = ByteUtil.makeWord(languageIds[i * 2 + 1], languageIds[i * 2]);
							if (langId == 0x0409) { // EN-US
								break;
							} else if (langId == 0x0809) { // EN-UK
								break;
							} else if (langId == 0x1009) { // EN-CA
								break;
							} else if (langId == 0x0C09) { // EN-AU
								break;
							}
						}
					}
				}

				// Fetch/update various string values based on with langid (if any selected)
				if (deviceDescriptor.getManufacturerIndex() > 0) {
					deviceDescriptor.setManufacturerName(UsbControllerImpl.getStringDescriptor(connection, deviceDescriptor.getManufacturerIndex(), langId));
				}
				if (deviceDescriptor.getProductIndex() > 0) {
					deviceDescriptor.setProductName(UsbControllerImpl.getStringDescriptor(connection, deviceDescriptor.getProductIndex(), langId));
				}
				if (deviceDescriptor.getSerialIndex() > 0) {
					deviceDescriptor.setSerialNumber(UsbControllerImpl.getStringDescriptor(connection, deviceDescriptor.getSerialIndex(), langId));
				}

				final StringBuilder sb = new StringBuilder();
				sb.append("supportedLanguages: ").append(supportedLanguages);
				for (final Iterator it = deviceDescriptor.getConfigurations().keySet().iterator(); it.hasNext();) {
					final Integer key = (Integer) it.next();
					final ConfigurationDescriptor cd = deviceDescriptor.getConfigurations().get(key);
					if (cd.getConfigurationIndex() > 0) {
						cd.setConfigurationName(UsbControllerImpl.getStringDescriptor(connection, cd.getConfigurationIndex(), langId));
					}
					for (final Integer iKey : cd.getInterfaces().keySet()) {
						final AlternateSetting as = cd.getInterfaces().get(iKey);
						final CcidDescriptor ccidDesc = as.getCcidDescriptor();
						if (as.getInterfaceNameIndex() > 0) {
							as.setInterfaceName(UsbControllerImpl.getStringDescriptor(connection, as.getInterfaceNameIndex(), langId));
						}
						// Only alternate settings with a CCID descriptor are asked for data rates
						// and clock frequencies.
						if (ccidDesc != null) {
							if (ccidDesc.getDataRateCount() > 0) {
								// Leaves 200 bytes beyond the announced count of 4-byte entries,
								// so a device that returns more than it announced still fits; with
								// 2 announced rates the buffer is 208 bytes.
								final byte[] result = new byte[200 + (ccidDesc.getDataRateCount() * 4)];
								Arrays.fill(result, (byte) 0);
								// Ask the device about supported data rates
								// bmRequestTypeGetRates: Class (CCID) and Recipient (interface)
								final int wInterfaceNumber = iKey.intValue();
								final short wValue = 0x00;

								// A class request, device-to-host, to an interface. Request 0x03
								// is GET_DATA_RATES in the CCID class, and wIndex carries the
								// interface number taken from the descriptor map key.
								final int bmRequestTypeGetRates = 0x00 | UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01 /* recipient: interface */;
								final int rlen = connection.controlTransfer(bmRequestTypeGetRates, 0x03, wValue, wInterfaceNumber, result, result.length, 500);
								if (rlen < 0) {
									DebugLog.logUsb("getDataRates returned " + rlen);
								} else {
									if (rlen % 4 != 0) {
										DebugLog.logCcid("getDataRates returned len " + rlen + " (not a multiple of 4)");
									}
									// Only as many entries as announced are parsed: with 2
									// announced rates and rlen 12, maxBytesToParse is 8 and two
									// values are read. A trailing partial entry is dropped by the
									// division.
									final int maxBytesToParse = rlen > (ccidDesc.getDataRateCount() * 4) ? (ccidDesc.getDataRateCount() * 4) : rlen;
									for (int i = 0; i < maxBytesToParse / 4; i++) {
										final byte[] dwDataRate = new byte[4];
										System.arraycopy(result, i * 4, dwDataRate, 0, dwDataRate.length);
										// Each entry arrives as a little-endian dword and is
										// reversed before conversion.
										AndroidUtils.reverseInPlace(dwDataRate);
										final int dRate = ByteUtil.byteArrayToInt(dwDataRate);
										// A negative value or one above the descriptor's maximum
										// rate stops parsing. Rates read before it are kept, and a
										// repeated rate is not added twice.
										if (dRate < 0 || dRate > ccidDesc.getMaxDataRate()) {
											DebugLog.logUsb("bail out");
											break;
										}
										if (ccidDesc.getSupportedDataRates().contains(dRate)) {
											DebugLog.logUsb("data rate " + dRate + " already added");
										} else {
											ccidDesc.getSupportedDataRates().add(dRate);
											DebugLog.logUsb("data rate " + dRate);
										}
									}

									DebugLog.logUsb("ccid announced " + ccidDesc.getDataRateCount() + " datarates, got " + ccidDesc.getSupportedDataRates().size());
								}
							}

							if (ccidDesc.getClockFrequencyCount() > 0) {
								final byte[] result = new byte[200 + (ccidDesc.getClockFrequencyCount() * 4)]; // dynamic length
								Arrays.fill(result, (byte) 0);
								// Ask the recipient about supported clock frequencies
								// bmRequestTypeGetFreq: Class (CCID) and Recipient (interface)
								final int wInterfaceNumber = iKey.intValue();
								final short wValue = 0x00;

								final int bmRequestTypeGetFreq = 0x00 | UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01 /* recipient: interface */;

								// Request 0x02 is GET_CLOCK_FREQUENCIES; the buffer sizing, parse
								// limit and byte order match the data-rate request above.
								final int rlen = connection.controlTransfer(bmRequestTypeGetFreq, 0x02 /*0x02=freq*/, wValue, wInterfaceNumber, result, result.length, 500);
								if (rlen < 0) {
									DebugLog.logUsb("GET_CLOCK_FREQUENCIES returned " + rlen);
								} else {
									if (rlen % 4 != 0) {
										DebugLog.logCcid("getClockFrequencies returned len " + rlen + " (not a multiple of 4)");
									}
									final int maxBytesToParse = rlen > (ccidDesc.getClockFrequencyCount() * 4) ? (ccidDesc.getClockFrequencyCount() * 4) : rlen;
									for (int i = 0; i < maxBytesToParse / 4; i++) {
										final byte[] dwClockFreq = new byte[4];
										System.arraycopy(result, i * 4, dwClockFreq, 0, dwClockFreq.length);
										AndroidUtils.reverseInPlace(dwClockFreq);
										final int clockFreq = ByteUtil.byteArrayToInt(dwClockFreq);
										// Same cut-off as for rates, checked against the
										// descriptor's maximum clock in kHz.
										if (clockFreq < 0 || clockFreq > ccidDesc.getMaxClockKhz()) {
											DebugLog.logUsb("bail out");
											break;
										}
										if (ccidDesc.getSupportedClockFrequencies().contains(clockFreq)) {
											DebugLog.logUsb(clockFreq + " already added");
										} else {
											ccidDesc.getSupportedClockFrequencies().add(clockFreq);
											DebugLog.logUsb("freq " + clockFreq);
										}

									}

									DebugLog.logUsb("ccid announced " + ccidDesc.getClockFrequencyCount() + " clockfreq, got " + ccidDesc.getSupportedClockFrequencies().size());
								}
							}
						}
					}
				}

				DebugLog.logUsb(sb.toString());
				DebugLog.logUsb(deviceDescriptor.toString());

				// Set by the first successful slot-status poll; when true, the controller is
				// notified after initialization.
				boolean cardPresentOrPowered = false;

				/* Get the device's number of interfaces */
				INTERFACE_LOOP:
				for (int i = 0; i < androidUsbDevice.getInterfaceCount(); i++) {
					final UsbInterface intf = androidUsbDevice.getInterface(i);

					/* Check for CCID interface */
					if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
						DebugLog.logUsb("Interface(" + i + ") is not CCID class: 0x" + ByteUtil.toHex(intf.getInterfaceClass()) + ". Skipping..");
						continue;
					}
					// Interface protocol 0 is bulk CCID, and 1 and 2 are the ICCD variants; any
					// other value skips the interface.
					switch (intf.getInterfaceProtocol()) {
						case 0x00:
							terminal.setProtocol(CcidProtocol.PROTOCOL_CCID);
							break;
						case 0x01:
							terminal.setProtocol(CcidProtocol.PROTOCOL_ICCD_A);
							break;
						case 0x02:
							terminal.setProtocol(CcidProtocol.PROTOCOL_ICCD_B);
							break;
						default:
							DebugLog.logUsb("Interface(" + i + ") is not plain CCID protocol: 0x" + ByteUtil.toHex(intf.getInterfaceProtocol()) + ". Skipping..");
							continue INTERFACE_LOOP;
					}

					//Note: May kick the rug on a device claimed by someone else
					final boolean succLock = connection.claimInterface(intf, true);
					if (!succLock) {
						// Unable to steal lock..
						DebugLog.logUsb("Unable to exclusivly claim interface(" + i + "): " + intf);
						continue;
					}

					// The CCID descriptor set during the descriptor scan gives the upper bound for
					// one message.
					terminal.setMaxTransceiveLength(terminal.getCcidDescriptor().getMaxMessageLength());

					/* Set the CCID transport endpoints */
					UsbEndpoint bulkIn = null;
					UsbEndpoint bulkOut = null;
					UsbEndpoint interrupt = null;

					/* Loop through the endpoints, finding the bulk in/out and interrupt endpoints */
					for (int j = 0; j < intf.getEndpointCount(); j++) {
						if (intf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
								bulkIn = intf.getEndpoint(j);
							} else {
								bulkOut = intf.getEndpoint(j);
							}
						}

						if (intf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
							if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
								interrupt = intf.getEndpoint(j);
							}
						}
					}

					// Both bulk endpoints are required. The interrupt endpoint is optional and
					// only decides below whether a listener thread starts.
					if (bulkIn == null || bulkOut == null) {
						DebugLog.logUsb("Failed to find endpoints for " + controller.describeDevice(androidUsbDevice) + " epBulkIN=" + bulkIn + " epBulkOUT=" + bulkOut + " epInt=" + interrupt);
						continue;
					}

					/* Create the USB transport object */
					deviceState.setEndpointCount(intf.getEndpointCount());
					// The transport shares the wrapper's connection and is bound to this
					// interface's index, which it sends as wIndex on control transfers.
					terminal.setLink(new UsbCcidTransport(controller, controller.describeDevice(androidUsbDevice), connection, bulkIn, bulkOut, i));

					try {
						// A patch failure is logged and setup continues.
						UsbControllerImpl.applyReaderPatches(deviceState);
					} catch (final CardProtocolException ex) {
						DebugLog.logUsb("applying device initial proprietary settings failed: " + ex);
					}

					// Disabled is checked again before any card traffic; when it is set, run
					// returns and the device stays uninitialized.
					if (!controller.disabled.get()) {
						// Query the slot status with a short timeout, up to 3 tries
						final int previousTimeout = terminal.getTimeout();
						try {
							// Each try uses a 1000 ms timeout, and the finally block restores the
							// earlier timeout. After three failed tries cardPresentOrPowered stays
							// false.
							for (int retry = 0; retry < 3; retry++) {
								try {
									terminal.setTimeout(1000);
									terminal.getHandle().getSlotStatus();
									cardPresentOrPowered = terminal.isCardChanged();
									break;
								} catch (final CardProtocolException ex) {
									DebugLog.logUsb("initial getSlotStatus() failed: " + ex);
								}
							}
						} finally {
							terminal.setTimeout(previousTimeout);
						}

						try {
							UsbControllerImpl.applyProprietarySettings(deviceState);
						} catch (final CardProtocolException ex) {
							DebugLog.logUsb("applying device proprietary settings failed: " + ex);
						}

						if (interrupt != null) {
							// The thread is kept on the DeviceState so it can be reached through
							// getThread.
							final InterruptListener interruptListener = new InterruptListener(controller, deviceState, interrupt);
							final Thread t = new Thread(interruptListener);
							t.start();
							deviceState.setThread(t);
						}
						// At most one interface per device reaches this point, because the
						// interface loop stops here.
						break;
					} else {
						// disabled
						return;
					}
				}

				// Set even when no interface was claimed, so the device is skipped on later passes
				// while the flag stays set.
				deviceWrapper.initialized.set(true);

				DebugLog.logUsb(controller.describeDevice(androidUsbDevice) + " initialized");

				// Listeners are told about the device only when the first slot poll reported a
				// card change.
				if (cardPresentOrPowered) {
					controller.notifyStateChanged();
				}
			}

			try {
				Thread.sleep(1000L);
			} catch (final InterruptedException interruptedException) {
				// may be due to controller deactivation
				DebugLog.logDebug("CcidScannerRunnable.run sleep " + interruptedException);
				Thread.currentThread().interrupt();
				if (controller.disabled.get()) {
					break;
				}
			}
		}

	}

}
