/*
 * Shares one static monitor object; blocks that synchronise on it run one at a time.
 */
package com.zebra.rfid.api3;

/**
 * Holds the lock that serialises connecting and disconnecting across all readers.
 */
class Readers {
    static final Object syncObject = new Object();
}
