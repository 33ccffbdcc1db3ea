/*
 * Declares what a card backend must provide: open, APDU transmit, power control, two status words,
 * an SD path, ATR reading and a status code. TYICReader turns transmit and readAtr strings into
 * bytes and checks status-word strings for "9000".
 */
package com.cylalix.adapter;

import java.io.IOException;

public abstract class CardAdapter {

    public abstract int open() throws IOException;

    public abstract String transmit(byte[] command);

    public abstract String setPowered(boolean powered);

    public abstract String getStatusWord();

    public abstract String getSecondStatusWord();

    public abstract String setSdPath(String sdPath);

    public abstract String getSdPath();

    public abstract String readAtr();

    public abstract int getStatus();
}
