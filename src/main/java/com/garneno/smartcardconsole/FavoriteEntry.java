/*
 * Wraps a Command for the history and favorites combos. Its display text, which duplicate checks
 * compare, is the APDU's hex, cut short past ten bytes.
 */
package com.garneno.smartcardconsole;

import java.io.Serializable;

import hex.HexUtil;
import dordanix.Command;

final class FavoriteEntry implements Serializable {
	Command apdu;

	public FavoriteEntry(SCConsolePanel smartCardConsolePanel, Command apdu) {
		this.apdu = apdu;
	}

	@Override
	public final String toString() {
		byte[] b = apdu.toBytes();
		// A twelve-byte APDU shows the first ten characters of its hex plus "..."; ten bytes or
		// fewer show in full.
		if(b.length > 10) {
			return HexUtil.toHex(apdu.toBytes()).substring(0, 10) + "...";
		} else {
			return HexUtil.toHex(apdu.toBytes());
		}
	}
}
