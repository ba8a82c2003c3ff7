/*
 * Runs single command classes synchronously through an AsciiCommander attached to a
 * StandInTransport. For each one it checks the exact command line written, built from the options
 * set, and the values parsed from the set reply. The commander is made with a null handler and a
 * responder-chain error delegate that collects every exception. The After method fails the test if
 * any responder threw, so a parse failure that leaves the asserted values unchanged still shows
 * up. collect gathers the transponders together with their more-to-follow flags.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.StandInTransport;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BatterySaverMode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BlockPermalockMode;
import com.uk.tsl.rfid.asciiprotocol.enumerations.ChargeState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QuerySession;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.VolumeLevel;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each command run synchronously through the commander against a reader that answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final StandInTransport reader = new StandInTransport();
    private final List<Exception> failures = new ArrayList<>();
    private final List<TransponderData> transponders = new ArrayList<>();
    private final List<Boolean> moreFlags = new ArrayList<>();
    private AsciiCommander commander;

    @Before
    public void connect() {
        commander = new AsciiCommander(RuntimeEnvironment.getApplication(), null);
        commander.setResponderChainErrorDelegate((responder, line, e) -> failures.add(e));
        reader.attachTo(commander);
    }

    @After
    public void noResponderFailed() {
        // Comparing with an empty list prints any collected exceptions when it fails.
        assertEquals(new ArrayList<Exception>(), failures);
    }

    private String sent() {
        // The last line written, which is the most recent command line because the connect-time
        // lines are sent first.
        return reader.received.get(reader.received.size() - 1);
    }

    /**
     * Stores each transponder with its flag at matching positions in the two lists.
     */
    private void collect(TransponderData transponder, boolean more) {
        transponders.add(transponder);
        moreFlags.add(more);
    }

    @Test
    public void batteryStatusReadsLevelChargeAndBatteryData() {
        reader.answer(".bl", "BP: 85%", "CH: charging", "BH: cycles 12", "BS: due 2027");
        BatteryStatusCommand command = BatteryStatusCommand.synchronousCommand();
        command.setReadBatteryData(TriState.YES);
        command.setAsynchronousReportingEnabled(TriState.NO);

        commander.executeCommand(command);

        // Switches come out in a fixed order: -aoff from reporting NO comes before -bh from
        // reading battery data, though they were set the other way round.
        assertEquals(".bl-aoff-bh", sent());
        assertTrue(command.isSuccessful());
        assertEquals(85, command.getBatteryLevel());
        assertSame(ChargeState.CHARGING, command.getChargeStatus());
        // BH and BS values are kept as the text after the tag.
        assertEquals("cycles 12", command.getBatteryHealthData().toString());
        assertEquals("due 2027", command.getBatteryServiceData().toString());

        // A reply without BP leaves the level at "not received"
        reader.answer(".bl", "CH: charged");
        // Running the same command object again clears the last run's values, so a reply without
        // BP gives -1 rather than the earlier 85.
        commander.executeCommand(command);
        assertEquals(-1, command.getBatteryLevel());
        assertSame(ChargeState.CHARGED, command.getChargeStatus());
    }

    @Test
    public void blockPermalockSendsItsOptionsAndReportsEachTransponder() {
        reader.answer(".bp", "EP: 3000ABCD", "IX: 0A", "EP: 3000ABCE", "IX: 0B", "BS: B=1, S=2");
        BlockPermalockTransponderCommand command = BlockPermalockTransponderCommand.synchronousCommand();
        command.setIncludeIndex(TriState.YES);
        command.setAccessPassword("12345678");
        command.setQuerySession(QuerySession.SESSION_1);
        command.setMode(BlockPermalockMode.PERMALOCK);
        command.setOffset(10);
        command.setLength(3);
        command.setMask(new byte[] {(byte) 0xFF, 0x00});
        command.setTransponderReceivedDelegate(this::collect);

        commander.executeCommand(command);

        // Offset 10 becomes four hex digits, 000a, length 3 becomes two hex digits, 03, and the
        // mask bytes FF and 00 are written as FF00; -mp is PERMALOCK and -qss1 is session 1.
        assertEquals(".bp-ixon-ap12345678-qss1-mp-do000a-dl03-dmFF00", sent());
        assertTrue(command.isSuccessful());
        assertSame(BlockPermalockMode.PERMALOCK, command.getMode());
        assertEquals(2, transponders.size());
        assertEquals("3000ABCD", transponders.get(0).getEpc());
        // IX is hex, so 0B gives 11 for the second transponder.
        assertEquals(Integer.valueOf(11), transponders.get(1).getIndex());
        // The flag is false only on the last transponder of the reply.
        assertEquals(Arrays.asList(true, false), moreFlags);
        // The slot comes from S=2 on the BS line.
        assertEquals(2, command.getBankSlot().getSlot());
    }

    @Test
    public void findTagSendsMaskPowerAndOptionsAndReportsRssi() {
        reader.answer(".ft", "EP: 3000ABCD", "RI: -52", "EP: 3000ABCD", "RI: -48");
        FindTagCommand command = FindTagCommand.synchronousCommand();
        command.setOutputPower(25);
        command.setSelectBank(Databank.ELECTRONIC_PRODUCT_CODE);
        command.setSelectData("3000ABCD");
        command.setSelectLength(32);
        command.setSelectOffset(32);
        command.setHaltOnDuration(500);
        command.setIncludeTransponderRssi(TriState.YES);
        command.setVolumeLevel(VolumeLevel.HIGH);
        command.setTransponderReceivedDelegate(this::collect);

        commander.executeCommand(command);

        // Each setter adds one switch, in this order: power, select bank as epc, select data,
        // length, offset, halt duration, RSSI on, volume high.
        assertEquals(".ft-o25-sbepc-sd3000ABCD-sl32-so32-hd500-ron-lhi", sent());
        assertTrue(command.isSuccessful());
        assertEquals(2, transponders.size());
        // Each EP line and the RI line after it make one transponder.
        assertEquals(Integer.valueOf(-52), transponders.get(0).getRssi());
        assertEquals(Integer.valueOf(-48), transponders.get(1).getRssi());
    }

    @Test
    public void linkProfileReadsAndSetsTheProfile() {
        LinkProfileCommand command = LinkProfileCommand.synchronousCommand();
        commander.executeCommand(command);
        assertEquals(".lp", sent());
        assertEquals(2, command.getProfile());

        // The answer is keyed on the full line .lp-s4, so it applies only once the profile has
        // been set.
        reader.answer(".lp-s4", "LP: 4");
        command.setProfile(4);
        commander.executeCommand(command);
        assertEquals(".lp-s4", sent());
        assertEquals(4, command.getProfile());
    }

    @Test
    public void mountSendsTheMountSwitch() {
        reader.answer(".mt");
        MountCommand command = MountCommand.synchronousCommand();
        command.setMountStorage(TriState.YES);

        commander.executeCommand(command);

        assertEquals(".mt-m", sent());
        assertTrue(command.isSuccessful());
        // The response keeps every received line, including the echoed CS line and the closing
        // OK:.
        assertEquals(Arrays.asList("CS: .mt-m", "OK:"), command.getResponse());
    }

    @Test
    public void systemSendsSettingsAndReadsTheReportedOnes() {
        reader.answer(".sy", "CS: .sy-p-eb115200-bsbal-sv3");
        SystemCommand command = SystemCommand.synchronousCommand();
        command.setReadParameters(TriState.YES);
        command.setBatterySaverMode(BatterySaverMode.ECONOMISED);
        command.setSystemVolume(3);

        commander.executeCommand(command);

        // The line sent carries the settings given: ECONOMISED as -bseco and volume 3 as -sv3.
        assertEquals(".sy-p-bseco-sv3", sent());
        assertTrue(command.isSuccessful());
        // Getters report what the reply's CS line says, not what was set: the echo carries baud
        // 115200 and -bsbal, so the saver mode reads BALANCED although ECONOMISED was sent.
        assertEquals(115200, command.getEPopLoqBaudRate());
        assertSame(BatterySaverMode.BALANCED, command.getBatterySaverMode());
    }
}
