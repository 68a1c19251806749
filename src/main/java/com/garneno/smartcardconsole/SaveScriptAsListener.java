/*
 * Forwards its action event to saveScriptAs on the script frame given at construction.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveScriptAsListener implements ActionListener {
	private ScriptFrame scriptFrame;

	SaveScriptAsListener(ScriptFrame scriptFrame) {
		this.scriptFrame = scriptFrame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		scriptFrame.saveScriptAs(e);
	}

}
