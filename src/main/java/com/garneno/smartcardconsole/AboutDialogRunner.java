/*
 * Runnable that shows the About dialog, owned by a fresh JFrame that this code never makes
 * visible.
 */
package com.garneno.smartcardconsole;

import javax.swing.JFrame;

final class AboutDialogRunner implements Runnable {

	@Override
	public final void run() {
		JFrame frame = new JFrame();
		AboutDialog aboutDialog = new AboutDialog(frame);
		aboutDialog.setVisible(true);
	}

}
