package com.garneno.smartcardconsole;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lists folders and names ending in ".apdu" in any case.
 */
final class ScriptApduFilter extends FileFilter {

	ScriptApduFilter(ScriptFrame scriptFrame) {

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
