/*
 * Disposes only the console frame passed in at construction when its Exit menu action fires.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {
	private SmartCardConsoleFrame smartCardConsole;

	ExitListener(SmartCardConsoleFrame smartCardConsole) {
		this.smartCardConsole = smartCardConsole;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		smartCardConsole.dispose();
	}
}
