package com.garneno.smartcardconsole;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lists only names ending in lower-case ".apdu"; directories are hidden as well.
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
		if (f.getName().endsWith(".apdu")) {
			return true;
		}
		return false;
	}

}
