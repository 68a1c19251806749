package com.garneno.smartcardconsole;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Same rule as ScriptApduFilter: folders and names ending in ".apdu" in any case pass.
 */
final class SaveAsApduFilter extends FileFilter {

	SaveAsApduFilter(ScriptFrame scriptFrame) {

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
