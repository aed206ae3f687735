/*
 * Shows a modal dialog that collects a search pattern and a direction. setVisible(true) blocks the
 * caller until Search or Cancel hides the dialog. The caller then reads isSearchOn, lookForward,
 * and getText or getBytes. In hex-only mode, a key filter and a document listener limit the field
 * to hex digits and keep Search enabled only for an even number of them, so getBytes sees whole
 * byte pairs.
 */
package com.selmevia.hexed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class FindDialog extends JDialog implements ActionListener, KeyListener, DocumentListener {
    private static final long serialVersionUID = 6496289747290413053L;
    private static final Logger logger = Logger.getLogger( FindDialog.class );
    private JPanel directionPanel;
    private JRadioButton dirBackwards;
    private JRadioButton dirForwards;
    private JPanel searchPanel;
    private JTextField textField;
    private JPanel buttonPanel;
    private JButton searchButton;
    private JButton cancelButton;
    /**
     * Records whether the last close came from Search (true) or Cancel (false). isSearchOn reports
     * it.
     */
    private boolean searchIsOn;

    public FindDialog( Frame owner, boolean hexOnly ) {
        // Modal, so showing the dialog blocks until actionPerformed hides it.
        super( owner, true );

        logger.info( "Constructing dialog" );
        
        this.directionPanel = new JPanel();
        this.dirBackwards = new JRadioButton("Backwards");
        this.dirForwards = new JRadioButton("Forwards");
        this.dirForwards.setSelected( true );
        ButtonGroup bg = new ButtonGroup();
        bg.add( this.dirBackwards );
        bg.add( this.dirForwards );
        this.directionPanel.add( this.dirBackwards, BorderLayout.PAGE_START );
        this.directionPanel.add( this.dirForwards, BorderLayout.PAGE_END );

        this.searchPanel = new JPanel();
        JLabel label = new JLabel("Find:");
        this.textField = new JTextField();
        this.textField.setPreferredSize( new Dimension( 150, 20 ) );
        label.setLabelFor( this.textField );
        this.searchPanel.add( label, BorderLayout.LINE_START );
        this.searchPanel.add( this.textField, BorderLayout.CENTER );
        this.searchPanel.add( this.directionPanel, BorderLayout.LINE_END );

        this.buttonPanel = new JPanel();
        this.searchButton = new JButton("Search");
        this.searchButton.setActionCommand( "search" );
        this.searchButton.addActionListener( this );
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setActionCommand( "cancel" );
        this.cancelButton.addActionListener( this );
        this.buttonPanel.add( this.searchButton, BorderLayout.LINE_START );
        this.buttonPanel.add( this.cancelButton, BorderLayout.LINE_END );
        
        this.getContentPane().add( this.searchPanel, BorderLayout.PAGE_START );
        this.getContentPane().add( this.buttonPanel, BorderLayout.PAGE_END );

        // Moves focus to the text field every time the dialog is shown.
        this.addComponentListener( new ComponentAdapter() {
                public void componentShown(ComponentEvent ce) {
                    textField.requestFocusInWindow();
                }
            });

        // Together with the no-op windowClosing below, this makes the title-bar close do nothing.
        // Only the two buttons leave the dialog.
        this.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

        this.addWindowListener( new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    return;
                }
            } );

        this.searchIsOn = false;

        // Plain-text mode registers no listeners, so it accepts any characters at any length.
        if( hexOnly ) {
            this.textField.addKeyListener( this );
            this.textField.getDocument().addDocumentListener( this );
        }

        this.pack();
    }

    public boolean lookForward() {
        return this.dirForwards.isSelected();
    }

    public String getText() {
        return this.textField.getText();
    }


    /**
     * Reads two hex digits per byte. For example, "0aFF" becomes {0x0A, (byte)0xFF}, which is {10,
     * -1}. An odd length makes substring throw, and a non-hex pair makes parseInt throw. Either
     * way the method logs and returns null. An empty field gives an empty array.
     */
    public byte[] getBytes() {
        byte[] retVal = new byte[this.textField.getText().length()/2];

        try {
            for( int i = 0; i < this.textField.getText().length(); i += 2 ) {
                String byteString = this.textField.getText().substring(i,i+2);
                int b = Integer.parseInt(byteString,16);

                retVal[i/2] = (byte)b;
            }
        } catch( Exception e ) {
            logger.warn( "Unable to get bytes", e );
            return null;
        }

        return retVal;
    }

    public boolean isSearchOn() {
        return searchIsOn;
    }

    /**
     * Both buttons hide the dialog, which releases the blocked setVisible(true) in the caller.
     * Only the flag tells the two outcomes apart.
     */
    public void actionPerformed( ActionEvent e ) {
        if( e.getActionCommand().equals("search") ) {
            searchIsOn = true;
            this.setVisible( false );
        } else if( e.getActionCommand().equals("cancel") ) {
            searchIsOn = false;
            this.setVisible( false );
        }
    }

    public void keyPressed( KeyEvent e ) {
        
    }

    public void keyReleased( KeyEvent e ) {

    }

    /**
     * Consuming a typed non-hex character stops the text field from inserting it.
     */
    public void keyTyped( KeyEvent e ) {
        char c = e.getKeyChar();

        if( !(Character.isDigit(c) || ( c >= 'A' && c <= 'F' ) || ( c >= 'a' && c <= 'f' )) ) {
            this.getToolkit().beep();
            e.consume();
        }
    }

    public void changedUpdate( DocumentEvent e ) {
        logger.info( "Document update has occurred." );
    }

    public void insertUpdate( DocumentEvent e ) {
        // An odd count would leave a half byte, so Search stays disabled until the count is even.
        // An empty field counts as even.
        if( this.textField.getText().length() % 2 == 1 ) {
            this.searchButton.setEnabled( false );
        } else {
            this.searchButton.setEnabled( true );
        }
    }

    public void removeUpdate( DocumentEvent e ) {
        // Same even-length rule applied after deletions.
        if( this.textField.getText().length() % 2 == 1 ) {
            this.searchButton.setEnabled( false );
        } else {
            this.searchButton.setEnabled( true );
        }
    }
    
}
