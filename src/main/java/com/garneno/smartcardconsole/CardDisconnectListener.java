/*
 * Disconnects the current card when its toggle becomes selected, drops the panel's channel, and
 * empties the shared reader cache so the next Connect opens a fresh connection.
 */
package com.garneno.smartcardconsole;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import dordanix.DordanixException;

final class CardDisconnectListener implements ItemListener {
	private SCConsolePanel smartCardConsolePanel;

	CardDisconnectListener(SCConsolePanel smartCardConsolePanel) {
		this.smartCardConsolePanel = smartCardConsolePanel;
	}
	
	
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Deselection events do nothing, and so does a selection while no card is connected.
		if (e.getStateChange() == ItemEvent.SELECTED
				&& smartCardConsolePanel.cardChannel != null) {
			try {
				smartCardConsolePanel.cardChannel
						.disconnect(false);
				smartCardConsolePanel.cardChannel = null;
				// The cached entries would hand the disconnected card back on the next Connect.
				SCConsolePanel.lookupTable.clear();
			} catch (DordanixException e1) {
			}
		}
	}

}
