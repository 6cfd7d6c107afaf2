/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package com.welletro.filebrowserfull.autodiscovery;

public interface CompanionCallback {
}
