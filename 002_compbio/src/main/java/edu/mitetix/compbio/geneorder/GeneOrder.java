package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gene ordering data for a species
 */
public class GeneOrder {

	/**
	 * Creates an empty gene order for a specie
	 * @param species
	 */
	public GeneOrder(Species species){
		_species = species;
	}

	/**
	 * Returns all the chromosomes
	 * @return
	 */
	public AbstractList<Chromosome> getChromosomes(){
		return _chroms;
	}
	
	public Species getSpecies(){
		return _species;
	}
	
	/**
	 * Returns the chromosome where a gene resides
	 * @param gene
	 * @return
	 */
	public Chromosome getChromosome(String gene){
		return _gene2Chromosome.get(gene);
	}
	
	public static GeneOrder createFromYGOBFormat(Species species, String filename) throws IOException{
		GeneOrder go = new GeneOrder(species);
		go.readYGOBFormat(filename);
		return go;
	}

	/**
	 * Retains only the given genes, propagating the change to all chromosomes
	 * @param genes
	 */
	public void retainGenes(Collection<String> genes){
		// Chromosomes are pruned first, then the gene-to-chromosome map is pruned to the same gene
		// set. A chromosome left with no genes stays in the list.
		for (Chromosome chrom:_chroms){
			chrom.retainGenes(genes);
		}
		
		// update gene2chromosome info
		Iterator<String> i = _gene2Chromosome.keySet().iterator();
		int removed = 0;
		while (i.hasNext()){
			String gene = i.next();
			if (!genes.contains(gene)) {
				i.remove();
				removed ++;
			}
		}
		// The count covers only entries dropped from the gene-to-chromosome map.
		System.out.println("Removed "+removed+" genes for "+_species);
	}
	
	/**
	 * Returns all windows of given size for all chromosomes
	 * @param winSize
	 * @return
	 */
	public AbstractList<String[]> getAllWindows(int winSize){
		AbstractList<String[]> outList = new ArrayList<String[]>();
		for (Chromosome chrom:_chroms){
			AbstractList<String[]> windows = chrom.getAllWindows(winSize);
			outList.addAll(windows);
		}
		return outList;
	}
	
	/**
	 * Reads gene positions from Saccromyces Genome Database in SGD format
	 * @param filename
	 * @param comp
	 * @throws java.io.IOException
	 */
	public void readSGDFeatures(String filename, OutputUtilities.CompressionType comp) throws IOException{
		// Any chromosomes loaded earlier are replaced.
		_chroms = new ArrayList<Chromosome>();

		// A TreeMap keyed by numeric id adds chromosomes in ascending number order, so 2 comes
		// before 10.
		Map<Integer, Chromosome> chromMap = new TreeMap<Integer, Chromosome>();
		
		BufferedReader br = OutputUtilities.openInput(filename, comp);
		try {
			String line = "";
			int orfCount = 0;
			while (line!=null){
				line = br.readLine();
				if (line==null) break;
				String[] toks = line.split("\t");
				// Only ORF rows are kept. An ORF row needs at least 12 columns, and a non-numeric
				// chromosome column makes parseInt throw.
				if (!toks[1].equals("ORF")) continue;
				int chromId = Integer.parseInt(toks[8]);
				Chromosome chrom = chromMap.get(chromId);
				if (chrom==null){
					chrom = new Chromosome(toks[8]);
					chromMap.put(chromId, chrom);
				}
			
				String id = toks[3];
				int start = Integer.parseInt(toks[9]);
				int end = Integer.parseInt(toks[10]);
				char orient = toks[11].charAt(0);
			
				// Genes are appended in file order and are not sorted by start.
				chrom.addGene(id, new GenePositionInfo(chrom.getName(), start, end, orient));
				orfCount ++;
			}
		
			// The map is cleared only after parsing, then rebuilt from the new chromosomes.
			_gene2Chromosome.clear();
			for (Chromosome chrom:chromMap.values()){
				addChromosome(chrom);
			}
			System.out.println("Finished reading a genome with "+orfCount+" ORFs");
		} finally {
			br.close();
		}
	}

	/**
	 * Add a chromosome to this genome, re-initializing gene2chromosome maps
	 * @param chrom
	 */
	public void addChromosome(Chromosome chrom) {
		// _chroms must already exist, which means one of the read methods has run.
		for (String gene:chrom.getGenes()){
			_gene2Chromosome.put(gene, chrom);
		}
		_chroms.add(chrom);
	}
	
	/**
	 * Reads genes from the YGOB-format file
	 * @param filename
	 * @throws java.io.IOException
	 */
	public void readYGOBFormat(String filename) throws IOException{
		_chroms = new ArrayList<Chromosome>();
		BufferedReader br = OutputUtilities.openInput(filename);
		try {
			String line = "";
			Chromosome curChrom = null;
			while (line!=null){
				line = br.readLine();
				if (line==null) break;
				String[] toks = line.split("\t");
				// A new chromosome starts whenever column 2 changes, so the file must be grouped by
				// chromosome. A name that reappears later becomes a second Chromosome with the same
				// name.
				if ((curChrom==null)||(!curChrom.getName().equals(toks[1]))){
					if (curChrom!=null) _chroms.add(curChrom);
					curChrom = new Chromosome(toks[1]);
				}
			
				// TODO: read positions
				curChrom.addGene(toks[0], new GenePositionInfo(curChrom.getName(), 0,0,toks[2].charAt(0)));
				// This map is not cleared first, so a second read keeps entries from the earlier one.
				_gene2Chromosome.put(toks[0], curChrom);
			}
			// The final chromosome has no following name change to trigger its add, so it is added
			// here.
			if (curChrom!=null) _chroms.add(curChrom);
		} finally {
			br.close();
		}
	}
	
	private AbstractList<Chromosome> _chroms = null;
	private Species _species = null;
	private Map<String, Chromosome> _gene2Chromosome = new HashMap<String, Chromosome>();
}
