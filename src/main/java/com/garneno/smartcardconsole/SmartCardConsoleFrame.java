/*
 * Builds the main console window: one SCConsolePanel for all card work, plus File and Help menus
 * whose items hand off to listener classes. Those listeners open scripts, close the window and
 * show the About dialog. main only schedules SmartCardConsoleLauncher on the Swing event thread,
 * and the constructor assembles everything in one guarded block.
 */
package com.garneno.smartcardconsole;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SmartCardConsoleFrame extends javax.swing.JFrame {
	private JMenuBar menuBar;
	private JMenuItem aboutItem;
	private JMenuItem exitItem;
	private JMenuItem openItem;
	private JMenu helpMenu;
	private JMenu fileMenu;

	/**
	 * Main method
	 * Starts the smart card console by launching appropriate application frame
	 */
	public static void main(String[] args) {
		// invokeLater returns at once, and the launcher runs later on the event dispatch thread,
		// where Swing components belong.
		SwingUtilities.invokeLater(new SmartCardConsoleLauncher());
	}

	/**
	 * Constructor, initializes components and boots up the smart card console
	 */
	public SmartCardConsoleFrame() {
		super();
		try {
			// Closing disposes this window instead of exiting the JVM directly.
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			{//scconsole panel
				SCConsolePanel smartCardConsolePanel = new SCConsolePanel();
				this.add(smartCardConsolePanel);
				smartCardConsolePanel.setFocusable(false);
			}
			pack();
			// Calling setSize after pack replaces the packed size with a fixed 400 by 550 pixels.
			this.setSize(400, 550);
			this.setTitle("Garneno Smart Card Console");//window title
			// Icons are found through the class loader, so paths are relative to the classpath
			// root. A missing resource gives a null URL, which ImageIcon rejects with an exception
			// caught below.
			Image icon = new ImageIcon(this.getClass().getClassLoader().getResource("com/garneno/smartcardconsole/resources/smartcard_wrench.png")).getImage();
			this.setIconImage(icon);
			this.setJMenuBar(menuBar);
			{
				//menu bar
				menuBar = new JMenuBar();
				this.setJMenuBar(menuBar);

				{//file menu
					fileMenu = new JMenu();
					menuBar.add(fileMenu);
					fileMenu.setText("File");
					{//open script item
						openItem = new JMenuItem();
						fileMenu.add(openItem);
						openItem.setText("Open Script");
						Icon openIcon = new ImageIcon(this.getClass().getClassLoader().getResource("com/garneno/smartcardconsole/resources/script_gear.png"));
						openItem.setIcon(openIcon);
						openItem.setToolTipText("Open a APDU script to edit and run");
						// Alt+O opens a script; Alt+X below triggers Exit.
						openItem.setAccelerator(KeyStroke.getKeyStroke("alt pressed O"));
						openItem.addActionListener(new OpenScriptListener(this));
					}

					{//exit item
						exitItem = new JMenuItem();
						fileMenu.add(exitItem);
						exitItem.setText("Exit");
						Icon exitIcon = new ImageIcon(this.getClass().getClassLoader().getResource("com/garneno/smartcardconsole/resources/cancel1.png"));
						exitItem.setIcon(exitIcon);
						exitItem.setAccelerator(KeyStroke.getKeyStroke("alt pressed X"));
						exitItem.addActionListener(new ExitListener(this));
					}
				}
				{//help menu
					helpMenu = new JMenu();
					menuBar.add(helpMenu);
					helpMenu.setText("Help");
					{//about item
						aboutItem = new JMenuItem();
						helpMenu.add(aboutItem);
						aboutItem.setText("About");
						Icon infoIcon = new ImageIcon(this.getClass().getClassLoader().getResource("com/garneno/smartcardconsole/resources/information.png"));
						aboutItem.setIcon(infoIcon);
						aboutItem.addActionListener(new AboutListener(this));
					}
				}
			}
		} catch (Exception e) {
		}
	}

}
