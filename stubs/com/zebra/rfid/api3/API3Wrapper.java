// Stand-in for the reader library's native layer: no reader or native library here. It keeps the
// simulated readers a run registers by host and port, and the open connections by handle; each
// result follows from the registered reader and what the caller gives.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class API3Wrapper {
    /** A reader on the network, as a run registers it. */
    public static class SimulatedReader {
        /** null: the reader asks for no password. */
        public String password;
        public boolean regionConfigured = true;
        public boolean batchModeInProgress;
        public int responseTimeMs;
        public boolean online = true;
        public boolean dropsLinkOnCapabilityFetch;
        public boolean utcClockSupported;
        public final List<String> regions = new ArrayList<>();

        /** The reader opens a connection to the host; returns its socket id for AcceptConnection. */
        public long initiateConnection() {
            synchronized (API3Wrapper.class) {
                long socket = nextSocket++;
                sockets.put(socket, this);
                return socket;
            }
        }
    }

    private static final Map<String, SimulatedReader> readers = new HashMap<>();
    private static final Map<Integer, SimulatedReader> connections = new HashMap<>();
    private static final Map<Long, SimulatedReader> sockets = new HashMap<>();
    static final List<Long> deallocatedTags = new ArrayList<>();
    static String protocol;
    static String transport;
    private static int nextHandle = 1;
    private static long nextSocket = 1;

    public static synchronized SimulatedReader addReader(String host, int port) {
        SimulatedReader reader = new SimulatedReader();
        readers.put(host + ":" + port, reader);
        return reader;
    }

    public static synchronized void reset() {
        readers.clear();
        connections.clear();
        sockets.clear();
        deallocatedTags.clear();
        protocol = null;
        transport = null;
        nextHandle = 1;
        nextSocket = 1;
    }

    static synchronized boolean isOpen(int handle) {
        return connections.containsKey(handle);
    }

    static synchronized RFIDResults AssignMethods(String protocolName, String transportName) {
        protocol = protocolName;
        transport = transportName;
        return RFIDResults.RFID_API_SUCCESS;
    }

    /**
     * Ignores the secure connection info, protocol name, transport name and connection mode in
     * this stub, unlike the library, which opens the link with them; the result here depends only
     * on the registered reader, the timeout and the password.
     */
    static synchronized RFIDResults Connect(int[] handleOut, String host, int port, int timeout, SecureConnectionInfo info, String protocolName, String transportName, String password, ENUM_CONNECTION_MODE mode) {
        SimulatedReader reader = readers.get(host + ":" + port);
        RFIDResults result = open(reader, timeout);
        if (result != null) {
            return result;
        }
        int handle = nextHandle++;
        connections.put(handle, reader);
        handleOut[0] = handle;
        return login(reader, password);
    }

    static synchronized RFIDResults ConnectForCSP(String host, String password, int port, int timeout, SecureConnectionInfo info, String protocolName, String transportName) {
        SimulatedReader reader = readers.get(host + ":" + port);
        RFIDResults result = open(reader, timeout);
        if (result != null) {
            return result;
        }
        result = login(reader, password);
        if (result == RFIDResults.RFID_API_SUCCESS) {
            connections.put(0, reader);
        }
        return result;
    }

    static synchronized RFIDResults AcceptConnection(int handle, long clientConnection, int timeout, SecureConnectionInfo info) {
        SimulatedReader reader = sockets.remove(clientConnection);
        if (reader == null) {
            return RFIDResults.RFID_INVALID_SOCKET;
        }
        if (!reader.online) {
            return RFIDResults.RFID_COMM_NO_CONNECTION;
        }
        connections.put(handle, reader);
        return RFIDResults.RFID_API_SUCCESS;
    }

    static synchronized RFIDResults Disconnect(int handle) {
        return connections.remove(handle) != null ? RFIDResults.RFID_API_SUCCESS : RFIDResults.RFID_COMM_NO_CONNECTION;
    }

    static synchronized RFIDResults Reconnect(int handle, String password) {
        SimulatedReader reader = connections.get(handle);
        if (reader == null || !reader.online) {
            return RFIDResults.RFID_COMM_NO_CONNECTION;
        }
        return checkLogin(reader, password);
    }

    /** Fills the reader's regions and UTC clock support for an open connection. */
    static synchronized RFIDResults GetReaderCaps(int handle, List<String> regionsOut, boolean[] utcOut) {
        SimulatedReader reader = connections.get(handle);
        if (reader == null || !reader.online) {
            return RFIDResults.RFID_COMM_NO_CONNECTION;
        }
        if (reader.dropsLinkOnCapabilityFetch) {
            connections.remove(handle);
            return RFIDResults.RFID_COMM_NO_CONNECTION;
        }
        regionsOut.addAll(reader.regions);
        utcOut[0] = reader.utcClockSupported;
        return RFIDResults.RFID_API_SUCCESS;
    }

    /**
     * Adds the tag handle to the list without checking that the connection handle is open, frees
     * no memory and always returns success in this stub, unlike the native call, which releases
     * the tag's storage.
     */
    static synchronized RFIDResults DeallocateTag(int handle, long tagHandle) {
        deallocatedTags.add(tagHandle);
        return RFIDResults.RFID_API_SUCCESS;
    }

    private static RFIDResults open(SimulatedReader reader, int timeout) {
        if (reader == null || !reader.online) {
            return RFIDResults.RFID_COMM_OPEN_ERROR;
        }
        if (timeout > 0 && reader.responseTimeMs > timeout) {
            return RFIDResults.RFID_API_COMMAND_TIMEOUT;
        }
        return null;
    }

    private static RFIDResults login(SimulatedReader reader, String password) {
        RFIDResults result = checkLogin(reader, password);
        if (result == RFIDResults.RFID_API_SUCCESS && !reader.regionConfigured) {
            return RFIDResults.RFID_READER_REGION_NOT_CONFIGURED;
        }
        return result;
    }

    private static RFIDResults checkLogin(SimulatedReader reader, String password) {
        if (reader.password != null && !reader.password.equals(password)) {
            return RFIDResults.RFID_CONNECTION_PASSWORD_ERROR;
        }
        if (reader.batchModeInProgress) {
            return RFIDResults.RFID_BATCHMODE_IN_PROGRESS;
        }
        return RFIDResults.RFID_API_SUCCESS;
    }
}
