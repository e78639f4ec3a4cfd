package edu.mitetix.compbio.expression;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ConditionSubset;
import edu.mitetix.compbio.expression.ds.ConditionSubsetCollection;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Class for reading a GEO file in the .soft format.
 */
public class SOFTFileReader extends ExpressionFileReader
{
	/**
	 * Filled only by parseData and parseFamilyFile.
	 */
	private ExperimentDetails _expDetails=null;
    private AbstractList<String> _fullHeaders=null;
	private ConditionSubsetCollection _subsets=null;
	private String[] _cTitles=null;
	private int _callsColumn=-1;
	private String[][] _calls=null;

	public SOFTFileReader()
    {
        // An empty list means no data column is filtered out unless updateParser supplies one.
        forbiddenStrsInColNames= new String[0];
    }

	/**
	 * The column number is 1-based: 3 selects the third tab-separated field of each sample row,
	 * toks[2].
	 */
	public void setCallsColumn(int col) {
		_callsColumn=col;
	}

	
	/**
	 * Parses a GEO family file whose platform table maps probe IDs to ORFs.
	 * Rows are keyed by ORF, and each sample becomes one condition.
	 */
    public void parseYeastFamilyFile(String inRawFileName,MatrixData inData) throws IOException
    {
    	// The first pass only counts samples, so every row array can be sized before the platform
    	// table is read.
    	int condCount=0;
    	int missingCount=0;
    	BufferedReader br = this.openReader(inRawFileName);
    	
    	String header=OutputUtilities.skipToLine(br,"^SAMPLE");
    	while (header!=null) {
    		condCount++;
    		header=OutputUtilities.skipToLine(br,"^SAMPLE");
    	}
    	br.close();
    	
       // The file is reopened for the second pass, because the first pass read it to the end.
       br = OutputUtilities.openInput(inRawFileName);
    
	   String line=OutputUtilities.skipToLine(br, "!platform_table_begin");
       // These two reads step past the table's column-header row, so the loop starts on the first
       // data row.
       line=br.readLine();
       line=br.readLine();
       HashMap<String, String> id2orf=new HashMap<String, String>();
       while (!line.equals("!platform_table_end")) {
	    	 String[] toks=line.split("\t");
	    	 id2orf.put(toks[0], toks[1]);
	         // Rows are keyed by ORF, so the ORF serves as both ID and symbol.
	         inData.addRow(toks[1],toks[1],new float[condCount]);
	
	    	 line=br.readLine();
	       }
	      
       AbstractList<String> condList=new ArrayList<String>();      
       int count=0;
       header=OutputUtilities.skipToLine(br,"^SAMPLE");
       while (header!=null) {
    	   // The line right after the sample header is taken as the title; its value is the text
    	   // after the first '='.
    	   line=br.readLine().split("=")[1].trim(); //title
    	   condList.add(line);
    	   line=OutputUtilities.skipToLine(br,"!sample_table_begin");
  	       line=br.readLine();
  	       line=br.readLine();
  	       // Only the probe ID and its value, the first two fields, are used.
  	       String[] toks=new String[2];
  	       while (!line.equals("!sample_table_end")) {
  	    	   Strings.splitIntoBuffer(line, "\t", toks);
  	    	   String orf=id2orf.get(toks[0]);
  	    	   int ind = inData.getProbeIndex(orf);
 		       float[] prof = inData.getDataRow(ind);
	           try
               {
                    prof[count]=Float.valueOf(toks[1]);        
               }
              catch (NumberFormatException exp)
               {
               	String str=toks[1];
               	// Empty or "null" values count as missing without clearing success; other
               	// non-numeric text clears it.
               	if (!(str==null || str.equals("") || str.equalsIgnoreCase("null")))
                  success=false;
               	// NEGATIVE_INFINITY marks a missing value.
               	prof[count]=Float.NEGATIVE_INFINITY;
               	missingCount++;
               }
	    	   line=br.readLine();
  	       }	    	   
  	       header=OutputUtilities.skipToLine(br,"^SAMPLE");
  	       count++;
       }
             
       String[] condArr=new String[condList.size()];
       condList.toArray(condArr);
       inData.setConditionTitles(condArr);
    
	   System.out.println(missingCount+" missing values");
	   
       br.close();
    }
	
    /**
     * Parses a GEO series family file: the platform table gives the rows, and each sample
     * table fills one condition column. If a calls column was set, the calls are kept too.
     * @param inRawFileName - string denoting the file name, including path, to parse
     * @param inData - MatrixData instance, initialized externally. Gets the data filled in.
     */
    public void parseFamilyFile(String inRawFileName, MatrixData inData) throws IOException
    {
    	int missingCount=0;
    	
    	BufferedReader br = this.openReader(inRawFileName);
       
    	try {
    	String line = br.readLine();
    	_expDetails= new ExperimentDetails();
    	ArrayList<String> conds = new ArrayList<String>();
		_fullHeaders=new ArrayList<String>();
    	
	    while (line!=null)
        {
    		if( this.checkPrefix(line,"^DATABASE")) {
    			// Both the database and the series header set the ID, so whichever comes later in
    			// the file wins.
    			_expDetails.setDbID(line.split(" = ")[1]);
    		}
    		else if (this.checkPrefix(line,"^SERIES")) {
    			_expDetails.setDbID(line.split(" = ")[1]);
    		}
    		else if (this.checkPrefix(line,"^PLATFORM")) {
    			_expDetails.setPlatform(line.split(" = ")[1]);
    		}
    		else if (this.checkPrefix(line,"!Series_sample_id")) {
    			// Sample IDs must come before the platform table, because row arrays are sized
    			// from this list when rows are added.
    			conds.add(line.split(" = ")[1]);    		
    		}
    		else if (this.checkPrefix(line,"!platform_table_begin")) {
    			line = br.readLine();
    			line = br.readLine();
    			while (!this.checkPrefix(line,"!platform_table_end")) {
    				String[] toks = line.split("\t");
    				String symbol="";
					// Rows with fewer fields than the symbol column get an empty symbol.
					if (geneSymbolColNum<toks.length)
    				   symbol=toks[geneSymbolColNum];
    				inData.addRow(toks[0],symbol,new float[conds.size()]);
            		
    				line=br.readLine();
           	    }    
       	    }
    		else if (this.checkPrefix(line,"^SAMPLE")) {
          		// This leaves line holding the first sample header, which the sample loop below
          		// starts from.
          		break;
    		}
    		line = br.readLine();
        }

        String[] condsArr=new String[conds.size()];
        conds.toArray(condsArr);
        inData.setConditionTitles(condsArr);
        
        if (_callsColumn!=-1) {
        	// One call per probe and condition, indexed the same way as the data.
        	_calls=new String[inData.sizeProbes()][inData.sizeConditions()];
        }
        
       int count=0; 
       while (line!=null)
       {
    	  String condTitle = line.split(" = ")[1];
       	  // A sample out of series order is only reported; its values still go into column count.
       	  if (!condTitle.equals(conds.get(count)))
       		  System.err.println("Something wrong with the samples!");

       	  line = OutputUtilities.skipToLine(br,"!Sample_title");
       	  _fullHeaders.add(line.split(" = ")[1]);
       	  line = OutputUtilities.skipToLine(br,"!sample_table_begin");
       	  line = br.readLine();
          line = br.readLine();
          
          // The token buffer is sized from the first data row's field count.
          String[] toks = new String[line.split("\t").length];
    	  int rowCount=0;
    	  while (!line.equals("!sample_table_end"))
    	    {
      	    	Strings.splitIntoBuffer(line, "\t", toks);
      	    	int ind = inData.getProbeIndex(toks[0]);
      	    	// Probes missing from the platform table are skipped.
      	    	if (ind==-1) {
      	    		System.err.println("Something wrong with the probe:"+toks[0]);
      	    		line = br.readLine();
      	    		continue;
      	    	}
      	    	
      		    float[] prof = inData.getDataRow(ind);
      		    
      		    try
                  {
                     prof[count]=Float.valueOf(toks[1]);        
                  }
                 catch (NumberFormatException exp)
                  {
                  	String str=toks[1];
                  	if (!(str==null || str.equals("") || str.equalsIgnoreCase("null")))
         	             success=false;
                  	prof[count]=Float.NEGATIVE_INFINITY;
                  	missingCount++;
                  }
      			if (_callsColumn!=-1)
      			 _calls[ind][count]=toks[_callsColumn-1];

      			line=br.readLine();
               	rowCount++;
    	   }	    

    	   // The loop ends when no further sample header is found.
    	   line = OutputUtilities.skipToLine(br,"^SAMPLE");

           count++;
       }
	   System.out.println(missingCount+" missing values");
    	} finally {
    		br.close();
    	}
    }

    
    /**
     * This function is specific to GDS data files.
     * <p>
     * Get a file containing expression data and put the data in MatrixData object.
     * This should include the following steps:
     * <ol>
     * <li>Read the header lines up to the ID_REF line, collecting the experiment details, subsets and full sample titles.
     * <li>Read the data lines, where the first column is the identifier and the second is the gene symbol.
     * <li>Within the data check if it contains anything thats not expected (non numeric values in expression measures).
     * </ol>
     * 
     * if all ok - success stays set, else it is made false. Also errMessage is put to reflect the error.
     * if forbiddenStrsInColNames!=null,columns with titles containing anything from list are ignored when parsing 
     * even better - they don't show in cTitles.
     * @param inRawFileName - string denoting the file name, including path, to parse
     * @param inData - MatrixData instance, initialized externally. Gets the data filled in.
	 * @param previewOnly - if true, reading stops once the preview lines are collected.
	 * The preview lines are held in previewLines.
     */
    @Override
    public void parseData(String inRawFileName,MatrixData inData,boolean previewOnly)
    {
    	// success true only if all is ok, till the end !
    	// if any problem turns up, its made false and errMessage is filled.
    	inData.clear();
      	// Holds the ID_REF header line and then up to 20 data lines.
      	previewLines=new Vector<String>();

    	success=true;
    	foundNegatives=false;
        
        initTime=Calendar.getInstance().getTimeInMillis();

        dataFileName=inRawFileName;

        BufferedReader bfr=null;
        String line="";
        String headerLine="";
        
        int numOfGenes=0;

        TaxonomyUniverse tu=new TaxonomyUniverse();
        
        _subsets=new ConditionSubsetCollection();
        
        System.out.println("Parsing file "+inRawFileName);
        
        try
        {
      	  // check the file to see if its ok, through full header
      	  bfr=openReader(inRawFileName);

      	  int lineCount=0;
		  _fullHeaders=new ArrayList<String>();
    	  _expDetails= new ExperimentDetails();
          // Set to false when the subset block has already read the next line, so the outer loop
          // examines it without reading again.
          boolean readNextLine=true;
          while (!this.checkPrefix(line,"ID_REF")) {
              if (readNextLine)
        		  line=bfr.readLine();
              else
            	  readNextLine=true;

        	  if (line==null)
             {
          	  success=false;
          	  errMessage="Header line not found";
          	  break;
             }
        	  
              // Offsets are the prefix plus " = ": "!database_name = " is 17 characters, "^dataset
              // = " 11, "!dataset_description = " 23, "!dataset_title = " 17.
              if (checkPrefix(line,"!database_name")) {
            	  _expDetails.setDbName(line.substring(17));
              }
              else if (checkPrefix(line,"^dataset")) {
            	  _expDetails.setDbID(line.substring(11));
              }
              else if (checkPrefix(line,"!dataset_description")) {
            	  _expDetails.setDescription(line.substring(23));
              }
              else if (checkPrefix(line, "!dataset_pubmed_id")) {
            	  _expDetails.setPMID(line.split(" = ")[1]);
              } 
              else if (checkPrefix(line, "!dataset_experiment_type")) {
            	  _expDetails.setExpType(line.split(" = ")[1]);
              }
              else if (checkPrefix(line, "!dataset_sample_organism")) {
            	  _expDetails.setSpecies(tu.getSpeciesByName(line.split(" = ")[1]));
              }
              else if (checkPrefix(line, "!dataset_platform ")) {
            	  _expDetails.setPlatform(line.split(" = ")[1]);
              }
              else if (checkPrefix(line, "!dataset_probe_type")) {
              	  _expDetails.setProbeType(line.split(" = ")[1]);
              }
              else if (checkPrefix(line, "!dataset_title")) {
              	  _expDetails.setTitle(line.substring(17));
              }
              else if (checkPrefix(line, "^SUBSET")) {
            	  String desc="",type="",subsets="";
            	  // Subset attributes are read until the first line that does not start with '!'.
            	  while (true) {
            		  line=bfr.readLine();
            		  
            		  if (checkPrefix(line,"!subset_description"))
            			  desc=line.substring(line.indexOf('=')+1).trim();
            		  if (checkPrefix(line,"!subset_type"))
            			  type=line.substring(line.indexOf('=')+1).trim();
            		  else if (checkPrefix(line, "!subset_sample_id"))
            			  subsets=line.substring(line.indexOf('=')+1).trim();
            		  else if (line.charAt(0)!='!') {
            			  readNextLine=false;
            			  break;
            		  }
            	  }
            	  
            	  Set<String> subsetConds = new HashSet<String>(); 
            	  subsetConds.addAll(Arrays.asList(subsets.split(",")));
            	  _subsets.addSubset(new ConditionSubset(desc, type, subsetConds));
              }
              else if (checkPrefix(line,"#GSM")) {
            	  // The text after the first ':' is the full sample title; these lines come in
            	  // column order.
            	  _fullHeaders.add(line.substring(line.indexOf(':')+1).trim());
              }
              lineCount++;
          }
          // while still in valid header lines, and not end of file
          
          // this will be needed later for data parsing
          if (line==null)
              return;
		  previewLines.add(line);
          // Sets numOfConds, legalConds and cTitles; the returned total column count includes
          // filtered columns.
          int colCount=scanHeader(line);
          
          _cTitles=new String[_fullHeaders.size()];
          _fullHeaders.toArray(_cTitles);
		  // the order by # will be ok since its the way they are added to conditions, and data values 
          
          inData.setConditionTitles(cTitles);

          // STEP 2:
          // prepare data structs and read data
          
		  String[] splitted=new String[colCount];
		  // lineCount continues from the header count, so error messages give the line's position
		  // in the file.
		  int dataLine=0;
		  int missingCount=0;
		  line="";
		  while (line!=null) {
	             line=bfr.readLine();

	           // The table ends at the file's end or at its closing !dataset_table_end line.
	           if (line==null || line.startsWith("!dataset_table_end"))
	          	 break;
	           
	           Strings.splitIntoBuffer(line, "\t", splitted);
	           String symbol="";
				// Column 0 is the ID and column 1 the symbol; values start at column 2.
				symbol=splitted[1];
	           String id=splitted[0];
	           // numOfConds equals legalConds.length after scanHeader.
	           float[] dataRow=new float[numOfConds];
	           for (int cond=0; cond<legalConds.length; cond++) {
	               try
	                   {
	                       dataRow[cond]=Float.valueOf(splitted[legalConds[cond]]);
	                       // Once a negative is seen, the flag stays set.
	                       if (!foundNegatives)
	                       	foundNegatives|=(dataRow[cond]<0);
	                   }
	               catch (NumberFormatException exp)
	                   {
	                   	String str=splitted[legalConds[cond]];
	                   	if (!(str==null || str.equals("") || str.equalsIgnoreCase("null")))
	                   	{
	     	                  success=false;
	               	      errMessage="Non-float number in line "+lineCount+" column "+cond;
	               	  }
	                   	dataRow[cond]=Float.NEGATIVE_INFINITY;
	                   	missingCount++;
	                   }
	               }
	               inData.addRow(id,symbol,dataRow);
	               
	           	dataLine++;
	           	lineCount++;
	           	// With previewOnly, 21 data rows are added before stopping; the preview holds the
	           	// header and the first 20.
	           	if (previewOnly && previewLines.size()>20)
	           		break;
	           
	          	if (previewLines.size()<21)
	           		previewLines.add(line);
		  }
	      inData.setNegativesFound(foundNegatives);
	   	
		  System.out.println(dataLine+" data lines read");
		  System.out.println(missingCount+" missing values");
        }
        catch (IOException e)
        {
           success=false;
           errMessage="IO error encountered";
           e.printStackTrace();
           JOptionPane.showMessageDialog(null,"Error reading File: "+ dataFileName+"\n"
               + "IO error encountered.","File Input Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally
        {
           if (bfr!=null)
           {
              try
              {
                 bfr.close();
              }
              catch (IOException e)
              {
                 e.printStackTrace();
              }
           }
        }
    }
    
	/**
	 * Set forbidden substrings in column names, and compression state.
	 */
    public void updateParser(String[] inForbiddenStrsInColNames, int inCompression)
    {
      forbiddenStrsInColNames=inForbiddenStrsInColNames;
    		
      compression=inCompression;
    }
    
    /**
	 * Reads the header line and deduces the columns that represent expression data. This is done according to data
     * in forbiddenStrsInColNames.
     * @param headerLine String with header line of file
	 * @return number of tokens on row
	 */
	@Override
	protected int scanHeader(String headerLine)
	{
		Vector legalCondsVec=new Vector();

		String splitedLine[] = Strings.split(headerLine,"\t");
        // 2 is subtracted from length of first line, to compensate for probe ID & gene symbol columns!
        numOfConds =splitedLine.length-2;
        
        String h;
        Vector vCondTitles=new Vector();
        
        // start counting from 2 and index the column headers accordinly
        for(int i=2;i<splitedLine.length;i++)
            {
                boolean legalCond=true;
                h=splitedLine[i];
                
                // go over forbidden substrings, and check if any is contained in the title
                for (int j=0;j<forbiddenStrsInColNames.length;j++)
                {
                      // Empty forbidden strings are skipped, since every title contains the empty
                      // string and would be rejected.
                      if (!forbiddenStrsInColNames[j].equals("") && h.indexOf(forbiddenStrsInColNames[j])>=0)
                      {
                          legalCond=false;
                          break;                              
                      }                                
                }

                if (!legalCond)
                	numOfConds--;
                else {
                  legalCondsVec.add(new Integer(i));
                  vCondTitles.add(h);
				}
            }
        
        
        cTitles=new String[vCondTitles.size()];
        Iterator titleIterator=vCondTitles.iterator();

        int titleCount=0;
        while(titleIterator.hasNext())
        {
        	cTitles[titleCount++]=(String)titleIterator.next();
        }

        
        legalConds=new int[legalCondsVec.size()];
        for (int k=0;k<legalConds.length;k++)
            legalConds[k]=((Integer)legalCondsVec.get(k)).intValue();

        return(splitedLine.length);
	}

	/**
	 * Case-insensitive check whether the line starts with the given prefix.
	 */
	private boolean checkPrefix(String line, String prefix) {
		// The length check keeps substring from throwing on short lines.
		if (line.length()<prefix.length())
			return false;
		return line.substring(0,prefix.length()).equalsIgnoreCase(prefix);
	}

	/**
	 * @return The subsets in the experiment.
	 */
	public ConditionSubsetCollection getSubsets() {
		return _subsets;
	}
	
	/**
	 * @return The full sample titles read from the header.
	 */
	public String[] getCTitles() {
		return _cTitles;
	}
	
	/**
	 * @return The experiment details as parsed from the file.
	 */
	public ExperimentDetails getExperimentDetails() {
		return _expDetails;
	}

	public AbstractList<String> getFullHeaders() {
		return _fullHeaders;
	}

	
	/**
	 * Stays null unless a calls column was set before parseFamilyFile ran.
	 */
	public String[][] getCalls() {
		return _calls;
	}
}
