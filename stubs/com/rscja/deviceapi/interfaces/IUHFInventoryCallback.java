// Stand-in for the handset SDK's inventory listener (not served by any registry).
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback {
    void callback(UHFTAGInfo tagInfo);
}
