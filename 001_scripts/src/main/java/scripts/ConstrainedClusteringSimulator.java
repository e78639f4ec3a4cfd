/*
 * Holds the settings of a planted-module simulation: planted and background means and standard
 * deviations, planted counts and sizes, and the iteration count. A tab-separated line is turned
 * into these settings by matching each value to a header and passing the pair to setParameter.
 */
package scripts;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.interaction.finders.ModuleFinder;
import edu.mitetix.compbio.species.Species;

import java.io.IOException;

public class ConstrainedClusteringSimulator  extends ScriptBase{
	private float _plantedMean;
	private float _plantedStd;
	private float _otherMean;
	private float _otherStd;
	private int _iters;
	private int _totalPlanted;
	private int _expPlanted;
	private int _plantedCount;
	private ModuleSet _plantedSM;
	private ModuleSet _sa;
	private long _initTime;
	private long _endTime;
	ExtendedDataMatrix _data;
	InteractionMap im;
	Species species;
	GeneDB domain;
	private boolean viewSubsets;
	public ConstrainedClusteringSimulator() throws IOException {
		super();
	}
	
	
	/* Sets each tab-separated value as the parameter named by the matching header; returns the first value */
	private String readParameterLine(String line, String[] headers) {
		// Values are matched to headers by position, so headers needs at least as many entries as
		// the line has fields. For example, headers {"Name", "PlantedCount", "Iters"} with line
		// "run1\t10\t100" sets _plantedCount to 10 and _iters to 100, and the method returns
		// "run1".
		String[] toks = line.split("\t");
		for (int k = 0; k < toks.length; k ++) {
			setParameter(headers[k], toks[k]);
		}
		
		return toks[0];
	}
	
	/**
	 * Names are compared exactly, so an unrecognized name is ignored; a value that does not parse
	 * throws NumberFormatException.
	 */
	private void setParameter(String param, String value) {
		if (param.equals("PlantedCount")) {
            _plantedCount = Integer.parseInt(value);
		} else if (param.equals("PlantedMean")) {
            _plantedMean = Float.parseFloat(value);
		} else if (param.equals("PlantedStd")) {
            _plantedStd = Float.parseFloat(value);
		} else if (param.equals("OtherMean")) {
			_otherMean = Float.parseFloat(value);
		} else if (param.equals("OtherStd")) {
            _otherStd = Float.parseFloat(value);
		} else if (param.equals("PlantedSize")) {
            _totalPlanted = Integer.parseInt(value);
		} else if (param.equals("PlantedExp")) {
            _expPlanted = Integer.parseInt(value);
		} else if (param.equals("Iters")) {
			_iters = Integer.parseInt(value);
		}
	}
	
	public void operate() throws IOException {
	}
	
	private ModuleFinder doSimulation(ModuleFinder finder, InteractionMapSampler sampler, InteractionMap map, int i) { return null; }

	public final static void main(String[] args) throws IOException {
		ConstrainedClusteringSimulator script = new ConstrainedClusteringSimulator();
		
		
		
		script.operate();
	}
}
