/*
 * A scripted reader link for tests. answer fills a reply table keyed by command line or
 * identifier, and writeLine looks each written line up in it. Matching replies are pushed through
 * the same linesReceived observable that publish uses, so observers get them before writeLine
 * returns. The status must be CONNECTED for writeLine to do anything. attachTo wires a Reader and
 * commander and connects last, and disconnect followed by connect makes the link usable again.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.utils.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test transport whose reader answers each command line written to it, on the writing thread: the
 * "CS:" echo of the line, the reply lines set for it, then "OK:" unless the reply ends with its own
 * OK or ER. A reply that starts with a "CS:" line replaces the echo. Lines with no reply set get
 * none. It knows the abort, version, region and link profile commands a connecting commander sends.
 */
public class StandInTransport implements IAsciiTransport {
    private final ConnectionStatus status = new ConnectionStatus();
    private final Observable<ArrayList<String>> linesReceived = new Observable<>();
    /**
     * Keys are either whole lines or identifiers; answer overwrites an existing key, so a test can
     * replace the defaults set in the constructor.
     */
    private final HashMap<String, List<String>> replies = new HashMap<>();
    /** The command lines received, in order */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public StandInTransport() {
        // No reply lines, so ".ab" is answered with just "CS: .ab" and "OK:".
        answer(".ab");
        answer(".vr", "SN: 3166-ab1234", "FW: 4.2.0", "BA: 00:11:22:33:44:55");
        answer(".rg", "RG: eu", "PN: 10", "PX: 29");
        answer(".lp", "LP: 2");
    }

    /** Sets the reply to a whole command line or, failing that, to its identifier (the text before the first '-') */
    public StandInTransport answer(String lineOrIdentifier, String... lines) {
        // With no lines the reply is an empty list rather than null, which still counts as a set
        // reply in writeLine.
        replies.put(lineOrIdentifier, Arrays.asList(lines));
        return this;
    }

    /** A reader with this transport, attached to the commander (with its synchronous responder) and connected */
    public Reader attachTo(AsciiCommander commander) {
        Reader reader = new Reader();
        reader.addTransport(this);
        commander.addSynchronousResponder();
        commander.setReader(reader);
        // Connecting comes after the reader is set on the commander; until then writeLine ignores
        // every line written.
        connect();
        return reader;
    }

    /** Sends lines from the reader unasked */
    public void publish(String... lines) {
        // Observers are only notified after setChanged, as ObservableTest shows, so this call must
        // come first.
        linesReceived.setChanged();
        // A fresh list is sent on each call, so an observer holding one batch does not see later
        // ones.
        linesReceived.notifyObservers(new ArrayList<>(Arrays.asList(lines)));
    }

    @Override
    public void writeLine(String text) {
        // While not connected, lines are dropped without being recorded in received.
        if (status.value() != ConnectionState.CONNECTED) {
            return;
        }
        // Splitting on runs of CR and LF lets one write carry several commands, each answered in
        // turn; blank pieces are skipped after trimming.
        for (String line : text.split("[\r\n]+")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            received.add(line);
            // The exact line wins; otherwise the text before the first '-' is tried, so ".vr-x"
            // gets the ".vr" reply. A line without '-' is looked up twice under the same key.
            List<String> reply = replies.containsKey(line) ? replies.get(line) : replies.get(line.split("-")[0]);
            if (reply == null) {
                continue;
            }
            ArrayList<String> out = new ArrayList<>();
            // The echo is added when the reply is empty or does not start with "CS:".
            if (reply.isEmpty() || !reply.get(0).startsWith("CS:")) {
                out.add("CS: " + line);
            }
            out.addAll(reply);
            // out is never empty here, because it holds either the echo or the reply's own "CS:"
            // line.
            String last = out.get(out.size() - 1);
            // A reply ending in, say, an "ER:" line is sent unchanged; "OK:" is added only when
            // neither OK nor ER ends it.
            if (!last.startsWith("OK") && !last.startsWith("ER")) {
                out.add("OK:");
            }
            publish(out.toArray(new String[0]));
        }
    }

    @Override
    public boolean connect() {
        // Returns false unless DISCONNECTED, so a second connect leaves the status alone.
        if (status.value() != ConnectionState.DISCONNECTED) {
            return false;
        }
        // Stepping through CONNECTING lets status observers see both changes.
        status.setValue(ConnectionState.CONNECTING);
        status.setValue(ConnectionState.CONNECTED);
        return true;
    }

    @Override
    public void disconnect() {
        status.setValue(ConnectionState.DISCONNECTED);
    }

    @Override
    public ConnectionStatus connectionStatus() {
        return status;
    }

    @Override
    public Observable<ArrayList<String>> linesReceivedEvent() {
        return linesReceived;
    }

    @Override
    public String getDisplayInfoLine() {
        return "MAC: " + id();
    }

    @Override
    public String getDisplayName() {
        return "Stand-in reader";
    }

    @Override
    public String id() {
        return "00:11:22:33:44:55";
    }

    @Override
    public TransportType type() {
        return TransportType.BLUETOOTH;
    }
}
