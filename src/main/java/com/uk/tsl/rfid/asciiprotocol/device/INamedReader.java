/*
 * Gives the two texts a reader list shows for each entry.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

/**
 * Something that can be shown by name in a list of readers
 */
public interface INamedReader {
    String getDisplayName();

    String getDisplayInfoLine();
}
