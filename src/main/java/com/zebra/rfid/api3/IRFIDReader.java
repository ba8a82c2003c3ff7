package com.zebra.rfid.api3;

/**
 * Reader interface object that each RFIDReader creates on initialisation.
 */
class IRFIDReader {
}
