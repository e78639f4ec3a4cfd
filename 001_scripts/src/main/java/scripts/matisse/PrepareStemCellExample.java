/*
 * Maps Illumina probes of a stem-cell mRNA matrix to genes through RefSeq, writes that
 * probe-to-gene map to a file and collapses the matrix by gene. The loaded matrix restricts which
 * probes loadIllumina2RefSeq keeps, so the matrix must be loaded before the mapping is built.
 */
package scripts.matisse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class PrepareStemCellExample extends ScriptBase
	{
	public PrepareStemCellExample()
		{
		super();
		}
	
	/**
	 * Two files are joined on sequence: the hits file gives sequence to RefSeq sets, read from the
	 * columns given as 2 and 10, and the thesaurus gives probe to sequence. Probes absent from
	 * expData are dropped, and a probe may gain several RefSeq ids.
	 */
	public static HashMap<String,Set<String>> loadIllumina2RefSeq(ExtendedDataMatrix expData) throws IOException
		{
		HashMap<String,Set<String>> illumina2refseq = new HashMap<String,Set<String>>();
		
		Map<String,Set<String>> seq2refseq = TranslationUtilities.loadMultiMapping(getRoot()+"annotation/Illumina/All-Human-Hits-on-Human-Illumina-Array.txt","\t", 2, 10);
		
		BufferedReader br = OutputUtilities.openInput(getRoot()+"annotation/Illumina/Illumina thesaurus.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		try
			{
			// The first line is a header
			String line = br.readLine();
			while(line != null)
				{
				// The line read before the loop is never processed, so the header is skipped; each
				// pass reads the next line and stops at end of file.
				line = br.readLine();
				if(line == null) 
					break;
				String[] toks = line.split("\t");
				// Rows with fewer than 10 fields are skipped, because the probe id is at index 1
				// and the sequence at index 9.
				if(toks.length < 10) continue;
				
				String illum = toks[1];
				if(expData.getProbeIndex(illum) == -1) continue;
			
				String seq = toks[9];
				Set<String> refseqs = seq2refseq.get(seq);
				if(refseqs == null)
					continue;
			
				for(String refseq : refseqs)
					CollectionUtil.addToMultiMap(toks[1], refseq, illumina2refseq);
				} 
			}
		finally
			{
			// The reader is closed in finally, so it is also released if a read throws.
			br.close();
			}
		return illumina2refseq;
		}
	
	public void operate() throws IOException
		{
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"SCD mRNA expression");
		loadDataSimple(getRoot()+"expression/hsa/miRNA/QC_Qnorm_mRNA_match miRNA runs1_2_corrected070605.txt", outMat,false,MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		HashMap<String, Set<String>> illumina2refseq = loadIllumina2RefSeq(outMat);
				
		Map<String,Set<String>> refseq2gene = TranslationUtilities.loadMultiMapping(getRoot()+"expression/hsa/miRNA/mRNA_refseq2gene.txt");
				
		// Each probe keeps one gene: the next element of the gene set of the first RefSeq that has
		// a mapping; probes with no mapped RefSeq get no entry.
		HashMap<String, String> illumina2gene = new HashMap<String,String>();
		for(String il : illumina2refseq.keySet())
			{
			if(outMat.getProbeIndex(il) == -1) continue;
			// Map each probe to the gene of its first RefSeq that has one
			for(String refseq : illumina2refseq.get(il))
				{
				Set<String> gene = refseq2gene.get(refseq);
				if(gene == null) continue;
				
				illumina2gene.put(il,gene.iterator().next());
				break;
				}
			}
		
		OutputUtilities.writeConversionMap(illumina2gene, getRoot()+"expression/hsa/miRNA/illumina2gene.txt");
		
		// Collapsing by symbol after the gene map is applied merges probes of the same gene with
		// the default MatrixCollapsor method; the printed count is the resulting row number.
		outMat.obtainSymbols(illumina2gene);
		
		MatrixCollapsor collapsor = new MatrixCollapsor();
		outMat = collapsor.collapseBySymbol(outMat);
		
		System.out.println(outMat.sizeProbes());
		}
	
	public static final void main(String[] args) throws IOException
		{
		PrepareStemCellExample script = new PrepareStemCellExample();
		script.operate();
		}
	}
