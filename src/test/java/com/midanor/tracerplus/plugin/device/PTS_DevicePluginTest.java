/*
 * Exercises the plug-in's actions through DevicePluginStartTest.Host. Each test seeds three tags
 * and a QR barcode, builds a fresh host, and calls actions with the argument lists the web layer
 * sends. It then checks either the direct reply or the events collected on the initialize channel.
 * Helpers wrap the arguments in a JSONArray, build the initialize settings, enable RFID with fixed
 * values, filter events by type and parse tag-access replies as JSON. One test calls PTS_Device
 * directly to check the EPC filter.
 */
package com.midanor.tracerplus.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.ubx.usdk.util.SoundTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plug-in's jobs, called as the web layer calls them, against the handset stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PTS_DevicePluginTest {

    /**
     * EPC1 and EPC2 share the prefix E2801170 and differ only in the last digit. EPC3 starts with
     * 3008, so the filter e2801170 passes the first two only.
     */
    static final String EPC1 = "E2801170000000000000AAA1";
    static final String EPC2 = "E2801170000000000000AAA2";
    static final String EPC3 = "300833B2DDD9014000000003";

    DevicePluginStartTest.Host host;

    @Before
    public void setUp() throws Exception {
        // EPC1 carries user memory, EPC2 an access password, and EPC3 only a TID. The lenient
        // org.json parser accepts the unquoted keys and single quotes.
        RFIDWithUHFUART.getInstance().setTagsInField(new JSONArray("["
                + "{epc:'" + EPC1 + "', tid:'E2801170200014A3', user:'11112222', rssi:-45},"
                + "{epc:'" + EPC2 + "', tid:'E2801170200014A4', password:'1234ABCD', rssi:-60},"
                + "{epc:'" + EPC3 + "', tid:'E2003412', rssi:-70}]"));
        BarcodeDecoder.setBarcodeInView("QR_CODE", "PTS-42");
        // print is false, so nothing is printed; tests inspect host.events and the replies
        // instead.
        host = new DevicePluginStartTest.Host(false);
    }

    PluginResult exec(String action, Object... args) throws Exception {
        // Each vararg becomes one array element; for example, exec("readTag", EPC1, 1, -1, -1, "")
        // sends five arguments.
        return host.exec(action, new JSONArray(Arrays.asList(args)));
    }

    PluginResult initialize(boolean enabled, String... epcFilter) throws Exception {
        // Only the Chainway entry with its enabled flag is sent. The second argument is the EPC
        // prefix list, empty when none is given.
        JSONObject settings = new JSONObject().put("Chainway", new JSONObject().put("enabled", enabled));
        return exec("initialize", settings, new JSONArray(Arrays.asList(epcFilter)));
    }

    /** Enables RFID: trigger-release (0) or tag-read (1) stop, session 1, power 30. */
    void enableRfid(int scanStop, boolean scanAllBanks) throws Exception {
        // The two leading 5000 values are the same for every test using this helper. scanAllBanks
        // true makes inventory events carry usermembank, as the trigger test checks.
        exec("enableRfid", 5000, 5000, 30, scanStop, 1, scanAllBanks);
    }

    List<JSONObject> events(String type) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // The synchronised list is copied before iterating, so events arriving from other threads
        // cannot disturb the loop.
        for (JSONObject event : new ArrayList<JSONObject>(host.events)) {
            if (event.getString("event").equals(type)) {
                list.add(event);
            }
        }
        return list;
    }

    JSONObject tagAccess(String action, Object... args) throws Exception {
        // Tag-access actions answer with a JSON object as their message text.
        return new JSONObject(exec(action, args).getMessage());
    }

    @Test
    public void initializeOpensTheEventChannelAndShutdownClosesTheScanner() throws Exception {
        PluginResult reply = initialize(true);
        // NO_RESULT with keepCallback set leaves the initialize callback open as the event
        // channel.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), reply.getStatus());
        assertTrue(reply.getKeepCallback());
        exec("enableBarcodeScanner");
        exec("scan");
        // One scan with the scanner enabled yields exactly one event.
        assertEquals(1, host.events.size());

        assertEquals(PluginResult.Status.OK.ordinal(), exec("shutdown").getStatus());
        // Cleared so that any event after shutdown would show up; none comes because shutdown
        // closed the scanner.
        host.events.clear();
        exec("scan");
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void readerStaysOffUnlessTheSettingsEnableIt() throws Exception {
        // With the enabled flag false, neither enabling RFID nor pressing key code 293 produces
        // events.
        initialize(false);
        enableRfid(0, false);
        exec("hardwareKeyDown", 293);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void scanSendsTheDecodedBarcodeUntilTheScannerIsDisabled() throws Exception {
        initialize(true);
        // Boolean replies arrive as the strings "true" and "false".
        assertEquals("true", exec("enableBarcodeScanner").getMessage());
        assertEquals("true", exec("isBarcodeScannerEnabled").getMessage());
        exec("scan");
        // With nothing in view, the second scan adds no event, so one barcode is expected below.
        BarcodeDecoder.setBarcodeInView(null, null);
        exec("scan");

        List<JSONObject> barcodes = events("barcode");
        assertEquals(1, barcodes.size());
        assertEquals("QR_CODE", barcodes.get(0).getString("barcodetype"));
        assertEquals("PTS-42", barcodes.get(0).getString("data"));
        assertEquals("CHAINWAY", barcodes.get(0).getString("devicetype"));

        assertEquals("true", exec("disableBarcodeScanner").getMessage());
        assertEquals("false", exec("isBarcodeScannerEnabled").getMessage());
        // A new barcode in view while the scanner is disabled still adds no event, so the count
        // stays at 1.
        BarcodeDecoder.setBarcodeInView("QR_CODE", "PTS-43");
        exec("scan");
        assertEquals(1, events("barcode").size());
    }

    @Test
    public void triggerInventoriesTheTagsThatPassTheEpcFilter() throws Exception {
        // The lower-case filter still passes EPC1 and EPC2, so prefix matching ignores case; EPC3
        // is dropped.
        initialize(true, "e2801170");
        enableRfid(0, true);
        exec("hardwareKeyDown", 293);
        exec("hardwareKeyUp", 0);

        // Releasing the trigger must have stopped the inventory.
        assertFalse(RFIDWithUHFUART.getInstance().isInventorying());
        // The first event is the press and the last is the release, with the tag events between
        // them.
        JSONObject press = host.events.get(0);
        assertEquals("triggerpress", press.getString("event"));
        assertEquals("CHAINWAY", press.getString("devicetype"));
        assertEquals(3, press.getInt("datacollectormode"));
        JSONObject release = host.events.get(host.events.size() - 1);
        assertEquals("triggerrelease", release.getString("event"));
        assertEquals("CHAINWAY", release.getString("devicetype"));

        List<JSONObject> tags = events("rfid");
        assertEquals(2, tags.size());
        assertEquals(EPC1, tags.get(0).getString("data"));
        // With all banks read, user memory arrives as 128 hex characters that begin with the
        // seeded 11112222.
        assertEquals(128, tags.get(0).getString("usermembank").length());
        assertTrue(tags.get(0).getString("usermembank").startsWith("11112222"));
        // A delta of 0 compares the RSSI exactly.
        assertEquals(-45.0, tags.get(0).getDouble("rssi"), 0);
        assertEquals(EPC2, tags.get(1).getString("data"));
        assertEquals("CHAINWAY", tags.get(1).getString("devicetype"));
    }

    @Test
    public void tagReadStopReportsOneTag() throws Exception {
        initialize(true);
        enableRfid(1, false);
        // There is no key-up: with tag-read stop, the first tag ends the inventory by itself, as
        // isInventorying confirms below.
        exec("hardwareKeyDown", 293);

        List<JSONObject> tags = events("rfid");
        assertEquals(1, tags.size());
        assertEquals(EPC1, tags.get(0).getString("data"));
        // scanAllBanks was false, so no user bank is attached.
        assertFalse(tags.get(0).has("usermembank"));
        assertFalse(RFIDWithUHFUART.getInstance().isInventorying());
    }

    @Test
    public void tagMaskTurnsTheTriggerIntoALocateUntilItIsCleared() throws Exception {
        initialize(true);
        enableRfid(0, false);
        // Read before the locate, because the SoundTool instance may already have counted beeps.
        int beeps = SoundTool.getInstance(host.activity).getBeepCount();
        // Masking EPC2 turns the trigger into a locate of that tag instead of an inventory.
        exec("setTagMask", EPC2);
        exec("hardwareKeyDown", 293);
        exec("hardwareKeyUp", 0);

        List<JSONObject> located = events("rfid");
        assertFalse(located.isEmpty());
        assertEquals(EPC2, located.get(0).getString("data"));
        // A located tag reports rssi 50, not its seeded -60.
        assertEquals(50, located.get(0).getInt("rssi"));
        assertEquals("CHAINWAY", located.get(0).getString("devicetype"));
        // At least one beep for each located event.
        assertTrue(SoundTool.getInstance(host.activity).getBeepCount() - beeps >= located.size());
        assertEquals(1, events("triggerrelease").size());

        host.events.clear();
        // An empty mask clears the locate, and with no EPC filter given the trigger again
        // inventories all three tags.
        exec("setTagMask", "");
        exec("hardwareKeyDown", 293);
        exec("hardwareKeyUp", 0);
        assertEquals(3, events("rfid").size());
    }

    @Test
    public void clearingTheTagMaskEndsTheLocateWorkerOfEachMaskSet() throws Exception {
        initialize(true);
        // Setting two masks in a row may start a worker for each; clearing the mask must end all
        // of them.
        exec("setTagMask", EPC1);
        exec("setTagMask", EPC2);
        exec("setTagMask", "");
        // Walks every live thread and waits up to 5 seconds for each one whose name starts with
        // PTS_GeigerThread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("PTS_GeigerThread")) {
                thread.join(5000);
                // The thread name serves as the failure message.
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void readWriteAndLockATag() throws Exception {
        initialize(true);
        // Power 12 applies to the following read, as getPower confirms.
        exec("setRadioPower", 12);

        // readTag takes the EPC, bank, start, length and password; -1 for start and length selects
        // the bank's defaults.
        JSONObject read = tagAccess("readTag", EPC1, 1, -1, -1, "");
        assertTrue(read.getBoolean("success"));
        assertEquals(EPC1, read.getString("data"));
        assertEquals(12, RFIDWithUHFUART.getInstance().getPower());

        // writeTag takes the EPC, the hex data, then bank, start, length and password. Rewriting
        // bank 1 changes the EPC, so the next read must address the new value.
        JSONObject write = tagAccess("writeTag", EPC1, "E2801170000000000000BBB1", 1, -1, -1, "");
        assertTrue(write.getBoolean("success"));
        assertEquals("Tag write successful", write.getString("message"));
        assertEquals("E2801170000000000000BBB1", tagAccess("readTag", "E2801170000000000000BBB1", 1, -1, -1, "").getString("data"));

        // Writing CAFE at word 1 of bank 3 and then reading two words from word 0 gives 0000CAFE,
        // so word 0 stayed zero.
        assertTrue(tagAccess("writeTag", EPC2, "CAFE", 3, 1, 1, "1234ABCD").getBoolean("success"));
        assertEquals("0000CAFE", tagAccess("readTag", EPC2, 3, 0, 2, "1234ABCD").getString("data"));
        // Writes to bank 2 are refused with their own message.
        assertEquals("Invalid memory bank for write operation.", tagAccess("writeTag", EPC2, "CAFE", 2, 0, 1, "1234ABCD").getString("message"));

        // lockTag takes the EPC, the lock field, the lock type and the password; after this lock
        // the write fails with code 4.
        assertTrue(tagAccess("lockTag", EPC2, 4, 3, "1234ABCD").getBoolean("success"));
        write = tagAccess("writeTag", EPC2, "BEEF", 3, 0, 1, "1234ABCD");
        assertFalse(write.getBoolean("success"));
        assertEquals("Tag write failed: 4", write.getString("message"));
    }

    @Test
    public void tagAccessFailsForNoMatchingTagOrAWrongPassword() throws Exception {
        initialize(true);

        // Bank 3 of EPC2 has no user memory seeded, so the read fails with code 2 and empty data.
        JSONObject read = tagAccess("readTag", EPC2, 3, -1, -1, "");
        assertFalse(read.getBoolean("success"));
        assertEquals("", read.getString("data"));
        assertEquals("Failed reading tag memory bank: 2", read.getString("message"));
        // An EPC with no tag in the field fails the write with code 1.
        assertEquals("Tag write failed: 1", tagAccess("writeTag", "E2801170FFFFFFFFFFFFFFFF", "CAFE", 3, 0, 1, "").getString("message"));
        // A lock using 00000000 on a tag whose password is 1234ABCD fails.
        assertFalse(tagAccess("lockTag", EPC2, 2, 2, "00000000").getBoolean("success"));
    }

    @Test
    public void readDefaultsToEachBanksStartAndLength() throws Exception {
        initialize(true);

        // Read with defaults, the whole user bank of EPC1 is 128 hex characters.
        assertEquals(128, tagAccess("readTag", EPC1, 3, -1, -1, "").getString("data").length());
        // Bank 0 defaults give 16 hex characters: the zero kill password followed by the access
        // password.
        assertEquals("000000001234ABCD", tagAccess("readTag", EPC2, 0, -1, -1, "1234ABCD").getString("data"));
        assertEquals(EPC2, tagAccess("readTag", EPC2, 1, -1, -1, "1234ABCD").getString("data"));
        // The bank 2 default read gives the first 8 hex characters of the TID.
        assertEquals("E2801170", tagAccess("readTag", EPC1, 2, -1, -1, "").getString("data"));
        // Start 0 with length 2 reads two 16-bit words, which is 8 hex characters.
        assertEquals("11112222", tagAccess("readTag", EPC1, 3, 0, 2, "").getString("data"));
    }

    @Test
    public void radioPowerIsClampedAndCollectorsAreSwitched() throws Exception {
        initialize(true);
        RFIDWithUHFUART reader = RFIDWithUHFUART.getInstance();
        // Pairs of requested and applied power: 4 rises to 5, 31 falls to 30, and values from 5 to
        // 30 pass unchanged.
        int[][] clamps = {{4, 5}, {5, 5}, {17, 17}, {30, 30}, {31, 30}};
        for (int[] clamp : clamps) {
            exec("setRadioPower", clamp[0]);
            assertEquals(clamp[1], reader.getPower());
        }
        // The power argument of enableRfid is clamped the same way, so 40 becomes 30.
        exec("enableRfid", 5000, 5000, 40, 0, 0, false);
        assertEquals(30, reader.getPower());

        // Collector 1 starts enabled and collector 0 disabled; each one toggles independently.
        assertEquals("true", exec("isCollectorEnabled", 1).getMessage());
        assertEquals("true", exec("disableCollector", 1).getMessage());
        assertEquals("false", exec("isCollectorEnabled", 1).getMessage());
        exec("enableCollector", 1);
        assertEquals("true", exec("isCollectorEnabled", 1).getMessage());
        assertEquals("false", exec("isCollectorEnabled", 0).getMessage());
        exec("enableCollector", 0);
        assertEquals("true", exec("isCollectorEnabled", 0).getMessage());
        exec("disableCollector", 0);
        assertEquals("false", exec("isCollectorEnabled", 0).getMessage());
    }

    @Test
    public void epcFilterPassesTagsStartingWithAnEntry() {
        // Built with null, since the filter checks need no host.
        PTS_Device device = new PTS_Device(null);
        // With no list set, any EPC passes.
        assertTrue(device.checkRfidEpcFilterList("E280"));
        device.setRfidEpcFilterList(Arrays.asList("e280", "3008"));
        assertTrue(device.checkRfidEpcFilterList("E2801170"));
        assertTrue(device.checkRfidEpcFilterList("300833B2"));
        assertFalse(device.checkRfidEpcFilterList("E20034"));
        // E2 is shorter than every entry, so it cannot start with any of them.
        assertFalse(device.checkRfidEpcFilterList("E2"));
        // Once a list is set, a null EPC never passes.
        assertFalse(device.checkRfidEpcFilterList(null));
    }

    @Test
    public void unknownActionIsRejected() throws Exception {
        initialize(true);
        // An unknown action gets an INVALID_ACTION reply rather than no reply at all.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("nope").getStatus());
    }
}
