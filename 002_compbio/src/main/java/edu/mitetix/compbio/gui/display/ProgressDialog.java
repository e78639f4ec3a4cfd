package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.util.ProgressListener;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * A dialog that displays a progress bar with text. This dialog can 
 * monitor a progress manager in order to display the progress stats
 * when a task is schedualed.
 * 
 */

public class ProgressDialog extends JDialog implements ProgressListener {
	private JLabel _lblStatus=null;
    private JProgressBar _progress=null;
    private ProgressManager _manager = null;
    /**
     * Created in the field initializer, which runs before initComponents, so the listener can be
     * attached there.
     */
    private JButton _cancel = new JButton("Cancel");
    private boolean _allowCancell = true;
    public static final String PROGRESS_CANCELED = "Progress canceled";

    /**
     * Creates a new ProgressDialog instance.
     * @param frame the parent frame which is locked while this dialog is showing
     */
    public ProgressDialog(Frame frame) {
        // The dialog is modal, so showing it blocks the caller until the dialog is hidden.
        super(frame, "Please Wait",true);
        initComponents();
    }
    /**
     * Creates a new ProgressDialog instance.
     * @param frame the parent frame which is locked while this dialog is showing
     * @param allowCancel set to true if this dielog allows cancellation
     */
    public ProgressDialog(Frame frame,boolean allowCancel) {
        super(frame, "Please Wait",true);
        // This must be set before initComponents, which decides from it whether to add the button.
        _allowCancell = allowCancel;
        initComponents();
    }

    private void initComponents() {
        _lblStatus = new JLabel();
        _lblStatus.setForeground(Color.BLUE);
        _progress = new JProgressBar(0,100);
        // Without a manager, Cancel has no effect.
        _cancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                //cancel progress
                if(_manager != null){
                	_manager.cancelProgress();
                }
            }
        });

        // The window's close box is ignored, so the dialog closes only when code hides or disposes
        // it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The layout always has three rows, so when cancel is not allowed the third row stays
        // empty.
        getContentPane().setLayout(new GridLayout(3,1, 5, 5));
        getContentPane().add(_lblStatus);
        getContentPane().add(_progress);
        _cancel.setAlignmentX(Component.LEFT_ALIGNMENT);
        if(_allowCancell)
            getContentPane().add(_cancel);
        Dimension size = new Dimension(250, 120);
        setSize(size);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = this.getSize();
        // Centers the dialog on the screen. For example, on a 1920x1080 screen it is placed at
        // (835, 480).
        this.setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
    }


    /**
     * Set the info text for this dialog
     * @param text the information text for this dialog
     */
    public void setText(String text) {
        _lblStatus.setText(text);
    }
    /**
     * start an indeterminate progress
     */
    public void startProgressIndeterminate() {
    	if(_manager !=null){
    		// The manager is reset so its earlier progress does not carry over.
    		_manager.resetProgress();
    	}
        _progress.setIndeterminate(true);
    }
    /**
     * end an indeterminante process
     */
    public void stopProgressIndeterminate() {
        _progress.setIndeterminate(false);
    }

    /**
     * set the progress manager which will handle this dialog
     * @param manager the progress manager
     */
    public void setManager(ProgressManager manager) {
    	// The dialog is detached from the previous manager so that manager no longer drives it.
    	// The new manager must not be null.
    	if(_manager != null){
    		_manager.removeListener(this);
    	}
        this._manager = manager;
        _manager.addListener(this);
    }
	public void progressUpdated(float newProgress) {
		// Progress is a fraction from 0 to 1, mapped to the bar's 0–100 range. For example, 0.375
		// becomes 37.
		_progress.setValue((int) (newProgress*100));
	}
	public void processCancelled() {
		
	}
	public void titleUpdated(String title) {
		setTitle(title);
	}
	public void txtUpdated(String newTxt) {
		_lblStatus.setText(newTxt);
	}
	public void cancelEnabled(boolean flag) {
		// This has a visible effect only when the button was added, that is, when cancel is
		// allowed.
		_cancel.setEnabled(flag);
	}

}
