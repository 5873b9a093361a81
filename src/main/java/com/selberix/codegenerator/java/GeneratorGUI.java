/*
 * Swing front end for a Cache-to-Java class generator. It loads connection settings and generation
 * flags from a properties file, connects through JavaRoot, and shows the server's package tree so
 * the user can pick classes. The tree arrives as one marker-delimited string from a stored
 * procedure. A stack-based scanner turns it into DefaultMutableTreeNode objects, sharing mScan,
 * mCurrentNode and mNodeStack. Add copies chosen leaf names into a generate list, Remove deletes
 * them, and Generate hands the list to JavaRoot.run on a background thread while the widgets are
 * disabled and progress lines go to an output list. The constructor's order matters: widgets are
 * built first, then dialogs, then the saved settings are read into them, and only then is the
 * connection made.
 */
package com.selberix.codegenerator.java;

import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.GlobalCharacterStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheReader;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** This class provides a GUI interface to the Java client and server objects
  * generator for Cache.<br>
  * <br>
  *	This generator enables you to select one or more Cache system objects and
  * generate corresponding client-side Java objects or Java objects for servers.<br>
  * <br>
  * This generator can be customized by changing the settings in the GUI 
  * for the following fields:<br>
  * <br>
  * <ul>
  * <li><b>Server:</b> the IP address or the host name of the computer on which the target server is running.<br><br></li>
  * <li><b>Port:</b> the TCP port where Cache is listening.<br><br></li>
  * <li><b>Namespace:</b> the default namespace in which to generate objects.<br><br></li>
  * <li><b>User:</b> the Cache user name.<br><br></li>
  * <li><b>Password:</b> the Cahce password. <br><br></li>
  * <li><b>Root Directory Path:</b> the target root directory path under
  *  which generated classes are added.<br><br></li>
  * <li><b>Log File:</b> set or toggle the ability to create a log file.<br><br></li>
  * </ul>
  * If a log file has been set and ready for output, selection of the
  * "Generate" button will perform the indicated class generations into 
  * the selected root directory and append to the log file (if
  * specified is ON)<br><br>
  */

public class GeneratorGUI extends JFrame {
	/**
	 * Login dialog opened from the menu and after a failed connect; initDialogs builds it, so it
	 * must exist before connect runs.
	 */
	private LoginDialog mChangeNamespaceDialog;
	private CreateLogFileDialog mCreateLogFileDialog;
	/**
	 * Connection settings filled by setFromConfigPropertiesFile and copied back into the
	 * properties by writePropertiesToConfigFile; mPassword is never stored there, and mFlags only
	 * holds the last string built by setGenerationType.
	 */
	String mServer, mPort, mUser, mPassword, mNamespace, mFlags;
	/**
	 * Parsed generation options; the two option check boxes update it and setGenerationType
	 * replaces it, and its toString form is what is saved under the flags key.
	 */
	GenFlags mGenFlags;

	/**
	 * Shared configuration: loaded from disk, updated from the fields above, and passed whole to
	 * JavaRoot on each connect.
	 */
	private Properties mConfigProperties = new Properties();
	private boolean mLoggedOn;
	/**
	 * Generator for the current connection; it is null until the first successful connect, which
	 * is why every setter call on it is guarded.
	 */
	JavaRoot mJavaRoot;
	Database mDB;
	/**
	 * Set true once a JavaRoot is built and set false by both exception handlers.
	 */
	boolean mIsConnected;
	
	// package tree data members
	int mScan;
	/**
	 * The whole package tree text returned by the stored procedure, with its line breaks removed.
	 */
	String mPackageTree;

	DefaultMutableTreeNode mTop = null;
	DefaultMutableTreeNode mCurrentNode = null; 
	/**
	 * Parents saved while descending into nested packages; each ')' pops one back into
	 * mCurrentNode.
	 */
	Stack mNodeStack;
	DefaultTreeModel mSelectTreeModel;
	/**
	 * Every parsed node in parse order, sized by countNodes so that each '+' and '-' marker gets
	 * exactly one slot.
	 */
	Object[] mNodes= null;
	int mNodeIndex=0;
	/**
	 * Names gathered by one Add click; cleared at the start of each click.
	 */
	HashSet mSelectSet;
	DefaultListModel mGenerateListModel = null;
	DefaultListSelectionModel mGenerateSelectionListModel = null;
	/**
	 * Selected row indices of the generate list, kept up to date by its selection listener and
	 * consumed by Remove.
	 */
	HashSet mRemoveSet;
	JScrollPane jOutputScrollPane;
	JList jOutputList;
	DefaultListModel mOutputListModel;
	
	// flags
	private boolean mLogFileFlag = false;
	/**
	 * True only during startup. If the saved log file path is non-empty, the setSelected(true)
	 * applied then raises an item event, and this flag makes the listener ignore it. Otherwise the
	 * flag is cleared directly without any event.
	 */
	private boolean mFirstTimeThruFlag = true;
	
	// GUI widgets
	private JMenu jMenu = null;
	private JMenuItem jMenuItemChangeNamespace = null;
	JCheckBoxMenuItem jMenuItemCreateLogFile = null;
	private JPanel jContentPane = null;
	private JPanel jGeneratePanel = null;
	private JButton jGenerateButton = null;
	private JPanel jTreePanel = null;
	JTree jSelectTree = null;
	private JList jGenerateList = null;
	private JButton jRemoveButton = null;
	private JButton jAddButton = null;
	private JPanel jOptionPanel = null;
	private JCheckBox jNewCollectionsCheckBox = null;
	private JCheckBox jPrimitiveDataTypesCheckBox = null;
	private JMenuBar jJMenuBar = null;
	private JButton jSelectRootDir = null;
	private JPanel jRootDirPanel = null;
	private JTextField jRootDirTextField = null;
	private JFileChooser jRootDirChooser = null;
	private JLabel jLogFileLabel = null;
	private String mRootDirPath;
	String mLogFilePath;
	JScrollPane  jSelectTreeScrollPane = null;
	private JScrollPane jGenerateListScrollPane1 = null;
	private JPanel jPanelAddRemove = null;
	private JMenuItem jMenuExit = null;
	private JMenuItem jMenuItemSelectRootDir = null;
	/**
	 * This method initializes jGeneratePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJGeneratePanel() {
		if (jGeneratePanel == null) {
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			jGeneratePanel = new JPanel();
			jGeneratePanel.setLayout(new GridBagLayout());
			// The fixed preferred size keeps the Generate button row 40 pixels high.
			jGeneratePanel.setPreferredSize(new Dimension(100, 40));
			jGeneratePanel.setToolTipText(Messages.getString("GeneratorGUI.0")); //$NON-NLS-1$
			gridBagConstraints17.anchor = GridBagConstraints.CENTER;
			jGeneratePanel.add(getJGenerateButton(), gridBagConstraints17);
		}
		return jGeneratePanel;
	}

	/**
	 * This method initializes jGenerateButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJGenerateButton() {
		if (jGenerateButton == null) {
			jGenerateButton = new JButton();
			jGenerateButton.setText(Messages.getString("GeneratorGUI.1")); //$NON-NLS-1$
			jGenerateButton.setMnemonic(KeyEvent.VK_G);
			jGenerateButton.setToolTipText(Messages.getString("GeneratorGUI.2")); //$NON-NLS-1$
			// Names are copied out of the list model on the event thread before the worker starts,
			// so the worker never reads the Swing model. The worker posts each message through
			// invokeLater. The finally block re-enables the widgets on the event thread whether
			// JavaRoot.run returns or throws one of the four caught exceptions.
			jGenerateButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(java.awt.event.ActionEvent e) {
				String [] classNames = new String[mGenerateListModel.getSize()];
				for (int i=0; i < classNames.length; i++) {
					classNames[i] = mGenerateListModel.getElementAt(i).toString();
				}
				// Disables input so the list and the options cannot change while a run is in
				// progress.
				guiEnable(false);
				Thread t = new Thread() {
					public void run() {
						try {
							mJavaRoot.run(mDB, classNames, new GeneratorDisplay() {
								public void add(final String msg) {
									SwingUtilities.invokeLater(new Runnable(){
										public void run() {
											mOutputListModel.addElement(msg);
										}
									});
								}								
							});
						} catch (CacheException e) {
							processRunException(e);
						} catch (ClassNotFoundException e) {
							processRunException(e);
						} catch (SQLException e) {
							processRunException(e);
						} catch (IOException e) {
							processRunException(e);
						} finally {
							SwingUtilities.invokeLater(new Runnable(){
								public void run() {
									guiEnable(true);
								}
							});
						}
					}
				};
				t.start();
			}});
		}
		return jGenerateButton;
	}

	/**
	 * This method initializes jTreePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJTreePanel() {
		if (jTreePanel == null) {
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
			jTreePanel = new JPanel();
			jTreePanel.setLayout(new GridBagLayout());
			gridBagConstraints1.weightx = 1.0;
			gridBagConstraints1.weighty = 1.0;
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.weighty = 1.0;
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints18.gridy = 1;
			gridBagConstraints18.gridx = 1;
			gridBagConstraints18.anchor = GridBagConstraints.CENTER;
			// Row 0 holds, left to right, the class tree, the Add/Remove column and the generate
			// list, which share extra space equally because both have weights of 1.0. The Generate
			// button sits at gridx 1 of row 1, directly under the Add/Remove column.
			jTreePanel.add(getJSelectTreeScrollPane(), gridBagConstraints1);
			jTreePanel.add(getJPanelAddRemove(), gridBagConstraints19);
			jTreePanel.add(getJGenerateListScrollPane(), gridBagConstraints12);
			jTreePanel.add(getJGeneratePanel(), gridBagConstraints18);
		}
		return jTreePanel;
	}
	/**
	 * This method initializes jSelectTree	
	 * 	
	 * @return javax.swing.JTree	
	 */
	JTree getJSelectTree() {
		if (jSelectTree == null) {
			// mTop is still null here, because initialize builds the tree before the constructor
			// calls connect; connect later calls setRoot on this model with the parsed root.
			mSelectTreeModel = new DefaultTreeModel(mTop);
			jSelectTree = new JTree(mSelectTreeModel);
			DefaultTreeCellRenderer tcr = new DefaultTreeCellRenderer();
			jSelectTree.setCellRenderer(tcr);
			jSelectTree.setShowsRootHandles(true);
		}
		return jSelectTree;
	}

	/**
	 * This method initializes jGenerateList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getJGenerateList() {
		if (jGenerateList == null) {
			// The list model and selection model are created only here, so Add, Remove and
			// Generate depend on this getter having run during initialize.
			mGenerateListModel = new DefaultListModel();
			mGenerateSelectionListModel = new DefaultListSelectionModel();
			mGenerateSelectionListModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			jGenerateList = new JList(mGenerateListModel);
			jGenerateList.setSelectionModel(mGenerateSelectionListModel );
			jGenerateList.setToolTipText(Messages.getString("GeneratorGUI.3")); //$NON-NLS-1$
			mRemoveSet = new HashSet();
			jGenerateList.addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e) {
					// Only non-adjusting events update mRemoveSet. It holds the indices shown as
					// selected within the range each event covers, and the Remove button reads it.
					if (!e.getValueIsAdjusting() && e.getFirstIndex() != -1 ) {
						for (int i = e.getFirstIndex(); i <= e.getLastIndex(); i++) {
							if (((JList)e.getSource()).isSelectedIndex(i)) {
								mRemoveSet.add(new Integer(i));
							}
							else {
								mRemoveSet.remove(new Integer(i));
							}
						}
					}
				}});
		}
		return jGenerateList;
	}

	/**
	 * This method initializes jRemoveButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJRemoveButton() {
		if (jRemoveButton == null) {
			jRemoveButton = new JButton();
			jRemoveButton.setText(Messages.getString("GeneratorGUI.4")); //$NON-NLS-1$
			jRemoveButton.setToolTipText(Messages.getString("GeneratorGUI.5")); //$NON-NLS-1$
			jRemoveButton.addActionListener(new java.awt.event.ActionListener() { public void actionPerformed(java.awt.event.ActionEvent e) {
				// Elements are collected first and then removed by value, because removing by
				// index would shift later rows. With rows [A, B, C, D] and indices {1, 3}
				// selected, B and D are collected and then removed, leaving [A, C]. Removing index
				// 1 first would move D to index 2 and leave index 3 out of range.
				Iterator it =  mRemoveSet.iterator();
				ArrayList removeList = new ArrayList();
				while(it.hasNext()) {
					int index = ((Integer)it.next()).intValue();
					Object o = mGenerateListModel.getElementAt(index);
					removeList.add(o);
				}
				it = removeList.iterator();
				while(it.hasNext()) {
					mGenerateListModel.removeElement(it.next());
				}
				// Clearing both the selection and the set keeps old indices from surviving into
				// the next Remove.
				mGenerateSelectionListModel.clearSelection();
				mRemoveSet.clear();
			}});
		}
		return jRemoveButton;
	}

	/**
	 * This method initializes jAddButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJAddButton() {
		if (jAddButton == null) {
			jAddButton = new JButton();
			jAddButton.setText(Messages.getString("GeneratorGUI.6")); //$NON-NLS-1$
			jAddButton.setToolTipText(Messages.getString("GeneratorGUI.7")); //$NON-NLS-1$
			jAddButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Each selected path adds leaf names only: a selected leaf adds itself, and a
					// selected package adds every leaf beneath it. A leaf here is any node with no
					// children, so a package with no classes is added by its own name.
					mSelectSet.clear();
					TreePath[] paths = jSelectTree.getSelectionPaths();
					// No selection means there is nothing to add.
					if (paths == null)
						return;
					for (int i=0; i < paths.length; i++)  {	
						DefaultMutableTreeNode node = 
							(DefaultMutableTreeNode) paths[i].getLastPathComponent();
						if (node.isLeaf()) {
							mSelectSet.add(node.toString());
						}
						else {
							// walk the leaves from the node's first leaf on, keeping those below the node
							DefaultMutableTreeNode leaf = node.getFirstLeaf();
							while (leaf != null) {								
								// getNextLeaf keeps going past the node's subtree into the rest of
								// the tree, so isNodeDescendant filters those leaves out. The walk
								// continues until the last leaf of the whole tree.
								if (node.isNodeDescendant(leaf) && leaf.isLeaf()) { 
									mSelectSet.add(leaf.toString());
								}
								leaf = leaf.getNextLeaf();
							}
						}
					
						// This runs once per selected path over the growing set; contains keeps a
						// name already in the list, from this click or an earlier one, from being
						// added twice.
						Iterator it = mSelectSet.iterator();
						while (it.hasNext()) {
							Object o = it.next();
							if (!mGenerateListModel.contains(o)) {
								mGenerateListModel.addElement(o);
							}
						}
					}
				}});
		}
		return jAddButton;
	}

	/**
	 * This method initializes jOptionPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJOptionPanel() {
		if (jOptionPanel == null) {
			
			GridBagLayout gridBagLayout = new GridBagLayout();
			jOptionPanel = new JPanel();
			jOptionPanel.setLayout(gridBagLayout);
			jOptionPanel.setBorder(BorderFactory.createTitledBorder(null, Messages.getString("GeneratorGUI.8"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null)); //$NON-NLS-1$
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.ipadx = 8;
			gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
			jOptionPanel.add(getJNewCollectionsCheckBox(), gridBagConstraints2);
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.ipadx = 10;
			jOptionPanel.add(getJPrimitiveDataTypesCheckBox(), gridBagConstraints4);
			
		}
		return jOptionPanel;
	}

	/**
	 * This method initializes jNewCollectionsCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJNewCollectionsCheckBox() {
		if (jNewCollectionsCheckBox == null) {
			jNewCollectionsCheckBox = new JCheckBox();
			jNewCollectionsCheckBox.setText(Messages.getString("GeneratorGUI.9")); //$NON-NLS-1$
			jNewCollectionsCheckBox.setToolTipText(Messages.getString("GeneratorGUI.10")); //$NON-NLS-1$
			// Keeps mGenFlags and, once connected, JavaRoot in step with the box. The constructor
			// sets the box from mGenFlags before connect, so that event only writes the same value
			// back into mGenFlags.
			jNewCollectionsCheckBox.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) { 
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						mGenFlags.mNewCollections = false;
						if (mJavaRoot != null)
							mJavaRoot.setNewCollections(false);
					}
					else if (e.getStateChange() == ItemEvent.SELECTED) {
						mGenFlags.mNewCollections = true;
						if (mJavaRoot != null)
							mJavaRoot.setNewCollections(true);
					}
				}
			});
		}
		return jNewCollectionsCheckBox;
	}

	/**
	 * This method initializes jPrimitiveDataTypesCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJPrimitiveDataTypesCheckBox() {
		if (jPrimitiveDataTypesCheckBox == null) {
			jPrimitiveDataTypesCheckBox = new JCheckBox();
			jPrimitiveDataTypesCheckBox.setText(Messages.getString("GeneratorGUI.11")); //$NON-NLS-1$
			jPrimitiveDataTypesCheckBox.setToolTipText(Messages.getString("GeneratorGUI.12")); //$NON-NLS-1$
			// Same pattern as the collections box: mGenFlags always follows the box, and JavaRoot
			// follows it once it exists.
			jPrimitiveDataTypesCheckBox.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) { 
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						mGenFlags.mPrimitiveDataTypes = false;
						if (mJavaRoot != null)
							mJavaRoot.setPrimitiveDataTypes(false);
					}
					else if (e.getStateChange() == ItemEvent.SELECTED) {
						mGenFlags.mPrimitiveDataTypes = true;
						if (mJavaRoot != null)
							mJavaRoot.setPrimitiveDataTypes(true);
					}
				}
			});
		}
		return jPrimitiveDataTypesCheckBox;
	}

	/**
	 * This method initializes jMenu	
	 * 	
	 * @return javax.swing.JMenu	
	 */
	private JMenu getJMenu() {
		if (jMenu == null) {
			jMenu = new JMenu();
			jMenu.setText(Messages.getString("GeneratorGUI.13")); //$NON-NLS-1$
			jMenu.setMnemonic(KeyEvent.VK_F);
			jMenu.add(getJMenuItem());
			jMenu.add(getJMenuItemSelectRooDir());
			jMenu.add(getJMenuItemCreateLogFile());
			jMenu.add(getJMenuItemExit());
		}
		return jMenu;
	}

	/**
	 * This method initializes jMenuItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJMenuItem() {
		if (jMenuItemChangeNamespace == null) {
			jMenuItemChangeNamespace = new JMenuItem();
			jMenuItemChangeNamespace.setMnemonic(KeyEvent.VK_H);
			jMenuItemChangeNamespace.setText(Messages.getString("GeneratorGUI.14")); //$NON-NLS-1$
			jMenuItemChangeNamespace.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {  	
					// Refreshes the dialog through setFromParent before showing it.
					mChangeNamespaceDialog.setFromParent();
					mChangeNamespaceDialog.setVisible(true);
				}
			});
		}
		return jMenuItemChangeNamespace;
	}

	/**
	 * This method initializes jMenuItemCreateLogFile	
	 * 	
	 * @return javax.swing.JCheckBoxMenuItem	
	 */
	private JCheckBoxMenuItem getJMenuItemCreateLogFile() {
		if (jMenuItemCreateLogFile == null) {
			jMenuItemCreateLogFile = new JCheckBoxMenuItem();
			jMenuItemCreateLogFile.setMnemonic(KeyEvent.VK_L);
			jMenuItemCreateLogFile.setText(Messages.getString("GeneratorGUI.15")); //$NON-NLS-1$
			// Unchecking clears the log path, saves the config and reconnects, so the new JavaRoot
			// is built from properties whose logfile entry is empty. Checking only sets the flag,
			// and the action listener below then opens the dialog.
			jMenuItemCreateLogFile.addItemListener(new java.awt.event.ItemListener() { 
				public void itemStateChanged(java.awt.event.ItemEvent e) { 
					JCheckBoxMenuItem mi = (JCheckBoxMenuItem) e.getItem();
					if (mFirstTimeThruFlag) {
						mFirstTimeThruFlag = false;
						return;
					}
					if (mi.isSelected()) {
						mLogFileFlag = true;
					}
					else { 
						mLogFileFlag = false;
						mLogFilePath = "";  //$NON-NLS-1$
						writePropertiesToConfigFile();
						connect();
					}
				}
			});
			// On a user click the item listener has already run, so mLogFileFlag shows the new
			// state. The dialog opens only when the box was just checked, prefilled with the saved
			// path or, when that is empty, a default text from Messages.
			jMenuItemCreateLogFile.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) { 
					if (mLogFileFlag) {
						if (mLogFilePath == null || mLogFilePath.equals(""))  //$NON-NLS-1$
							mCreateLogFileDialog.mLogFile = Messages.getString("GeneratorGUI.18"); //$NON-NLS-1$
						else
							mCreateLogFileDialog.mLogFile = mLogFilePath; 
						mCreateLogFileDialog.jLogFileTextField.setText(mCreateLogFileDialog.mLogFile);
						mCreateLogFileDialog.setVisible(true);
					}
				}
			});
		}
		return jMenuItemCreateLogFile;
	}

	/**
	 * This method initializes jJMenuBar	
	 * 	
	 * @return javax.swing.JMenuBar	
	 */
	private JMenuBar getJJMenuBar() {
		if (jJMenuBar == null) {
			jJMenuBar = new JMenuBar();
			jJMenuBar.add(getJMenu());
		}
		return jJMenuBar;
	}

	/**
	 * This method initializes jSelectRootDir	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJSelectRootDir() {
		if (jSelectRootDir == null) {
			jSelectRootDir = new JButton();
			jSelectRootDir.setText(Messages.getString("GeneratorGUI.19")); //$NON-NLS-1$
			jSelectRootDir.setToolTipText(Messages.getString("GeneratorGUI.20")); //$NON-NLS-1$
			jSelectRootDir.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {  	
					getRootDir();
				}
			});
		}
		return jSelectRootDir;
	}

	/**
	 * This method initializes jRootDirPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJRootDirPanel() {
		if (jRootDirPanel == null) {
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			jRootDirPanel = new JPanel();
			jRootDirPanel.setLayout(new GridBagLayout());	
			
			gridBagConstraints6.anchor = GridBagConstraints.FIRST_LINE_START;
			gridBagConstraints6.gridx = 0;
			
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 0;
			gridBagConstraints7.gridwidth = 7;
			gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.anchor = GridBagConstraints.FIRST_LINE_START;
			gridBagConstraints7.weightx = 1.0;
			
			// The button keeps its natural width in column 0, while the text field spans the rest
			// and takes all extra width.
			jRootDirPanel.add(getJSelectRootDir(), gridBagConstraints6);  	
			jRootDirPanel.add(getJRootDirTextField(), gridBagConstraints7);
		}
		return jRootDirPanel;
	}

	/**
	 * This method initializes jRootDirTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJRootDirTextField() {
		if (jRootDirTextField == null) {
			jRootDirTextField = new JTextField();
			jRootDirTextField.addFocusListener(new java.awt.event.FocusAdapter() { 
				// A relative path is resolved against the working directory. For example, "gen"
				// started from "/work" becomes "/work/gen". The result is passed to mJavaRoot
				// when one exists.
				public void focusLost(java.awt.event.FocusEvent e) { 
					mRootDirPath = jRootDirTextField.getText();
					File f = new File(mRootDirPath);
					mRootDirPath = f.getAbsolutePath();
					if (mJavaRoot != null)
						mJavaRoot.setRootDir(mRootDirPath);
				}
			});
		}
		return jRootDirTextField;
	}
	/**
	 * This method initializes jSelectTreeScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJSelectTreeScrollPane() {
		if (jSelectTreeScrollPane == null) {
			jSelectTreeScrollPane = new JScrollPane();
			jSelectTreeScrollPane.setViewportView(getJSelectTree());
		}
		return jSelectTreeScrollPane;
	}
	/**
	 * This method initializes jGenerateListScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJGenerateListScrollPane() {
		if (jGenerateListScrollPane1 == null) {
			jGenerateListScrollPane1 = new JScrollPane();
			jGenerateListScrollPane1.setViewportView(getJGenerateList());
		}
		return jGenerateListScrollPane1;
	}
	/**
	 * This method initializes jPanelAddRemove	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelAddRemove() {
		if (jPanelAddRemove == null) {
			GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			jPanelAddRemove = new JPanel();
			jPanelAddRemove.setLayout(new GridBagLayout());
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.gridy = 0;
			gridBagConstraints11.insets = new Insets(5, 5, 5, 2);
			gridBagConstraints22.gridx = 0;
			gridBagConstraints22.gridy = 1;
			gridBagConstraints22.insets = new Insets(5, 3, 5, 5);
			// Add is stacked above Remove in one column.
			jPanelAddRemove.add(getJAddButton(), gridBagConstraints11);
			jPanelAddRemove.add(getJRemoveButton(), gridBagConstraints22);
		}
		return jPanelAddRemove;
	}
	/**
	 * This method initializes jMenuExit	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJMenuItemExit() {
		if (jMenuExit == null) {
			jMenuExit = new JMenuItem();
			jMenuExit.setText(Messages.getString("GeneratorGUI.21")); //$NON-NLS-1$
			jMenuExit.setToolTipText(Messages.getString("GeneratorGUI.22")); //$NON-NLS-1$
			jMenuExit.setMnemonic(KeyEvent.VK_X);
			jMenuExit.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {   
					// Exits directly; dispose does not raise windowClosing, so terminate and its
					// save of the settings do not run on this path.
					dispose();
					System.exit(0);
				}
			});
		}
		return jMenuExit;
	}
	/**
	 * This method initializes jMenuItemSelectRooDir	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getJMenuItemSelectRooDir() {
		if (jMenuItemSelectRootDir == null) {
			jMenuItemSelectRootDir = new JMenuItem();
			jMenuItemSelectRootDir.setText(Messages.getString("GeneratorGUI.23")); //$NON-NLS-1$
			jMenuItemSelectRootDir.setMnemonic(KeyEvent.VK_D);
			jMenuItemSelectRootDir.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {   
					getRootDir();
				}
			});
		}
		return jMenuItemSelectRootDir;

	}
	/** This method is the main entry point and implementation of the Cache Java Generator. 
	  */
	public static void main(String[] args) {
		createAndShowGUI();
	}
	
	/** This methods creates and shows a generator GUI. 
	  */
	public static void createAndShowGUI() {
		// The constructor already connects, so a failed connect shows its message and the login
		// dialog before this frame becomes visible.
		GeneratorGUI gc = new GeneratorGUI();
		gc.setDefaultCloseOperation(EXIT_ON_CLOSE);
		gc.setVisible(true);
	}

	/**
	 * Runs from windowClosing, before EXIT_ON_CLOSE ends the process: it saves the settings and
	 * releases both dialogs.
	 */
	public void terminate() {
		writePropertiesToConfigFile();
		mChangeNamespaceDialog.dispose();
		mCreateLogFileDialog.dispose();
	}
	
	public GeneratorGUI() {
		// initialize builds the widgets that setFromConfigPropertiesFile writes into, and
		// initDialogs creates the log file dialog it also writes into. mGenFlags must be parsed
		// before the check boxes below are set from it.
		mNodeStack=new Stack();
		initialize();
		initDialogs();
		mFirstTimeThruFlag = true;
		setFromConfigPropertiesFile();
		// A change of box state raises its item listener, which only copies the value back into
		// mGenFlags because mJavaRoot is still null.
		if (mGenFlags.mNewCollections)
			jNewCollectionsCheckBox.setSelected(true);
		else
			jNewCollectionsCheckBox.setSelected(false);
		if (mGenFlags.mPrimitiveDataTypes)
			jPrimitiveDataTypesCheckBox.setSelected(true);
		else
			jPrimitiveDataTypesCheckBox.setSelected(false);
		
		mSelectSet =  new HashSet();
		// Connects last, once the tree model from initialize and all settings are in place.
		connect();
	}
	private void initialize() {
		// The window listener routes closing through terminate so the settings are saved.
		this.setBounds(0,0,475, 500);
		this.setContentPane(getJContentPane());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				terminate();
			}});
	}
	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			// Rows used: 0 for the menu bar, 2 for the root directory, 3 for the tree panel, 5 for
			// the options and 6 for the output. Extra height goes to the tree panel and the output
			// in a 2:1 ratio from their weighty values of 2 and 1. The menu bar is an ordinary
			// component in row 0, not the frame's menu bar.
			gridBagConstraints13.gridx = 0;
			gridBagConstraints13.gridy = 0;
			gridBagConstraints13.weightx = 1.0;
			gridBagConstraints13.fill = GridBagConstraints.BOTH;
			gridBagConstraints13.ipady = 20;
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 2;
			gridBagConstraints3.gridwidth = 2;
			gridBagConstraints3.ipadx = 192;
			gridBagConstraints3.ipady = 1;
			gridBagConstraints3.anchor = GridBagConstraints.FIRST_LINE_START;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			gridBagConstraints3.weightx = 1.0D;
			
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridy = 3;
			gridBagConstraints5.gridwidth = 2;
			gridBagConstraints5.weighty = 2.0D;
			gridBagConstraints5.fill = GridBagConstraints.BOTH;
			
			
			gridBagConstraints9.gridx = 0;
			gridBagConstraints9.gridy = 5;
			gridBagConstraints9.gridwidth = 2;
			
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.gridy = 6;
			gridBagConstraints10.gridwidth = 1;
			gridBagConstraints10.fill = GridBagConstraints.BOTH;
			gridBagConstraints10.weightx = 1.0D;
			gridBagConstraints10.weighty = 1.0D;
			gridBagConstraints10.ipady = 50;

			jContentPane.add(getJJMenuBar(), gridBagConstraints13);
			jContentPane.add(getJRootDirPanel(), gridBagConstraints3);
			jContentPane.add(getJTreePanel(), gridBagConstraints5);
			jContentPane.add(getJOptionPanel(), gridBagConstraints9);
			jContentPane.add(getJOutputScrollPane(), gridBagConstraints10);
			
		}
		return jContentPane;
	}
	
	private void initDialogs() {
		if (mChangeNamespaceDialog == null) {
			// Each dialog is built once; the null checks let initDialogs run again without
			// replacing it.
			mChangeNamespaceDialog = new LoginDialog(this, this);
			mChangeNamespaceDialog.setLocationRelativeTo(this);//Centers relative to its owner frame
		}
		if (mCreateLogFileDialog == null) {
			mCreateLogFileDialog = new CreateLogFileDialog(this, this);
			mCreateLogFileDialog.setLocationRelativeTo(this);//Centers relative to its owner frame
		}
		// Init file chooser
		if (jRootDirChooser == null) {
			// Restricted to directories because the choice becomes the generation root.
			jRootDirChooser = new JFileChooser();
			jRootDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
	} 
	
	private void setFromConfigPropertiesFile() {
		boolean opened = true;
		FileInputStream in=null;
		File configFile=null;
		try {
			// A missing or unreadable config file is not an error: the properties stay empty and
			// every value below falls back to its default.
			configFile = new File(Messages.getString("GeneratorGUI.24")); //$NON-NLS-1$
			in = new FileInputStream(configFile);
		}  catch (IOException e) {
			opened = false;
		}
		if (opened) {
			boolean loaded = true;
			try	 {
				mConfigProperties.load(in);
			}  catch (IOException e)	 {
				loaded = false;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Defaults apply key by key, so a file holding only some keys mixes saved and default
		// values.
		mServer = mConfigProperties.getProperty("host", "localhost");			 //$NON-NLS-1$ //$NON-NLS-2$
		mPort = mConfigProperties.getProperty("port", "1972");			 //$NON-NLS-1$ //$NON-NLS-2$
		mNamespace = mConfigProperties.getProperty("namespace", Messages.getString("GeneratorGUI.30"));			 //$NON-NLS-1$ //$NON-NLS-2$
		mUser = mConfigProperties.getProperty("user", "_SYSTEM");				 //$NON-NLS-1$ //$NON-NLS-2$
		// The password is never read from the file; a built-in default is used whenever mPassword
		// is still unset.
		if (mPassword == null)
			mPassword="SYS"; //$NON-NLS-1$
		// The default root directory is the working directory as an absolute path.
		mRootDirPath = mConfigProperties.getProperty("rootdir", new File(".").getAbsolutePath());	 //$NON-NLS-1$ //$NON-NLS-2$
		mLogFilePath = mConfigProperties.getProperty("logfile", "");	 //$NON-NLS-1$ //$NON-NLS-2$
		// Applies the saved log setting to the menu item: a non-empty path checks the item, and
		// the item event this raises is the one mFirstTimeThruFlag swallows.
		if (mFirstTimeThruFlag) {
			if (mLogFilePath == null || mLogFilePath.equals("")) { //$NON-NLS-1$
				mFirstTimeThruFlag = false;
				jMenuItemCreateLogFile.setSelected(false);
				mLogFileFlag = false;
			}
			else {
				jMenuItemCreateLogFile.setSelected(true);
				mLogFileFlag = true;
			}
		}
		// display=false goes into the same properties that connect hands to JavaRoot.
		mConfigProperties.setProperty("display", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// A missing flags key falls back to the string form of a GenFlags built from an empty
			// string. A flags string that GenFlags rejects stops the program with status 1 after
			// printing the config file path.
			String flags = mConfigProperties.getProperty("flags", new GenFlags("",null,null).toString());
			mGenFlags = new GenFlags(flags, null, null);
		} catch (CacheException e) {
			System.out.println(Messages.getString("GeneratorGUI.43")+configFile.getAbsolutePath()); //$NON-NLS-1$
			e.printStackTrace();
			System.exit(1);
		}
		// Both writes need the text field and the log file dialog, which is why the constructor
		// calls initialize and initDialogs first.
		jRootDirTextField.setText(mRootDirPath);
		mCreateLogFileDialog.mLogFile = mLogFilePath;
	}

	public void writePropertiesToConfigFile() {
		// The root directory is taken from the text field as typed, not from mRootDirPath, and the
		// password key is removed so it is never written.
		mConfigProperties.setProperty("host", mServer); //$NON-NLS-1$
		mConfigProperties.setProperty("port", mPort); //$NON-NLS-1$
		mConfigProperties.setProperty("namespace", mNamespace); //$NON-NLS-1$
		mConfigProperties.setProperty("user", mUser); //$NON-NLS-1$
		mConfigProperties.setProperty("rootdir", jRootDirTextField.getText()); //$NON-NLS-1$
		mConfigProperties.setProperty("logfile", mLogFilePath); //$NON-NLS-1$
		mConfigProperties.remove("password"); //$NON-NLS-1$
		mConfigProperties.setProperty("flags", mGenFlags.toString()); //$NON-NLS-1$
		FileOutputStream out = null;
		try {
			// The file goes to the working directory under a fixed name. Open and write errors are
			// ignored, so a failed save is not reported.
			out = new FileOutputStream("GeneratorGUI.properties"); //$NON-NLS-1$
			mConfigProperties.store(out, "GeneratorGUI.properties"); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	/** Connects to the database and loads the package tree into the selection tree.
	  * On failure the error is shown and the login dialog is opened.
	 */	
		public void connect() {
		try {
			// Each call builds a new JavaRoot from the current properties and password. The tree
			// is rebuilt from the server and installed as the model root only when every step
			// succeeds.
			mJavaRoot = new JavaRoot(mConfigProperties, mPassword);
			mIsConnected = true;
			mDB = mJavaRoot.getDB();
			processPackageTree();
			new TreePath(mNodes);
			mSelectTreeModel.setRoot(mTop);
		} catch (java.lang.ClassNotFoundException e) {
			processConnectionException(e);
		} catch (java.sql.SQLException e) {
			processConnectionException(e);
		} catch (CacheException e) {
			processConnectionException(e);
		} 
	}

	/**
	 * Handles connect failures: the message is shown, then the login dialog opens.
	 */
	public void processConnectionException(Exception e) {
		mIsConnected = false;
		JOptionPane.showMessageDialog(this,Messages.getString("GeneratorGUI.60")+e.getMessage()); //$NON-NLS-1$
		mChangeNamespaceDialog.setFromParent();
		mChangeNamespaceDialog.setVisible(true);
	}
	
	/**
	 * Called from the generator thread when a run fails; unlike a connect failure, it does not
	 * open the login dialog.
	 */
	public void processRunException(Exception e) {
		mIsConnected = false;
		JOptionPane.showMessageDialog(this,Messages.getString("GeneratorGUI.61")+e.getMessage()); //$NON-NLS-1$
	}
	
	public void processPackageTree() throws CacheException {
		// The stored procedure places the tree in the holder as a character stream. It is read
		// line by line and joined without separators, so line breaks never reach the parser. A
		// read error is rethrown as CacheException, which connect handles like the other
		// connection failures.
		ObjectHandleHolder occ_sys = new ObjectHandleHolder(null);
		CPPStoredProc.getPackageTree(mDB, "", occ_sys,false);
		CacheReader rr = ((GlobalCharacterStream)occ_sys.value).getReader();
		BufferedReader r = new BufferedReader(rr);
		String line, pt="";
		try {
			while ((line=r.readLine())!= null) {
				pt+=line;
			}
		} catch (IOException e) {
			throw new CacheException(e.getMessage());
		}
		mPackageTree=pt;
		parsePackageTree();
	}

	/**
	 * Markers: '+' starts a package, '-' a class, '(' is skipped, and ')' returns to the parent.
	 * For "+A(-B-C+D(-E))", A becomes the root and is pushed, and B and C are added to A. D is
	 * added to A after pushing A, and D becomes current, then E is added to D. The first ')' pops
	 * A back as current, and the second pops the root's own entry, leaving the stack empty.
	 */
	public void parsePackageTree() {
		char c;
		// countNodes gives 5 for the example above, one per '+' or '-', which exactly fills
		// mNodes.
		mNodes = new Object[countNodes()];
		mNodeIndex=0;
		// Resetting mTop makes the first '+' create a new root, so a reparse replaces the old
		// tree.
		mTop = null;
		mScan=0;
		// Only the four markers are consumed at this level, so any other character between names
		// would stop the scan from advancing.
		while(mScan < mPackageTree.length()) {
			c = mPackageTree.charAt(mScan);
			if (c == '+') {
				mScan++;
				getTree();
			}
			else if (c == '(') {
				mScan++;
			}
			else if (c == ')') {
				popCurrentNode();
				mScan++;
			}
			else if (c == '-') { 
				mScan++;
				getFile(); // its a leaf (zero data structures below)
			}
		}
	}
	
	public int countNodes() {
		int nodeCount=0;
		char c;
		for (int i=0; i < mPackageTree.length(); i++) {
			c = mPackageTree.charAt(i);
			if (c == '+') {
				nodeCount++;
			}
			else if (c == '-') { 
				nodeCount++;// its a leaf (zero data structures below)
			}
		}
		return nodeCount;
	}
	
	/**
	 * Reads a name up to the next marker. The root is pushed as itself, and each later package
	 * pushes its parent before descending, so the matching ')' restores that parent. A marker must
	 * follow every name, because isSpecialChar indexes mPackageTree without a bounds check and
	 * throws StringIndexOutOfBoundsException past the end.
	 */
	public void getTree() {
		int startPos = mScan;
		while(!isSpecialChar()) {
			mScan++;
		}
		if (mTop == null) {
			mTop = new DefaultMutableTreeNode(new TreeNode(mPackageTree.substring(startPos, mScan),false));
			mCurrentNode = mTop;
			pushCurrentNode();
		}
		else {
			DefaultMutableTreeNode newcurrentNode = new DefaultMutableTreeNode(new TreeNode(mPackageTree.substring(startPos, mScan),false));
			pushCurrentNode();
			mCurrentNode.add(newcurrentNode);
			mCurrentNode = newcurrentNode;
		}
		mNodes[mNodeIndex++]=mCurrentNode;
	}
	
	/**
	 * Adds a class leaf to the current package without changing mCurrentNode or the stack, so
	 * consecutive '-' names become siblings. A package must have been opened by '+' first, since
	 * the leaf is added to mCurrentNode.
	 */
	public void getFile() {
		int startPos = mScan;
		while(!isSpecialChar()) {
			mScan++;
		}
		DefaultMutableTreeNode newcurrentNode = new DefaultMutableTreeNode(new TreeNode(mPackageTree.substring(startPos, mScan),true));
		mCurrentNode.add(newcurrentNode);
		mNodes[mNodeIndex++]=newcurrentNode;
	}

	/**
	 * User object of every tree node. toString supplies both the label the JTree renders and the
	 * string that Add copies into the generate list. isClass is true for '-' entries and false for
	 * '+' entries.
	 */
	public class TreeNode {
		String name;
		boolean isClass;
		public TreeNode(String name, boolean isClass) {
			this.name = name;
			this.isClass = isClass;
		}
		public String toString() {
			return name;
		}
	}

	public void pushCurrentNode() {
		mNodeStack.push(mCurrentNode);
	}
	
	/**
	 * Throws EmptyStackException if the ')' markers outnumber the pushes, so markers must balance
	 * as in the parsePackageTree example.
	 */
	public void popCurrentNode() {
		mCurrentNode = (DefaultMutableTreeNode) mNodeStack.pop();
	}
	
	/**
	 * True for the four markers that end a name.
	 */
	public boolean isSpecialChar() {
		char c = mPackageTree.charAt(mScan);
		if (c == '+') {
			return true;
		}
		else if (c == '-') { 
			return true;
		}
		else if (c == ')') {
			return true;
		}
		else if (c == '(') {
			return true;
		}
		return false;
	}
	
	private JScrollPane getJOutputScrollPane() {
		if (jOutputScrollPane == null) {
			jOutputScrollPane = new JScrollPane();
			jOutputScrollPane.setViewportView(getJOutputList());
		}
		return jOutputScrollPane;
	}
	/**
	 * This method initializes jOutputList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getJOutputList() {
		if (jOutputList == null) {
			mOutputListModel = new DefaultListModel();
			jOutputList = new JList(mOutputListModel);
			jOutputList.setToolTipText(Messages.getString("GeneratorGUI.64")); //$NON-NLS-1$
		}
		return jOutputList;
	}
	
	/**
	 * Toggles the input widgets as a group around a generation run. The Generate handler calls it
	 * with false on the event thread and with true through invokeLater. It needs every widget
	 * built, so it is valid only after initialize.
	 */
	public void guiEnable(boolean bool) {
		jGenerateButton.setEnabled(bool);
		jAddButton.setEnabled(bool);
		jRemoveButton.setEnabled(bool);
		jGenerateList.setEnabled(bool);
		jOutputList.setEnabled(bool);
		jMenu.setEnabled(bool);
		jSelectRootDir.setEnabled(bool);
		jRootDirTextField.setEnabled(bool);
		jNewCollectionsCheckBox.setEnabled(bool);
		jPrimitiveDataTypesCheckBox.setEnabled(bool);
		jSelectTree.setEnabled(bool);
	}
	/**
	 * The chooser opens at the path in the text field. Approving stores the absolute path in the
	 * field, in mRootDirPath and in JavaRoot. Cancelling leaves mRootDirPath holding the text
	 * exactly as typed.
	 */
	public void getRootDir() {		
		mRootDirPath = jRootDirTextField.getText();
		jRootDirChooser.setCurrentDirectory(new File(mRootDirPath)); 
		int returnVal = jRootDirChooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			mRootDirPath = jRootDirChooser.getSelectedFile().getAbsolutePath();
			jRootDirTextField.setText(jRootDirChooser.getSelectedFile().getAbsolutePath());
			if (mJavaRoot != null)
				mJavaRoot.setRootDir(mRootDirPath);
		}
	} 

	/**
	 * Builds the canonical flags string from the current options plus the given flag, then
	 * reparses it into a new GenFlags. If the parse fails, mGenFlags keeps its old value while
	 * mFlags already holds the new string.
	 */
	public void setGenerationType(int flag) {
		mFlags = mGenFlags.canonizeFlags(mGenFlags.mDocumaticHost, mGenFlags.mDocumaticPort, mGenFlags.mNewCollections, mGenFlags.mPrimitiveDataTypes, flag);
		try { 
			mGenFlags = new GenFlags(mFlags, null, null);
		} catch (CacheException e) {
			// keep the previous flags
		}
	}

}
