/*
 * Forwards its action event to openScript on the script frame given at construction.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenScriptFileListener implements ActionListener {
	private ScriptFrame scriptFrame;

	OpenScriptFileListener(ScriptFrame scriptFrame) {
		this.scriptFrame = scriptFrame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		scriptFrame.openScript(e);
	}

}
