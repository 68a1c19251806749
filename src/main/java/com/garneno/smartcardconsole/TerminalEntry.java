/*
 * Pairs a card reader with its connection, which stays null until Connect opens it; the reader's
 * name is both display text and cache key.
 */
package com.garneno.smartcardconsole;

import dordanix.CardConnection;
import dordanix.CardReader;

final class TerminalEntry {
	CardReader terminal;
	CardConnection card;

	public TerminalEntry(SCConsolePanel smartCardConsolePanel, CardReader reader) {
		terminal = reader;
	}

	@Override
	public final String toString() {
		return terminal.getName();
	}
}
