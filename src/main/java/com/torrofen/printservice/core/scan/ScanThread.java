/*
 * Declares an empty Thread subclass that adds no members or behaviour.
 */
package com.torrofen.printservice.core.scan;

class ScanThread extends Thread {
}
