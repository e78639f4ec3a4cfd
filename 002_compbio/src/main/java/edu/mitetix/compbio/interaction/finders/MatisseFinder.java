/*
 * Finds modules in an interaction map by turning pairwise similarities into a weight matrix and
 * greedily growing seed node sets over it. doFind stores the map, then calls buildWeightedGraph,
 * which fills _simMat and _weightMat. These come from preset similarities or from EM-fitted mate
 * and non-mate normal distributions, and either can be read from or written to files named after
 * _execName. doFind then builds seeds, and doGreedy expands each seed and drops any that fall
 * short of the size limits. Seeding, greedy expansion and filters all read _simMat and _weightMat,
 * so buildWeightedGraph must run first.
 */
package edu.mitetix.compbio.interaction.finders;

import edu.mitetix.compbio.algorithm.SimilarityAnalysis;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.graph.WeightedGraph;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.algo.AbstractMultipleSubsetsExpander;
import edu.mitetix.compbio.interaction.algo.GreedyMultipleSubsetExpander;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.PairwiseWeightingSceme;
import edu.mitetix.compbio.interaction.algo.PrecompiledSimilarityAnalysis;
import edu.mitetix.compbio.interaction.algo.SimilarityGraphBuilder;
import edu.mitetix.compbio.interaction.finders.filter.ScorePValueFilter;
import edu.mitetix.compbio.interaction.parameters.RegParamsEM;
import edu.mitetix.compbio.stat.NormalDistribution;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class MatisseFinder extends BasicMatisseFinder{
	
    protected float _similarityGraphCutoff=-0.2f;
    
    protected GreedyType _greedyMethod=null;
    /**
     * Passed to the greedy expander's setThreshold in doGreedy.
     */
    protected float _greedyThres=0.6f;
    protected WeightingSchemeType _method=null;
     
    /**
     * When true, a fitted mates distribution narrower than the non-mates one takes the non-mates
     * standard deviation.
     */
    protected boolean _correctStds=false;
    
    protected PairwiseWeightingSceme  _weightScheme=null;
    /**
     * Raw array behind _simMat, indexed by position in _mateIds, and handed directly to the greedy
     * expander.
     */
    protected float[][] _weightMat=null;
    protected SimilarityMatrix<String> _simMat=null;
  
    public MatisseFinder(String execName,AbstractList<String> ids,int maxModuleSize,float betaM) {
	this(execName,ids,WeightingSchemeType.SIMILARITY_WEIGHTS,GreedyType.SUM_GREEDY,0.0f,RegulationPriorStrategy.DEGENERATE_PRIORS,SeedType.ALL_NEIS_SEEDS,true);
	
	// The size limits set here become _minOutputSize, _minOutputEffective and _maxOutputSize,
	// which doGreedy uses to discard modules.
	setOutputSizeConstraints(2,2,maxModuleSize);
	setSeedSizeConstrains(2,maxModuleSize);
	setBetaMates(betaM);
	// With both reads off, this finder always computes EM parameters and weights rather than
	// loading them from files.
	setReadEMData(false);
	setReadWeights(false);
    }

    public  MatisseFinder(String execName ,AbstractList<String> ids,WeightingSchemeType method,GreedyType greedyMethod,float greedyThres,RegulationPriorStrategy regStrategy,SeedType seedType,boolean requireConn) {
	super(execName,ids,new ArrayList[]{new ArrayList<String>()},seedType,regStrategy,requireConn);
	
	_method=method; 
	_greedyMethod=greedyMethod;
	_greedyThres=greedyThres;
	// Appends the prior strategy and seed type to the inherited name, so the name reflects these
	// settings.
	super.setName(super.getName()+";Regs:"+_regStrategy+";"+_seedType);
    }
    
    /**
     * Must run after _simMat is built, because the p-value filter is given the current matrix;
     * doFind calls it last for that reason.
     */
    protected void initFilters() {
    	if (_useRandomSamplingFilter) {
    		addFilter(new ScorePValueFilter(0.05f,_simMat,_im));    		
    	}
    	
    }
    
    
    /**
     * Fills _simMat and _weightMat as a side effect. It returns a graph only for
     * SIMILARITY_WEIGHTS combined with HEAVIEST_SUBGRAPH_SEEDS; PRESET_WEIGHTS and every other
     * seed type return null after the matrices are set.
     */
    protected WeightedGraph buildWeightedGraph(InteractionMap im,SimilarityAnalysis simAna,MatrixData expData){
    	
    	_mateIndex2Index=initIndex2Index(im,_mateIds);
    	// Sized from _im rather than the im argument; doFind assigns _im before calling, so the
    	// two refer to the same map.
    	_foeIndex2Index=new int[_im.sizeInteractors()];
        Arrays.fill(_foeIndex2Index,-1);
        
	SimilarityGraphBuilder sgb=new SimilarityGraphBuilder(simAna);    	
    	if (_method.equals(WeightingSchemeType.PRESET_WEIGHTS)) {
        	// Requires simAna to be a PrecompiledSimilarityAnalysis; any other implementation
        	// fails here with ClassCastException.
        	_simMat=((PrecompiledSimilarityAnalysis)simAna).getSimilarityMatrix(_mateIds);
        	_weightMat=_simMat.getSimilarities();
    	}
    	if (_method.equals(WeightingSchemeType.SIMILARITY_WEIGHTS)) {
    		if (_regStrategy.equals(RegulationPriorStrategy.DEGENERATE_PRIORS)) {
        		
        		(new DegenerateRegulationStrategy()).computeRegulatedPriors(im,expData);
        	} else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_COREG_PRIORS)) {
        		(new SmoothedBestCoRegRegulationStrategy()).computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        	} else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_FOLD_PRIORS)) {
        		(new SmoothedFoldRegulationStrategy()).computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        	} else if (_regStrategy.equals(RegulationPriorStrategy.SMOOTH_VARIATION_PRIORS)) {
        		(new SmoothedVariationRegulationStrategy()).computeRegulatedPriors(im,simAna.getSimilarityMatrix(_mateIds),expData);
        	} else if (_regStrategy.equals(RegulationPriorStrategy.STEP_VARIATION_PRIORS)) {
        		(new StepVariationRegulationStrategy()).computeRegulatedPriors(expData);
            }
        	
    		boolean couldRead=false;
    		// Preset distributions bypass both the parameter file and EM.
    		if (_presetMates!=null) {
    			_matesDist=_presetMates;
    			_nonMatesDist=_presetNonMates;
    			_matesP=_presetMatesP;
		
    		} else {   		
        	
    			if (_readEMData) {
    				progMan.setTitle("Reading EM parameters...");
    				try {
    					// readEMData fills _matesDist and _nonMatesDist in place, so both must
    					// already exist; only the mates probability comes back as the return
    					// value.
    					_matesP=MatisseFinder.readEMData(_execName+".degem", _matesDist, _nonMatesDist);
    					System.out.println("Mates P: "+_matesP);
    					System.out.println("Mates Dist: "+_matesDist); 
    					System.out.println("Non-Mates Dist: "+_nonMatesDist); 
    					couldRead=true;
    				} catch (IOException exp) {
    					System.err.println("Couldn't read EM parameters");
    				}
    			}  		
    			// Runs EM when reading was disabled or the file could not be read.
    			if (!couldRead) {
    				startTempTimer();
    				progMan.setTitle("Generating similarity matrix...");
    				SimilarityMatrix emMat=null;
    				// Fits EM on the _emIds subset when one is given, which keeps the similarity
    				// matrix smaller than the full mate set.
    				if (_emIds!=null) {
    					emMat=simAna.getSimilarityMatrix(_emIds);	    		
    				} else {
    					emMat=simAna.getSimilarityMatrix(_mateIds);
    				}
    				progMan.setTitle("Executing EM...");  		

    				// Initialize regulations
    				double[] regs=new double[emMat.size()];
    				Arrays.fill(regs,1);
    				progMan.setTitle("Executing EM on similarities of "+emMat.size()+" probes...");
   
     RegParamsEM em=new RegParamsEM(emMat,_regs);
    em.setUpdateMode(_updateExp,_updateStd,_updateP);
    em.setPMatesRange(_emMinPMates,_emMaxPMates);
    
    em.setSameStd(_forceStd);
    em.run(progMan);
    _matesDist=em.getMatesDistribution();
    _nonMatesDist=em.getNonMatesDistribution();
    
      _matesP=(float)em.getMatesP();
      // Example: a mates std of 0.1 and a non-mates std of 0.3 give a new mates distribution with
      // the same mean and std 0.3.
      if (_correctStds && _matesDist.getStd()<_nonMatesDist.getStd()) {
        	_matesDist=new NormalDistribution(_matesDist.getExp(),_nonMatesDist.getStd());

      }
      // A failed save is only logged, and the freshly fitted parameters are still used.
      try {
    	  progMan.setTitle("Saving EM parameters...");  	
    	  writeEMData(_execName+".degem", _matesDist, _nonMatesDist, _matesP);
      } catch (IOException exp) {
    	  exp.printStackTrace();
    	  System.out.println("Error writing em settings");
      }
      long emtime=stopTempTimer();
      // Integer division truncates, so 2999 ms prints as 2 seconds.
      System.out.println("EM took "+emtime/1000+" seconds");
        		
    	  }
    		}
    		
    		// Reset so that the weights read is tracked on its own, separately from the EM read.
    		couldRead=false;
    		if (_readWeights) {
    			progMan.setTitle("Reading weights...");
    			try {
    				// The binary file is read against the current _mateIds order, so it must come
    				// from a run with the same identifiers.
    				_simMat=new SimilarityMatrix<String>(_mateIds);
    				_simMat.readBinary(_execName+".weights");
    				_weightMat=_simMat.getSimilarities();
    				couldRead=true;
    			} catch (IOException exp) {
    				System.err.println("Couldn't read weights");
        	
    			}
    		}
    		if (!couldRead) {
    		
    			// Weights combine the mate and non-mate distributions with the mates prior
    			// _matesP, _betaM and the regulation values _regs.
    			_weightScheme =new DoubleMixtureWeightingScheme(_regs,_matesP,_betaM,_matesDist,_nonMatesDist);
        progMan.setTitle("Generating weight matrix...");
        
    			_weightMat=_weightScheme.getWeightMatrix(_mateIds, simAna, progMan);
    			// A null matrix stops graph building here, leaving _simMat unchanged.
    			if (_weightMat==null) {
    				return null;
    			}
    			_simMat=new SimilarityMatrix<String>(_mateIds,_weightMat);
    		
    			if (_writeWeights) {
    				progMan.setTitle("Writing weights...");
    				try {
    					_simMat.writeBinary(_execName+".weights");
    				} catch (IOException exp) {
    					exp.printStackTrace();
    					// Unlike an EM save failure, a failure to write the weights aborts the
    					// run.
    					throw new IllegalStateException("Error writing weights");
    				}
    			}
    		}

    		if (_seedType.equals(SeedType.HEAVIEST_SUBGRAPH_SEEDS)) {
    			// The 0.5 cutoff is read as a fraction threshold (FRACTION_THRESHOLD) over the
    			// weight matrix, with the number of mates as the size.
    			return sgb.buildCustomGraph(im,_mateIndex2Index,_weightMat,0.5,SimilarityGraphBuilder.FRACTION_THRESHOLD,_mateIds.size());
    		}
    		return null;
    	}
    	return null;
    }
    
    /**
     * Writes five lines: mates mean, mates std, non-mates mean, non-mates std, then the mates
     * probability; readEMData expects exactly this order.
     */
    public static  void writeEMData(String filename,NormalDistribution nd1,NormalDistribution nd2,double p) throws IOException {
    	BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
    	bw.write(nd1.getExp()+"\n");
    	bw.write(nd1.getStd()+"\n");
    	bw.write(nd2.getExp()+"\n");
    	bw.write(nd2.getStd()+"\n");
    	bw.write(p+"");
    	bw.close();
	}
    
    
    /**
     * Parses the five values in the order writeEMData writes them, then initialises the two given
     * distributions in place; the reader is closed even when parsing fails.
     */
    public static  double readEMData(String filename,NormalDistribution nd1,NormalDistribution nd2) throws IOException {
    	BufferedReader br=OutputUtilities.openInput(filename);
    	try {
    		double exp1=Double.parseDouble(br.readLine());
    		double std1=Double.parseDouble(br.readLine());
    		double exp2=Double.parseDouble(br.readLine());
    		double std2=Double.parseDouble(br.readLine());
    		double p=Double.parseDouble(br.readLine());
    		nd1.init(exp1,std1);
    		nd2.init(exp2,std2);
    		return p;
    	} finally {
    		br.close();
    	}
    }
   
  
    /**
     * The stages run in a fixed order: weights, seeds, greedy optimisation, then filters. A
     * cancellation check after each of the first three stops later stages from running on partial
     * results.
     */
    protected void doFind(InteractionMap im, SimilarityAnalysis simAna,MatrixData data) {
    	this._im=im;
        progMan.resetProgress();
        progMan.setTitle("Generating weights...");
        progMan.setTitle("Building weights matrix...");
        WeightedGraph wg=buildWeightedGraph(im,simAna,data); 
        if (progMan.isCancelled() ) {
        	return;
        }
      
        progMan.setTitle("Building seeds...");
        AbstractList<AnnotatedInteractorSet> comps=buildMatesSeeds(im,_simMat,wg);
         // _sa starts with every seed; doGreedy then removes the seeds that fail its checks.
         _sa=new AnnotatedInteractorSetList<AnnotatedInteractorSet>(comps,_name);
         if (progMan.isCancelled()) {
         	return;
         }
         
       // Assumes buildWeightedGraph left a non-null _simMat.
       System.out.println("The average weight is: "+_simMat.getAverageSimilarity());
        progMan.setTitle("Optimizing modules...");
       doGreedy(im,comps);
       if (progMan.isCancelled()) {
        	return;
       }
       
        progMan.setTitle("Filtering modules...");
        
        initFilters();

    }
      
       
    public void doGreedy(InteractionMap im, AbstractList<AnnotatedInteractorSet> comps) {
    	AbstractMultipleSubsetsExpander greedy=new GreedyMultipleSubsetExpander(im,_mateIds,_mateIndex2Index,_foeIndex2Index,_weightMat,null,_minOutputSize,_minOutputEffective,_maxOutputSize,_greedyMethod,_requireConnectivity);    	
    	greedy.setThreshold(_greedyThres);
    	greedy.setMode(true,true,true,true,true);
    	// The seed at index k of sets matches comps.get(k), and optimize returns results in the
    	// same order, so optimized[k] belongs to comps.get(k).
    	Set[] sets=new Set[comps.size()];    	
    	for (int k=0;k<comps.size();k++) {
    		AnnotatedInteractorSet is=comps.get(k);    		
    		sets[k]=is.getNodes();
    	
    	}

    	System.out.println("Got "+sets.length+" seeds. Starting greedy optimization...");
    	Set[] optimized=greedy.optimize(sets,_greedyIters, progMan);
    	// A null result leaves every seed in _sa unoptimised and without the attributes added
    	// below.
    	if (optimized==null) {
    		return;
    	}
    	for (int k=0;k<comps.size();k++) {
    		AnnotatedInteractorSet is=comps.get(k);
    		// Removes a module if it came back null or has fewer nodes than _minOutputSize.
    		if (optimized[k]==null || optimized[k].size()<_minOutputSize) {
    			_sa.removeSubset(is);
    			continue;
    		}
    	
    		// The seed nodes are captured before setNodes replaces them, so they can still be
    		// tagged as "Seed".
    		Set<Interactor> seed=is.getNodes();    		
    		is.setNodes(optimized[k]);
    		is.setNodeProperty(seed,"Seed");
    		
    		is.setNodeProperty(is.getNodes(_mateIds),"Nodes with data");
			// The module score is the total similarity in _simMat over the module's identifiers.
			is.setAttribute("Module score", _simMat.getTotalSimilarity(is.getNodeIdentifiers()));		
			// Effective size counts only the nodes found in _mateIds; a module can pass the plain
			// size check and still be removed here.
			if (is.getEffectiveSize(_mateIds)<_minOutputEffective) {
				_sa.removeSubset(is);
			} else {
				// The number of connected components is only logged; it does not affect whether a
				// module is kept.
				int ccs=GraphUtilities.getConnectedComponents(im,is.getNodes(),null).size();
			
				System.out.println("Retained a module with "+is.size()+" nodes and "+ccs+" components"); 
			}
    	}
    	// Registers the three attributes set above so the module list reports them.
    	_sa.addSupportedAttribute("Seed");
    	_sa.addSupportedAttribute("Nodes with data");
    	_sa.addSupportedAttribute("Module score");
 	
   	}


	/**
	 * Returns the matrix built by the last run, or null before any run.
	 */
	public SimilarityMatrix<String> getWeightsMatrix() {
		return _simMat;
	}
    
}
