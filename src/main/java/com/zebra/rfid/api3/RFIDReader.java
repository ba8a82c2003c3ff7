package com.zebra.rfid.api3;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class RFIDReader {
    final int NUM_LOCK_DATA_FIELDS;
    public static final int DEFAULT_LLRP_TXN_RSP_TIMEOUT = 5000;
    /**
     * Set to 5000 only by the host, port, timeout constructor when given timeout 0. Shared by all
     * instances.
     */
    public static int m_defaultLLRPTransactReceiveRespTime = 0;
    public IRFIDLogger Logger;
    public ReaderCapabilities ReaderCapabilities;
    public Config Config;
    public Actions Actions;
    public Events Events;
    public SecureConnectionInfo SecureConnectionInfo = null;
    private IReaders mReaders = IReaders.getInstance();
    private IRFIDReader mRFIDReader;
    NativeLibParams m_nativeLibParams = null;
    private String m_sHostName;
    private int m_nPort;
    private int m_nTimeout;
    private boolean m_bIsConnected;
    /**
     * Starts true and becomes false only after a successful capability fetch.
     * isCapabilitiesReceived reports the inverse.
     */
    private boolean m_bCapabilitiesNotUpdated;
    private boolean m_bDisposed;
    /**
     * 0 until a connect stores the handle. postConnectInitialize copies it into every sub-object,
     * so each one keeps its own copy.
     */
    int m_hReaderHandle;
    private String m_sProtocol;
    private String m_sTransport;
    private String m_sPassword;
    private VersionInfo m_VersionInfo;
    private static final String devicestr = "::EA";
    private static final int LLRP_PORT = 5084;
    private static final String TAG = "RFIDReader";

    /**
     * Static, so log output from all reader instances collects in one buffer.
     */
    static ByteArrayOutputStream LogBuffer = new ByteArrayOutputStream();
    static StreamHandler streamHandler;
    static MemoryHandler memoryHandler;
    static Level logLevel = Level.OFF;
    public static final IRFIDLogger LOGGER = IRFIDLogger.getLogger("RFIDAPI3");

    public RFIDReader() {
        NUM_LOCK_DATA_FIELDS = 5;
        initRFID();
    }

    /**
     * Runs from most constructors and at the start of every connect. It resets the handle to 0 and
     * clears the disposed and connected flags. It keeps component objects that still exist and
     * recreates only those that Dispose(false) set to null, so the connection state held by a
     * surviving Events object carries into the next connect.
     */
    private void initRFID() {
        m_hReaderHandle = 0;
        m_bDisposed = false;
        m_bIsConnected = false;
        mRFIDReader = new IRFIDReader();
        if (Logger == null)
            Logger = IRFIDLogger.getLogger("RFIDAPI3");
        if (Config == null)
            Config = new Config();
        if (Actions == null)
            Actions = new Actions();
        // Events is built from Actions, so Actions must be created first.
        if (Events == null) {
            Events = new Events(Actions);
        }
        if (m_VersionInfo == null) {
            m_VersionInfo = new VersionInfo();
        }
        if (ReaderCapabilities == null)
            ReaderCapabilities = new ReaderCapabilities();
        if (m_nativeLibParams == null)
            m_nativeLibParams = new NativeLibParams();
        m_bCapabilitiesNotUpdated = true;
        // The no-argument constructor reaches this with protocol and transport still null.
        API3Wrapper.AssignMethods(m_sProtocol, m_sTransport);

        // The log handlers are shared by all reader instances and set up only once.
        if (streamHandler == null || memoryHandler == null) {
            streamHandler = new
                    StreamHandler(LogBuffer, new SimpleFormatter());
            // The third argument is the push level, and the next line replaces it with ALL. Each
            // published record is therefore pushed at once to the stream handler writing into
            // LogBuffer. 10000 is the record capacity of the ring buffer.
            memoryHandler = new MemoryHandler(streamHandler, 10000, logLevel);
            memoryHandler.setPushLevel(Level.ALL);
            LOGGER.addHandler(memoryHandler);
            // Nothing is recorded through the shared logger until a caller raises its level.
            LOGGER.setLevel(Level.OFF);
        }
    }

    /**
     * Picks the transport wrapper class for the given type and calls its AssignMethods(String) by
     * reflection on a new instance. The ZIOTC wrapper is looked up by name, so when it is absent
     * the method just returns. A missing or inaccessible AssignMethods also returns quietly.
     * Failures while creating the instance or inside the call become RuntimeException.
     */
    private void initStack(String protocol, String type) {
        Class<?> transportClass = null;
        if (type == "SERVICE_USB") {
            transportClass = API3TransportWrapper.class;
        } else if (type == "SERVICE_SERIAL") {
            transportClass = API3TransportWrapper.class;
        } else if (type == "BLUETOOTH") {
            transportClass = API3TransportWrapper.class;
        } else if (type == "ZIOTC") {
            try {
                transportClass = Class.forName("com.zebra.rfid.api3.ZIOTCTransportWrapper");
            } catch (ClassNotFoundException e) {
                return;
            }
        }

        try {
            Method method = transportClass.getMethod("AssignMethods", String.class);
            if (method != null)
                method.invoke(transportClass.newInstance(), type);
        } catch (NoSuchMethodException | SecurityException e) {
            return;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    private void postConnectInitialize(RFIDResults rfid_result) throws InvalidUsageException, OperationFailureException {
        // The connected flag and CONNECTED state are set before the capability fetch. A throw
        // later in this method leaves the state CONNECTED, unless the fetch failed with
        // RFID_COMM_NO_CONNECTION.
        m_bIsConnected = true;
        Events.setRfidConnectionState(RfidConnectionState.CONNECTED);
        OperationFailureException ofException = null;
        ReaderCapabilities.m_hReaderHandle = m_hReaderHandle;
        Config.m_hReaderHandle = m_hReaderHandle;
        Actions.m_hReaderHandle = m_hReaderHandle;
        Actions.Inventory.m_hReaderHandle = m_hReaderHandle;
        Actions.TagAccess.m_hReaderHandle = m_hReaderHandle;
        Actions.TagLocationing.m_hReaderHandle = m_hReaderHandle;
        Actions.PreFilters.m_hReaderHandle = m_hReaderHandle;
        Events.m_hReaderHandle = m_hReaderHandle;
        Events.m_sHostName = this.m_sHostName;
        m_VersionInfo.m_hReaderHandle = m_hReaderHandle;
        Actions.TagAccess.OperationSequence.m_hReaderHandle = m_hReaderHandle;
        Actions.TagAccess.NXP.m_hReaderHandle = m_hReaderHandle;
        Actions.TagAccess.Impinj.m_hReaderHandle = m_hReaderHandle;
        // Capabilities are fetched only on plain success or region-not-configured. Batch-mode and
        // password-error results also reach here from connect. They skip the fetch, keep the
        // capabilities flag set and end in the final throw with the state already CONNECTED.
        if (RFIDResults.RFID_API_SUCCESS == rfid_result || RFIDResults.RFID_READER_REGION_NOT_CONFIGURED == rfid_result) {
            try {
                //This step will get the param data from device and update config and capabilities	objects.
                ReaderCapabilities.getReaderCaps();
                m_bCapabilitiesNotUpdated = false;
            } catch (OperationFailureException ex) {
                ofException = ex;
            }
        }
        Config.m_ReaderCaps = ReaderCapabilities;
        Config.setTraceLevel(TRACE_LEVEL.TRACE_LEVEL_OFF);
        if (false == m_bCapabilitiesNotUpdated) {
            Config.init(m_nativeLibParams);
            Actions.init(m_nativeLibParams, Config.m_ReaderCaps.isUTCClockSupported());
        }

        Events.init(m_nativeLibParams);
        if (false == m_bCapabilitiesNotUpdated) {

            // A failure here replaces any earlier exception but is never thrown. The capabilities
            // flag is already cleared, and the check below throws only while it is set.
            try {
                Actions.TagAccess.init(m_nativeLibParams);
                Actions.TagAccess.OperationSequence.init();
            } catch (OperationFailureException ex) {
                ofException = ex;
            }
            Actions.TagAccess.m_IsUTCClockSupported = Config.m_ReaderCaps.isUTCClockSupported();
            Events.m_IsUTCClockSupported = Config.m_ReaderCaps.isUTCClockSupported();
        }
        // The flag is still set only when the fetch failed or was skipped, and a skipped fetch
        // leaves the exception null, so only a failed fetch is raised here.
        if (m_bCapabilitiesNotUpdated) {
            if (null != ofException) {
                //Capabilties fetch failed, notify host of reader intiated disconnection.
                if (ofException.getResults() == RFIDResults.RFID_COMM_NO_CONNECTION)
                    Events.setRfidConnectionState(RfidConnectionState.READER_INITIATED_DISCONNECTION);
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", ofException.getResults(), true);
            }
        }

        // Reached for region-not-configured, batch-mode and password-error results. The fourth
        // argument is false here, unlike the other ThrowException call in this method.
        if (rfid_result != RFIDResults.RFID_API_SUCCESS) {
            //Got some warning like region not configured, inform it to host by throwing exception.
            ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", rfid_result, false);
        }
    }

    /**
     * Dispose end point to release the allocated resource.
     *
     * @throws InvalidUsageException
     * @throws OperationFailureException
     * @throws Exception                 Thrown when imvoked more then once.
     */
    public void Dispose() throws Exception {

        // Dispose(boolean) does nothing once disposed, while this overload reports the repeated
        // call.
        if (true == m_bDisposed) {
            throw new Exception("Dispose : ERROR_DISPOSEDOBJECTACCESS");
        }
        Dispose(true);
    }

    /**
     * Accept end point on reader to connect with host.
     *
     * @param hClientConnection long value
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void AcceptConnection(long hClientConnection) throws InvalidUsageException, OperationFailureException {
        // initRFID clears the disposed flag, so an earlier Dispose does not block accepting again.
        initRFID();
        if (true == m_bDisposed) {
            throw new InvalidUsageException("Accept : ", "ERROR_DISPOSEDOBJECTACCESS");

        }
        // Unlike connect, CONNECTION_LOST is not an accepted starting state here.
        if (!((Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE) || (Events.getRfidConnectionState() == RfidConnectionState.READER_INITIATED_DISCONNECTION))) {
            throw new InvalidUsageException("Accept : ", "ERROR_CONNECTION_NOT_IDLE");
        }

        RFIDResults result = RFIDResults.RFID_API_SUCCESS;


        //check the input socket
        if (hClientConnection == 0) {
            //socket not valid.
            result = RFIDResults.RFID_INVALID_SOCKET;
        } else {
            //invoke wrapper to process further.
            result = API3Wrapper.AcceptConnection(m_hReaderHandle, hClientConnection, m_nTimeout, SecureConnectionInfo);
        }

        // Only plain success counts. Region-not-configured and the other results that connect
        // accepts lead to dispose and an exception here.
        if (RFIDResults.RFID_API_SUCCESS == result) {
            postConnectInitialize(result);
            return;
        } else {
            try {
                Dispose();
            } catch (Exception ex) {
            }
            Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
            ProcessErrorCode.ThrowException(m_hReaderHandle, "AcceptConnection", result, true);
        }
    }

    /**
     * This function will connect to the reader and update reader-capabilities, config, actions and events objects.
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void connect() throws InvalidUsageException, OperationFailureException {
        // connect, connect(mode), cspConnect and disconnect share this static lock, so these calls
        // run one at a time across all reader instances.
        synchronized (Readers.syncObject) {

            RFIDResults result;
            int[] theReaderHandle = new int[1];
            // Must run before the state check, because after disconnect Events is null until
            // initRFID recreates it.
            initRFID();

            if (true == m_bDisposed) {
                throw new InvalidUsageException("Connect : ", "ERROR_DISPOSEDOBJECTACCESS");
            }

            if (!((Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE) ||
                    (Events.getRfidConnectionState() == RfidConnectionState.READER_INITIATED_DISCONNECTION) ||
                    Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_LOST)) {
                LOGGER.log(Level.INFO, TAG, "RfidConnectionState -:" + Events.getRfidConnectionState());
                throw new InvalidUsageException("Connect : ", "ERROR_CONNECTION_NOT_IDLE");
            }

            result = API3Wrapper.Connect(theReaderHandle, this.m_sHostName, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport, this.m_sPassword, ENUM_CONNECTION_MODE.INVALID_MODE);
            // One retry after 500 ms, only for timeout, send and open errors. An interrupt during
            // the pause is dropped, and the retry still runs.
            if (result == RFIDResults.RFID_API_COMMAND_TIMEOUT ||
                    result == RFIDResults.RFID_COMM_SEND_ERROR ||
                    result == RFIDResults.RFID_COMM_OPEN_ERROR) {
                //Connect failed retry again and then raise exception.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                result = API3Wrapper.Connect(theReaderHandle, this.m_sHostName, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport, this.m_sPassword, ENUM_CONNECTION_MODE.INVALID_MODE);
            }
            // These four results count as connected, and the new handle is kept. Any other result
            // leaves the handle at the 0 set by initRFID, and that 0 is what ThrowException
            // receives.
            if (RFIDResults.RFID_READER_REGION_NOT_CONFIGURED == result || RFIDResults.RFID_API_SUCCESS == result || RFIDResults.RFID_BATCHMODE_IN_PROGRESS == result || RFIDResults.RFID_CONNECTION_PASSWORD_ERROR == result) {
                m_hReaderHandle = theReaderHandle[0];
                postConnectInitialize(result);
            } else {
                try {
                    Dispose();
                } catch (Exception e) {

                }
                // Dispose() above marked the object disposed. The state goes back to idle so a
                // later connect passes the state check.
                Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", result, true);
            }

        }
    }

    /**
     * This function will construct capabilities object for specified handle.
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void PostConnectReaderUpdate() throws InvalidUsageException, OperationFailureException {
        //This step will get the param data from device and update config and capabilities	objects.
        ReaderCapabilities.getReaderCaps();
        m_bCapabilitiesNotUpdated = false;
        // Config.init and the UTC lookups below read Config.m_ReaderCaps, which this method does
        // not set. postConnectInitialize or cspConnect must have assigned it first.
        Config.init(m_nativeLibParams);
        Actions.init(m_nativeLibParams, Config.m_ReaderCaps.isUTCClockSupported());
        // A TagAccess or OperationSequence init failure is dropped, and the UTC flags below are
        // still set.
        try {
            Actions.TagAccess.init(m_nativeLibParams);
            Actions.TagAccess.OperationSequence.init();
        } catch (OperationFailureException ex) {

        }
        Actions.TagAccess.m_IsUTCClockSupported = Config.m_ReaderCaps.isUTCClockSupported();
        Events.m_IsUTCClockSupported = Config.m_ReaderCaps.isUTCClockSupported();
    }

    /**
     * Use to connect Zebra reader using CSP (Cloud Secure Protocol).
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void cspConnect() throws InvalidUsageException, OperationFailureException {
        synchronized (Readers.syncObject) {
            RFIDResults result;
            initRFID();

            if (true == m_bDisposed) {
                throw new InvalidUsageException("Connect : ", "ERROR_DISPOSEDOBJECTACCESS");
            }

            if (!((Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE) ||
                    (Events.getRfidConnectionState() == RfidConnectionState.READER_INITIATED_DISCONNECTION) ||
                    Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_LOST)) {
                LOGGER.log(Level.INFO, "RFIDReader", "RFIDConnectionState:" + Events.getRfidConnectionState());
                throw new InvalidUsageException("Connect : ", "ERROR_CONNECTION_NOT_IDLE");
            }

            result = API3Wrapper.ConnectForCSP(this.m_sHostName, this.m_sPassword, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport);
            // Retries once, only on timeout and open error, closing the transport before the 500
            // ms pause. Send errors are not retried here.
            if (result == RFIDResults.RFID_API_COMMAND_TIMEOUT ||
                    result == RFIDResults.RFID_COMM_OPEN_ERROR) {
                //Connect failed retry again and then raise exception.
                try {
                    API3TransportWrapper.Disconnect();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                result = API3Wrapper.ConnectForCSP(this.m_sHostName, this.m_sPassword, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport);
            }

            // On success no reader handle is stored or copied to sub-objects, and Actions, Events
            // and TagAccess are not initialised. Only capabilities and Config are filled.
            if (result == RFIDResults.RFID_API_SUCCESS) {
                m_bIsConnected = true;
                Events.setRfidConnectionState(RfidConnectionState.CONNECTED);

                // A capability failure is only logged. The call returns normally with the state
                // CONNECTED and capabilities marked not received.
                try {
                    //This step will get the param data from device and update config and capabilities	objects.
                    ReaderCapabilities.getReaderCaps();
                    Log.e("GTM", "Available region in the SKU is -" + ReaderCapabilities.SupportedRegions.m_SupportedRegions.size());
                    m_bCapabilitiesNotUpdated = false;
                    Config.m_ReaderCaps = ReaderCapabilities;
                    Config.init(m_nativeLibParams);
                } catch (OperationFailureException ofe) {
                    LOGGER.log(Level.INFO, "RFIDReader", "Exception Occured while getting reader capabilities:" + ofe.getMessage());
                }

            } else {
                m_bIsConnected = false;
                try {
                    Dispose();
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "RFIDReader", "Exception Occured while disposing on connect failure -:" + ex.getMessage());
                }
                Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", result, false);
            }

        }
    }

    /**
     * This function is used to disconnect the device.
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void disconnect() throws InvalidUsageException, OperationFailureException {
        synchronized (Readers.syncObject) {

            RFIDResults result;
            if (true == m_bDisposed) {
                throw new InvalidUsageException("Disconnect : ", "ERROR_DISPOSEDOBJECTACCESS");
            }

            //perform on reader side resource clean up.
            Dispose(false);



            // Local objects were already released and the disposed flag set by Dispose(false)
            // above. A failed disconnect therefore still leaves Events and Config null, and
            // m_bIsConnected keeps its old value.
            result = API3Wrapper.Disconnect(m_hReaderHandle);
            if (RFIDResults.RFID_API_SUCCESS == result) {
                m_bIsConnected = false;
            } else {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Disconnect", result, true);
            }


        }
    }

    /**
     * This function will destruct config, actions, events objects.
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    @Override
    public void finalize() throws InvalidUsageException, OperationFailureException {
        Dispose(false);
    }

    public String getHostName() {
        // Drops everything from the first "::EA" on, so "reader1::EA42" gives "reader1".
        // m_sHostName must be set or this throws NullPointerException.
        return m_sHostName.split(devicestr)[0];
    }

    /**
     * A get method to get then current password set for reader.
     *
     * @return String
     */
    public String getPassword() {
        return m_sPassword;
    }

    public int getPort() {
        return m_nPort;
    }

    public int getTimeout() {
        return m_nTimeout;
    }

    public String getTransport() {
        return m_sTransport;
    }

    public boolean isCapabilitiesReceived() {
        // Returns the state machine flag value which is set after getting device capability
        return !m_bCapabilitiesNotUpdated;
    }

    public boolean isConnected() {
        // The disposed check must come first because Dispose(false) sets Events to null. The
        // cached flag is rewritten from the Events state on every call.
        if (true == m_bDisposed) {
            m_bIsConnected = false;
        } else if (Events.getRfidConnectionState() == RfidConnectionState.CONNECTED) {
            m_bIsConnected = true;
        } else {
            m_bIsConnected = false;
        }
        return m_bIsConnected;
    }

    /**
     * This function logically reconnect to the reader and resubscribe for all events.
     *
     * @return void
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void reconnect() throws InvalidUsageException, OperationFailureException {
        if (true == m_bDisposed) {
            throw new InvalidUsageException("Reconnect : ", "ERROR_DISPOSEDOBJECTACCESS");
        }

        if (Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE) {
            throw new InvalidUsageException("Reconnect : ", "ERROR_RECONNECTION_STATE_IDLE");
        }

        // No lock is taken and initRFID is not run. The handle and password from the last connect
        // are reused.
        RFIDResults result = API3Wrapper.Reconnect(m_hReaderHandle, m_sPassword);

        // Batch mode still counts as reconnected: the state becomes CONNECTED, and then the result
        // is thrown to the caller.
        if ((RFIDResults.RFID_API_SUCCESS == result) || (RFIDResults.RFID_BATCHMODE_IN_PROGRESS == result)) {
            m_bIsConnected = true;
            Events.setRfidConnectionState(RfidConnectionState.CONNECTED);
            if (RFIDResults.RFID_BATCHMODE_IN_PROGRESS == result) {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", result, true);
            }

            if (RFIDResults.RFID_COMM_NO_CONNECTION == result) {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", result, true);
            }

            // A failed event resubscription is reported as RFID_RECONNECT_FAILED while the state
            // stays CONNECTED.
            if (Events.setRfidReConnectionStateEvents() != true) {
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", RFIDResults.RFID_RECONNECT_FAILED, true);
            }
        } else {
            ProcessErrorCode.ThrowException(m_hReaderHandle, "Reconnect", result, true);
        }
    }

    /**
     * This function is used to reinitialize the transport based on transport type.
     *
     * @return void
     */
    public void reinitTransport() {
        API3TransportWrapper.AssignMethods(m_sTransport);
    }

    /**
     * This function enables or disables secure connection on the transport.
     *
     * @return void
     */
    public void secureConnection(boolean isSecureConnection) {
        API3TransportWrapper.SecureConnection(isSecureConnection);
    }

    /**
     * This function should be passed as true before starting the firmware update and pass it as false after firmware upgrade completes.
     *
     * @return void
     */
    public void setFirmwareUpdateInProgress(boolean isFirmwareUpdateInProgress) {
        if (GenericUtil.isCharmanderDevice()) {
            if (isFirmwareUpdateInProgress) {
                //Stop USB handlers and proceed (reader action 14: firmware update start)
                API3TransportWrapper.performReaderAction(14);
            } else {
                //Restart USB handlers and proceed (reader action 15: firmware update end)
                API3TransportWrapper.performReaderAction(15);
                mReaders.USBDeviceDetached("NODEVICE");
            }
        }
    }

    /**
     * This function is used to set host name.
     *
     * @param hostName Hostname or IP address of the reader to be connected.
     * @return void
     */
    public void setHostName(String hostName) {
        m_sHostName = hostName;
    }

    /**
     * This function is used to set server password.
     *
     * @param password Password to be used for read/write operation on reader.
     * @return void
     */
    public void setPassword(String password) {
        m_sPassword = password;
    }

    /**
     * This function is used to set port for specified reader instance.
     *
     * @param port Port value to be configured for reader search.
     * @return void
     */
    public void setPort(int port) {
        m_nPort = port;
    }

    /**
     * This function is used to set Timeout value.
     *
     * @param timeout Timeout value to be configured for future reference.
     * @return void
     */
    public void setTimeout(int timeout) {
        m_nTimeout = timeout;
    }

    /**
     * This function is used to switch the connection mode of the transport.
     *
     * @return void
     */
    public void switchMode() {
        API3TransportWrapper.switchMode();
    }

    /**
     * This function will returns the version info of the specified handle.
     *
     * @return VersionInfo
     * @throws InvalidUsageException
     */
    public VersionInfo versionInfo() throws InvalidUsageException {
        if (true == m_bDisposed) {
            throw new InvalidUsageException("VersionInfo : ", "ERROR_DISPOSEDOBJECTACCESS");
        }
        if (isConnected()) {
            return m_VersionInfo;
        } else {
            throw new InvalidUsageException("VersionInfo : ", "ERROR_READER_NOTCONNECTED");
        }
    }

    /**
     * With true, this disconnects only if isConnected() says so, and disconnect() calls
     * Dispose(false), which does the release. With false, it releases Events, Config, Actions,
     * version info and capabilities and sets them to null. Either path marks the object disposed,
     * so a second call does nothing.
     */
    public void Dispose(boolean for_disconnect_req) throws InvalidUsageException, OperationFailureException {
        if (m_bDisposed == false) {
            if (for_disconnect_req) {
                if (true == isConnected()) {
                    disconnect();
                }
            } else {
                Events.dispose();
                Events = null;
                Config.dispose();
                Config = null;
                Actions.Dispose();
                Actions = null;
                m_VersionInfo.Dispose();
                m_VersionInfo = null;
                ReaderCapabilities.dispose();
                ReaderCapabilities = null;
                // A tag data handle of 0 means none was allocated, so nothing is freed.
                if (m_nativeLibParams.getTagDataHandle() != 0) {
                    API3Wrapper.DeallocateTag(m_hReaderHandle, m_nativeLibParams.getTagDataHandle());
                }
            }
            // After this, disconnect, reconnect, versionInfo and Dispose() reject the object. The
            // connect methods and AcceptConnection call initRFID, which clears the flag again.
            m_bDisposed = true;
        }
    }

    /**
     * For RFID device - The constructor sets the hostname, port and connection timeout.
     *
     * @param HostName
     * @param Port
     * @param Timeout
     */
    public RFIDReader(String HostName, int Port, int Timeout) {
        this.NUM_LOCK_DATA_FIELDS = 5;
        this.SecureConnectionInfo = null;
        this.m_nativeLibParams = null;

        //setting default values if incorrect values are sent
        m_sHostName = HostName;
        m_nPort = Port;
        m_nTimeout = Timeout;
        // Port 0 selects the LLRP port 5084. Timeout 0 selects 5000 ms and also sets the static
        // default shared by all instances.
        if (Port == 0) {
            m_nPort = LLRP_PORT;
        }

        if (Timeout == 0) {
            RFIDReader.m_defaultLLRPTransactReceiveRespTime = DEFAULT_LLRP_TXN_RSP_TIMEOUT;//timeout milli sec
            m_nTimeout = RFIDReader.m_defaultLLRPTransactReceiveRespTime;
        }

        if (m_nTimeout < 2000) {
            try {
                throw new InvalidUsageException("Connect : ", "RFID_API_PARAM_OUT_OF_RANGE");
            } catch (InvalidUsageException e) {

            }
        }
        m_bDisposed = true;
        m_sProtocol = "FX";
        m_sTransport = "FX";

        this.initRFID();
    }

    /**
     * The constructor sets the hostname, protocol, transport.
     *
     * @param HostName
     * @param Protocol
     * @param Transport
     */
    public RFIDReader(String HostName, String Protocol, String Transport) {

        // This constructor does not call initRFID, so Events, Config, Actions and the capabilities
        // stay null. The disposed flag makes isConnected return false and versionInfo throw until
        // connect runs initRFID.
        this.NUM_LOCK_DATA_FIELDS = 5;
        this.SecureConnectionInfo = null;
        this.m_nativeLibParams = null;

        m_sHostName = HostName;
        m_nPort = 0;
        m_nTimeout = 0;
        m_bDisposed = true;
        m_sProtocol = Protocol;
        m_sTransport = Transport;
    }


    /**
     * The constructor sets the hostname, port, timeout, protocol and transport.
     *
     * @param HostName
     * @param Port
     * @param Timeout
     * @param Protocol
     * @param Transport
     */
    public RFIDReader(String HostName, int Port, int Timeout, String Protocol, String Transport) {

        this.NUM_LOCK_DATA_FIELDS = 5;
        this.SecureConnectionInfo = null;
        this.m_nativeLibParams = null;

        // Port and timeout are stored as given. 0 is not replaced by defaults as in the host,
        // port, timeout constructor.
        m_sHostName = HostName;
        m_nPort = Port;
        m_nTimeout = Timeout;

        m_bDisposed = true;
        m_sProtocol = Protocol;
        m_sTransport = Transport;

        this.initRFID();
    }

    /**
     * Used to create reader object for QC reader connection.
     *
     * @param HostName
     * @param Port
     */
    public RFIDReader(String HostName, int Port) {

        this.NUM_LOCK_DATA_FIELDS = 5;
        this.SecureConnectionInfo = null;
        this.m_nativeLibParams = null;

        LOGGER.log(Level.INFO, "rfid reader constructor");

        // The timeout is not set here and stays 0.
        m_sHostName = HostName;
        m_nPort = Port;

        m_bDisposed = true;
        m_sTransport = "QC_SERIAL";
        m_sProtocol = "QC";

        this.initRFID();
    }


    /*
     * Create reader object for NGE reader connection
     * @param HostName: Host name of NGE reader
     * @param Port: Port number of NGE
     * @param Transport: Transport name of NGE*/
    public RFIDReader(String HostName, int Port, String Transport) {

        this.NUM_LOCK_DATA_FIELDS = 5;
        this.SecureConnectionInfo = null;
        this.m_nativeLibParams = null;

        LOGGER.log(Level.INFO, "rfid reader constructor");

        m_sHostName = HostName;
        m_nPort = Port;

        m_bDisposed = true;
        m_sProtocol = "NGE";
        m_sTransport = Transport;

        this.initRFID();
    }


    /**
     * Used to connect with the given connection mode.
     *
     * @param mode - ENUM_CONNECTION_MODE - select what mode of connectivity needs to be enabled for reader to possess.
     * @throws InvalidUsageException
     * @throws OperationFailureException
     */
    public void connect(ENUM_CONNECTION_MODE mode) throws InvalidUsageException, OperationFailureException {
        synchronized (Readers.syncObject) {
            RFIDResults result;
            int[] theReaderHandle = new int[1];
            initRFID();

            if (true == m_bDisposed) {
                throw new InvalidUsageException("Connect : ", "ERROR_DISPOSEDOBJECTACCESS");
            }

            if (!((Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_IDLE) ||
                    (Events.getRfidConnectionState() == RfidConnectionState.READER_INITIATED_DISCONNECTION) ||
                    Events.getRfidConnectionState() == RfidConnectionState.CONNECTION_LOST)) {
                LOGGER.log(Level.INFO, TAG, "RfidConnectionState -:" + Events.getRfidConnectionState());
                throw new InvalidUsageException("Connect : ", "ERROR_CONNECTION_NOT_IDLE");
            }

            // Same flow as connect(), with the caller's mode passed to both attempts in place of
            // INVALID_MODE.
            result = API3Wrapper.Connect(theReaderHandle, this.m_sHostName, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport, this.m_sPassword, mode);
            if (result == RFIDResults.RFID_API_COMMAND_TIMEOUT ||
                    result == RFIDResults.RFID_COMM_SEND_ERROR ||
                    result == RFIDResults.RFID_COMM_OPEN_ERROR) {
                //Connect failed retry again and then raise exception.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                result = API3Wrapper.Connect(theReaderHandle, this.m_sHostName, this.m_nPort, this.m_nTimeout, SecureConnectionInfo, this.m_sProtocol, this.m_sTransport, this.m_sPassword, mode);
            }

            if (RFIDResults.RFID_READER_REGION_NOT_CONFIGURED == result || RFIDResults.RFID_API_SUCCESS == result || RFIDResults.RFID_BATCHMODE_IN_PROGRESS == result || RFIDResults.RFID_CONNECTION_PASSWORD_ERROR == result) {
                m_hReaderHandle = theReaderHandle[0];

                postConnectInitialize(result);
            } else {
                try {
                    Dispose();
                } catch (Exception e) {

                }
                Events.setRfidConnectionState(RfidConnectionState.CONNECTION_IDLE);
                ProcessErrorCode.ThrowException(m_hReaderHandle, "Connect", result, true);
            }

        }
    }
}
