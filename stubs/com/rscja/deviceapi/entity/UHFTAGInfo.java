// Stand-in for the handset SDK's tag report (not served by any registry): one tag seen by an
// inventory, with its EPC, user memory (when read) and signal strength.
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {

    private final String epc;
    private final String user;
    private final String rssi;

    public UHFTAGInfo(String epc, String user, String rssi) {
        this.epc = epc;
        this.user = user;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getUser() {
        return user;
    }

    public String getRssi() {
        return rssi;
    }
}
