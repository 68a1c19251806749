/*
 * Shows an About dialog owned by a frame. The constructor lays out a logo image above an HTML text
 * label in a two-row grid. main hands AboutDialogRunner to the Swing event thread.
 */
package com.garneno.smartcardconsole;

import java.awt.GridLayout;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AboutDialog extends JDialog {
    private JLabel iconLabel;
    private JLabel textLabel;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new AboutDialogRunner());
    }

    public AboutDialog(JFrame frame) {
        super(frame);
        initGUI();
    }

    /**
     * Builds the logo and the info text of the dialog.
     */
    private void initGUI() {
        try {
            // Two rows, one column and 5-pixel gaps: the icon fills the top cell and the text the
            // bottom one, in the order they are added.
            GridLayout thisLayout = new GridLayout(2, 1);
            thisLayout.setColumns(1);
            thisLayout.setHgap(5);
            thisLayout.setVgap(5);
            thisLayout.setRows(2);
            getContentPane().setLayout(thisLayout);
            setTitle("About");
            {
                iconLabel = new JLabel();
                getContentPane().add(iconLabel);
                // The logo is loaded as a class-path resource through this class's loader, so it
                // must be packaged under that path.
                ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("com/garneno/smartcardconsole/resources/logonew.png"));
                iconLabel.setIcon(icon);
                iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
                iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            }
            {
                textLabel = new JLabel();
                getContentPane().add(textLabel);
                textLabel.setText("<html><center>Acme Smart Card Console<br>v.2.0.0.4<br>Copyright (c) 2003-2010 by Jane Doe All rights reserved.<br><br><a href=\"http://www.acme.example\">http://www.acme.example</a></center></html>");
                // Disabling the label draws its text in the look and feel's greyed style.
                textLabel.setEnabled(false);
                textLabel.setHorizontalAlignment(SwingConstants.CENTER);
                textLabel.setVerticalAlignment(SwingConstants.TOP);
            }
            // Any Exception thrown during building is caught and dropped, so the dialog can appear
            // with only the parts added before it.
            this.setSize(338, 200);
        } catch (Exception e) {
        }
    }

}
