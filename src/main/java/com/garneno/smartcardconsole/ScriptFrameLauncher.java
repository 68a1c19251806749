/*
 * Opens an empty script window centred on the screen, because setLocationRelativeTo receives null.
 */
package com.garneno.smartcardconsole;

final class ScriptFrameLauncher implements Runnable {

	@Override
	public final void run() {
		ScriptFrame frame = new ScriptFrame();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
