package scripts.lincs;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Builds, from FASTA inputs and a table of gene–lincRNA pairs, per-pair FASTA files and six csh
 * scripts that run ssearch36, blastn and tblastx on each real pair and on random background pairs.
 */
public class LincRNAOriginAnalysis extends ScriptBase {
	
	/**
	 * Each accepted row of intactFile becomes one transcript pair, and each of its promoter
	 * combinations becomes one promoter pair. All files are written before any script runs, so
	 * scripts may name pair files of any index.
	 */
	public void extractSequencePairs(String specQuery,
										String specTarget,
										String intactFile, 
										String codingFasta, 
										String codingBED,
										String lincFasta,
										String lincBED,
										String lincWindowFasta, 
										String lincWindowBED,
										String codingPromoters, 
										String codingPromoterBED,
										String lincPromoters, 
										String lincPromoterBED,
										String outDir,
										String outRoot) throws IOException {

		// The fixed seed gives the same random background pairs on every run with the same inputs.
		// The transcript and promoter loops share this one generator, so a change in the number of
		// transcript pairs shifts the promoter draws as well.
		Random random = new Random(13);		
		System.out.println("OUTPUT_DIR: " + outDir);
		System.out.println("OUTPUT_ROOT: " + outRoot);

		BasicSequenceContainer codingSeqs = 
				BasicSequenceContainer.fromFASTA(codingFasta, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer lincSeqs =
				BasicSequenceContainer.fromFASTA(lincFasta, OutputUtilities.CompressionType.UNCOMPRESSED);
		
		BasicSequenceContainer lincWindowSeqs = 
				BasicSequenceContainer.fromFASTA(lincWindowFasta, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer codingPromoterSeqs =
				BasicSequenceContainer.fromFASTA(codingPromoters, OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer lincPromoterSeqs =
				BasicSequenceContainer.fromFASTA(lincPromoters, OutputUtilities.CompressionType.UNCOMPRESSED);

		Map<String,AbstractList<BasicSequence>> codingPromoterMap = 
				new HashMap<String,AbstractList<BasicSequence>>();
		for(BasicSequence seq : codingPromoterSeqs.getSequences()) {
			// Sequences rejected here never enter the map, so a gene whose promoters are all
			// rejected counts as missing a promoter below.
			if(!isUsefulSequence(seq.getSeq())) continue;
			
			// The key is the header text before the first "_". It must equal column 0 of
			// intactFile for the promoters to be found.
			String ensg = seq.getHeader().split("_")[0];
			if(!codingPromoterMap.containsKey(ensg)) codingPromoterMap.put(ensg, new ArrayList<BasicSequence>());
			codingPromoterMap.get(ensg).add(seq);
		}
		Map<String,AbstractList<BasicSequence>> lincPromoterMap = 
				new HashMap<String,AbstractList<BasicSequence>>();
		for(BasicSequence seq : lincPromoterSeqs.getSequences()) {
			if(!isUsefulSequence(seq.getSeq())) continue;
			
			// the last two "_" separated tokens of the header are dropped to get the locus name
			String[] toks = seq.getHeader().split("_");
			String xloc = "";
			// Keeps all but the last two tokens: "X_1_a_b" gives "X_1". A header with two or fewer
			// tokens gives an empty key, and all such headers share it.
			for(int k = 0; k < toks.length - 2; k++) {
				if(!xloc.isEmpty()) xloc += "_";
				xloc += toks[k];
			}
			if(!lincPromoterMap.containsKey(xloc)) lincPromoterMap.put(xloc, new ArrayList<BasicSequence>());
			lincPromoterMap.get(xloc).add(seq);
		}
		
		//ENSG => {sequence}
		Map<String,String[]> codingMap = new HashMap<String,String[]>();
		for(BasicSequence seq : codingSeqs.getSequences()){
			// The key is the header up to the first space. A later sequence with the same key
			// replaces an earlier one. Upper-case N becomes n in every sequence written out.
			codingMap.put(seq.getHeader().split(" ")[0], new String[] {seq.getSeq().replace("N","n")});
		}

		//XLOC => {sequence,sequence flanking windows}
		Map<String,String[]> lincMap = new HashMap<String,String[]>();
		for(BasicSequence seq : lincSeqs.getSequences()){
			String lincName = seq.getHeader().split(" ")[0];
			String xloc = lincName;
			// The window is looked up by the full first word of the header, and only the first
			// sequence under it is used. With no window the entry is empty, which later suppresses
			// the .3.fa file and all window commands.
			String windowSeq = (lincWindowSeqs.getAllHeaders().contains(lincName) ? lincWindowSeqs.getSequence(lincName).iterator().next().getSeq().replace("N","n") : "");
			lincMap.put(xloc, new String[] {seq.getSeq().replace("N","n"), windowSeq});
		}
		
		Set<String> writtenPairs = new HashSet<String>();
		
		// Every command line names files by outRoot alone, while the files are written under
		// outDir + outRoot. The scripts only find them when run from inside outDir.
		BufferedWriter bwLAlignCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".lalign.csh");
		BufferedWriter bwLAlignCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".lalign_random.csh");
		BufferedWriter bwBLASTNCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".blastn.csh");
		BufferedWriter bwBLASTNCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".blastn_random.csh");
		BufferedWriter bwTBLASTXCommands = 
				OutputUtilities.openOutput(outDir + outRoot + ".tblastx.csh");
		BufferedWriter bwTBLASTXCommandsRandom = 
				OutputUtilities.openOutput(outDir + outRoot + ".tblastx_random.csh");
				
		AbstractList<BasicSequence> lincSeqList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> lincWindowSeqList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> codingSeqList = new ArrayList<BasicSequence>();

		AbstractList<BasicSequence> lincPromoterList = new ArrayList<BasicSequence>();
		AbstractList<BasicSequence> codingPromoterList = new ArrayList<BasicSequence>();

		// Column 0 is the coding key and column 1 a lincRNA header whose third "|" field is the
		// locus; "a|b|XLOC_7|c" gives "XLOC_7". A header with fewer than three fields throws.
		for(String[] row : OutputUtilities.readStringTable(intactFile, false)) {
			String codingHeader = row[0]; 
			String lincHeader = row[1]; 
			String xloc = lincHeader.split("\\|")[2]; 
							
			// A missing coding or lincRNA sequence drops the row. A missing promoter is only
			// logged: the transcript pair is still kept, just without promoter pairs.
			if(!codingMap.containsKey(codingHeader)) {
				System.out.println("Missing coding sequence " + codingHeader);
				continue;
			}
			if(!codingPromoterMap.containsKey(codingHeader)) {
				System.out.println("Missing promoter sequence " + codingHeader);
			}
			if(!lincMap.containsKey(xloc)) {
				System.out.println("Missing lincRNA sequence " + xloc);
				continue;
			}
			if(!lincPromoterMap.containsKey(xloc)) {
				System.out.println("Missing lincRNA promoter " + xloc);
			}
			
			// Repeated gene–locus rows are written once. This check comes after the missing
			// checks, so a repeated row still prints its missing messages again.
			if(writtenPairs.contains(codingHeader + "," + xloc)) continue;
			// These three lists are appended together and stay parallel: index i across them forms
			// pair i+1.
			codingSeqList.add(new BasicSequence(codingHeader, codingMap.get(codingHeader)[0]));
			lincSeqList.add(new BasicSequence(xloc, lincMap.get(xloc)[0]));
			lincWindowSeqList.add(new BasicSequence(xloc, lincMap.get(xloc)[1]));
			writtenPairs.add(codingHeader + "," + xloc);
			if(!codingPromoterMap.containsKey(codingHeader)) continue;
			if(!lincPromoterMap.containsKey(xloc)) continue;
			// Every coding promoter is paired with every lincRNA promoter of the locus, so 2 and 3
			// promoters give 6 promoter pairs. The two promoter lists stay parallel the same way.
			for(BasicSequence codingPromoter : codingPromoterMap.get(codingHeader)) {
				for(BasicSequence lincPromoter : lincPromoterMap.get(xloc)) {
					codingPromoterList.add(new BasicSequence(codingPromoter.getHeader(), codingPromoter.getSeq().replace("N","n")));
					lincPromoterList.add(new BasicSequence(lincPromoter.getHeader(), lincPromoter.getSeq().replace("N","n")));					
				}
			}
		}
		System.out.println("Finished writing actual pairs");

		// Each real pair gets 10 independent draws. The same other pair may be drawn more than
		// once, and output names carry the suffixes 0 to 9.
		int randIters = 10; 
		for(int pairInd = 0; pairInd < lincSeqList.size(); pairInd++){		
			BasicSequence lincSeq = lincSeqList.get(pairInd);
			BasicSequence lincWindowSeq = lincWindowSeqList.get(pairInd);
			BasicSequence codingSeq = codingSeqList.get(pairInd);

			// Pair files and output names are 1-based: index pairInd is written as pair pairInd+1.
			bwLAlignCommands.write("echo " +(pairInd+1)+"\n");
			bwBLASTNCommands.write("echo " +(pairInd+1)+"\n");
			bwTBLASTXCommands.write("echo "+(pairInd+1)+"\n");

			//First file -- protein coding transcript
			BufferedWriter bw1 =
					OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".1.fa");
			bw1.write(">" + codingSeq.getHeader() + "\n" + codingSeq.getSeq() + "\n");
			bw1.close();

			//Second file -- lincRNA transcript
			BufferedWriter bw2 =
					OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".2.fa");
			bw2.write(">" + lincSeq.getHeader() + "\n" + lincSeq.getSeq() + "\n");
			bw2.close();

			//Third file -- lincRNA flanking window
			if(lincWindowSeq.sizeSeq() > 0) {
				BufferedWriter bw3 =
						OutputUtilities.openOutput(outDir + outRoot + ".pair" + (pairInd+1) + ".3.fa");
				bw3.write(">" + lincWindowSeq.getHeader() + "\n" + lincWindowSeq.getSeq() + "\n");
				bw3.close();
			}					

			// bsub -K blocks until its job ends, and the trailing & puts that wait in the
			// background so jobs run side by side. The "wait" written near the end holds the cat
			// steps until all of them finish.
			bwLAlignCommands.write("bsub -o " + (pairInd+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (pairInd+1) + ".2.fa > " +  
						outRoot + ".lalign_out" + (pairInd+1) + ".txt\" &\n");
			// Only this script calls makeblastdb. The tblastx script and the random BLAST scripts
			// query the same .2.fa, .3.fa and .promoter .2.fa databases, so this script must run
			// before them.
			bwBLASTNCommands.write(
						"makeblastdb -in " + outRoot + ".pair" + (pairInd+1) + 
						".2.fa -dbtype nucl\n"); 
			bwBLASTNCommands.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (pairInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".blastn_out" + (pairInd+1) + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
			bwTBLASTXCommands.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(pairInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".tblastx_out" + (pairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");

			if(lincWindowSeq.sizeSeq() > 0) {
				bwLAlignCommands.write("bsub -o " + (pairInd+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (pairInd+1) + ".3.fa > " +  
						outRoot + ".lalign_window" + (pairInd+1) + ".txt\" &\n");
				bwBLASTNCommands.write(
						"makeblastdb -in " + outRoot + ".pair" + (pairInd+1) + 
						".3.fa -dbtype nucl\n"); 
				bwBLASTNCommands.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (pairInd+1) + 
						".3.fa -strand plus -out " + outRoot + ".blastn_window" + (pairInd+1) + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommands.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(pairInd+1) + ".3.fa -strand plus -out " + outRoot + 
						".tblastx_window" + (pairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");
			}
			
			// The random scripts echo the 0-based index, while the main scripts echo pairInd+1.
			bwLAlignCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			bwBLASTNCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			bwTBLASTXCommandsRandom.write("echo Pair " + pairInd + " " + randIters
					+ " randoms\n");
			System.out.println(lincSeqList.size());
			// This guard is needed by the draw loop below: with one pair, every draw equals
			// pairInd and the loop would never end.
			if(lincSeqList.size() < 2) {
				System.err.println("Not enough to pick random pairs");
				continue;
			}
			for(int randIter = 0; randIter < randIters;randIter++) {
				// pick another pair at random as a background
				int randInd = pairInd;
				while(randInd == pairInd) randInd = random.nextInt(lincSeqList.size());
				
				// This tests the random pair's window, not the current one, since the database
				// here is the .3.fa of randInd.
				if(lincWindowSeqList.get(randInd).sizeSeq() > 0) {
					bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
							".log -K \"ssearch36 -S -3 -E 1e-4 " +
							outRoot + ".pair" + (pairInd+1) + 
							".1.fa " + outRoot + ".pair" + (randInd+1) + ".3.fa > " +  
							outRoot + ".random_window_lalign_out" + (pairInd+1) + "_" + randIter + 
							".txt\" &\n");
					bwBLASTNCommandsRandom.write(
							"blastn -task blastn-short -word_size 8 -query " + 
							outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
							outRoot + ".pair" + (randInd+1) + 
							".3.fa -strand plus -out " + outRoot + ".random_window_blastn_out" + 
							(pairInd+1) + "_" + randIter + 
							".txt -outfmt 7 -evalue 1e-5\n"); 
					bwTBLASTXCommandsRandom.write(
							"tblastx -word_size 2 -query " + outRoot + 
							".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
							(randInd+1) + ".3.fa -strand plus -out " + outRoot + 
							".random_window_tblastx_out" + (pairInd+1) + "_" + randIter + 
							".txt -outfmt 7 -evalue 1e-5\n");

				}
				
				bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".pair" + (pairInd+1) + 
						".1.fa " + outRoot + ".pair" + (randInd+1) + ".2.fa > " +  
						outRoot + ".random_lalign_out" + (pairInd+1) + "_" + randIter + 
						".txt\" &\n");
				bwBLASTNCommandsRandom.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".pair" + (pairInd+1) + ".1.fa -db " + 
						outRoot + ".pair" + (randInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".random_blastn_out" + 
						(pairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommandsRandom.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".pair" + (pairInd+1) + ".1.fa -db " + outRoot + ".pair" + 
						(randInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".random_tblastx_out" + (pairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n");
			}
		}
		
		// Promoter pairs are numbered separately from transcript pairs, from 1, in .promoter
		// files.
		for(int promoterPairInd = 0; promoterPairInd < lincPromoterList.size(); promoterPairInd++) {
			BasicSequence codingPromoter = codingPromoterList.get(promoterPairInd);
			BasicSequence lincPromoter = lincPromoterList.get(promoterPairInd);
			BufferedWriter bwPromoter1 = 
					OutputUtilities.openOutput(outDir + outRoot + ".promoter" + (promoterPairInd+1) +
							".1.fa");
			bwPromoter1.write(">" + codingPromoter.getHeader() + "\n" + codingPromoter.getSeq() + "\n");
			bwPromoter1.close();

			BufferedWriter bwPromoter2 = 
					OutputUtilities.openOutput(outDir + outRoot + ".promoter" + (promoterPairInd+1) +
							".2.fa");
			bwPromoter2.write(">" + lincPromoter.getHeader() + "\n" + lincPromoter.getSeq() + "\n");
			bwPromoter2.close();

			bwLAlignCommands.write("bsub -o " + (promoterPairInd+1) + 
					".log -K \"ssearch36 -S -3 -E 1e-4 " +
					outRoot + ".promoter" + (promoterPairInd+1) + 
					".1.fa " + outRoot + ".promoter" + (promoterPairInd+1) + ".2.fa > " +  
					outRoot + ".lalign_promoter_out" + (promoterPairInd+1) + 
					".txt\" &\n");
			bwBLASTNCommands.write(
					"makeblastdb -in " + outRoot + ".promoter" + (promoterPairInd+1) + 
					".2.fa -dbtype nucl\n"); 
			bwBLASTNCommands.write(
					"blastn -task blastn-short -word_size 8 -query " + 
					outRoot + ".promoter" + (promoterPairInd+1) + 
					".1.fa -db " + outRoot + ".promoter" + (promoterPairInd+1) + 
					".2.fa -strand plus -out " + outRoot + ".blastn_promoter_out" + (promoterPairInd+1) + 
					".txt -outfmt 7 -evalue 1e-5\n"); 
			bwTBLASTXCommands.write(
					"tblastx -word_size 2 -query " + outRoot + 
					".promoter" + (promoterPairInd+1) + ".1.fa -db " + outRoot + ".promoter" + 
					(promoterPairInd+1) + ".2.fa -strand plus -out " + outRoot + 
					".tblastx_promoter_out" + (promoterPairInd+1) + ".txt -outfmt 7 -evalue 1e-5\n");

			bwLAlignCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			bwBLASTNCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			bwTBLASTXCommandsRandom.write("echo Promoter pair " + promoterPairInd + "\n");
			
			System.out.println(codingSeqList.size());
			// Same guard as for transcript pairs: with a single promoter pair the redraw loop
			// below could not exit.
			if(lincPromoterList.size() < 2) {
				System.err.println("Not enough to pick random pairs");
				continue;
			}

			for(int randIter = 0; randIter < randIters;randIter++) {
				// pick another promoter pair at random as a background
				int randInd = promoterPairInd;
				while(randInd == promoterPairInd) randInd = random.nextInt(lincPromoterList.size());

				bwLAlignCommandsRandom.write("bsub -o " + (randIter+1) + 
						".log -K \"ssearch36 -S -3 -E 1e-4 " +
						outRoot + ".promoter" + (promoterPairInd+1) + 
						".1.fa " + outRoot + ".promoter" + (randInd+1) + ".2.fa > " +  
						outRoot + ".random_lalign_promoter_out" + (promoterPairInd+1) + "_" + randIter + 
						".txt\" &\n");
				bwBLASTNCommandsRandom.write(
						"blastn -task blastn-short -word_size 8 -query " + 
						outRoot + ".promoter" + (promoterPairInd+1) + ".1.fa -db " + 
						outRoot + ".promoter" + (randInd+1) + 
						".2.fa -strand plus -out " + outRoot + ".random_blastn_promoter_out" + 
						(promoterPairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n"); 
				bwTBLASTXCommandsRandom.write(
						"tblastx -word_size 2 -query " + outRoot + 
						".promoter" + (promoterPairInd+1) + ".1.fa -db " + outRoot + ".promoter" + 
						(randInd+1) + ".2.fa -strand plus -out " + outRoot + 
						".random_tblastx_promoter_out" + (promoterPairInd+1) + "_" + randIter + 
						".txt -outfmt 7 -evalue 1e-5\n");
			}
		}
		
		bwBLASTNCommands.write("echo \"Waiting for jobs to finish....\"\n");		
		
		// grep -v "#" drops the comment lines of -outfmt 7 output, so the merged file holds only
		// hit rows.
		bwBLASTNCommands.write("cat " + 
				outRoot + ".blastn_out*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_all.txt\n");
		
		bwBLASTNCommands.write("cat " +
				outRoot + ".blastn_window*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_window_all.txt\n");

		bwBLASTNCommands.write("cat " +
				outRoot + ".blastn_promoter_out*.txt  | grep -v \"#\" > " +
				outRoot + ".blastn_promoter_all.txt\n");

		// The per-pair outputs are removed only after they have been merged.
		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_out*.txt\n");
		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_window*.txt\n");
		bwBLASTNCommands.write("rm -f " + outRoot + ".blastn_promoter_out*.txt\n");
		
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_all.txt " + 
				codingFasta + " " + codingBED  + " " + 
				lincFasta + " " + lincBED + " " + 
				outRoot + ".blastn\n");
 
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_window_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + ".blastn_window\n");
 
		bwBLASTNCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".blastn_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + ".blastn_promoter\n");
 
		bwBLASTNCommands.close();
		
		bwTBLASTXCommands.write("echo \"Waiting for jobs to finish....\"\n");		
		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".tblastx_all.txt\n");
		
		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_window*.txt  | grep -v \"#\" > " + 
				outRoot + ".tblastx_window_all.txt\n");

		bwTBLASTXCommands.write("cat " + 
				outRoot + ".tblastx_promoter_out*.txt  | grep -v \"#\"  > " + 
				outRoot + ".tblastx_promoter_all.txt\n");

		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_out*.txt\n");
		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_window*.txt\n");
		bwTBLASTXCommands.write("rm -f " + outRoot + ".tblastx_promoter_out*.txt\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + ".tblastx\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_window_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + ".tblastx_window\n");

		bwTBLASTXCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".tblastx_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + ".tblastx_promoter\n");

		bwTBLASTXCommands.close();

		bwLAlignCommands.write("echo \"Waiting for jobs to finish....\"\n");
		bwLAlignCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");
		bwBLASTNCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");
		bwTBLASTXCommandsRandom.write("echo \"Waiting for jobs to finish....\"\n");

		// wait only covers background jobs started by the same shell, so each script must be run
		// as one shell process. The BLAST scripts have no & and run their commands one after
		// another, so they need no wait.
		bwLAlignCommands.write("wait\n");		
		bwLAlignCommandsRandom.write("wait\n");
		bwBLASTNCommandsRandom.write("wait\n");
		bwTBLASTXCommandsRandom.write("wait\n");

		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_out*.txt > " + 
				outRoot + ".align_all.txt\n");

		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_promoter_out*.txt > " + 
				outRoot + ".align_promoter_all.txt\n");

		bwLAlignCommands.write("cat " + 
				outRoot + ".lalign_window*.txt > " + 
				outRoot + ".align_window_all.txt\n");
		
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_out*.txt\n");
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_window*.txt\n");
		bwLAlignCommands.write("rm -f " + outRoot + ".lalign_promoter_out*.txt\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_all.txt " + 
				codingFasta + " " + codingBED + " " + 
				lincFasta + " " + lincBED + " " +		
				outRoot + "\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_window_all.txt " + 
				codingFasta + " " + codingBED + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_window\n");

		bwLAlignCommands.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + outRoot + ".align_promoter_all.txt " + 
				codingFasta + " " + codingBED + " " +
				lincWindowFasta + " " +
				lincWindowBED + " " +
				outRoot + "_promoter\n");

		// The .bed inputs use the prefixes outRoot and outRoot + "_promoter", the same ones passed
		// as the last argument to parse_lalign above. chrom.sizes is taken per species from
		// ~/ucsctracks.
		bwLAlignCommands.write("bedToBigBed " + 
		outRoot + ".querySegments.bed ~/ucsctracks/" + specQuery + "/" + specQuery + ".chrom.sizes  " +
		outRoot + ".querySegments.bb\n");

		bwLAlignCommands.write("bedToBigBed " + 
		outRoot + ".targetSegments.bed ~/ucsctracks/" + specTarget + "/" + specTarget + ".chrom.sizes  " +
		outRoot + ".targetSegments.bb\n");
		
		bwLAlignCommands.write("bedToBigBed " + 
				outRoot + "_promoter.querySegments.bed ~/ucsctracks/" + specQuery + "/" + specQuery + ".chrom.sizes  " +
				outRoot + "_promoter.querySegments.bb\n");

		bwLAlignCommands.write("bedToBigBed " + 
				outRoot + "_promoter.targetSegments.bed ~/ucsctracks/" + specTarget + "/" + specTarget + ".chrom.sizes  " +
				outRoot + "_promoter.targetSegments.bb\n");

		bwLAlignCommands.write("scp " + outRoot + "*query*bb ftp-host.example:pub/" + specQuery + "/\n"); 
		bwLAlignCommands.write("scp " + outRoot + "*target*bb ftp-host.example:pub/" + specTarget + "/\n"); 
		bwLAlignCommands.close();
		bwBLASTNCommands.close();
		bwTBLASTXCommands.close();

		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_lalign_out*.txt > " + 
				outRoot + ".random_align_all.txt\n");

		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_window_lalign_out*.txt > " + 
				outRoot + ".random_window_align_all.txt\n");

		bwLAlignCommandsRandom.write("cat " + 
				outRoot + ".random_lalign_promoter_out*.txt > " + 
				outRoot + ".random_align_promoter_all.txt\n");
		
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_lalign_out*.txt\n");
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_window_lalign_out*.txt\n");
		bwLAlignCommandsRandom.write("rm -f " + outRoot + ".random_lalign_promoter_out*.txt\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_align_all.txt " + 
				codingFasta + " " + codingBED + " " + 
				lincFasta + " " + lincBED + " " + 
				outRoot + "_random\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_window_align_all.txt " + 
				codingFasta + " " + codingBED + " " +
				lincFasta + " " + lincBED + " " +
				outRoot + "_window_random\n");

		bwLAlignCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_lalign " + 
				outRoot + ".random_align_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_promoters_random\n");

		// Same merge-then-remove order as the main scripts, applied to the random outputs.
		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_blastn_out*.txt | grep -v \"#\" > " +
				outRoot + ".random_blastn_all.txt\n");

		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_window_blastn_out*.txt | grep -v \"#\" > " +
				outRoot + ".random_window_blastn_all.txt\n");

		bwBLASTNCommandsRandom.write("cat " + 
				outRoot + ".random_blastn_promoter_out*.txt | grep -v \"#\"  > " +
				outRoot + ".random_blastn_promoter_all.txt\n");

		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_blastn_out*.txt\n");
		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_window_blastn_out*.txt\n");
		bwBLASTNCommandsRandom.write("rm -f " + outRoot + ".random_blastn_promoter_out*.txt\n");
		
		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_blastn_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_blastn_random\n");

		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_window_blastn_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_window_blastn_random\n");

		bwBLASTNCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_blastn_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_blastn_promoters_random\n");
		
		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".random_tblastx_all.txt\n");
		
		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_window_tblastx_out*.txt  | grep -v \"#\" > " + 
				outRoot + ".random_window_tblastx_all.txt\n");

		bwTBLASTXCommandsRandom.write("cat " + 
				outRoot + ".random_tblastx_promoter_out*.txt | grep -v \"#\"  > " + 
				outRoot + ".random_tblastx_promoter_all.txt\n");

		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_tblastx_out*.txt\n");
		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_window_tblastx_out*.txt\n");
		bwTBLASTXCommandsRandom.write("rm -f " + outRoot + ".random_tblastx_promoter_out*.txt\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_tblastx_random\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_window_tblastx_all.txt " + 
				codingFasta + " " + codingBED + " " 
				+ lincFasta + " " + lincBED + " " 
				+ outRoot + "_window_tblastx_random\n");

		bwTBLASTXCommandsRandom.write("/home/labs/examplelab/shared/lib/run.csh " +
				"scripts.lincs.LincSequenceSimilarity " +
				"parse_blast " + outRoot + ".random_tblastx_promoter_all.txt " + 
				codingPromoters  + " " +
 				codingPromoterBED  + " " +
				lincPromoters  + " " +
				lincPromoterBED  + " " +
				outRoot + "_tblastx_promoters_random\n");
		
		bwLAlignCommandsRandom.close();
		bwBLASTNCommandsRandom.close();
		bwTBLASTXCommandsRandom.close();
	}

}
