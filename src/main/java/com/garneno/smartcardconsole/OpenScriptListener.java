/*
 * Handles File > Open Script: shows a file chooser limited by ApduFileFilter to folders and .apdu
 * files, then opens the chosen file in a new ScriptFrame centred over the console.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class OpenScriptListener implements ActionListener {
	private SmartCardConsoleFrame smartCardConsole;

	OpenScriptListener(SmartCardConsoleFrame smartCardConsole) {
		this.smartCardConsole = smartCardConsole;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new ApduFileFilter(smartCardConsole));
		int returnVal = fileChooser.showOpenDialog(smartCardConsole);
		// Cancel or an error opens nothing.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			ScriptFrame frame = new ScriptFrame(
					fileChooser.getSelectedFile());
			frame.setLocationRelativeTo(smartCardConsole);
			frame.setVisible(true);
		}
	}

}
