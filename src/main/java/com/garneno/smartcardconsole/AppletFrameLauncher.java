package com.garneno.smartcardconsole;

/**
 * Opens the console window placed over the applet that started it.
 */
final class AppletFrameLauncher implements Runnable {
	private SmartCardConsoleApplet applet;

	AppletFrameLauncher(SmartCardConsoleApplet applet) {
		this.applet = applet;
	}

	@Override
	public final void run() {
		SmartCardConsoleFrame frame = new SmartCardConsoleFrame();
		frame.setLocationRelativeTo(applet);
		frame.setVisible(true);
	}
}
