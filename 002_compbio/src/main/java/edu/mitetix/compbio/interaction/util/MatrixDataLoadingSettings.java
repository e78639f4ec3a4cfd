/*
 * Holds the options for reading one expression matrix and applies them in load, which fills a
 * matrix supplied by the caller. load works in a fixed order: it reads text or binary data, fills
 * missing values, attaches gene symbols, optionally collapses rows by symbol, then log-transforms
 * and standardizes. Options come from the setters or from parsing one tab-separated catalog line,
 * and load should run after they are set.
 */
package edu.mitetix.compbio.interaction.util;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class MatrixDataLoadingSettings {
	/**
	 * Table that maps a platform id to the name of its symbol conversion file. It is read only
	 * when a usable platform is set.
	 */
	private String _gplPlaformsPath =  "gagadata/expression/GEO/GPL_platforms.txt";
	private String _filename;
	/**
	 * Passed unchanged to the text parser in both layouts and ignored for binary input.
	 */
	private int _gzipped = 0;
	private boolean _takeLog = true;
	private boolean _standardize = false;
	private boolean _estimateMissingValues = true;
	private boolean _containsSymbol = false;
	private MissingValueEstimator.EstimationMethod _missingValueMethod = MissingValueEstimator.EstimationMethod.GENE_AVERAGE;
	private String _symbolConversionFile = null;
	private String _platform = null;
	private boolean _collapseBySymbol = false;
	private boolean _binary = false;
	
	private ExperimentalDataType  _dataType = ExperimentalDataType.GENE_EXPRESSION;
	
	
	public void setBinary(boolean flag) {
		_binary = flag;
	}
	
	public void setFilename(String filename) {
		_filename = filename;
	}
	
	public void setGZipped(int flag) {
		_gzipped = flag;
	}
	
	public void setTakeLog(boolean flag) {
		_takeLog=flag;
	}
	
	public void setStandardize(boolean flag) {
		_standardize = flag;
	}
	
	public void setEstimateMissingValues(boolean flag) {
		_estimateMissingValues = flag;
	}
	
	public void setCollapseBySymbol(boolean flag) {
		_collapseBySymbol = flag;
	}
	
	public void setMissingValueMethod(MissingValueEstimator.EstimationMethod method) {
		_missingValueMethod = method;
	}
	
	public void setSymbolConversionFile(String file) {
		_symbolConversionFile = file;
	}
	
	public void setPlatform(String platform) {
		_platform  = platform;
	}
	
	public void setContainsSymbol(boolean flag) {
		_containsSymbol=flag;
	}
	
	public void setDataType(ExperimentalDataType expType) {
		_dataType = expType;
	}
	
	public ExperimentalDataType getDataType() {
		return _dataType;
	}
	
	/**
	 * Returns false only when a binary read fails with an I/O error. Every other path returns
	 * true.
	 */
	public boolean load(ExtendedDataMatrix data) {
		if (!_binary) {
			ExpressionFileReader expReader = new ExpressionFileReader();
			// The symbol flag selects one of two fixed parser configurations for the tab-separated
			// text file.
			if (!_containsSymbol) {
				expReader.updateParser("\t", 1, 2, 2, 1, 0, new String[]{},_gzipped, false);			
			}
			else {
				expReader.updateParser("\t", 1, 2, 3, 1, 2, new String[]{},_gzipped, false);
			}
			expReader.parseData(_filename, data, false);			
		}
		else {
			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(_filename)));
				// The inner finally closes the stream even when readBinary throws. Any I/O
				// failure, including a missing file, returns false before the later steps run.
				try {
					data.readBinary(dis, new ProgressManager());
				} finally {
					dis.close();
				}
			} catch (IOException exp) {
				System.err.println("I/O Exception  in reading the binary expression file");
				exp.printStackTrace();
				return false;
			}
		}
		
		// Missing values are filled before collapsing and the log transform, so both of those
		// steps see complete rows.
		if (_estimateMissingValues) {
			MissingValueEstimator mve = new MissingValueEstimator(data);
			mve.estimate(_missingValueMethod, true);
		}
		
		// A non-empty platform other than ORF takes precedence over an explicit conversion file.
		// For example, platform P is translated through the platforms table, and symbols are read
		// from the resulting file name prefixed with moredata/.
		if ((_platform!=null && !_platform.equals("")) &&!_platform.equals("ORF")) {
			// map platform id to symbol conversion file
			PreloadIDTranslator fileMap = new PreloadIDTranslator(_gplPlaformsPath,2, 3, false);
			String file = "moredata/"+fileMap.translate(_platform);
			data.obtainSymbols(file,1,2,false);
		}
		else
			if (_symbolConversionFile!=null) {
				data.obtainSymbols(_symbolConversionFile,1,2,false);
			}
		

		// The collapsed rows are built in a temporary matrix and then copied back into the same
		// object after clearing it. This way the caller's reference ends up holding the collapsed
		// data.
		if (_collapseBySymbol) {
			// collapse it to gene symbols instead
			MatrixCollapsor collapsor = new MatrixCollapsor();		
			ExtendedDataMatrix tempData = new ExtendedDataMatrix(data.getDataType(), data.getName());
			collapsor.collapse(data, tempData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_SYMBOL);
			
			data.clear();
			for (int k=0; k<tempData.sizeProbes(); k++)
				data.addRow(tempData.getProbeId(k), tempData.getSymbol(k), tempData.getDataRow(k));
			System.out.println("Collapsed matrix has "+data.sizeProbes() +" rows");
		}
		
		// The log transform runs before standardization, so when both flags are on,
		// standardization works on log-scaled values.
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(data);		
		if(_takeLog) {
			mdn.normalizeLog();
		}
		if (_standardize) {
			mdn.standardize();
		}		
		return true;
	}
	
	/**
	 * Splits on tabs into six fields: include flag, name, file under moredata/HumanArrays/,
	 * platform, value type, and a storage marker where "bin" selects binary input. A flag below 1
	 * returns null before any setting changes. A line with fewer than six fields or a non-numeric
	 * flag throws.
	 */
	public String parseFromTMMLine(String line) {
		String[] toks =line.split("\t");
		if (Integer.parseInt(toks[0])<1)
			return null;
		String name = toks[1];
		_filename =  "moredata/HumanArrays/" + toks[2];
		_platform = toks[3];
		String valueType = toks[4];
		if (toks[5]==null || !toks[5].equals("bin"))
			_binary = false;
		else
			_binary = true;
		if (valueType.equals("Affymetrix"))
			_takeLog=true;

		// These options are forced for every parsed line and override earlier setter calls. The
		// take-log option is only ever turned on here, and only for Affymetrix values.
		_standardize = true;
		_estimateMissingValues = true;
		_containsSymbol = false;			
		_collapseBySymbol = true;		
		return name;
	}
	
	/**
	 * Uses the same field layout as parseFromTMMLine, except that the file path is used as given.
	 * Only a flag of exactly 0 skips the line, so negative flags are accepted.
	 */
	public String parseFromGEKEYLine(String line) {
		String[] toks =line.split("\t");
		if (Integer.parseInt(toks[0])==0)
			return null;
		String name = toks[1];
		_filename = toks[2];
		_platform = toks[3];
		String valueType = toks[4];
		if (toks[5]==null || !toks[5].equals("bin"))
			_binary = false;
		else
			_binary = true;
		if (valueType.equals("Affymetrix"))
			_takeLog=true;

		_standardize = true;
		_estimateMissingValues = true;
		_containsSymbol = false;			
		_collapseBySymbol = true;		
		return name;
	}
}
