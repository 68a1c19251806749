/*
 * Forwards its action event to runScript on the script frame given at construction.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RunScriptListener implements ActionListener {
	private ScriptFrame scriptFrame;

	RunScriptListener(ScriptFrame scriptFrame) {
		this.scriptFrame = scriptFrame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		scriptFrame.runScript(e);
	}

}
