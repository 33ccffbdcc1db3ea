/*
 * Runs the same download and install flow, changing only the layout that layout() returns.
 */
package com.welrarix.SJYKT;

/**
 * Downloads and installs the companion widget, on its own layout.
 */
public class WidgetUpdateAndDownload extends UpdateAndDownload {
	@Override
	protected int layout() {
		return R.layout.widgetload;
	}
}
