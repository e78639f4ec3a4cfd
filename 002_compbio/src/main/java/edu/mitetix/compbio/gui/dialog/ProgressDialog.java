package edu.mitetix.compbio.gui.dialog;

import edu.mitetix.compbio.util.ProgressListener;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Class implementing dialog showing progress status.
 */

public class ProgressDialog extends JDialog implements ProgressListener {
	private JLabel _lblStatus = null;
	private JProgressBar _progress = null;
	private ProgressManager _manager = null;
	private JButton _cancel = new JButton("Cancel");
	
	/**
	 * if <code>true</code> the dialog can be cancelled
	 */
	private boolean _allowCancell = true;
	
	/**
	 * Progress canceled message
	 */
	public static final String PROGRESS_CANCELED = "Progress canceled";
	
	/**
	 * Basic constructor equivalent for new <code>ProgressDialog(frame&nbsp;,&nbsp;true)</code>
	 */
	public ProgressDialog(Frame frame) {		
		// The dialog is modal, so making it visible blocks the caller until it is hidden.
		super(frame,"Please Wait",true);
		initComponents();
	}

	/**
	 * Constructor
	 * @param frame 		parent frame
	 * @param allowCancel	allow cancel of the operation
	 */
	public ProgressDialog(Frame frame, boolean allowCancel) {
		super(frame,"Please Wait",true);
		_allowCancell = allowCancel;
		initComponents();
	}
	
	/**
	 * Called from constructors for component initialization
	 */
	private void initComponents() {
		_lblStatus = new JLabel();
		_lblStatus.setForeground(Color.BLUE);
		_progress = new JProgressBar(0,100);
		
		_cancel.addActionListener( new ActionListener() {
			// This does not hide the dialog itself; hiding happens only in processCancelled.
			// Before a manager is set, Cancel does nothing.
			public void actionPerformed(ActionEvent e) {
				if (_manager != null) {
					_manager.cancelProgress();
				}
			}
		});
		
		// The window close button is ignored, so the user can end the wait only through Cancel,
		// and only when it is shown.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new GridLayout(3,1,5,5));
		
		getContentPane().add(_lblStatus);
		getContentPane().add(_progress);
		_cancel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		// Without cancel the grid keeps three rows, leaving the third one empty.
		if (_allowCancell) getContentPane().add(_cancel);
		
		Dimension size = new Dimension(250,120);
		setSize(size);
		//center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension mySize = getSize();
		setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);		
	}
	
	/**
	 * Sets status text
	 * @param text set new dialog text
	 */
	public void setText(String text) {
		_lblStatus.setText(text);
	}
	
	/**
	 * Setup indeterminate state of the progress
	 */
	public void startProgressIndeterminate() {
		if (_manager != null) {
			_manager.resetProgress();
		}
		
		_progress.setIndeterminate(true);
	}
	
	/**
	 * Sets the progress manager this dialog listens to and cancels on user request
	 * @param manager new progress manager
	 */
	public void setManager(ProgressManager manager) {
		// Detaching first stops the old manager's updates from reaching this dialog.
		if (_manager != null) {
			_manager.removeListener(this);
		}
		
		// The manager must not be null, because it is registered right away.
		_manager = manager;
		_manager.addListener(this);		
	}

	public void stopProgressIndeterminate() {
		_progress.setIndeterminate(false);
	}


	/**
	 * Called when progress is being updated
	 * @param newProgress new progress value 
	 */
	public void progressUpdated(float newProgress) {
		// Progress arrives as a fraction from 0 to 1 and the bar runs from 0 to 100, so 0.425
		// becomes 42, since the cast truncates.
		_progress.setValue((int)(newProgress * 100));
	}

	/**
	 * called when process was cancelled -> kill the dialog
	 */
	public void processCancelled() {
		this.hide();
	}

	/**
	 * new text to display about underlying process
	 * @see ProgressListener#titleUpdated(String)
	 */
	public void titleUpdated(String title) {
		_lblStatus.setText(title);
	}

	/**
	 * enables or disables the cancel button
	 * @see ProgressListener#cancelEnabled(boolean)
	 */
	public void cancelEnabled(boolean enabled) {
		_cancel.setEnabled(enabled);
	}
}
