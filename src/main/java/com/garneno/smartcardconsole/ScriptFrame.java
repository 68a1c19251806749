/*
 * Provides a script editor window. The File menu opens, saves, saves as and closes, and Run passes
 * the editor text to APDUParser with printed output going to the lower text area. The window title
 * also serves as the current file path: loadScript and saveScriptAs set it, and saveScript writes
 * to it. Each menu item gets its own listener built with this frame. The methods that take an
 * ActionEvent never read the event.
 */
package com.garneno.smartcardconsole;

import com.garneno.apduparser.APDUParser;

import app.console.TextAreaOutputStream;
import lisp.ApduExecutionException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

public class ScriptFrame extends JFrame {
	private JMenuBar menuBar;
	private JMenuItem saveAsItem;
	private JScrollPane scriptScroll;
	private JScrollPane outputScroll;
	JTextArea outputArea;
	JTextArea scriptArea;
	private JMenuItem runItem;
	private JMenu runMenu;
	private JMenuItem closeItem;
	private JMenuItem openItem;
	private JMenuItem saveItem;
	private JMenu fileMenu;

	public static void main(String[] args) {
		// ScriptFrameLauncher runs later on the Swing event thread, not on the main thread.
		SwingUtilities.invokeLater(new ScriptFrameLauncher());
	}
	
	public ScriptFrame() {
		super();
		// Any exception thrown while building is swallowed, so the frame is still returned with
		// only the steps before the failure done.
		try {
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			{
				menuBar = new JMenuBar();
				setJMenuBar(menuBar);
				ClassLoader cl = this.getClass().getClassLoader();
				URL url = cl.getResource("com/garneno/smartcardconsole/resources/script_gear.png");
				setIconImage(new ImageIcon(url).getImage());
				{
					fileMenu = new JMenu();
					menuBar.add(fileMenu);
					fileMenu.setText("File");
					{
						openItem = new JMenuItem();
						fileMenu.add(openItem);
						openItem.setText("Open");
						openItem.setIcon(new ImageIcon(cl.getResource("com/garneno/smartcardconsole/resources/script_gear.png")));
						openItem.addActionListener(new OpenScriptFileListener(this));
					}
					{
						saveItem = new JMenuItem();
						fileMenu.add(saveItem);
						saveItem.setText("Save");
						saveItem.setIcon(new ImageIcon(cl.getResource("com/garneno/smartcardconsole/resources/script_save.png")));
						saveItem.addActionListener(new SaveScriptListener(this));
					}
					{
						saveAsItem = new JMenuItem();
						fileMenu.add(saveAsItem);
						saveAsItem.setText("SaveAs");
						saveAsItem.setIcon(new ImageIcon(cl.getResource("com/garneno/smartcardconsole/resources/script_save.png")));
						saveAsItem.addActionListener(new SaveScriptAsListener(this));
					}
					{
						closeItem = new JMenuItem();
						fileMenu.add(closeItem);
						closeItem.setText("Close");
						closeItem.setIcon(new ImageIcon(cl.getResource("com/garneno/smartcardconsole/resources/cancel1.png")));
						closeItem.addActionListener(new CloseScriptFrameListener(this));
					}
				}
				{
					runMenu = new JMenu();
					menuBar.add(runMenu);
					runMenu.setText("Run");
					{
						runItem = new JMenuItem();
						runMenu.add(runItem);
						runItem.setText("Run");
						runItem.setIcon(new ImageIcon(cl.getResource("com/garneno/smartcardconsole/resources/resultset_next.png")));
						runItem.addActionListener(new RunScriptListener(this));
					}
				}
			}
			{
				outputArea = new JTextArea(5,16);
				outputArea.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
			}
			{
				scriptArea = new JTextArea();
				scriptArea.setBorder(new SoftBevelBorder(BevelBorder.LOWERED, null, null, null, null));
				// When focus moves into the script area, the previous focus owner's InputVerifier
				// is not consulted.
				scriptArea.setVerifyInputWhenFocusTarget(false);
			}
			
			scriptScroll = new JScrollPane(scriptArea);
			scriptScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			this.getContentPane().add(scriptScroll, BorderLayout.CENTER);
			
			outputScroll = new JScrollPane(outputArea);
			outputScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			// The editor fills the center, and BorderLayout gives the output area in SOUTH its
			// preferred height of 5 rows.
			this.getContentPane().add(outputScroll, BorderLayout.SOUTH);
			
			pack();
			// The fixed 400 by 475 size set after pack replaces the packed size.
			this.setSize(400, 475);
		} catch (Exception e) {
		}
	}
	
	public ScriptFrame(File scriptFile) {
		this();
		// The script is loaded only after the full UI is built, because loadScript writes to
		// scriptArea and the title.
		loadScript(scriptFile);
	}
	
	/**
	 * Reads the whole file 1000 chars at a time; read returns -1 at end of file, which ends the
	 * loop. The text and title change only after a full read, so on failure the editor is left as
	 * it was and the error is shown.
	 */
	final void loadScript(File scriptFile) {
		StringBuffer buff = new StringBuffer();
		char[] array = new char[1000];
		int len=0;
		FileReader fr = null;
		try {
			fr = new FileReader(scriptFile);
			while((len = fr.read(array)) > 0)
				buff.append(array, 0, len);
			scriptArea.setText(buff.toString());
			this.setTitle(scriptFile.getAbsolutePath());
		}catch (FileNotFoundException e1) {
			JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}catch (IOException e1) {
			JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}finally {
			try {
				if (fr != null) fr.close();
			} catch (IOException ioe) {}
		}
	}
	
	void openScript(ActionEvent event) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ScriptApduFilter(this));
		// Cancelling the dialog leaves the editor and title untouched.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			loadScript(chooser.getSelectedFile());
	}
	
	// Writes the script back to the file whose path is shown in the title.
	void saveScript(ActionEvent event) {
		FileWriter fw = null;
		try {
			// The title is the only record of the file path. For a new, never-loaded script the
			// title is empty, and the write fails with an error shown. The writer is closed here so
			// a failure to flush is shown too.
			fw = new FileWriter(getTitle());
			fw.write(scriptArea.getText());
			fw.close();
		}catch (IOException e1) {
			JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}finally {
			try {
				if (fw != null) fw.close();
			} catch (IOException ioe) {}
		}
	}
	
	void saveScriptAs(ActionEvent event) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new SaveAsApduFilter(this));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			FileWriter fw = null;
			try {
				// FileWriter creates the chosen file or truncates an existing one without asking.
				fw = new FileWriter(chooser.getSelectedFile());
				fw.write(scriptArea.getText());
				fw.close();
				// The new file becomes the target of later saves.
				this.setTitle(chooser.getSelectedFile().getAbsolutePath());
			}catch (IOException e1) {
				JOptionPane.showMessageDialog(this, e1.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}finally {
				try {
					if (fw != null) fw.close();
				} catch (IOException ioe) {}
			}
		}
	}
	
	void closeFrame(ActionEvent event) {
		// This closes the window the same way as the window's close box, since the default close
		// operation is dispose.
		dispose();
	}
	
	void runScript(ActionEvent event) {
		// A new parser is made for each run, and it reads the editor's current text whether or not
		// that text has been saved.
		APDUParser parser = new APDUParser();
		PrintStream out = new PrintStream(new TextAreaOutputStream(outputArea));
		try {
			parser.execute(new StringReader(scriptArea.getText()), out);
		}catch (ApduExecutionException e1) {
			out.println(e1.getLocalizedMessage());
		}
	}
}
