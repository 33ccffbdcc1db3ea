/*
 * Empty final class; SessionHandler.startSession only constructs an instance of it.
 */
package com.cylalix.core;

public final class Marker {
}
