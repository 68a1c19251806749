package com.garneno.smartcardconsole;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts only names ending in lower-case ".apdu"; directories are rejected too, so the chooser
 * cannot browse into subfolders.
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
		if (f.getName().endsWith(".apdu")) {
			return true;
		}
		return false;
	}

}
