/*
 * Declares an empty interface with no members.
 */
package com.pritemex;

public interface IBluetooth {

}
