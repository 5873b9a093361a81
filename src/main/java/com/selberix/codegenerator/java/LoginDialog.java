package com.selberix.codegenerator.java;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog for the connection settings of the GeneratorGUI. OK hands server, port, namespace, user
 * and password to the GUI, saves the settings and connects again; Cancel only hides the dialog.
 */
public class LoginDialog extends JDialog {
	private GeneratorGUI mParent;
	private JTextField jServer = new JTextField();
	private JTextField jPort = new JTextField();
	private JTextField jNamespace = new JTextField();
	private JTextField jUser = new JTextField();
	private JPasswordField jPassword = new JPasswordField();

	public LoginDialog(java.awt.Frame parent, GeneratorGUI gp) {
		super(parent, Messages.getString("LoginDialog.0"), true); //$NON-NLS-1$
		mParent = gp;
		JPanel fields = new JPanel(new GridLayout(5, 2, 4, 4));
		addField(fields, "LoginDialog.1", jServer); //$NON-NLS-1$
		addField(fields, "LoginDialog.2", jPort); //$NON-NLS-1$
		addField(fields, "LoginDialog.3", jNamespace); //$NON-NLS-1$
		addField(fields, "LoginDialog.4", jUser); //$NON-NLS-1$
		addField(fields, "LoginDialog.5", jPassword); //$NON-NLS-1$
		JButton ok = new JButton(Messages.getString("LoginDialog.6")); //$NON-NLS-1$
		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				mParent.mServer = jServer.getText();
				mParent.mPort = jPort.getText();
				mParent.mNamespace = jNamespace.getText();
				mParent.mUser = jUser.getText();
				mParent.mPassword = new String(jPassword.getPassword());
				// saved before connecting, as the log file dialog does
				mParent.writePropertiesToConfigFile();
				setVisible(false);
				mParent.connect();
			}
		});
		JButton cancel = new JButton(Messages.getString("LoginDialog.7")); //$NON-NLS-1$
		cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setSize(350, 210);
	}

	private void addField(JPanel panel, String key, JTextField field) {
		panel.add(new JLabel(Messages.getString(key)));
		panel.add(field);
	}

	/**
	 * Fills the fields from the GUI's current settings.
	 */
	public void setFromParent() {
		jServer.setText(mParent.mServer);
		jPort.setText(mParent.mPort);
		jNamespace.setText(mParent.mNamespace);
		jUser.setText(mParent.mUser);
		jPassword.setText(mParent.mPassword);
	}
}
