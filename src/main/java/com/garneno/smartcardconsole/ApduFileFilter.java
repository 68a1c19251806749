package com.garneno.smartcardconsole;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders, so the chooser can browse into them, and names ending in ".apdu" in any
 * case.
 */
final class ApduFileFilter extends FileFilter {

	ApduFileFilter(SmartCardConsoleFrame smartCardConsole) {
	}

	@Override
	public final String getDescription() {
		return "APDU Files (*.apdu)";
	}

	@Override
	public final boolean accept(File f) {
		if (f.isDirectory() || f.getName().toLowerCase().endsWith(".apdu")) {
			return true;
		}
		return false;
	}

}
