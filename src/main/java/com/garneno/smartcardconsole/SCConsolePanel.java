/*
 * Builds the main smart card console panel: a reader selector, APDU header fields (CLA, INS, P1,
 * P2, LC, LE), a data area, Send and Add to Favorites buttons, history and favorites lists, and a
 * response area. The constructor runs in a fixed order. It loads favorites from a serialized
 * Vector in the user's home directory, then lists the card readers, then lays everything out in
 * one GridBagLayout. Event handling sits in separate listener classes, and each is built with this
 * panel. saveFavorites writes the same favorites file back, so the list survives restarts.
 */
package com.garneno.smartcardconsole;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import dordanix.CardConnection;
import dordanix.CardReader;
import dordanix.ReaderFactory;
import dordanix.ReaderList;

public class SCConsolePanel extends JPanel {
	
	JComboBox readerCombo, historyCombo, favoritesCombo;
	
	private JPanel mainPanel;
	private GridBagLayout gridLayout = new GridBagLayout();
	/**
	 * GridBagLayout.setConstraints copies this object, so the one object is edited and reused for
	 * every component, and any field not reset carries over to the next component placed.
	 */
	private GridBagConstraints constraints = new GridBagConstraints();
	
	/**
	 * Holds the names of the readers found at construction; the combo box model copies them, so
	 * later changes to this Vector do not reach the combo.
	 */
	Vector readerNames = new Vector();
	/**
	 * Empty at construction, so the history combo starts with only its placeholder entry.
	 */
	Vector historyItems = new Vector();
	/**
	 * Loaded by the constructor from favorites.ser, or empty when that fails; it seeds the
	 * favorites combo once, and saveFavorites serializes it back to the same file.
	 */
	Vector favoriteItems;
	
	ReaderFactory readerFinder;
	
	JTextField claField, insField, p1Field, p2Field, lcField, leField;
	JLabel lcLabel, leLabel;
	
	JTextArea dataArea;
	
	JTextArea responseArea;	
	
	CardConnection cardChannel;
	
	/**
	 * Shared by every instance because it is static; the Connect button caches a TerminalEntry per
	 * reader name here.
	 */
	static final Hashtable<String, TerminalEntry> lookupTable = new Hashtable<String, TerminalEntry>();
	
	JButton refreshButton;
	JButton connectButton;
	JButton sendButton;
	JButton addFavoriteButton;
	
	byte protocol;
    
	public SCConsolePanel() {

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		// Any failure here leaves favoriteItems as an empty Vector, so the favorites combo below
		// always gets a list. Causes include no file on first run, a missing directory, a corrupt
		// stream, or a stored object that is not a Vector.
		try {
			
			String userHome = System.getProperty("user.home");
			File userHomeDir = new File(userHome + File.separator + ".garneno smart card console");
			
			// mkdir creates only this last level; if it fails, opening the file below throws and
			// favorites fall back to empty.
			if (!userHomeDir.exists())
				userHomeDir.mkdir();
			
			// This path must match the one saveFavorites writes.
			fis = new FileInputStream(userHome + File.separator + ".garneno smart card console" + File.separator + "favorites.ser");
			ois =  new ObjectInputStream(fis);
			favoriteItems = (Vector)ois.readObject();
			       						
		}catch (ClassNotFoundException e){
			favoriteItems = new Vector();
				
		}catch(FileNotFoundException e){
			favoriteItems = new Vector();
				
		}catch(Throwable e){
			favoriteItems = new Vector();
					
		}finally {
			
			try{
				if( fis != null)
					fis.close();
				
				if( ois != null)
					ois.close();
			}catch(Exception e){
				
			}
		}
		
		readerFinder = new ReaderFactory();
		
		// Readers are listed once here; the size of this list also decides, at the end of the
		// constructor, whether the no-reader warning runs.
		ReaderList readerList = readerFinder.listAllReaders();
		
		Iterator it = readerList.iterator();
		
		while (it.hasNext()) {

			CardReader reader = (CardReader)it.next();
			
			String name = reader.getName();
			readerNames.addElement(name);
			
			System.out.println(name);
		}		
		
		readerCombo = new JComboBox(new DefaultComboBoxModel(readerNames.toArray()));
				 
		CardDisconnectListener readerListener = new CardDisconnectListener(this);

		// The listener is attached after the model is built, so the automatic selection of the
		// first reader fires no event to it.
		readerCombo.addItemListener(readerListener);
		
		readerCombo.getRenderer();
				
		readerCombo.addPropertyChangeListener(new RendererPropertyListener(this));
		
		historyCombo = new JComboBox(new DefaultComboBoxModel(historyItems.toArray()));
		historyCombo.setToolTipText("History");
		
		// The placeholder goes in at index 0 and is selected before the listener is attached, so
		// this setup raises no selection event. Real history entries follow from index 1.
		historyCombo.insertItemAt("<history...>", 0);
		historyCombo.setSelectedIndex(0);

		HistorySelectionListener historyListener = new HistorySelectionListener(this);

		historyCombo.addItemListener(historyListener);
		
		favoritesCombo = new JComboBox(new DefaultComboBoxModel(favoriteItems.toArray()));
		
		// This uses the same placeholder scheme as history: index 0 is the prompt and the saved
		// favorites follow from index 1.
		favoritesCombo.insertItemAt("<favorites...>", 0);
		favoritesCombo.setSelectedIndex(0);

		favoritesCombo.setToolTipText("Favorites");
		
		FavoritesSelectionListener favoriteListener = new FavoritesSelectionListener(this);
		favoritesCombo.addItemListener(favoriteListener);
		
		mainPanel = new JPanel();
		mainPanel.setLayout(gridLayout);
				
		Class c = getClass();
		
		URL url = c.getResource("/com/garneno/smartcardconsole/resources/logonew.png");
		
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		
		// Row 0 holds the logo in column 0 and the version text in column 1; gridwidth is still 1
		// here.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(1, 0, 1, 0);
		
		JLabel logoLabel = new JLabel(new ImageIcon(image));
		gridLayout.setConstraints(logoLabel, constraints);
		mainPanel.add(logoLabel);
		
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		
		JLabel versionLabel = new JLabel("<HTML><center>" +
										 "<b>Smart Card Console<br>v.2.0.0.4</b><br>" +
										 "<a href=\"http://www.consolevendor.example\">http://www.consolevendor.example</a>" +
										 "</center></HTML>", JLabel.CENTER);
		gridLayout.setConstraints(versionLabel, constraints);
		mainPanel.add(versionLabel);
						
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.BOTH;
		// From here on every row spans both columns of row 0, since gridwidth is never set back to
		// 1.
		constraints.gridwidth = 2;
		JSeparator commonSep = new JSeparator(SwingConstants.HORIZONTAL);
		gridLayout.setConstraints(commonSep, constraints);
		mainPanel.add(commonSep);		
		
		JPanel readerPanel = new JPanel();
		readerPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		readerPanel.add(new JLabel("Reader"));
		readerPanel.add(mainPanel.add(readerCombo));
		
		// One listener instance goes on all four buttons. It is a mouse listener, not an action
		// listener, so pressing a button from the keyboard does not reach it.
		CommandClickListener buttonListener = new CommandClickListener(this);
		
		refreshButton = new JButton("Refresh");
		refreshButton.addMouseListener(buttonListener);
		readerPanel.add(refreshButton);
		
		connectButton = new JButton("Connect");
		connectButton.addMouseListener(buttonListener);
		readerPanel.add(connectButton);
					
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.gridwidth = 2;
		gridLayout.setConstraints(readerPanel, constraints);
		mainPanel.add(readerPanel);		
		
		// A single key filter instance is shared by the six header fields, the data area and the
		// response area.
		HexInputFilter keyListener = new HexInputFilter(this); 
		
		// The monospaced font is applied to each header field and to both text areas.
		Font currentFont = new Font("Courier", Font.PLAIN, 12);
				
		JPanel panel1 = new JPanel();
		panel1.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		panel1.add(new JLabel("CLA", JLabel.LEFT));
		panel1.add(claField = new JTextField(3));
		
		panel1.add(new JLabel("INS", JLabel.LEFT));
		panel1.add(insField = new JTextField(3));
		
		panel1.add(new JLabel("P1", JLabel.LEFT));
		panel1.add(p1Field = new JTextField(3));
		
		panel1.add(new JLabel("P2", JLabel.LEFT));
		panel1.add(p2Field = new JTextField(3));
		
		panel1.add(lcLabel = new JLabel("LC", JLabel.LEFT));
		panel1.add(lcField = new JTextField(3));
		
		panel1.add(leLabel = new JLabel("LE", JLabel.LEFT));
		panel1.add(leField = new JTextField(3));
		
		claField.addKeyListener(keyListener);
		insField.addKeyListener(keyListener);
		p1Field.addKeyListener(keyListener);
		p2Field.addKeyListener(keyListener);
		lcField.addKeyListener(keyListener);
		leField.addKeyListener(keyListener);
		
		claField.setFont(currentFont);
		insField.setFont(currentFont);
		p1Field.setFont(currentFont);
		p2Field.setFont(currentFont);
		lcField.setFont(currentFont);
		leField.setFont(currentFont);
		
		constraints.gridx = 0;
		// Rows 3 and 9 hold no component, and GridBagLayout gives empty rows no height, so these
		// gaps in gridy do not show on screen.
		constraints.gridy = 4;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		gridLayout.setConstraints(panel1, constraints);
		mainPanel.add(panel1);
		
		constraints.gridx = 0;
		constraints.gridy = 5;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.NONE;
		JLabel dataLabel = new JLabel("DATA", JLabel.LEFT);
		gridLayout.setConstraints(dataLabel, constraints);
		mainPanel.add(dataLabel);
		
		constraints.gridx = 0;
		constraints.gridy = 6;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		
		// The data area wraps lines and never scrolls sideways, so long hex data flows downward
		// within its 24 columns.
		JScrollPane dataScroll = new JScrollPane(dataArea = new JTextArea(3, 24),
				 								 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
												 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		gridLayout.setConstraints(dataScroll, constraints);
		mainPanel.add(dataScroll);		
		dataArea.setLineWrap(true);
		dataArea.addKeyListener(keyListener);
		dataArea.setFont(currentFont);
						
		sendButton = new JButton("Send");
		sendButton.addMouseListener(buttonListener);
		// Send and Add to Favorites start disabled, and nothing in this constructor enables them.
		sendButton.setEnabled(false);
						
		JPanel panel2 = new JPanel();
		panel2.setLayout(new FlowLayout(FlowLayout.RIGHT));
		
		addFavoriteButton = new JButton("Add to Favorites");
		addFavoriteButton.addMouseListener(buttonListener);
		addFavoriteButton.setEnabled(false);
		
		panel2.add(sendButton);
		panel2.add(addFavoriteButton);
		
		constraints.gridx = 0;
		constraints.gridy = 7;
		constraints.anchor = GridBagConstraints.LINE_END;
		gridLayout.setConstraints(panel2, constraints);
		mainPanel.add(panel2);
		
		// History and favorites combo
		
		JPanel panel3 = new JPanel();
		panel3.setLayout(new FlowLayout(FlowLayout.LEADING));
		panel3.add(new JLabel("History"));
		panel3.add(historyCombo);
		
		panel3.add(new JLabel("Favorites"));
		panel3.add(favoritesCombo);
		
		constraints.gridx = 0;
		constraints.gridy = 8;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.LINE_START;
		gridLayout.setConstraints(panel3, constraints);
		mainPanel.add(panel3);
		
		constraints.gridx = 0;
		constraints.gridy = 10;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 2;
		commonSep = new JSeparator(SwingConstants.HORIZONTAL);
		gridLayout.setConstraints(commonSep, constraints);
		mainPanel.add(commonSep);		
		
		constraints.gridx = 0;
		constraints.gridy = 11;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.BOTH;
		
		// The response area grows only through appendOutput, and both scroll bars always show so
		// the layout does not jump as output arrives.
		JScrollPane responseAreaScroll = new JScrollPane(responseArea = new JTextArea(8, 24),
														 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
														 JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				
		gridLayout.setConstraints(responseAreaScroll, constraints);
		mainPanel.add(responseAreaScroll);
		
		responseArea.setLineWrap(true);
		responseArea.setFont(currentFont);
		// The response area gets the same key filter as the input fields.
		responseArea.addKeyListener(keyListener);
				
		constraints.gridx = 0;
		constraints.gridy = 12;
		
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = 2;
		JLabel copyrightLabel =
			new JLabel("Copyright 2008-2010 by Alex Sample - All right reserved",
					SwingConstants.CENTER);
		gridLayout.setConstraints(copyrightLabel, constraints);
		mainPanel.add(copyrightLabel);
								
		// All widgets are built on mainPanel, which becomes the only child of this panel.
		add(mainPanel);
		
		// With no readers found, the warning runs on a new thread so the constructor returns
		// without waiting for it.
		if(readerList.size() == 0){
			
			NoReaderWarning nrw = new NoReaderWarning(this);
			Thread t = new Thread(nrw);
			t.start();
			
		}
	}
	
	/**
	 * Overwrites favorites.ser with the current favoriteItems. It depends on the directory the
	 * constructor created, and an IO failure is shown in an error dialog.
	 */
	public final void saveFavorites(){

		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		
		try {
			
			String userHome = System.getProperty("user.home");
			// FileOutputStream does not create the directory, so if the directory is missing the
			// FileNotFoundException branch shows the error.
			fos = new FileOutputStream(userHome + File.separator + ".garneno smart card console" + File.separator + "favorites.ser");
			oos = new ObjectOutputStream(fos);
			// Serializes the whole Vector. An element that is not Serializable raises
			// NotSerializableException, which is an IOException, so the error dialog appears and
			// the file may be left incomplete.
			oos.writeObject(favoriteItems);
			oos.close();
				
		}catch (FileNotFoundException e){
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}catch(IOException e){
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}finally {
				
			try{
				if( fos != null)
					fos.close();
						
				if( oos != null)
					oos.close();
			}catch(Exception e){
				
			}
		}		
	}
	
	/**
	 * main
	 */
	public static void main(String[] argv) {
		
		try {
			// The look and feel is set before any component is created so the panel picks it up;
			// on failure Swing keeps its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }catch (Exception e){
            System.err.println("Error loading L&F: " + e);
        }
		
        JFrame guiFrame = new JFrame();
        
        guiFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        Container ct = guiFrame.getContentPane();        
        ct.add(new SCConsolePanel());

        // pack sizes the frame to the panel's preferred layout size before it is shown.
        guiFrame.pack();
        guiFrame.setVisible(true);        		
	}
	
	// Appends text to the card response area of the given panel.
	static void appendOutput(SCConsolePanel panel, String text) {
		panel.responseArea.append(text);
	}
}
