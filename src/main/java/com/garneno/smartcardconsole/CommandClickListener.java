/*
 * Handles single left clicks on the console panel's buttons and tells them apart by the event's
 * source component. Send builds a command APDU from the hex header fields and the data area,
 * transmits it, and logs both the command and the response. Connect finds or creates the cached
 * reader entry, connects to the card and reads the protocol from its ATR. Refresh rebuilds the
 * reader list, and the favorite button copies the selected history entry into favorites. Send
 * relies on Connect having set cardChannel and protocol, and Connect relies on readerFinder and
 * the reader combo. All state lives in fields of the shared panel and its static lookupTable.
 */
package com.garneno.smartcardconsole;

import static javax.swing.JOptionPane.ERROR_MESSAGE;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

import hex.HexUtil;
import dordanix.Command;
import dordanix.CardReader;
import dordanix.DordanixException;
import dordanix.ReaderFactory;
import dordanix.Response;

final class CommandClickListener extends MouseAdapter {
	private SCConsolePanel smartCardConsolePanel;

	CommandClickListener(SCConsolePanel smartCardConsolePanel) {
		this.smartCardConsolePanel = smartCardConsolePanel;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		// The handler reacts only to a click count of exactly one with BUTTON1, so double clicks
		// and other buttons do nothing.
		if ((e.getClickCount() == 1)
				&& (e.getButton() == MouseEvent.BUTTON1)) {
			if (e.getComponent() == smartCardConsolePanel.sendButton) {

				try {
					// Card presence is checked before any field is parsed, so a removed card is
					// reported even when the fields hold invalid text.
					if (!smartCardConsolePanel.cardChannel
							.isCardPresent()) {
						JOptionPane.showMessageDialog(
								smartCardConsolePanel,
								"Smart Card not present", "Error",
								ERROR_MESSAGE);
						return;
					}
					byte[] data = HexUtil
							.fromHex(smartCardConsolePanel.dataArea
									.getText());
					Command cmd;
					// protocol 0 means T=0, where the single length byte is P3; any other value
					// means T=1, with separate LC and LE fields.
					if (smartCardConsolePanel.protocol == 0) {
						if (data.length == 0) {
							// Without data, P3 goes into the same constructor slot that the T=1
							// branch fills from the LE field.
							cmd = new Command(
									Short.parseShort(
											smartCardConsolePanel.claField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.insField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p1Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p2Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.lcField
													.getText(),
											16));
						} else {
							// P3 is compared as typed, so "80" matches 128 data bytes.
							if ((Short
									.parseShort(
											smartCardConsolePanel.lcField
													.getText(),
											16)) != data.length) {
								JOptionPane
										.showMessageDialog(
												smartCardConsolePanel,
												"P3 and data length don't match",
												"Error",
												ERROR_MESSAGE);
								return;
							}
							// The length argument is data.length, not the field text; the check
							// above has already made the two equal.
							cmd = new Command(
									Short.parseShort(
											smartCardConsolePanel.claField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.insField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p1Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p2Field
													.getText(),
											16), data.length,
									data);
						}
						// The log echoes the field text as typed, not the parsed values, so "0a"
						// and "0A" appear differently.
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"\nCommand APDU:\n");
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"CLA:"
										+ smartCardConsolePanel.claField
												.getText()
										+ " INS:"
										+ smartCardConsolePanel.insField
												.getText()
										+ " P1:"
										+ smartCardConsolePanel.p1Field
												.getText()
										+ " P2:"
										+ smartCardConsolePanel.p2Field
												.getText()
										+ " P3:"
										+ smartCardConsolePanel.lcField
												.getText() + "\n");
						if (data.length > 0) {
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "DATA:"
											+ smartCardConsolePanel.dataArea
													.getText() + "\n");
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "    :");
							// Each byte prints as a dot followed by the byte cast to char, so 0x41
							// gives ".A"; bytes from 0x80 up sign-extend to chars from U+FF80.
							byte[] cb = HexUtil
									.fromHex(smartCardConsolePanel.dataArea
											.getText());
							for (int i = 0; i < cb.length; i++) {
								SCConsolePanel
										.appendOutput(smartCardConsolePanel, "."
												+ (char) cb[i]);
							}
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "\n");
						}
					} else {
						if (data.length == 0) {
							// Any LC above 0, 0x80 to 0xFF as well, is refused without data.
							if ((Short
									.parseShort(
											smartCardConsolePanel.lcField
													.getText(),
											16)) > 0) {
								JOptionPane
										.showMessageDialog(
												smartCardConsolePanel,
												"LC and data length don't match",
												"Error",
												ERROR_MESSAGE);
								return;
							}
							cmd = new Command(
									Short.parseShort(
											smartCardConsolePanel.claField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.insField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p1Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p2Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.leField
													.getText(),
											16));
						} else {
							// With data, the typed LC must equal the byte count exactly, so three
							// data bytes need LC "03"; LE is then passed after the data.
							if (Short
									.parseShort(
											smartCardConsolePanel.lcField
													.getText(),
											16) != data.length) {
								JOptionPane
										.showMessageDialog(
												smartCardConsolePanel,
												"LC and data length don't match",
												"Error",
												ERROR_MESSAGE);
								return;
							}
							cmd = new Command(
									Short.parseShort(
											smartCardConsolePanel.claField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.insField
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p1Field
													.getText(),
											16),
									Short.parseShort(
											smartCardConsolePanel.p2Field
													.getText(),
											16), data.length,
									data,
									Short.parseShort(
											smartCardConsolePanel.leField
													.getText(),
											16));
						}
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"\nCommand APDU:\n");
						// Unlike the T=0 line, this one shows LC and LE separately.
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"CLA:"
										+ smartCardConsolePanel.claField
												.getText()
										+ " INS:"
										+ smartCardConsolePanel.insField
												.getText()
										+ " P1:"
										+ smartCardConsolePanel.p1Field
												.getText()
										+ " P2:"
										+ smartCardConsolePanel.p2Field
												.getText()
										+ " LC:"
										+ smartCardConsolePanel.lcField
												.getText()
										+ " LE:"
										+ smartCardConsolePanel.leField
												.getText() + "\n");
						if (data.length > 0) {
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "DATA:"
											+ smartCardConsolePanel.dataArea
													.getText() + "\n");
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "    :");
							byte[] cb = HexUtil
									.fromHex(smartCardConsolePanel.dataArea
											.getText());
							for (int i = 0; i < cb.length; i++) {
								SCConsolePanel
										.appendOutput(smartCardConsolePanel, "."
												+ (char) cb[i]);
							}
							SCConsolePanel.appendOutput(
									smartCardConsolePanel, "\n");
						}
					}
					// Transmit failures arrive as DordanixException and are reported in the dialog
					// below; history is not updated.
					Response response = smartCardConsolePanel.cardChannel
							.transmit(cmd);
					// This point is reached only after transmit returns. Each status byte is cast
					// to byte, so only its low eight bits reach toHex.
					SCConsolePanel.appendOutput(
							smartCardConsolePanel,
							"Response APDU:\n");
					SCConsolePanel.appendOutput(
							smartCardConsolePanel,
							"SW1:"
									+ HexUtil.toHex((byte) response
											.getSw1())
									+ " SW2:"
									+ HexUtil.toHex((byte) response
											.getSw2()) + "\n");
					// A response with null or empty data prints only the status words.
					if (response.getData() != null
							&& response.getData().length > 0) {
						byte[] cb = response.getData();
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"DATA:"
										+ HexUtil.toHex(response
												.getData())
										+ "\n");
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, "    :");
						for (int i = 0; i < cb.length; i++) {
							SCConsolePanel
									.appendOutput(smartCardConsolePanel, "."
											+ (char) cb[i]);
						}
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, "\n");
					}
					// Puts the caret after the last character, which with the default caret
					// scrolls the area to the newest output.
					smartCardConsolePanel.responseArea.setCaretPosition(
							smartCardConsolePanel.responseArea.getText()
									.length());

					// History grows only after a successful transmit. The list model and the combo
					// each get their own FavoriteEntry wrapping the same Command, and the favorite
					// button is enabled once there is something to add.
					smartCardConsolePanel.historyItems
							.addElement(new FavoriteEntry(
									smartCardConsolePanel, cmd));
					smartCardConsolePanel.historyCombo
							.addItem(new FavoriteEntry(
									smartCardConsolePanel, cmd));
					smartCardConsolePanel.addFavoriteButton
							.setEnabled(true);

				} catch (NumberFormatException e1) {
					// A field that is empty, not hex or outside the short range ends here before
					// transmit, so no command is sent.
					JOptionPane
							.showMessageDialog(
									smartCardConsolePanel,
									"Invalid APDU. Check the fields",
									"Error", ERROR_MESSAGE);
					return;
				} catch (DordanixException e2) {
					JOptionPane.showMessageDialog(
							smartCardConsolePanel,
							e2.getLocalizedMessage(), "Error",
							ERROR_MESSAGE);
					return;
				}
			} else if (e.getComponent() == smartCardConsolePanel.connectButton) {
				System.out.println(SCConsolePanel.lookupTable);
				TerminalEntry entry;
				// Entries are cached by reader name in the static lookupTable, so a second Connect
				// on the same reader reuses its reader object and any open connection.
				if (SCConsolePanel.lookupTable
						.containsKey(smartCardConsolePanel.readerCombo.getSelectedItem()
								.toString())) {
					entry = SCConsolePanel.lookupTable
							.get(smartCardConsolePanel.readerCombo.getSelectedItem()
									.toString());
				} else {
					// A new entry asks readerFinder's reader list for the selected name. It is
					// stored under entry.toString(), the name the found reader reports.
					entry = new TerminalEntry(smartCardConsolePanel,
							smartCardConsolePanel.readerFinder
									.listAllReaders()
									.findReader(smartCardConsolePanel.readerCombo
											.getSelectedItem()
											.toString()));
					SCConsolePanel.lookupTable.put(entry.toString(),
							entry);
				}
				System.out.println(SCConsolePanel.lookupTable);
				try {
					if (entry.terminal.isCardPresent()) {
						// An existing connection is reused rather than opened again;
						// CardDisconnectListener clears the table, which forces a new entry and a
						// fresh connect.
						if (entry.card == null) {
							entry.card = entry.terminal.connect();
						}
						smartCardConsolePanel.cardChannel = entry.card;
						byte[] atr = smartCardConsolePanel.cardChannel
								.getAtr();
						// T0 tells which interface bytes follow; TD1 (after TS, T0 and TA1..TC1) carries the protocol
						int i = 2;
						// Each of bits 0x10, 0x20 and 0x40 in T0 adds one interface byte (TA1,
						// TB1, TC1), so i ends on TD1. Example: T0 = 0x90 gives i = 3, so TD1 is
						// atr[3].
						if ((atr[1] & 0x10) > 0) {
							i++;
						}
						if ((atr[1] & 0x20) > 0) {
							i++;
						}
						if ((atr[1] & 0x40) > 0) {
							i++;
						}
						// Bit 0x80 of T0 says TD1 is present, and TD1's low nibble is the protocol
						// number; without TD1 the card is taken as T=0. Example: T0 = 0x90 and
						// atr[3] = 0x81 give protocol 1.
						if ((atr[1] & 0x80) > 0) {
							smartCardConsolePanel.protocol = (byte) (atr[i] & 0x0F);
						} else {
							smartCardConsolePanel.protocol = 0;
						}
						// Any nonzero protocol number is logged as T=1, matching how Send branches
						// on it.
						SCConsolePanel.appendOutput(
								smartCardConsolePanel,
								"Smart Card connected\nProtocol: T="
										+ (smartCardConsolePanel.protocol != 0 ? 1
												: 0));
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, "\nATR:");
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, HexUtil.toHex(atr)
										+ "\n");
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, "   :");
						for (int i1 = 0; i1 < atr.length; i1++) {
							SCConsolePanel.appendOutput(
									smartCardConsolePanel,
									"." + (char) atr[i1]);
						}
						SCConsolePanel.appendOutput(
								smartCardConsolePanel, "\n");
						// T=0 uses a single P3 length, so the LE field and its label are disabled
						// and the LC label is renamed; T=1 restores both.
						if (smartCardConsolePanel.protocol == 0) {
							smartCardConsolePanel.leField.setEnabled(false);
							smartCardConsolePanel.leLabel
									.setEnabled(false);
							smartCardConsolePanel.lcLabel.setText("P3");
						} else {
							smartCardConsolePanel.leField.setEnabled(true);
							smartCardConsolePanel.leLabel
									.setEnabled(true);
							smartCardConsolePanel.lcLabel.setText("LC");
						}
						// Send is enabled only here, after cardChannel has been set.
						smartCardConsolePanel.sendButton.setEnabled(true);
					} else {
						JOptionPane.showMessageDialog(
								smartCardConsolePanel,
								"Smart Card not present", "Error",
								ERROR_MESSAGE);
						return;
					}
				} catch (DordanixException e1) {
					JOptionPane.showMessageDialog(
							smartCardConsolePanel,
							e1.getLocalizedMessage(), "Error",
							ERROR_MESSAGE);
					return;
				}

			} else if (e.getComponent() == smartCardConsolePanel.refreshButton) {
				// The names are removed before the new ReaderFactory is built, so on a
				// DordanixException the list is already empty while the combo keeps its previous
				// model.
				smartCardConsolePanel.readerNames.removeAllElements();
				try {
					smartCardConsolePanel.readerFinder = new ReaderFactory();
					for (CardReader reader : smartCardConsolePanel.readerFinder
							.listAllReaders()) {
						smartCardConsolePanel.readerNames.addElement(reader
								.getName());
					}
					// The combo gets a fresh model built from an array of the names, not
					// readerNames itself.
					smartCardConsolePanel.readerCombo
							.setModel(new DefaultComboBoxModel(
									smartCardConsolePanel.readerNames.toArray()));
				} catch (DordanixException exception) {
					JOptionPane.showMessageDialog(smartCardConsolePanel,
							exception.getLocalizedMessage(), "Error",
							ERROR_MESSAGE);
					return;
				}

			} else if (e.getComponent() == smartCardConsolePanel.addFavoriteButton) {
				FavoriteEntry fEntry = (FavoriteEntry) smartCardConsolePanel.historyCombo
						.getSelectedItem();
				// Duplicates are judged by display text, which FavoriteEntry cuts to ten hex
				// characters for APDUs over ten bytes, so two long commands with the same opening
				// text count as one.
				for (int i = 0; i < smartCardConsolePanel.favoritesCombo.getItemCount(); i++) {
					if (smartCardConsolePanel.favoritesCombo.getItemAt(i).toString()
							.equals(fEntry.toString())) {
						return;
					}
				}
				smartCardConsolePanel.favoritesCombo.addItem(fEntry);
				// The list model gets the same object that was just added to the combo, and
				// saveFavorites runs after both are updated.
				smartCardConsolePanel.favoriteItems
						.addElement(smartCardConsolePanel.historyCombo.getSelectedItem());
				smartCardConsolePanel.saveFavorites();
			}

		}
	}

}
