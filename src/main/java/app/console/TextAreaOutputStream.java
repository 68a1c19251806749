package app.console;

import java.io.OutputStream;

import javax.swing.JTextArea;

public final class TextAreaOutputStream extends OutputStream
{
	public TextAreaOutputStream(JTextArea textArea) {
		this.textArea = textArea;
	}
	
	/**
	 * Writes the specified integer to this output stream. The general contract
	 * for write is that one byte is written to the output stream. The byte to
	 * be written is the one bits 0 to 7 of the argument b.
	 */
	@Override
	public final void write(int b) {
		if (b == '\r')
			return;
		
		// Each int is cast straight to one char, so multi-byte encodings such as UTF-8 are not
		// reassembled; only single-byte characters display as written.
		pending = pending + (char)b;

		// Appends in chunks of at most ten characters.
		if ((b == '\n') || (pending.length() == 10)) { 
			flush();
			return;
		}		
	}
	
	/**
	 * Flushes this output stream and forces any buffered output bytes to be
	 * written out.
	 */
	@Override
	public final void flush() {
		textArea.append(pending);
		pending = "";
	}
	
	private JTextArea textArea;
	private String pending = "";
}
