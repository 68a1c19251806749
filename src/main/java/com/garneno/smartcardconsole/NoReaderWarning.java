/*
 * Runnable that warns, over the console panel, that no readers were found.
 */
package com.garneno.smartcardconsole;

import javax.swing.JOptionPane;

final class NoReaderWarning implements Runnable {
	private SCConsolePanel smartCardConsolePanel;

	NoReaderWarning(SCConsolePanel smartCardConsolePanel) {
		this.smartCardConsolePanel = smartCardConsolePanel;
	}

	@Override
	public final void run() {
		// The "<html>" prefix makes the option pane render HTML, so <br> starts a new line.
		JOptionPane
				.showMessageDialog(
						smartCardConsolePanel,
						"<html>No smart card readers found.<br>Plug a smart card reader and press \"Refresh\".",
						"Warning", JOptionPane.WARNING_MESSAGE);
	}

}
