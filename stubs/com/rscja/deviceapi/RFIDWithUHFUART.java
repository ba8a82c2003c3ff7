// Stand-in for the handset SDK's UHF reader (not served by any registry). The run puts tags in the
// field with setTagsInField; the reader answers from them: inventory reports them, reads, writes
// and locks act on the tag that matches the filter with the right access password, and a location
// search reports the matched tag's signal. Error codes: 1 no matching tag, 2 wrong password,
// 3 outside the bank or bad data, 4 locked.
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFIDWithUHFUART {

    private static final RFIDWithUHFUART INSTANCE = new RFIDWithUHFUART();
    private static final int USER_BANK_WORDS = 32;
    private static final long ROUND_MS = 100;

    /** A tag in the field: its four banks as hex and the lock state (2 bits) of its five fields. */
    private static class Tag {
        final StringBuilder[] banks = new StringBuilder[4];
        final int[] lock = new int[5];
        double rssi;
    }

    private final List<Tag> field = new ArrayList<>();
    private final Gen2Entity gen2 = new Gen2Entity();
    private int power = 30;
    private int errCode;
    private int userPtr;
    private int userLen = -1;
    private IUHFInventoryCallback inventoryCallback;
    private volatile boolean inventorying;
    private volatile boolean locating;
    private volatile Thread worker;

    public static RFIDWithUHFUART getInstance() {
        return INSTANCE;
    }

    /** Each entry: epc, tid, user (hex), password (access password, hex) and rssi (dBm). */
    public synchronized void setTagsInField(JSONArray tags) throws JSONException {
        field.clear();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject t = tags.getJSONObject(i);
            Tag tag = new Tag();
            tag.banks[0] = new StringBuilder("00000000" + t.optString("password", "00000000"));
            tag.banks[1] = new StringBuilder("0000" + pc(t.getString("epc").length() / 4) + t.getString("epc").toUpperCase());
            tag.banks[2] = new StringBuilder(t.optString("tid", "").toUpperCase());
            StringBuilder user = new StringBuilder(t.optString("user", "").toUpperCase());
            while (user.length() < USER_BANK_WORDS * 4) {
                user.append('0');
            }
            tag.banks[3] = user;
            tag.rssi = t.optDouble("rssi", -60);
            updateCrc(tag);
            field.add(tag);
        }
    }

    public boolean init(Context context) {
        // Always returns true and ignores the context here; the SDK's init opens the reader module
        // and returns false when that fails.
        return true;
    }

    public int getErrCode() {
        return errCode;
    }

    public synchronized boolean setPower(int power) {
        this.power = power;
        return true;
    }

    public synchronized int getPower() {
        return power;
    }

    public Gen2Entity getGen2() {
        return gen2;
    }

    public boolean setGen2(Gen2Entity entity) {
        gen2.setQuerySession(entity.getQuerySession());
        return true;
    }

    public boolean setEPCMode() {
        userLen = -1;
        return true;
    }

    public boolean setEPCAndTIDUserMode(int userPtr, int userLen) {
        this.userPtr = userPtr;
        this.userLen = userLen;
        return true;
    }

    public void setInventoryCallback(IUHFInventoryCallback callback) {
        inventoryCallback = callback;
    }

    public boolean isInventorying() {
        return inventorying;
    }

    /**
     * Reports every tag in the field at once, then in session 0 again each round until stopped;
     * in sessions 1 to 3 a tag answers once per inventory.
     */
    public boolean startInventoryTag() {
        if (inventorying) {
            return false;
        }
        inventorying = true;
        final IUHFInventoryCallback callback = inventoryCallback;
        reportRound(callback);
        // Only session 0 repeats here, and a session 1 to 3 inventory reports each tag once. Under
        // Gen2, a tag's session 1 flag lasts only about 0.5 to 5 seconds, so a real tag in session
        // 1 answers again during a long inventory.
        if (gen2.getQuerySession() == 0) {
            startWorker(new Runnable() {
                public void run() {
                    while (pause() && inventorying) {
                        reportRound(callback);
                    }
                }
            });
        }
        return true;
    }

    public boolean stopInventory() {
        inventorying = false;
        joinWorker();
        return true;
    }

    public synchronized UHFTAGInfo inventorySingleTag() {
        return field.isEmpty() ? null : report(field.get(0));
    }

    /** Reports the value (0..100 from the signal strength) of the tag with that EPC each round. */
    public boolean startLocation(Context context, final String label, final int filterBank, final int ptr, final IUHFLocationCallback callback) {
        locating = true;
        locate(label, filterBank, ptr, callback);
        startWorker(new Runnable() {
            public void run() {
                while (pause() && locating) {
                    locate(label, filterBank, ptr, callback);
                }
            }
        });
        return true;
    }

    public boolean stopLocation() {
        locating = false;
        joinWorker();
        return true;
    }

    public synchronized String readData(String pwd, int filterBank, int filterPtr, int filterLen, String filterData, int bank, int ptr, int len) {
        Tag tag = access(pwd, filterBank, filterPtr, filterLen, filterData);
        if (tag == null) {
            return null;
        }
        if (bank == 0 && (fieldLocked(tag, 0, ptr, len) == 3)) {
            errCode = 4;
            return null;
        }
        if (ptr < 0 || len <= 0 || (ptr + len) * 4 > tag.banks[bank].length()) {
            errCode = 3;
            return null;
        }
        return tag.banks[bank].substring(ptr * 4, (ptr + len) * 4);
    }

    public synchronized boolean writeData(String pwd, int filterBank, int filterPtr, int filterLen, String filterData, int bank, int ptr, int len, String data) {
        Tag tag = access(pwd, filterBank, filterPtr, filterLen, filterData);
        if (tag == null) {
            return false;
        }
        if (fieldLocked(tag, bank, ptr, len) == 3) {
            errCode = 4;
            return false;
        }
        if (ptr < 0 || len <= 0 || data.length() < len * 4 || (ptr + len) * 4 > tag.banks[bank].length()) {
            errCode = 3;
            return false;
        }
        tag.banks[bank].replace(ptr * 4, (ptr + len) * 4, data.substring(0, len * 4).toUpperCase());
        updateCrc(tag);
        return true;
    }

    /** Writes a new EPC and its length into the PC word. */
    public synchronized boolean writeDataToEpc(String pwd, int filterBank, int filterPtr, int filterLen, String filterData, String data) {
        Tag tag = access(pwd, filterBank, filterPtr, filterLen, filterData);
        if (tag == null) {
            return false;
        }
        if (tag.lock[2] == 3) {
            errCode = 4;
            return false;
        }
        if (data.isEmpty() || data.length() % 4 != 0) {
            errCode = 3;
            return false;
        }
        tag.banks[1].replace(4, tag.banks[1].length(), pc(data.length() / 4) + data.toUpperCase());
        updateCrc(tag);
        return true;
    }

    /** Applies a Gen2 lock payload (mask bits 19..10, action bits 9..0); perma-locked fields stay. */
    public synchronized boolean lockMem(String pwd, int filterBank, int filterPtr, int filterLen, String filterData, String lockCode) {
        Tag tag = access(pwd, filterBank, filterPtr, filterLen, filterData);
        if (tag == null) {
            return false;
        }
        int payload = Integer.parseInt(lockCode, 16);
        int[] lock = tag.lock.clone();
        for (int f = 0; f < 5; f++) {
            int shift = 2 * (4 - f);
            int mask = (payload >> (10 + shift)) & 3;
            int state = (lock[f] & ~mask) | ((payload >> shift) & mask);
            if ((lock[f] & 1) != 0 && state != lock[f]) {
                errCode = 4;
                return false;
            }
            lock[f] = state;
        }
        System.arraycopy(lock, 0, tag.lock, 0, 5);
        return true;
    }

    /** The tag that matches the filter, when the password is its access password. */
    private Tag access(String pwd, int filterBank, int filterPtr, int filterLen, String filterData) {
        errCode = 0;
        int start = filterPtr / 4;
        int n = filterLen / 4;
        for (Tag tag : field) {
            String bank = tag.banks[filterBank].toString();
            if (filterData.length() >= n && bank.length() >= start + n
                    && bank.substring(start, start + n).equalsIgnoreCase(filterData.substring(0, n))) {
                if (!tag.banks[0].substring(8, 16).equalsIgnoreCase(pwd)) {
                    errCode = 2;
                    return null;
                }
                return tag;
            }
        }
        errCode = 1;
        return null;
    }

    /** The strictest lock state over the fields that the words touch. */
    private static int fieldLocked(Tag tag, int bank, int ptr, int len) {
        if (bank != 0) {
            return tag.lock[bank + 1];
        }
        int state = 0;
        for (int f = 0; f < 2; f++) {
            if (ptr < 2 * f + 2 && ptr + len > 2 * f) {
                state = Math.max(state, tag.lock[f]);
            }
        }
        return state;
    }

    private synchronized void reportRound(IUHFInventoryCallback callback) {
        for (Tag tag : field) {
            if (callback != null) {
                callback.callback(report(tag));
            }
        }
    }

    private UHFTAGInfo report(Tag tag) {
        String user = userLen < 0 ? null : tag.banks[3].substring(userPtr * 4, (userPtr + userLen) * 4);
        return new UHFTAGInfo(tag.banks[1].substring(8), user, String.valueOf(tag.rssi));
    }

    private void locate(String label, int filterBank, int ptr, IUHFLocationCallback callback) {
        Tag found = null;
        synchronized (this) {
            for (Tag tag : field) {
                if (tag.banks[filterBank].length() >= ptr / 4 && tag.banks[filterBank].substring(ptr / 4).equalsIgnoreCase(label)) {
                    found = tag;
                }
            }
        }
        if (found != null) {
            int value = (int) Math.round((found.rssi + 90) * 100 / 60);
            callback.getLocationValue(Math.max(0, Math.min(100, value)), true);
        }
    }

    private void startWorker(Runnable runnable) {
        worker = new Thread(runnable, "UHF reader");
        worker.setDaemon(true);
        worker.start();
    }

    /** Waits for the running inventory or location to end, so it reports nothing after its stop. */
    private void joinWorker() {
        Thread thread = worker;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(ROUND_MS);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static String pc(int words) {
        return String.format("%04X", words << 11);
    }

    /** The Gen2 CRC-16 over the PC word and the EPC, kept in word 0 of the EPC bank. */
    private static void updateCrc(Tag tag) {
        String body = tag.banks[1].substring(4);
        int crc = 0xFFFF;
        for (int i = 0; i + 2 <= body.length(); i += 2) {
            crc ^= Integer.parseInt(body.substring(i, i + 2), 16) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        tag.banks[1].replace(0, 4, String.format("%04X", ~crc & 0xFFFF));
    }
}
