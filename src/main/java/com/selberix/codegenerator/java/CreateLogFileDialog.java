/*
 * Collects a log file path in a modal dialog and passes it to the owning GeneratorGUI. The content
 * pane is built lazily through getter methods, which also fill mComponents, the fixed focus order
 * that MyFocusTraversalPolicy steps through using the shared index mComponentIndex. The browse
 * button opens a save chooser and writes the chosen absolute path into the text field. OK copies
 * the text field into the parent, saves the parent's configuration and connects, while Cancel
 * unchecks the parent's menu item. Both button handlers dereference mParent, so they rely on the
 * two-argument constructor having set it.
 */
package com.selberix.codegenerator.java;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CreateLogFileDialog extends JDialog {
	private JPanel jContentPane = null;
	JTextField jLogFileTextField = null;
	private GeneratorGUI mParent;
	private JPanel jLogFilePanel = null;
	private JButton jSelectLogFile = null;
	private JFileChooser jLogFileChooser = null;
	/**
	 * Holds the last path read from the text field or chosen in the file chooser; the OK and
	 * browse handlers both refresh it from the text field before using it.
	 */
	String mLogFile;
	private JButton jButtonOk = null;
	private JButton jButtonCancel = null;
	/**
	 * Focus order is OK, Cancel, browse button, text field, filled by getJLogFilePanel; this
	 * differs from the on-screen order, where the browse button and text field form the first row.
	 */
	Component[] mComponents;
	/**
	 * Index into mComponents of the component the focus policy last returned; every policy method
	 * reads or resets this one shared value.
	 */
	int mComponentIndex = 0;
	/**
	 * mParent stays null with this constructor, and the OK and Cancel handlers both read it.
	 */
	public CreateLogFileDialog() {
		super();
		initialize();
	}

	public CreateLogFileDialog(java.awt.Frame parent, GeneratorGUI gp) {
		// Passing true makes the dialog modal. Building the components before mParent is assigned
		// works because the handlers read mParent only when a button fires.
		super(parent, true);
		initialize();
		mParent=gp;
	}
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(400,100);
		// Building the content pane fills mComponents, which must happen before the focus policy
		// set below is asked for any component.
		this.setContentPane(getJContentPane());
		if (jLogFileChooser == null) {
			jLogFileChooser = new JFileChooser();
			jLogFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		setFocusTraversalPolicy(new MyFocusTraversalPolicy());
	}
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());

			jContentPane.add(getJLogFilePanel());
		}
		return jContentPane;
	}
	/**
	 * This method initializes jSelectLogFile
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJSelectLogFile() {
		if (jSelectLogFile == null) {
			jSelectLogFile = new JButton();
			jSelectLogFile.setText(Messages.getString("CreateLogFileDialog.0")); //$NON-NLS-1$
			jSelectLogFile.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					mLogFile=jLogFileTextField.getText();
					// a path without a parent directory leaves the chooser at its default directory
					String parent = new File(mLogFile).getParent();
					jLogFileChooser.setCurrentDirectory(parent == null ? null : new File(parent));
					// A save dialog lets the user name a file that does not exist yet; if the user
					// cancels, mLogFile keeps the text field's value and the field itself is left
					// unchanged.
					int option = jLogFileChooser.showSaveDialog(CreateLogFileDialog.this);
					if (option == JFileChooser.APPROVE_OPTION) {
						mLogFile = jLogFileChooser.getSelectedFile().getAbsolutePath();
						jLogFileTextField.setText(jLogFileChooser.getSelectedFile().getAbsolutePath());

					}
					
				}
			});
		}
		return jSelectLogFile;
	}
	/**
	 * This method initializes jLogFilePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJLogFilePanel() {
		if (jLogFilePanel == null) {
			jSelectLogFile = getJSelectLogFile();
			GridBagConstraints constraints_SelectFile = new GridBagConstraints();
			GridBagConstraints constraints_FileTextField = new GridBagConstraints();
			GridBagConstraints constraints_OK = new GridBagConstraints();
			GridBagConstraints constraints_Cancel = new GridBagConstraints();
			jLogFilePanel = new JPanel();
			// Row 0 holds the browse button in column 0 and the text field spanning columns 1 to
			// 7, stretching horizontally with weightx 1; row 1 holds OK in column 0 and Cancel in
			// column 1.
			jLogFilePanel.setLayout(new GridBagLayout());
			constraints_SelectFile.gridx = 0;
			constraints_SelectFile.gridy = 0;
			constraints_FileTextField.gridx = 1;
			constraints_FileTextField.gridy = 0;
			constraints_FileTextField.gridwidth = 7;
			constraints_FileTextField.fill = GridBagConstraints.HORIZONTAL;
			constraints_FileTextField.weightx = 1;

			constraints_OK.gridx = 0;
			constraints_OK.gridy = 1;

			constraints_Cancel.gridx = 1;
			constraints_Cancel.gridy = 1;

			// The lazy getters return the same instance on every call, so each button or field
			// added to the panel is the same object stored in mComponents.
			mComponents = new Component[4];
			jLogFilePanel.add(getJButtonOk(), constraints_OK);
			mComponents[0] = getJButtonOk();
			jLogFilePanel.add(getJButtonCancel(), constraints_Cancel);
			mComponents[1] = getJButtonCancel();
			jLogFilePanel.add(jSelectLogFile, constraints_SelectFile);
			mComponents[2] = jSelectLogFile;
			jLogFilePanel.add(getJLogFileTextField(), constraints_FileTextField);
			mComponents[3] = getJLogFileTextField();
		}
		return jLogFilePanel;
	}
	/**
	 * This method initializes jTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJLogFileTextField() {
		if (jLogFileTextField == null) {
			jLogFileTextField = new JTextField();
			jLogFileTextField.setName(Messages.getString("CreateLogFileDialog.1")); //$NON-NLS-1$
		}
		return jLogFileTextField;
	}
	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText(Messages.getString("CreateLogFileDialog.2")); //$NON-NLS-1$
			jButtonOk.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The text field, not mLogFile, is the source, so a path typed by hand is
					// taken even when the browse button was never used.
					mLogFile = jLogFileTextField.getText();
					mParent.mLogFilePath = mLogFile;
					// Order matters here: the parent's path is set before its properties are
					// saved, and the dialog is hidden before connect runs.
					mParent.writePropertiesToConfigFile();
					setVisible(false);
					mParent.connect();
				}
			});
		}
		return jButtonOk;
	}
	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText(Messages.getString("CreateLogFileDialog.3")); //$NON-NLS-1$
			jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Cancel leaves mLogFile and the parent's mLogFilePath as they were.
					mParent.jMenuItemCreateLogFile.setSelected(false);
					setVisible(false);
					
				}
			});
		}
		return jButtonCancel;
	}
	private class MyFocusTraversalPolicy extends FocusTraversalPolicy {
		/**
		 * The component passed in is ignored; the next one follows from mComponentIndex alone,
		 * wrapping from the text field at index 3 back to OK at index 0.
		 */
		public java.awt.Component getComponentAfter(java.awt.Container focusCycleRoot, java.awt.Component aComponent) {
			mComponentIndex++;
			if (mComponentIndex >= mComponents.length) {
				mComponentIndex = 0;
			}
			return mComponents[mComponentIndex];
		}

		public java.awt.Component getComponentBefore(java.awt.Container focusCycleRoot, java.awt.Component aComponent) {
			// Steps back with wrap-around, so from OK at index 0 focus moves to the text field at
			// index 3.
			mComponentIndex--;
			if (mComponentIndex < 0) {
				mComponentIndex = mComponents.length - 1;
			}
			return mComponents[mComponentIndex];
		}

		public java.awt.Component getLastComponent(java.awt.Container focusCycleRoot) {
			mComponentIndex = mComponents.length - 1;
			return mComponents[mComponentIndex];
		}

		public java.awt.Component getFirstComponent(java.awt.Container focusCycleRoot) {
			// The first and default components are both the OK button, and asking for either
			// resets the shared index so that later steps start from index 0.
			mComponentIndex = 0;
			return mComponents[mComponentIndex];
		}

		public java.awt.Component getDefaultComponent(java.awt.Container focusCycleRoot) {
			mComponentIndex = 0;
			return mComponents[mComponentIndex];
		}
	}
}
