/*
 * Empty final class that TYICReader constructs during device listing, open and reset.
 */
package com.cylalix.core;

public final class Probe {
}
