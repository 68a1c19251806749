/*
 * Forwards its action event to closeFrame on the script frame given at construction, so the
 * closing logic stays in ScriptFrame.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseScriptFrameListener implements ActionListener{
	private ScriptFrame scriptFrame;

	CloseScriptFrameListener(ScriptFrame scriptFrame) {
		this.scriptFrame = scriptFrame;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		scriptFrame.closeFrame(e);
	}

}
