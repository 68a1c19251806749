/*
 * Forwards its action event to saveScript on the script frame given at construction.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveScriptListener implements ActionListener {

	private ScriptFrame scriptFrame;

	SaveScriptListener(ScriptFrame scriptFrame) {
		this.scriptFrame = scriptFrame;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		scriptFrame.saveScript(e);
	}

}
