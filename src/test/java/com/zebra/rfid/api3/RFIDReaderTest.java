/*
 * Exercises RFIDReader's connect, reconnect, accept, disconnect, dispose and transport calls
 * against a simulated device. Before each test the static wrappers and detached-device list are
 * cleared and one device is registered with a password, regions and UTC support. Each test then
 * flips device fields such as the password, regionConfigured, responseTimeMs, online,
 * batchModeInProgress or dropsLinkOnCapabilityFetch to reach one path. It checks the thrown result
 * or message, the connection state, and wrapper counters such as disconnects and isOpen. After
 * each test resetHost restores the static flags, since they outlive a single test.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFIDReaderTest {
    private static final String HOST = "reader.local";
    private API3Wrapper.SimulatedReader device;

    @Before
    public void registerReader() {
        // The static wrapper state is cleared so counters such as disconnects and the open handles
        // start fresh in each test.
        API3Wrapper.reset();
        API3TransportWrapper.reset();
        IReaders.getInstance().detachedDevices.clear();
        device = API3Wrapper.addReader(HOST, 5084);
        device.password = "secret";
        device.regions.addAll(Arrays.asList("EU", "US"));
        device.utcClockSupported = true;
    }

    @After
    public void resetHost() {
        // The transport test sets charmanderDevice and another test raises the log level; both are
        // put back so they cannot leak into later tests.
        GenericUtil.charmanderDevice = false;
        RFIDReader.LOGGER.setLevel(Level.OFF);
    }

    private RFIDReader connected() throws Exception {
        // Port 0 and timeout 0 select the defaults, 5084 and 5000, as the first test asserts.
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        reader.setPassword("secret");
        reader.connect();
        return reader;
    }

    private static RFIDResults failure(ThrowingRunnable call) {
        // Fails unless the call throws OperationFailureException, and returns its result code for
        // direct comparison.
        return assertThrows(OperationFailureException.class, call::run).getResults();
    }

    /**
     * Lets method references whose methods throw checked exceptions, such as reader::connect, be
     * passed to failure.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    // construct and connect

    @Test
    public void connectWithDefaultPortAndTimeoutFetchesTheReadersCapabilities() throws Exception {
        RFIDReader reader = connected();

        assertEquals(5084, reader.getPort());
        assertEquals(5000, reader.getTimeout());
        assertTrue(reader.isConnected());
        assertTrue(reader.isCapabilitiesReceived());
        assertEquals(Arrays.asList("EU", "US"), reader.ReaderCapabilities.SupportedRegions.m_SupportedRegions);
        assertTrue(reader.Actions.TagAccess.m_IsUTCClockSupported);
        // The handle stored in TagAccess's operation sequence matches the connection handle that
        // API3Wrapper reports as open.
        assertEquals(1, reader.Actions.TagAccess.OperationSequence.m_hReaderHandle);
        assertTrue(API3Wrapper.isOpen(1));
    }

    @Test
    public void everyConstructorConnectsThroughConnectConnectModeOrCspConnect() throws Exception {
        RFIDReader plain = new RFIDReader();
        plain.setHostName(HOST);
        plain.setPort(5084);
        plain.setPassword("secret");
        // Even INVALID_MODE connects once host, port and password are set.
        plain.connect(ENUM_CONNECTION_MODE.INVALID_MODE);
        assertTrue(plain.isConnected());

        RFIDReader csp = new RFIDReader(HOST, "FX", "FX");
        // The constructor that takes names does not connect; only cspConnect does.
        assertFalse(csp.isConnected());
        csp.setPort(5084);
        csp.setPassword("secret");
        csp.cspConnect();
        assertTrue(csp.isConnected());
        assertTrue(csp.isCapabilitiesReceived());
        assertTrue(API3Wrapper.isOpen(0));

        for (RFIDReader reader : new RFIDReader[] {new RFIDReader(HOST, 5084, 3000, "FX", "FX"),
                new RFIDReader(HOST, 5084), new RFIDReader(HOST, 5084, "BLUETOOTH")}) {
            reader.setPassword("secret");
            reader.connect();
            assertTrue(reader.isConnected());
        }
        // The transport name given to the last constructor reaches API3Wrapper.
        assertEquals("BLUETOOTH", API3Wrapper.transport);
    }

    @Test
    public void connectToAnUnknownReaderFailsAfterOneRetryAndLeavesTheReaderIdle() {
        RFIDReader reader = new RFIDReader("other.local", 0, 0);

        // The unknown host surfaces as RFID_COMM_OPEN_ERROR, and the state returns to idle rather
        // than staying in connecting.
        assertEquals(RFIDResults.RFID_COMM_OPEN_ERROR, failure(reader::connect));
        assertEquals(RfidConnectionState.CONNECTION_IDLE, reader.Events.getRfidConnectionState());
        assertFalse(reader.isConnected());
    }

    @Test
    public void cspConnectFailureClosesTheTransportBeforeItsRetry() {
        // 4000 ms is longer than the 3000 ms timeout below, so cspConnect times out; one
        // disconnect shows the transport was closed once.
        device.responseTimeMs = 4000;
        RFIDReader reader = new RFIDReader(HOST, 5084, 3000, "FX", "FX");
        reader.setPassword("secret");

        assertEquals(RFIDResults.RFID_API_COMMAND_TIMEOUT, failure(reader::cspConnect));
        assertEquals(1, API3TransportWrapper.disconnects);
        assertEquals(RfidConnectionState.CONNECTION_IDLE, reader.Events.getRfidConnectionState());
    }

    @Test
    public void connectWarningsAreThrownWithTheReaderConnected() throws Exception {
        RFIDReader wrong = new RFIDReader(HOST, 0, 0);
        wrong.setPassword("guess");
        assertEquals(RFIDResults.RFID_CONNECTION_PASSWORD_ERROR, failure(wrong::connect));
        // Password and region errors are thrown after the link is open, so callers still have to
        // disconnect. The password case stops before capabilities are fetched, while the region
        // case fetches them first.
        assertTrue(wrong.isConnected());
        assertFalse(wrong.isCapabilitiesReceived());

        device.regionConfigured = false;
        RFIDReader noRegion = new RFIDReader(HOST, 0, 0);
        noRegion.setPassword("secret");
        assertEquals(RFIDResults.RFID_READER_REGION_NOT_CONFIGURED, failure(noRegion::connect));
        assertTrue(noRegion.isConnected());
        assertTrue(noRegion.isCapabilitiesReceived());
    }

    @Test
    public void aDroppedLinkDuringTheCapabilityFetchIsAReaderInitiatedDisconnection() throws Exception {
        device.dropsLinkOnCapabilityFetch = true;
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        reader.setPassword("secret");

        assertEquals(RFIDResults.RFID_COMM_NO_CONNECTION, failure(reader::connect));
        // A dropped link leaves READER_INITIATED_DISCONNECTION, and connect is accepted again from
        // this state.
        assertEquals(RfidConnectionState.READER_INITIATED_DISCONNECTION, reader.Events.getRfidConnectionState());

        device.dropsLinkOnCapabilityFetch = false;
        reader.connect();
        assertTrue(reader.isCapabilitiesReceived());
    }

    @Test
    public void connectingAConnectedReaderIsRejectedAndLogsItsState() throws Exception {
        RFIDReader reader = connected();
        // Logging is raised only here; resetHost turns it back off.
        RFIDReader.LOGGER.setLevel(Level.ALL);

        InvalidUsageException e = assertThrows(InvalidUsageException.class, reader::connect);

        assertEquals("Connect : ERROR_CONNECTION_NOT_IDLE", e.getMessage());
        // The handler is flushed first so the logged state line is in the buffer before it is
        // searched.
        RFIDReader.streamHandler.flush();
        assertTrue(RFIDReader.LogBuffer.toString().contains("RfidConnectionState -:CONNECTED"));
    }

    // accept a connection the reader opened

    @Test
    public void acceptConnectionTakesASocketTheReaderOpenedAndRejectsNone() throws Exception {
        RFIDReader reader = new RFIDReader();
        // initiateConnection supplies the socket value that AcceptConnection takes in place of
        // connect.
        reader.AcceptConnection(device.initiateConnection());
        assertTrue(reader.isConnected());
        assertTrue(reader.isCapabilitiesReceived());

        RFIDReader other = new RFIDReader();
        // A socket of 0 is rejected, and the reader stays idle.
        InvalidUsageException e = assertThrows(InvalidUsageException.class, () -> other.AcceptConnection(0));
        assertEquals("AcceptConnection : RFID_INVALID_SOCKET", e.getMessage());
        assertEquals(RfidConnectionState.CONNECTION_IDLE, other.Events.getRfidConnectionState());
    }

    // capabilities refresh and state queries

    @Test
    public void postConnectReaderUpdateRefetchesCapabilitiesAndVersionInfoNeedsAConnection() throws Exception {
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        assertFalse(reader.isCapabilitiesReceived());
        // Version info needs an open connection, so it fails before connect.
        InvalidUsageException e = assertThrows(InvalidUsageException.class, reader::versionInfo);
        assertEquals("VersionInfo : ERROR_READER_NOTCONNECTED", e.getMessage());

        reader.setPassword("secret");
        reader.connect();
        device.regions.add("JP");
        device.utcClockSupported = false;
        reader.PostConnectReaderUpdate();
        // EU, US and the added JP give 3 regions, showing that the refresh fetched the device's
        // current capabilities.
        assertEquals(3, reader.ReaderCapabilities.SupportedRegions.m_SupportedRegions.size());
        assertFalse(reader.Events.m_IsUTCClockSupported);
        assertEquals(1, reader.versionInfo().m_hReaderHandle);

        device.online = false;
        // With the device offline the refresh fails with RFID_COMM_NO_CONNECTION.
        assertEquals(RFIDResults.RFID_COMM_NO_CONNECTION, failure(reader::PostConnectReaderUpdate));
    }

    // reconnect

    @Test
    public void reconnectLogsInAgainWithTheStoredPassword() throws Exception {
        RFIDReader reader = connected();
        reader.reconnect();
        assertTrue(reader.isConnected());

        device.password = "changed";
        // Reconnect uses the stored "secret", so changing the device's password makes it fail.
        assertEquals(RFIDResults.RFID_CONNECTION_PASSWORD_ERROR, failure(reader::reconnect));
    }

    @Test
    public void reconnectInBatchModeThrowsWithTheReaderConnected() throws Exception {
        RFIDReader reader = connected();
        device.batchModeInProgress = true;

        // Batch mode is reported as an error, yet the connection stays up.
        assertEquals(RFIDResults.RFID_BATCHMODE_IN_PROGRESS, failure(reader::reconnect));
        assertTrue(reader.isConnected());
    }

    @Test
    public void reconnectAfterCspConnectCannotResubscribeEvents() throws Exception {
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        reader.setPassword("secret");
        reader.cspConnect();

        // After cspConnect, reconnect reports RFID_RECONNECT_FAILED while staying connected.
        assertEquals(RFIDResults.RFID_RECONNECT_FAILED, failure(reader::reconnect));
        assertTrue(reader.isConnected());
    }

    @Test
    public void reconnectOfAnIdleReaderIsRejected() {
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        InvalidUsageException e = assertThrows(InvalidUsageException.class, reader::reconnect);
        // An idle reader has nothing to reconnect to.
        assertEquals("Reconnect : ERROR_RECONNECTION_STATE_IDLE", e.getMessage());
    }

    // disconnect and dispose

    @Test
    public void disconnectClosesTheConnectionAndADisposedReaderRejectsFurtherUse() throws Exception {
        RFIDReader reader = connected();
        reader.disconnect();

        assertFalse(API3Wrapper.isOpen(1));
        assertFalse(reader.isConnected());
        // After disconnect the reader reports a disposed object for disconnect, reconnect,
        // versionInfo and Dispose, yet connect below still works.
        assertEquals("Disconnect : ERROR_DISPOSEDOBJECTACCESS",
                assertThrows(InvalidUsageException.class, reader::disconnect).getMessage());
        assertEquals("Reconnect : ERROR_DISPOSEDOBJECTACCESS",
                assertThrows(InvalidUsageException.class, reader::reconnect).getMessage());
        assertEquals("VersionInfo : ERROR_DISPOSEDOBJECTACCESS",
                assertThrows(InvalidUsageException.class, reader::versionInfo).getMessage());
        // Only Exception is asserted here, not a specific subclass.
        assertEquals("Dispose : ERROR_DISPOSEDOBJECTACCESS",
                assertThrows(Exception.class, reader::Dispose).getMessage());

        reader.connect();
        assertTrue(reader.isConnected());
    }

    @Test
    public void disposeDisconnectsAConnectedReaderOnlyOnce() throws Exception {
        RFIDReader reader = connected();
        reader.Dispose();
        assertFalse(API3Wrapper.isOpen(1));
        assertFalse(reader.isConnected());

        // Once Dispose has run, calling either overload again does not throw, and Events is left
        // null.
        reader.Dispose(true);
        reader.Dispose(false);
        assertNull(reader.Events);
    }

    @Test
    public void disconnectWithoutAnOpenConnectionFails() {
        RFIDReader reader = new RFIDReader(HOST, 0, 0);
        // Disconnect before any connect gives RFID_COMM_NO_CONNECTION, not the disposed-object
        // error.
        assertEquals(RFIDResults.RFID_COMM_NO_CONNECTION, failure(reader::disconnect));
    }

    // transport control

    @Test
    public void transportControlReachesTheTransportAndFirmwareUpdateOnlyOnTheUsbHandset() {
        RFIDReader reader = new RFIDReader(HOST, 5084, "SERVICE_USB");
        reader.reinitTransport();
        reader.secureConnection(true);
        reader.switchMode();
        // Without charmanderDevice, the firmware-update flag leaves the USB handlers running.
        reader.setFirmwareUpdateInProgress(true);
        assertEquals("SERVICE_USB", API3TransportWrapper.transport);
        assertTrue(API3TransportWrapper.secureConnection);
        assertEquals(1, API3TransportWrapper.modeSwitches);
        assertTrue(API3TransportWrapper.usbHandlersRunning);

        GenericUtil.charmanderDevice = true;
        // With charmanderDevice set, the handlers stop while an update is in progress, restart
        // when it ends, and "NODEVICE" is recorded as detached.
        reader.setFirmwareUpdateInProgress(true);
        assertFalse(API3TransportWrapper.usbHandlersRunning);
        reader.setFirmwareUpdateInProgress(false);
        assertTrue(API3TransportWrapper.usbHandlersRunning);
        assertEquals(Arrays.asList("NODEVICE"), IReaders.getInstance().detachedDevices);
    }
}
