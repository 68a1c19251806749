package com.garneno.smartcardconsole;

/**
 * Opens the console window centred on the screen.
 */
final class SmartCardConsoleLauncher implements Runnable {

	@Override
	public final void run() {
		SmartCardConsoleFrame frame = new SmartCardConsoleFrame();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
