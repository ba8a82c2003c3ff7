/*
 * Checks AsciiCommander against a StandInTransport that is attached to the commander in the setup.
 * The transport records each line the commander writes in its received list, answers a command
 * line with preset reply lines, or publishes lines nobody asked for. The tests cover the
 * device-property reads done on connecting, state-change broadcasts and observer events, aborting
 * and timing out synchronous commands, delivery through the responder chain, and how reply lines
 * are split and ended. JUnit builds a new instance for each test, so each test starts from a fresh
 * commander and transport.
 */
package com.uk.tsl.rfid.asciiprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.AbortCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FindTagCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.MountCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.storm.BankCommand;
import com.uk.tsl.rfid.asciiprotocol.device.StandInTransport;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiCommandResponderBase;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.HfLfTransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.HfLfTransponderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankTransponderData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The commander's own jobs and the reply rules, against a reader that answers each command
 */
@RunWith(RobolectricTestRunner.class)
public class AsciiCommanderTest {
    /**
     * Holds every line the commander writes, in order, in received; answer and publish supply the
     * lines it sends back.
     */
    private final StandInTransport reader = new StandInTransport();
    /**
     * Reasons carried by STATE_CHANGED_NOTIFICATION broadcasts, compared with announced to show
     * that both channels report the same sequence.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Object> announced = new ArrayList<>();
    private AsciiCommander commander;

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is registered before the commander exists and before the reader attaches,
        // so even the first state change is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getStringExtra(AsciiCommander.REASON_KEY));
            }
        }, new IntentFilter(AsciiCommander.STATE_CHANGED_NOTIFICATION));
        commander = new AsciiCommander(context, new Handler(Looper.getMainLooper()));
        commander.stateChangedEvent().addObserver((observable, data) -> announced.add(data));
        // Attaching connects the reader, so by the time a test body runs, the commander has
        // already sent its connect-time commands.
        reader.attachTo(commander);
    }

    @Test
    public void connectingReadsDevicePropertiesAndAnnouncesStateChanges() {
        // On connecting, the commander sends these four lines in this order; the values asserted
        // below come from the replies to .vr, .rg-p and .lp.
        assertEquals(Arrays.asList(".ab", ".vr", ".rg-p", ".lp"), reader.received);
        assertTrue(commander.isConnected());
        DeviceProperties properties = commander.getDeviceProperties();
        assertEquals("3166", properties.getModel());
        assertEquals("eu", properties.getRegion());
        assertEquals(10, properties.getMinimumCarrierPower());
        assertEquals(29, properties.getMaximumCarrierPower());
        assertEquals(2, properties.getLinkProfile());
        assertEquals("4.2.0", properties.getInformationCommand().getFirmwareVersion());

        reader.disconnect();
        // Broadcasts and handler work go through the main looper, so it is idled before the lists
        // are compared.
        shadowOf(Looper.getMainLooper()).idle();

        // Three reasons in order: arrival, then connection, then disconnection.
        List<String> expected = Arrays.asList("Device arrived", "Device connected", "Device disconnected");
        assertEquals(expected, broadcasts);
        assertEquals(expected, announced);
        assertFalse(commander.isConnected());
    }

    @Test
    public void aSerialWithoutADashStillGivesDeviceProperties() {
        // The answers chain. An ER reply to .rg leaves region and power at their defaults, while a
        // serial with no dash is taken whole as the model: 1128AB.
        reader.answer(".vr", "SN: 1128AB", "FW: 4.2.0").answer(".rg", "ER: 005");
        commander.updateDeviceProperties();
        DeviceProperties properties = commander.getDeviceProperties();
        assertEquals("1128AB", properties.getModel());
        assertEquals("??", properties.getRegion());
        // The fallback minimum is 4, not the 10 that the connect-time .rg reply gave.
        assertEquals(4, properties.getMinimumCarrierPower());

        // A serial too short to name a reader gives the defaults
        reader.answer(".vr", "SN: AB").answer(".rg", "RG: eu", "PN: 10", "PX: 29");
        commander.updateDeviceProperties();
        assertEquals("??", commander.getDeviceProperties().getRegion());
        // Even with RG, PN and PX in the .rg reply, the short serial leaves maximum power at 30
        // rather than the reported 29.
        assertEquals(30, commander.getDeviceProperties().getMaximumCarrierPower());
    }

    @Test
    public void abortEndsAWaitingSynchronousCommand() throws Exception {
        FindTagCommand silent = FindTagCommand.synchronousCommand();
        // A 30 s wait, far beyond the 10 s bound asserted below, so only the abort can end it
        // early.
        silent.setMaxSynchronousWaitTime(30);
        Thread aborter = new Thread(() -> {
            // The command line is written just before the commander starts waiting
            while (!reader.received.contains(".ft")) {
                Thread.yield();
            }
            // Called from another thread while executeCommand blocks the test thread.
            commander.abortSynchronousCommand();
        });
        aborter.start();
        long start = System.currentTimeMillis();

        commander.executeCommand(silent);

        assertTrue(System.currentTimeMillis() - start < 10000);
        // Joining makes sure the abort has run before the next command is sent.
        aborter.join();
        // After an abort the commander must still run new commands: the .ab line goes out and is
        // answered successfully.
        AbortCommand abort = AbortCommand.synchronousCommand();
        commander.executeCommand(abort);
        assertEquals(".ab", reader.received.get(reader.received.size() - 1));
        assertTrue(abort.isSuccessful());
    }

    @Test
    public void chainRespondersDeliverUnaskedTransponders() {
        BankCommand bank = new BankCommand();
        List<BankTransponderData> bankTransponders = new ArrayList<>();
        bank.setTransponderReceivedDelegate(bankTransponders::add);
        HfLfTransponderResponder hfLf = new HfLfTransponderResponder();
        List<HfLfTransponderData> hfLfTransponders = new ArrayList<>();
        hfLf.setTransponderReceivedHandler((transponder, more) -> hfLfTransponders.add(transponder));
        // The BankCommand is added as a responder but never executed, so it sees only unasked
        // lines.
        commander.addResponder(bank);
        // The HF/LF parser joins the chain through a responder that hands it each split line
        commander.addResponder(new AsciiCommandResponderBase() {
            @Override
            public String getCommandLine() {
                // A null command line marks a responder that sends nothing and only listens.
                return null;
            }

            @Override
            protected boolean processReceivedLine(String line, String tag, String value, boolean more) {
                // Only the tag and value reach the HF/LF parser, and its boolean is passed back to
                // the chain.
                return hfLf.processReceivedLine(tag, value);
            }
        });

        // Each publish is one unasked batch: the first starts with the bank's echo line, the
        // second holds HF/LF identifier and type lines.
        reader.publish("CS: .ba-go", "TR: 0 | EP: 3000ABCD | RI: -40", "OK:");
        reader.publish("ID: E004015012345678", "TT: ISO15693", "OK:");

        // Each parser picked up only its own batch, one transponder each.
        assertEquals(1, bankTransponders.size());
        assertEquals("3000ABCD", bankTransponders.get(0).getEpc());
        assertEquals(1, hfLfTransponders.size());
        assertEquals("E004015012345678", hfLfTransponders.get(0).getIdentifier());
        assertEquals("ISO15693", hfLfTransponders.get(0).getTagTypeDescription());
    }

    @Test
    public void everyLineButTheLastOfABatchHasMoreToFollow() {
        List<Boolean> more = new ArrayList<>();
        commander.addResponder(new AsciiCommandResponderBase() {
            @Override
            public String getCommandLine() {
                return null;
            }

            @Override
            protected boolean processReceivedLine(String line, String tag, String value, boolean moreAvailable) {
                // List.add always returns true, so this responder claims every line it sees.
                return more.add(moreAvailable);
            }
        });

        reader.publish("ME: one", "ME: two", "ME: three");

        // moreAvailable is false only on the last line of the batch.
        assertEquals(Arrays.asList(true, true, false), more);
    }

    @Test
    public void aResponderThatThrowsIsReportedToTheErrorDelegate() {
        BatteryStatusCommand battery = new BatteryStatusCommand();
        commander.addResponder(battery);
        List<Object> errors = new ArrayList<>();
        // The delegate receives the failing responder, the raw line and the exception; all three
        // are stored in that order.
        commander.setResponderChainErrorDelegate((responder, line, e) -> Collections.addAll(errors, responder, line, e));

        // A level without its '%' cannot be read
        reader.publish("CS: .bl", "BP: 85", "OK:");

        // Three entries means exactly one failure, thrown on the BP line.
        assertEquals(3, errors.size());
        assertSame(battery, errors.get(0));
        assertEquals("BP: 85", errors.get(1));
        assertTrue(errors.get(2) instanceof StringIndexOutOfBoundsException);
        // The exception does not stop the command: the closing OK: still marks it successful.
        assertTrue(battery.isSuccessful());
    }

    @Test
    public void replyLinesSplitAtTheirFirstColon() {
        // The trailing CR LF is stripped from the serial, the empty line is passed over, the
        // Bluetooth address keeps its colons because only the first colon splits tag from value,
        // and ME lines become messages.
        reader.answer(".vr", "SN: 3166-ab1234\r\n", "", "BA: 00:11:22:33:44:55", "ME: Bluetooth on", "OK");
        VersionInformationCommand version = VersionInformationCommand.synchronousCommand();

        commander.executeCommand(version);

        assertTrue(version.isSuccessful());
        assertEquals("3166-ab1234", version.getSerialNumber());
        assertEquals("00:11:22:33:44:55", version.getBluetoothAddress());
        assertEquals(Arrays.asList("Bluetooth on"), version.getMessages());
    }

    @Test
    public void anErReplyEndsTheCommandWithItsErrorCode() {
        reader.answer(".mt", "ER: 020");
        MountCommand mount = MountCommand.synchronousCommand();
        // NO sends the -d switch; CommandsTest shows YES sending -m.
        mount.setMountStorage(TriState.NO);

        commander.executeCommand(mount);

        assertEquals(".mt-d", reader.received.get(reader.received.size() - 1));
        // An ER line ends the command as failed, with the text after the colon as its code, and
        // the commander stays responsive because a reply did arrive.
        assertFalse(mount.isSuccessful());
        assertEquals("020", mount.getErrorCode());
        assertTrue(commander.isResponsive());
    }

    @Test
    public void aSilentReaderTimesTheCommandOut() {
        FindTagCommand silent = FindTagCommand.synchronousCommand();
        // With 0.2 s and no answer set for .ft, the wait runs out.
        silent.setMaxSynchronousWaitTime(0.2);

        commander.executeCommand(silent);

        assertFalse(silent.isResponseFinished());
        // A timeout marks the commander unresponsive; a later answered command, here the abort,
        // marks it responsive again.
        assertFalse(commander.isResponsive());
        commander.executeCommand(AbortCommand.synchronousCommand());
        assertTrue(commander.isResponsive());
    }
}
