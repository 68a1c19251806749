/*
 * Opens the About dialog from the Help menu, owned by and centred over the console frame given at
 * construction.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AboutListener implements ActionListener {
	private SmartCardConsoleFrame smartCardConsole;

	AboutListener(SmartCardConsoleFrame smartCardConsole) {
		this.smartCardConsole = smartCardConsole;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
		AboutDialog dialog = new AboutDialog(smartCardConsole);
		dialog.setLocationRelativeTo(smartCardConsole);
		dialog.setVisible(true);
	}

}
