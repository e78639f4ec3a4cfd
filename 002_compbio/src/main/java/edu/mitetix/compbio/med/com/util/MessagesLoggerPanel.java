/*
 * Swing panel that listens for messages and appends each one's text as a line in a read-only,
 * wrapping text area, with a Clear Log button above it.
 */
package edu.mitetix.compbio.med.com.util;

import edu.mitetix.compbio.med.com.event.MessageEvent;
import edu.mitetix.compbio.med.com.event.MessageListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessagesLoggerPanel extends JPanel implements MessageListener {
    
    private JScrollPane spLog;
    private JTextArea taLog;
    private JPanel pnlButtons;
    private JButton btnClearLog;
    
    /**
     * Creates new form MessagesLoggerPanel
     */
    public MessagesLoggerPanel() {
        initComponents();
    }
    
    private void initComponents() {
        spLog = new JScrollPane();
        taLog = new JTextArea();
        pnlButtons = new JPanel();
        btnClearLog = new JButton();
        
        setLayout(new BorderLayout());
        
        setPreferredSize(new Dimension(500, 400));
        taLog.setEditable(false);
        taLog.setLineWrap(true);
        spLog.setViewportView(taLog);
        
        // The log fills the center, taking all the space the button row leaves.
        add(spLog, BorderLayout.CENTER);
        
        pnlButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        btnClearLog.setText("Clear Log");
        btnClearLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnClearLogActionPerformed(evt);
            }
        });
        pnlButtons.add(btnClearLog);
        add(pnlButtons, BorderLayout.NORTH);
    }
    
    private void btnClearLogActionPerformed(ActionEvent evt) {
        // Passing null empties the text area.
        taLog.setText(null);
    }
    
    public void messageGenerated(MessageEvent e) {
        // The trailing newline puts the next message on its own line.
        String msg =  e.getMessage().toString() + "\n";
        taLog.append(msg);
    }
    
    // allowing clients to append text (not just messages) to the message log:
    public void appendText(String s) {
        taLog.append(s + "\n");
    }
}
