/*
 * Runs one card-reading loop on a worker thread for CardReaderService. It first waits on the
 * service's ready latch, then in each pass it waits for a reader, connects, runs an EmvSession
 * over the card's applications and builds text summaries: the ATR, EMV applications with a masked
 * PAN, other AIDs and a detailed dump. The finally block runs on every exit from a pass, including
 * continue and break. It disconnects, writes info, brief, detailed and log files to a per-read
 * directory, refreshes the activity, posts a notification and plays a result sound. State shared
 * with the service includes counter, activity, preferences, ioProvider and analyticsTracker.
 */
package sasc.android.smartcard;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sasc.android.util.AndroidUtils;
import sasc.card.EmvCard;
import sasc.card.YubikeyDetector;
import sasc.emv.EmvApplication;
import sasc.emv.EmvConfig;
import sasc.emv.EmvSession;
import sasc.lookup.AidMatcher;
import sasc.smartcard.SmartCardException;
import sasc.terminal.CardConnection;
import sasc.util.ByteUtil;
import sasc.util.LogLevel;
import sasc.util.LogManager;

/**
 * Holds only the service reference. Every buffer, flag, terminal and card is a local of one loop
 * pass, so nothing carries over between reads except the MediaPlayer variable and the service's
 * own fields.
 */
final class CardReadTask implements Runnable {
    /**
     * Supplies the latch, the IO provider, preferences, the read counter, the activity reference,
     * analytics and notifications used throughout run().
     */
    final CardReaderService service;

    CardReadTask(CardReaderService service){
        this.service = service;
    }

    @Override
    public final void run() {
        // Block until the service releases its ready latch
        DebugLog.logDebug("CRService.run waiting for latch");
        // No read may start before the latch opens; an interrupt here restores the interrupt flag
        // and ends the task without a single pass.
        try {
            service.readyLatch.await();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            DebugLog.logDebug("CRService interrupted while waiting for latch");
            return;
        }
        DebugLog.logDebug("CRService latch down");

        // Declared outside the loop so the finally block can release the looping "reading" player
        // and then reuse the variable for the result sound.
        MediaPlayer mp = null;
        readLoop:
        while(!Thread.currentThread().isInterrupted()) {
            // The result sound of the last pass releases itself when it ends, so it is dropped here
            // and the finally block releases only this pass's "reading" sound.
            mp = null;
            // The atr, emv and other buffers feed both the brief page and brief.txt, detailedSw
            // feeds detailed.txt and the detailed view, and logSw is handed to LogManager's
            // writer.
            StringWriter atrSw = new StringWriter();
            StringWriter emvSw = new StringWriter();
            StringWriter otherSw = new StringWriter();
            StringWriter detailedSw = new StringWriter();
            StringWriter logSw = new StringWriter();

            // success becomes true only at the very end of the try, so any exception, break or
            // continue leaves it false for the finally block; terminalConnected gates the
            // notification and the result sound.
            AtomicBoolean success = new AtomicBoolean(false);
            AtomicBoolean terminalConnected = new AtomicBoolean(false);
            // Set when connecting returns no terminal: such an empty pass shows no failure alert.
            boolean noTerminal = false;

            EmvCard card = null;
            CardConnection terminal = null;

            try {
                success.set(false);
                // The "no readers" message is shown once per pass, before polling starts, not on
                // every poll.
                if(service.ioProvider.getTerminals().isEmpty()) {
                    AndroidUtils.showMessage(MainActivity.getInstance(), service.getString(R.string.alert_no_readers_found));
                }

                // Polls every 500 ms. An interrupt leaves the whole loop, but the finally block
                // still runs with terminal null, so it writes no dump, and the interrupt flag
                // suppresses the failure alert.
                while (service.ioProvider.getTerminals().isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        DebugLog.logDebug("CRService interupted while waiting for terminal(s)");
                        Thread.currentThread().interrupt();
                        break readLoop;
                    }
                }

                // A null result is handled in two ways. If the thread was interrupted, the loop
                // ends. Otherwise the pass is marked empty and continue starts the next pass; the
                // finally block still runs first, and with no ATR it skips files and UI.
                terminal = service.ioProvider.connectTerminal("*");
                if(terminal == null) {
                    if (Thread.currentThread().isInterrupted()) {
                        DebugLog.logDebug("CRService: thread was interrupted waiting for connectAnyTerminal()");
                        break;
                    }
                    noTerminal = true;
                    continue;
                }
                terminalConnected.set(true);

                // The incremented value names the dump directory and the "Card Read #n"
                // notification, so it advances once per connected terminal, including reads that
                // later fail.
                service.counter.incrementAndGet();
                service.analyticsTracker.sendEvent("service_action", "read_card", "start", 0L);
                // readingTime spans from here through readRecords; sendTiming gets milliseconds,
                // e.g. 2,345,000,000 ns / 1,000,000 = 2345.
                final long start = System.nanoTime();

                // service.activity is refreshed from the current MainActivity instance before the
                // log writer below is created with it.
                if(MainActivity.getInstance() != null) {
                    service.activity = MainActivity.getInstance();
                    service.activity.showLogPage();
                    service.activity.dismissProgressDialog();
                    service.activity.showProgressDialog("", service.getString(R.string.reading_card_please_wait), service);
                }

                final AudioManager aManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

                // The reading sound loops until the finally block releases it; it plays only with
                // the preference on, the ringer in normal mode and the thread not interrupted.
                if (service.preferences.getBoolean("play_sound", true) && aManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && !Thread.currentThread().isInterrupted()) {
                    mp = MediaPlayer.create(service.getApplicationContext(), R.raw.read);
                    if (mp != null) {
                        mp.setOnCompletionListener(new NoOpCompletionListener(this));
                        mp.setLooping(true);
                        mp.start();
                    } else {
                        DebugLog.logVerbose(getClass().getCanonicalName() + " - Failed to create MediaPlayer");
                    }
                }

                if(MainActivity.getInstance() != null) MainActivity.getInstance().printSpannedLine("OK, card found");
                if (service.preferences.getBoolean("enable_notifications", true)) service.showNotification("", service.getString(R.string.card_inserted));

                // Each pass installs a fresh writer, so library logging from this pass goes to
                // this pass's logSw and to the activity.
                LogManager.setWriter(new ConsolePrintWriter(logSw, service.activity));

                // Any value other than "ALL" or "DEBUG", including a misspelled one, falls back to
                // INFO; configure() is called after both the writer and the level are set.
                String logLevelStr = service.preferences.getString("log_level", "INFO");
                if("ALL".equals(logLevelStr)) {
                    LogManager.setLevel(LogLevel.ALL);
                } else if("DEBUG".equals(logLevelStr)) {
                    LogManager.setLevel(LogLevel.DEBUG);
                } else {
                    LogManager.setLevel(LogLevel.INFO);
                }
                LogManager.configure();

                EmvConfig config = new EmvConfig();
                config.initDefaults();
                config.applySettings();

                // Detection runs on the raw terminal before the EMV session is created on the same
                // connection.
                YubikeyDetector yubikeyDetector = new YubikeyDetector(terminal);
                yubikeyDetector.detect();

                EmvSession session = EmvSession.create(config, terminal);

                // initCard and readRecords can take long, so the thread's interrupt flag is
                // checked after each.
                card = session.initCard();

                if(Thread.currentThread().isInterrupted()) {
                    DebugLog.logDebug("CRService: thread was interrupted during initCard()");
                    break;
                }

                Collection<EmvApplication> apps = card.getApplications();

                // Every application is selected and has processing initiated, but records are read
                // only for EMV applications; an interrupt after a read leaves the whole loop, not
                // just this for.
                for (EmvApplication app : apps) {
                    session.selectApplication(app);
                    session.initiateProcessing();
                    if (app.isEmvApplication()) { //only process emv applications

                        session.readRecords();

                        if(Thread.currentThread().isInterrupted()) {
                            DebugLog.logDebug("CRService: thread was interrupted while processing apps");
                            break readLoop;
                        }
                    }
                }

                final long readingTime = System.nanoTime() - start;
                service.analyticsTracker.sendTiming("service_action", readingTime / 1000000, "read_card", "time_read");

                final long parseStart = System.nanoTime();

                // Vibrate for 300 milliseconds
                final Vibrator vibroService = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                vibroService.vibrate(300);

                DebugLog.logDebug("Finished processing card.");

                // The dump is taken before the interrupt check. The finally block treats an empty
                // detailedSw as a sign that this line never ran and dumps the card there instead.
                card.dump(new PrintWriter(detailedSw));

                if(Thread.currentThread().isInterrupted()) {
                    DebugLog.logDebug("CRService: thread was interrupted while processing data");
                    break;
                }

                // The name is the preferred name with the label in parentheses, e.g. "VISA CREDIT"
                // and "VISA" give "VISA CREDIT (VISA)". A blank preferred name falls back to the
                // label alone, and null becomes "".
                for(EmvApplication app : apps) {
                    if (app.isEmvApplication()) { //only process emv applications
                        String aid = ByteUtil.toHexString(app.getAid().getBytes());
                        String cardholderName = app.getCardholderName();
                        String label = app.getLabel();
                        String appName = app.getPreferredName();

                        if(appName != null && !appName.trim().isEmpty()) {
                            if (label != null && !label.trim().isEmpty()) {
                                appName += " (" + label + ")";
                            }
                        } else {
                            appName = label;
                        }
                        appName = appName == null ? "" : appName;

                        // An application without a PAN gets an empty string, which the masking
                        // below leaves as is.
                        String pan = app.getPan() != null ?
                                app.getPan().getAccountNumber() : "";

                        // Mask all but the last four digits of the PAN
                        final int panLen = pan.length();
                        // A PAN of four characters or fewer is shown unmasked; "1234567890123456"
                        // (16 chars) becomes twelve '*' followed by "3456".
                        if(panLen > 4) {
                            final String tail = pan.substring(panLen-4, panLen);
                            final StringBuilder maskedPan = new StringBuilder();
                            for(int i = 0; i < panLen-4; i++) {
                                maskedPan.append('*');
                            }
                            maskedPan.append(tail);
                            pan = maskedPan.toString();
                        }

                        emvSw.write(
                                "AID: " + aid + "\n" +
                                "Name :" + appName + "\n" +
                                "Cardholder Name: " + (cardholderName != null ? cardholderName : "") +"\n" +
                                "PAN: " + pan + "\n\n"
                        );
                    }
                }

                // Nothing was written above exactly when no application is EMV, so the placeholder
                // marks that case in the brief output.
                if(emvSw.toString().isEmpty()) {
                    emvSw.write("No EMV applications found");
                }

                // Non-EMV applications are listed by the string form of their AID, one per line.
                for (EmvApplication app : apps) {
                    if (!app.isEmvApplication()) {
                        otherSw.write(app.getAid() + "\n");
                    }
                }

                final long parsingTime = System.nanoTime() - parseStart;
                // Truncates to tenths of a second: 2,345,000,000 ns / 100,000,000 = 23, and 23 /
                // 10.0 prints 2.3.
                DebugLog.logDebug("Time used reading card: " + ((int)(readingTime/100000000))/10.0 + " seconds");
                DebugLog.logDebug("Time used parsing data: " + ((int)(parsingTime/100000000))/10.0 + " seconds");

                success.set(true);
                service.analyticsTracker.sendTiming("service_action", parsingTime / 1000000, "read_card", "time_parse");

            } catch(IOException ioe) {
                DebugLog.logDebug(AndroidUtils.stackTraceToString(ioe));
                service.analyticsTracker.sendEvent("service_action", "read_card", "IOException", 0L);
                try {
                    org.acra.ACRA.getErrorReporter().handleSilentException(ioe);
                } catch(Exception ex) {}

            } catch(SmartCardException sce) {
                DebugLog.logDebug(AndroidUtils.stackTraceToString(sce));
                service.analyticsTracker.sendEvent("service_action", "read_card", "SmartCardException", 0L);
                try {
                    org.acra.ACRA.getErrorReporter().handleSilentException(sce);
                } catch (Exception ex) {
                }

            } catch(Exception e) {
                DebugLog.logDebug(AndroidUtils.stackTraceToString(e));
                service.analyticsTracker.sendEvent("service_action", "read_card", "Exception", 0L);
                try {
                    org.acra.ACRA.getErrorReporter().handleSilentException(e);
                } catch (Exception ex) {
                }

            } finally {
                DebugLog.logVerbose("crs trace 1a");

                byte atr[] = null;
                // The ATR is read before disconnecting because the dump and UI steps below depend
                // on it; a failed disconnect is only logged.
                if(terminal != null) {
                    atr = terminal.getAtr();
                    try { terminal.disconnect(); } catch(Exception e) {
                        DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                    }
                }

                DebugLog.logVerbose("crs trace 2a");

                // On failure the card is dumped here when the try ended before its own dump. The
                // alert is suppressed when the thread is interrupted or no terminal was connected.
                if (!success.get() && !noTerminal && !Thread.currentThread().isInterrupted()) {
                    // Covers failures between initCard and the dump in the try, so detailed.txt
                    // still gets the card data that was read; a failing dump here is logged and
                    // the alert still shows.
                    if (card != null && detailedSw.getBuffer().length() == 0) {
                        try { card.dump(new PrintWriter(detailedSw)); } catch(Exception e) {
                            DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                        }
                    }

                    AndroidUtils.showTitledMessage(MainActivity.getInstance(), service.getString(R.string.alert_reading_card_failed), "Card tear");
                }

                DebugLog.logVerbose("crs trace 3a");

                // Without an ATR no files, UI update or notification happen for the pass, which is
                // the case when connecting returned no terminal.
                if (atr != null) {
                    atrSw.write(ByteUtil.toHexString(atr) + "\n");

                    // A null result means no match, and the "Possible match" section is then
                    // omitted.
                    List<String> names = AidMatcher.findMatches(atr);
                    if (names != null) {
                        atrSw.write("Possible match:\n");
                        for (String name : names) {
                            atrSw.write(name + "\n");
                        }
                    }

                    DebugLog.logVerbose("crs trace 4a");

                    Date date = new Date();
                    // The directory is named from the formatted date, an underscore and the read
                    // counter, inside the app-private "dumps" directory, and it is created if
                    // missing.
                    String dirName = service.fileDateFormat.format(date) + "_" + service.counter.get();
                    File dumpsDir = service.getDir("dumps", Context.MODE_PRIVATE);
                    File dumpDir = new File(dumpsDir, dirName);
                    if (!dumpDir.exists()) {
                        dumpDir.mkdirs();
                    }

                    PrintWriter pw = null;

                    DebugLog.logVerbose("crs trace 5a");

                    try {
                        // info.txt holds three lines: the log-formatted time, the ATR in hex and
                        // the success flag. Each of the four files has its own try, so one failing
                        // write does not stop the others, and pw is closed in each finally before
                        // reuse.
                        pw = new PrintWriter(new FileOutputStream(new File(dumpDir, "info.txt")));
                        pw.println(service.logDateFormat.format(date));
                        pw.println(terminal != null ? ByteUtil.toHexString(terminal.getAtr()) : "");
                        pw.println(success.get());
                        pw.flush();
                    } catch (IOException e) {
                        DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                    } finally {
                        if (pw != null) pw.close();
                    }

                    DebugLog.logVerbose("crs trace 6a");

                    try {
                        // brief.txt repeats the three summaries shown on the brief page, each
                        // separated by a blank line.
                        pw = new PrintWriter(new FileOutputStream(new File(dumpDir, "brief.txt")));
                        pw.println(atrSw.toString());
                        pw.println();
                        pw.println(emvSw.toString());
                        pw.println();
                        pw.println(otherSw.toString());
                        pw.flush();
                    } catch (IOException e) {
                        DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                    } finally {
                        if (pw != null) pw.close();
                    }

                    DebugLog.logVerbose("crs trace 7a");

                    try {
                        // Holds whatever dump reached detailedSw, from the try or from the failure
                        // path above; it is empty if neither ran.
                        pw = new PrintWriter(new FileOutputStream(new File(dumpDir, "detailed.txt")));
                        pw.println(detailedSw.toString());
                        pw.flush();
                    } catch (IOException e) {
                        DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                    } finally {
                        if (pw != null) pw.close();
                    }

                    DebugLog.logVerbose("crs trace 8a");

                    try {
                        // The log file takes the activity's accumulated log text, or an empty line
                        // when no activity exists.
                        pw = new PrintWriter(new FileOutputStream(new File(dumpDir, "log.txt")));
                        pw.println(MainActivity.getInstance() != null ? MainActivity.getInstance().getLogText() : "");
                        pw.flush();
                    } catch (IOException e) {
                        DebugLog.logVerbose(AndroidUtils.stackTraceToString(e));
                    } finally {
                        if (pw != null) pw.close();
                    }

                    DebugLog.logVerbose("crs trace 9a");

                    // The progress dialog is dismissed last, after the views are filled, and the
                    // page switch to brief depends on the "switch_to_brief" preference.
                    if (MainActivity.getInstance() != null) {
                        service.activity = MainActivity.getInstance();
                        service.activity.clearDetailedView();
                        service.activity.printLine(detailedSw.toString());
                        service.activity.showCardInfo(atrSw.toString(), emvSw.toString(), otherSw.toString());
                        if (service.preferences.getBoolean("switch_to_brief", true)) {
                            service.activity.showBriefPage();
                        }
                        service.activity.updateShareIntent();
                        service.activity.dismissProgressDialog();
                    }

                    DebugLog.logVerbose("crs trace 10a");

                    // The earlier card notification is cancelled before posting the dump
                    // notification. On success the card's ATR is shown, and success implies card
                    // is set; on failure the terminal's ATR is used.
                    if (terminalConnected.get() && service.preferences.getBoolean("enable_notifications", true)) {
                        service.notificationManager.cancel(service.notificationId);
                        if (success.get()) {
                            service.showDumpNotification("Card Read #" + service.counter.get(), "" + ByteUtil.formatForDisplay(card.getAtr().getBytes()), dirName);
                        } else {
                            service.showDumpNotification("Failed to read card", "" + ByteUtil.formatForDisplay(terminal.getAtr()), dirName);
                        }
                    }
                }

                // Releases this pass's looping reading sound, or does nothing when none was
                // created.
                if (mp != null) {
                    mp.release();
                }

                DebugLog.logVerbose("crs trace 11a");

                final AudioManager aManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                // The result sound needs a connected terminal: beep3 on success, error otherwise.
                // Its listener frees it on completion, so the next pass only drops the reference.
                if (service.preferences.getBoolean("play_sound", true) &&
                        aManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                        terminalConnected.get()) {
                    mp = MediaPlayer.create(service.getApplicationContext(), success.get() ? R.raw.beep3 : R.raw.error);

                    DebugLog.logVerbose("crs trace 11b mp=" + mp);

                    if (mp != null) {
                        mp.setOnCompletionListener(new ReleasePlayerListener(this));
                        mp.start();
                        DebugLog.logVerbose("crs trace 11c");
                    } else {
                        DebugLog.logVerbose(getClass().getCanonicalName() + " - Failed to create MediaPlayer");
                    }
                }
            }

            // Runs after the try and finally completes normally or through a caught exception;
            // break and continue inside the try skip it, so those passes send no "finally_end"
            // event.
            service.analyticsTracker.sendEvent("service_action", "read_card", "finally_end", 0L);
            DebugLog.logVerbose("crs trace 12a");

        } //end while
    } //end run()
}
