/*
 * JFileChooser subclass that keeps a reference to the Application and otherwise defers to the
 * standard chooser; showSaveDialog simply forwards to the superclass.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JFileChooser;

/**
 * a JFileChooser for MetaReg
 */
public class MainFileChooser extends JFileChooser{
    Application _applic;

    MainFileChooser(Application applic){
        super();
        _applic = applic;
    }

    public int showSaveDialog(Component parent) throws HeadlessException{
        return super.showSaveDialog(parent);
    }

	void adjustToSharpPathwayFilesSelection(){
	}

	void adjustToAllFilesSelection(){
		// Resetting the choosable filters leaves only the chooser's accept-all filter.
		resetChoosableFileFilters();
	}

}
