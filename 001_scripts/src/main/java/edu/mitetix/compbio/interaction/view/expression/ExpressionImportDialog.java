/*
 * Lets the user load an expression matrix from a file and then run it through ID matching, probe
 * transformation and filtering, each configured on its own tab. The Load button drives the chain:
 * the file panel reads the matrix, then each panel's processData takes the previous result, and a
 * null from any step shows an error and stops while the dialog stays open. On success the dialog
 * reports the condition and probe counts and disposes itself. Callers then read getMatrixData and
 * getOriginalIds, and getMatrixData is null after a cancel or any failed step.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.util.ConfigurableApplication;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class ExpressionImportDialog extends JDialog {
 
    JTabbedPane _tabs = new JTabbedPane();
    FileImportPanel _pnlFile = null;
    IDMatchPattern _pnlMatch = null;
    /**
     * The probe and filter panels are built at field initialization, while the match and file
     * panels wait for initComponents because they need the owner and application given to the
     * constructor.
     */
    MultipleProbeMatching _pnlProbe = new MultipleProbeMatching();
    FilterPatterns _pnlFilter = new FilterPatterns();
   
    ExtendedDataMatrix _data = null;

    ConfigurableApplication _applic = null;

    /**
     * Probe ids as they stand after probe transformation and before filtering; null until a Load
     * gets that far.
     */
    Set<String> _orinalIds = null;

    Frame _owner = null;
    
    /** Creates a new instance of ExpressionImportDialog */
    public ExpressionImportDialog(Frame owner, ConfigurableApplication applic) {
        super(owner, "Expression import", true);
        
        _owner = owner;
        _applic = applic;
        
        // Components are added before pack so the packed size fits the tabs and the buttons.
        initComponents();
        setLocation(400, 400);
        pack();
    }
    
    private void initComponents() {

       // construction the panels
       _pnlMatch = new IDMatchPattern(_owner);
       _pnlFile = new FileImportPanel(_applic);
                    
        // add tabs
        _tabs.add(_pnlFile,"File");
        
        _tabs.add(_pnlMatch,"ID Matching");
        _tabs.add(_pnlProbe, "Probe");
        _tabs.add(_pnlFilter, "Filter");

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

        Box boxButtons = new Box(BoxLayout.X_AXIS);
        
        // create load button
        JButton btnLoad = new JButton(new ImageIcon("images/Check.png"));
        btnLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // apply
                _pnlFile.doLoad();
                // The file panel hands back the one matrix object it fills on every read, so
                // repeated Load presses reuse it.
                _data = _pnlFile.getMatrixData();
                // The panel always returns its matrix, which a failed read leaves without rows.
                if (_data.sizeProbes() == 0)
                    _data = null;
                if (_data == null) {
                    JOptionPane.showMessageDialog(_owner, "Error loading expression");
                    return;
                }

                // do the required ID matching process
                int orgProbes = _data.sizeProbes();
                
                _data = _pnlMatch.processData(_data);
                if (_data == null) {
                   JOptionPane.showMessageDialog(_owner, "Error matching probes");
                   return;
                }
                
                // transform probe identifiers (if applicable)
                _data = _pnlProbe.processData(_data);
                
                if (_data == null) {
                   JOptionPane.showMessageDialog(_owner, "Error transforming probes to identifiers");
                   return;
                }
                
                // Copying the ids into a new set here lets callers see which probes existed before
                // the filter step removed any.
                _orinalIds = new HashSet<>(_data.getProbeIds());
                // do the required probe filtering
                _data = _pnlFilter.processData(_data);
                
                if (_data == null) {
                   JOptionPane.showMessageDialog(_owner, "Error filtering patterns");
                   return;
                }
                
                // The dialog is disposed only on success, so after any error the user can adjust
                // the tabs and press Load again.
                int finalProbes = _data.sizeProbes();
        
                    // Message
                    JOptionPane.showMessageDialog(_owner, 
                                   "Loaded expression matrix with " + _data.sizeConditions() + " conditions.\n" +
                                   "Original probe number:" + orgProbes + "; After processing:" + finalProbes);

                // dispose dialog
                dispose();
            }
        });
        
        JButton btnCancel = new JButton(new ImageIcon("images/Delete.png"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closes without loading; getMatrixData then returns null, because every failed
                // Load attempt also leaves _data null.
                dispose();
            }
        });        
        
        boxButtons.add(btnLoad);
        boxButtons.add(btnCancel);
        
        getContentPane().add(_tabs);
        getContentPane().add(boxButtons);
    }
    
    public Set<String> getOriginalIds()
    {
        return _orinalIds;
    }
    
    public ExtendedDataMatrix getMatrixData() {
        return _data;
    }    
}
