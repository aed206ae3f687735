/*
 * Collects a hex string in a modal dialog. Keystrokes other than hex digits are rejected, and the
 * Insert button is enabled only while the text has an even length. Insert or Cancel records the
 * choice in insertIsOn and hides the dialog. Because the dialog is modal, a caller's
 * setVisible(true) returns once it is hidden; the caller then reads isInsertOn and getBytes.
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class InsertDialog extends JDialog implements ActionListener, KeyListener, DocumentListener {
	
	private static final long serialVersionUID = 6496289747290413053L;

	private static final Logger logger = Logger.getLogger(InsertDialog.class);
	
	private JPanel insertPanel;
	
	private JTextField textField;
	
	private JPanel buttonPanel;
	
	private JButton insertButton;
	
	private JButton cancelButton;
		
	/**
	 * True only after the dialog was last hidden by Insert; the constructor and Cancel both set it
	 * to false.
	 */
	private boolean insertIsOn;
	
	public InsertDialog(Frame owner) {
		super(owner, true);
		logger.info("Constructing dialog");
		insertPanel = new JPanel();
		JLabel label = new JLabel("Insert:");
		textField = new JTextField();
		textField.setPreferredSize(new Dimension(250,20));
		label.setLabelFor(textField);
		insertPanel.add(label, BorderLayout.BEFORE_LINE_BEGINS);
		insertPanel.add(textField, BorderLayout.CENTER);
		
		buttonPanel = new JPanel();
		insertButton = new JButton("Insert");
		insertButton.setActionCommand("insert");
		insertButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		buttonPanel.add(insertButton, BorderLayout.BEFORE_LINE_BEGINS);
		buttonPanel.add(cancelButton, BorderLayout.AFTER_LINE_ENDS);
		
		getContentPane().add(insertPanel, BorderLayout.PAGE_START);
		getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
		
		// Focus moves to the text field each time the dialog is shown, so typing goes there at
		// once.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {
				textField.requestFocusInWindow();
			}
		});
		
		// Together with the empty windowClosing handler, this makes the window's close control do
		// nothing, so only the two buttons hide the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
			}
		});
		
		insertIsOn = false;
		textField.addKeyListener(this);
		textField.getDocument().addDocumentListener(this);
		pack();
	}
	
	public byte[] getBytes() {
		// Each pair of characters becomes one byte, e.g. "0aFF" gives {0x0A, (byte) 0xFF}, and
		// empty text gives an empty array. With an odd length, substring throws on the last pair
		// and null is returned.
		byte[] retVal = new byte[this.textField.getText().length()/2];
		try {
			for(int i = 0; i < this.textField.getText().length(); i += 2) {
				String byteString = this.textField.getText().substring(i, i+2);
				int b = Integer.parseInt(byteString, 16);
				retVal[i/2] = (byte) b;
			}
			return retVal;
		} catch (Exception e) {
			logger.warn("Unable to get bytes", e);
		}
		return null;
	}
	
	public boolean isInsertOn() {
		return insertIsOn;
	}	

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("insert")) {
			insertIsOn = true;
			this.setVisible(false);
		} else if (e.getActionCommand().equals("cancel")) {
			insertIsOn = false;
			this.setVisible(false);
		}
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Consuming the event keeps a rejected character out of the field.
		if(!(Character.isDigit(c) || (c >='A' && c <= 'F')
				|| (c >= 'a' && c <= 'f'))) {
			getToolkit().beep();
			e.consume();
		}
		
	}

	public void changedUpdate(DocumentEvent e) {
		logger.info("Document update has occurred.");
	}

	public void insertUpdate(DocumentEvent e) {
		// An odd count leaves a half byte, e.g. "ABC" disables Insert and "ABCD" enables it.
		// removeUpdate applies the same rule.
		if (textField.getText().length() % 2 == 1) {
			insertButton.setEnabled(false);
		} else {
			insertButton.setEnabled(true);
		}
	}

	public void removeUpdate(DocumentEvent e) {
		if (textField.getText().length() % 2 == 1) {
			insertButton.setEnabled(false);
		} else {
			insertButton.setEnabled(true);
		}
	}

}
