/*
 * A hand-built Swing About box with two parts. A dark blue panel stacks text labels giving the
 * program name, subtitle, version and credits, and an OK button row sits below it. Both OK and the
 * window's close button go through closeDialog, which hides and disposes the dialog.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class HelpAboutDialog extends javax.swing.JDialog {
    
    private JPanel pnlAbout;
    private JLabel lblImage;
    private JPanel pnlInfo;
    private JLabel lblSharp;
    private JLabel lblProtein;
    private JLabel lblVersion;
    private JLabel lblSupport;
    private JLabel lblCreator;
    private JLabel lblDev;
    private JLabel lblEng;
    private JLabel lblConsultants;
    private JLabel lblSupervisors;
    private JLabel lblTau;
    private JPanel pnlButtons;
    private JButton btnOK;
    
    /** Creates new form HelpAboutDialog */
    public HelpAboutDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(parent);
        // For a modal dialog, setVisible blocks until closeDialog disposes it, so the constructor
        // returns only then.
        setVisible(true);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        pnlAbout = new JPanel();
        lblImage = new JLabel();
        pnlInfo = new JPanel();
        lblSharp = new JLabel();
        lblProtein = new JLabel();
        lblVersion = new JLabel();
        lblCreator = new JLabel();
        lblSupervisors = new JLabel();
        lblTau = new JLabel();
        pnlButtons = new JPanel();
        btnOK = new JButton();
        
        // Default closing is turned off so that the window listener below handles the close
        // button, sending it through the same closeDialog path as OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("About metareg");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });
        
        pnlAbout.setLayout(new BorderLayout());
        
        // The same dark blue is set on the outer panel, the info panel and the button panel, so
        // the whole window shows one background.
        pnlAbout.setBackground(new Color(0, 51, 102));
        pnlAbout.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        
        // Y_AXIS stacks the labels top to bottom in the order they are added; the 10-pixel side
        // insets keep the text off the edges.
        pnlInfo.setLayout(new BoxLayout(pnlInfo, BoxLayout.Y_AXIS));
        
        pnlInfo.setBackground(new Color(0, 51, 102));
        pnlInfo.setBorder(new EmptyBorder(new java.awt.Insets(0, 10, 0, 10)));
        // Font style 0 is Font.PLAIN. Sizes fall from 36 for the title to 18 for the subtitle and
        // 14 for the remaining lines.
        lblSharp.setFont(new java.awt.Font("Dialog", 0, 36));
        lblSharp.setForeground(Color.orange);
        lblSharp.setText("Metareg");
        pnlInfo.add(lblSharp);
        
        lblProtein.setFont(new java.awt.Font("Dialog", 0, 18));
        lblProtein.setForeground(Color.yellow);
        lblProtein.setText("Modeling and Analysis of Heterogeneous Regulation in Biological Networks");
        // A bottom inset of 5 pixels separates the subtitle, and later the version line, from the
        // line beneath it.
        lblProtein.setBorder(new EmptyBorder(new java.awt.Insets(0, 0, 5, 0)));
        pnlInfo.add(lblProtein);
        
        lblVersion.setFont(new java.awt.Font("Dialog", 0, 14));
        lblVersion.setForeground(Color.yellow);
        lblVersion.setText("Version 1.0");
        lblVersion.setBorder(new EmptyBorder(new java.awt.Insets(0, 0, 5, 0)));
        pnlInfo.add(lblVersion);
        
        lblCreator.setFont(new java.awt.Font("Dialog", 0, 14));
        lblCreator.setForeground(Color.white);
        lblCreator.setText("Developed by Alex Morgan and Dana Brook");
        pnlInfo.add(lblCreator);
        
        lblSupervisors.setFont(new java.awt.Font("Dialog", 0, 14));
        lblSupervisors.setForeground(Color.white);
        lblSupervisors.setText("Supervision: Prof. Sam Carter");
        pnlInfo.add(lblSupervisors);
        
        lblTau.setFont(new java.awt.Font("Dialog", 0, 14));
        lblTau.setForeground(Color.white);
        lblTau.setText("Tel Aviv University, Israel");
        pnlInfo.add(lblTau);
        
        // The content pane's default BorderLayout puts the info block in the centre and the button
        // row at the south.
        pnlAbout.add(pnlInfo, BorderLayout.CENTER);
        
        getContentPane().add(pnlAbout, BorderLayout.CENTER);
        
        pnlButtons.setBackground(new Color(0, 51, 102));
        pnlButtons.setBorder(new EmptyBorder(new java.awt.Insets(0, 0, 5, 0)));
        btnOK.setText("OK");
        btnOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                closeDialog();
            }
        });
        
        pnlButtons.add(btnOK);
        
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);
        
        // pack sizes the non-resizable dialog to the labels' preferred sizes, so longer label text
        // widens the window.
        pack();
    }
    
    /** Closes the dialog */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }
    
}
