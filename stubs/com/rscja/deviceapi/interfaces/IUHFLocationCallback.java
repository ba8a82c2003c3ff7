// Stand-in for the handset SDK's location listener (not served by any registry).
package com.rscja.deviceapi.interfaces;

public interface IUHFLocationCallback {
    void getLocationValue(int value, boolean valid);
}
