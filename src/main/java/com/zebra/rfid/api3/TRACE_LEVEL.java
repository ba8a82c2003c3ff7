/*
 * Declares the trace levels; only TRACE_LEVEL_OFF is defined.
 */
package com.zebra.rfid.api3;

/**
 * Trace level of the reader configuration.
 */
public enum TRACE_LEVEL {
    TRACE_LEVEL_OFF
}
