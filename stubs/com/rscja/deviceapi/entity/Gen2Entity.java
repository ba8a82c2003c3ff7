// Stand-in for the handset SDK's Gen2 settings (not served by any registry): the query session.
package com.rscja.deviceapi.entity;

public class Gen2Entity {

    private int querySession;

    public int getQuerySession() {
        return querySession;
    }

    public void setQuerySession(int querySession) {
        this.querySession = querySession;
    }
}
