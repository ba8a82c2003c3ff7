/*
 * Follows the CommandsTest pattern for the bank and datastore commands. Each test sets options,
 * executes the command synchronously through an AsciiCommander attached to a StandInTransport,
 * then checks the command line written and the parsed reply. Most replies carry a BS line with
 * bank and slot numbers, which is read into getBankSlot. Any exception a responder throws while
 * parsing is collected by the error delegate and fails the test once it ends.
 */
package com.uk.tsl.rfid.asciiprotocol.commands.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.StandInTransport;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankHeader;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.BankTransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.storm.DatastoreData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Each bank and datastore command run synchronously through the commander against a reader that
 * answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class StormCommandsTest {
    private final StandInTransport reader = new StandInTransport();
    private final List<Exception> failures = new ArrayList<>();
    private AsciiCommander commander;

    @Before
    public void connect() {
        commander = new AsciiCommander(RuntimeEnvironment.getApplication(), null);
        commander.setResponderChainErrorDelegate((responder, line, e) -> failures.add(e));
        reader.attachTo(commander);
    }

    @After
    public void noResponderFailed() {
        assertEquals(new ArrayList<Exception>(), failures);
    }

    private String sent() {
        return reader.received.get(reader.received.size() - 1);
    }

    @Test
    public void accessSendsPasswordAndBulkIndexAndReadsTheBankSlot() {
        // BS fields are named: B is the bank and S is the slot.
        reader.answer(".ac", "BS: B=2, S=5");
        AccessCommand command = AccessCommand.synchronousCommand();
        command.setPassword("0000ABCD");
        command.setBulkEncodeIndex(3);

        commander.executeCommand(command);

        // Password, then bulk-encode index, each written as a prefixed switch.
        assertEquals(".ac-ap0000ABCD-be3", sent());
        assertEquals(2, command.getBankSlot().getBank());
        assertEquals(5, command.getBankSlot().getSlot());
    }

    @Test
    public void authenticateSendsItsSettingsAndReadsTheBankSlot() {
        reader.answer(".au", "BS: B=1, S=7");
        AuthenticateCommand command = AuthenticateCommand.synchronousCommand();
        command.setChallengeMessage("00FF");
        command.setChallengeLength(16);
        command.setSendResponse(TriState.YES);
        command.setCSI(1);

        commander.executeCommand(command);

        // Challenge message, challenge length, send response on and CSI each add one switch, in
        // that order.
        assertEquals(".au-cm00FF-cl16-sron-cs1", sent());
        assertTrue(command.isSuccessful());
        assertEquals(7, command.getBankSlot().getSlot());
    }

    @Test
    public void bankRunDeliversHeaderTransponderAndSummary() {
        // Header first, then a transponder, then the summary, each on its own line.
        reader.answer(".ba", "BH: B=1, A=1, R=2, P=25", "TR: 0 | EP: 3000ABCD | RI: -52", "SU: T=1, R=3, D=120, S=0, P=8");
        BankCommand command = BankCommand.synchronousCommand();
        command.setBankNumber(1);
        command.setExecute(TriState.YES);
        List<BankTransponderData> transponders = new ArrayList<>();
        List<BankHeader> headers = new ArrayList<>();
        command.setTransponderReceivedDelegate(transponders::add);
        command.setBankHeaderReceivedDelegate(headers::add);

        commander.executeCommand(command);

        assertEquals(".ba-bn1-go", sent());
        // P=25 on the header line gives the power.
        assertEquals(25, headers.get(0).getPower());
        assertEquals(1, transponders.size());
        assertEquals("3000ABCD", transponders.get(0).getEpc());
        assertEquals(Integer.valueOf(-52), transponders.get(0).getRssi());
        // The transponder carries the header that came before it in the same reply.
        assertEquals(headers.get(0), transponders.get(0).getBankHeader());
        // T=1 in the summary gives the tag count.
        assertEquals(1, command.getBankSummary().getTags());
    }

    @Test
    public void groupSendsItsCommandsTogetherAndCollectsTheirErrors() {
        // The second answer is keyed on .pa-x, the line of the command with reset set, and it ends
        // with an ER.
        reader.answer(".pa", "BS: B=1, S=2").answer(".pa-x", "BS: B=1, S=3", "ER: 005");
        BankConfigurationGroup group = BankConfigurationGroup.synchronousCommand();
        PACommand reset = new PACommand();
        reset.setResetParameters(TriState.YES);
        // append returns true for each command the group accepts.
        assertTrue(group.append(new PACommand()));
        assertTrue(group.append(reset));
        // Before execution the errors are null, not an empty list.
        assertNull(group.getGroupErrors());

        commander.executeCommand(group);

        // Members go out in append order: the plain .pa, then .pa-x.
        assertEquals(".pa", reader.received.get(reader.received.size() - 2));
        assertEquals(".pa-x", sent());
        // An ER from one member does not fail the group; it is recorded in the group errors
        // instead.
        assertTrue(group.isSuccessful());
        assertEquals(1, group.getGroupErrors().size());
        BankConfigurationGroup.Error error = group.getGroupErrors().get(0);
        assertEquals(".pa-x", error.getCommand());
        assertEquals("005", error.getCode());
        // The error keeps the slot from the BS line that came before the ER in the same reply,
        // S=3.
        assertEquals(3, error.getBankSlot().getSlot());
        // Each reply line is in the response once
        assertEquals(6, group.getResponse().size());
    }

    @Test
    public void datastoreReadsCountSizeRecordsAndSummary() {
        reader.answer(".ds", "IC: 2", "SZ: 1000", "DS: | EP: 3000ABCD | SB: 4A (C)", "SD: T=2, U=0, C=1, F=1");
        DatastoreCommand command = DatastoreCommand.synchronousCommand();
        command.setShowAvailableSize(TriState.YES);
        List<DatastoreData> records = new ArrayList<>();
        command.setDatastoreDataReceivedDelegate(records::add);

        commander.executeCommand(command);

        assertEquals(".ds-sz", sent());
        // IC gives the item count and SZ the size.
        assertEquals(2, command.getItemCount());
        assertEquals(1000, command.getSize());
        assertEquals("3000ABCD", records.get(0).getIdentifier());
        // SD fields: T is the total and F the number failed.
        assertEquals(2, command.getSummary().getTotal());
        assertEquals(1, command.getSummary().getFailed());
    }

    @Test
    public void paReadsTheBankSlot() {
        reader.answer(".pa", "BS: B=4, S=1");
        PACommand command = PACommand.synchronousCommand();

        commander.executeCommand(command);

        assertEquals(".pa", sent());
        assertEquals(4, command.getBankSlot().getBank());
    }
}
