/*
 * Reacts to property changes named "renderer", matched without regard to case, and casts the new
 * value to ListCellRenderer only when it is one; other properties and values are ignored.
 */
package com.garneno.smartcardconsole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ListCellRenderer;

final class RendererPropertyListener implements PropertyChangeListener {
	private SCConsolePanel smartCardConsolePanel;

	RendererPropertyListener(SCConsolePanel smartCardConsolePanel) {
		this.smartCardConsolePanel = smartCardConsolePanel;
	}

	@Override
	public final void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equalsIgnoreCase("renderer")) {
			if (evt.getNewValue() instanceof ListCellRenderer) {
				ListCellRenderer renderer = (ListCellRenderer) evt
						.getNewValue();
			}
		}
	}

}
