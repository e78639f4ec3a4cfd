/*
 * Modal dialog that shows a FilterPatterns panel above a Done/Cancel button row and centers itself
 * on its owner. Done only closes the dialog and keeps the user's selections. Cancel first
 * reselects no filtering, so a later getFilterPatterns().processData call returns its input
 * unchanged. Because the dialog is modal, showing it blocks until a button disposes it, and the
 * caller then reads the panel.
 */
package edu.mitetix.compbio.interaction.view.expression;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Dialog used to display the FilterPatterns UI
 */

public class FilterPatternsDialog extends JDialog {

    FilterPatterns _filterPatterns = new FilterPatterns();

    public FilterPatternsDialog(Frame owner) {
        super(owner, "Front node filter", true);
        initComponents();
        // size must be known before centering on the owner
        pack();

        // Centers on the owner: for owner x=100, owner width 800 and dialog width 400, x = 100 +
        // 400 - 200 = 300; y works the same way.
        setLocation(owner.getLocation().x + owner.getSize().width / 2 - getSize().width / 2,
                owner.getLocation().y + owner.getSize().height / 2 - getSize().height / 2);
    }

    protected void initComponents() {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        getContentPane().add(_filterPatterns);

        Box boxButtons = new Box(BoxLayout.LINE_AXIS);
        JButton btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png")));
        btnDone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JButton btnCancel = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _filterPatterns._rbNoFiltering.setSelected(true);
                dispose();
            }
        });
        boxButtons.add(btnDone);
        boxButtons.add(btnCancel);
        getContentPane().add(boxButtons);
    }


    public FilterPatterns getFilterPatterns() {
        return _filterPatterns;
    }
}
