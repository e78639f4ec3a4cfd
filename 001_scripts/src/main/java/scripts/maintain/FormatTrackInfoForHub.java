/*
 * Converts a tab-delimited track table into a track hub trackDb text file, one stanza per kept
 * row, and offers a command-line entry point that picks input and output files by keyword. The
 * format method reads the whole table, drops comment rows, short rows and rows that fail the
 * chosen group filter, then writes a stanza whose settings depend on the case-insensitive type in
 * the third column. A single priority counter orders every stanza written, and a set of track
 * names ends the run when a name repeats. The main method only chooses paths and a group and calls
 * format once or several times.
 */
package scripts.maintain;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;

/**
 * Reads a tab-delimited track table (name, label, type, file path, parent, long label, color,
 * owner, extra settings...) and formats it into a trackDb file for a track hub.
 */
public class FormatTrackInfoForHub {
    
    /**
     * Each constant except NONE selects a row filter in format; NONE matches no filter test, so
     * every non-comment row with at least four columns is kept.
     */
    public enum TrackGroup {ANA, BAKER, KUNAL, TZAHOR, YAEL, PABLO, PLAR, NONE, NOAM, MICHAL, SHARATH, KATHY, KI, HORNSTEIN, MARINA, WALKER, MEG3};
    
    /**
     * 
     * @param filename the input track table
     * @param outfile the trackDb file to write
     * @param group: a filter to choose which rows to include, TrackGroup.NONE = all
     * @throws IOException 
     */
    public void format(String filename, String outfile, TrackGroup group) throws IOException {
        // Base prefix for every bigDataUrl; the path in the fourth column is trimmed and appended,
        // followed by an extension chosen by track type.
        String root = "ftp://ftp.tracks.example/pub/";
        BufferedWriter bw = OutputUtilities.openOutput(outfile);
        // Each row is an array of column values; rows may have different lengths, which is why
        // later steps check row.length before reading columns five to eight and beyond.
        String[][] table = OutputUtilities.readStringTable(filename, true);
        // Shared by all stanzas written in this call, including the two strand subtracks, so
        // priorities rise in output order and never repeat within one file.
        int priorityCount = 0;
        // Holds the underscore form of each kept label, which is the name written on the track
        // line.
        HashSet<String> trackNames = new HashSet();
        for (String[] row : table) {
            // Columns one to four (name, label, type, path) are read unconditionally below, so
            // shorter rows are skipped to avoid an index error.
            if (row.length < 4) continue;
            if (row[0].startsWith("#")) continue;
            // Most group filters keep a row only if the eighth column, the owner, contains a fixed
            // substring; rows with fewer than eight columns are dropped for those groups. The
            // match is a case-sensitive substring test, so an owner cell holding several names
            // passes any of them.
            if (group.equals(TrackGroup.WALKER) && (row.length < 8 || !row[7].contains("Maple"))) continue;
            if (group.equals(TrackGroup.MEG3) && (row.length < 8 || !row[7].contains("Meg3"))) continue;
            if (group.equals(TrackGroup.KUNAL) && (row.length < 8 || !row[7].contains("Cedar"))) continue;
            if (group.equals(TrackGroup.BAKER) && (row.length < 8 || !row[7].contains("Birch"))) continue;
            if (group.equals(TrackGroup.HORNSTEIN) && (row.length < 8 || !row[7].contains("Fir"))) continue;
            if (group.equals(TrackGroup.YAEL) && (row.length < 8 || !row[7].contains("Elm"))) continue;
            if (group.equals(TrackGroup.MICHAL) && (row.length < 8 || !row[7].contains("Gum"))) continue;
            if (group.equals(TrackGroup.SHARATH) && (row.length < 8 || !row[7].contains("Hazel"))) continue;
            if (group.equals(TrackGroup.MARINA) && (row.length < 8 || !row[7].contains("Ivy"))) continue;
            if (group.equals(TrackGroup.KATHY) && (row.length < 8 || !row[7].contains("Juniper"))) continue;
            // Keeps a row if its label contains "PLAR", or if its label or its parent column
            // contains "Tissue"; a row with no parent column is judged by its label alone.
            if (group.equals(TrackGroup.PLAR) && row[1].indexOf("PLAR") == -1 && ((row.length < 5 || row[4].indexOf("Tissue") == -1) && row[1].indexOf("Tissue") == -1)) continue;
            if (group.equals(TrackGroup.ANA) && (row.length < 8 || !row[7].contains("Alder"))) continue;
            // Unlike the substring filters, this one needs exact matches: the label must be one of
            // two values or the parent column one of three.
            if (group.equals(TrackGroup.KI) && !row[1].equals("Breast Cancer") && !row[1].equals("KI") && (row.length <= 4 || (!row[4].equals("KI") && !row[4].equals("Breast Cancer") && !row[4].equals("KI pALL")))) continue;
            if (group.equals(TrackGroup.PABLO) && row[1].indexOf("NextRNA") == -1) continue;
            if (group.equals(TrackGroup.NOAM) && (row.length < 8 || !row[7].contains("Larch"))) continue;
            if (group.equals(TrackGroup.TZAHOR) && (row.length < 8 || !row[7].contains("Dogwood"))) continue;
            // A label such as "Liver RNA" becomes the track name "Liver_RNA", so two labels that
            // differ only by space versus underscore collide here.
            String trackName = row[1].replace(" ", "_");
            // On a repeated name the output is closed and the method returns without an exception,
            // so the file keeps only the stanzas written before the repeat.
            if (trackNames.contains(trackName)) {
                System.err.println("Duplicate track name " +trackName);
                bw.close();
                return;
            }
            trackNames.add(trackName);
            bw.write("track " +trackName +"\n");
            bw.write("priority "  +(priorityCount++) +"\n");
            bw.write("visibility hide\n");
            // A parent line is written only when the fifth column exists and is non-empty; spaces
            // become underscores so it matches the parent's own track name.
            if (row.length > 4 && !row[4].equals(""))
                bw.write("parent " +row[4].replace(" ", "_") +"\n");
            bw.write("shortLabel " +row[1] +"\n");
            // Falls back to the short label when the sixth column is missing or empty.
            if (row.length > 5 && !row[5].equals(""))
                bw.write("longLabel " +row[5] +"\n");
            else
                bw.write("longLabel " +row[1] +"\n");
            // The type column picks the block of settings; any value not handled by the branches
            // below reaches the final else and stops the run.
            if (row[2].equalsIgnoreCase("SUPER")) {
                bw.write("superTrack on\n");
                bw.write("group regulation\n");
            } else if (row[2].equalsIgnoreCase("COMPOSITE")) {
                bw.write("container multiWig\n");
                bw.write("aggregate none\n");
                bw.write("centerLabelsDense on\n");
                bw.write("allButtonPair on\n");
                bw.write("dragAndDrop subTracks\n");
                bw.write("showSubtrackColorOnUi on\n");
                bw.write("type bigWig 0 100\n");
                bw.write("autoScale on\n");
                bw.write("alwaysZero on\n");
                // Settings as max:default:min pixel heights for the container track.
                bw.write("maxHeightPixels 124:32:5\n");
            } else if (row[2].equalsIgnoreCase("BAM")) {
                bw.write("type bam\n");
                bw.write("bamColorMode strand\n");
                bw.write("indelDoubleInsert on\n");
                bw.write("indelQueryInsert on\n");
                bw.write("indelPolyA on\n");
                bw.write("pairEndsByName on\n");
                // For example, a path cell "lab/sample1 " gives root + "lab/sample1.bam".
                bw.write("bigDataUrl " +root +row[3].trim() +".bam\n");
                bw.write("\n");
            } else if (row[2].equalsIgnoreCase("BED") || row[2].equalsIgnoreCase("BED4") || row[2].equalsIgnoreCase("BED3")  || row[2].equalsIgnoreCase("BED6") || row[2].equalsIgnoreCase("BED8") || row[2].equalsIgnoreCase("BED9")) { 
                if (row[2].equalsIgnoreCase("BED3")) { 
                    bw.write("type bigBed 3 +\n");
                } else if (row[2].equalsIgnoreCase("BED4")) { 
                    bw.write("type bigBed 4 +\n");
                } else if (row[2].equalsIgnoreCase("BED6")) { 
                    bw.write("type bigBed 6 +\n");
                    bw.write("spectrum on\n");
                    bw.write("scoreMax 1000\n");
                } else if (row[2].equalsIgnoreCase("BED8")) { 
                    bw.write("type bigBed 8 +\n");
                } else if (row[2].equalsIgnoreCase("BED9")) { 
                    bw.write("type bigBed 9 +\n");
                } else {
                    bw.write("type bigBed 12 +\n");
                }
                bw.write("autoScale on\n");
                bw.write("visibility dense\n");
                bw.write("itemRgb on\n");
                bw.write("boxedCfg on\n");
                bw.write("bigDataUrl " +root +row[3].trim() +".bb\n");
                // Any columns after the eighth are written as extra trackDb settings
                if (row.length > 8) {
                    // Columns from the ninth on are copied verbatim as whole lines, so each must
                    // already be a complete setting; a row of ten columns writes two extra lines.
                    // This happens only in the BED branch.
                    for (int f = 8; f < row.length; ++f)
                        bw.write(row[f] +"\n");
                }
                 
                // The seventh column, when present and non-empty, overrides the default color.
                if (row.length >= 7 && !row[6].equals("")) {
                    bw.write("color " +row[6] +"\n");
                } else if (row[2].equalsIgnoreCase("ChIP")) {
                    bw.write("color 100,100,100\n");
                } else {
                    bw.write("color 40,80,120\n");
                }
                
            } else if (row[2].equalsIgnoreCase("Interact")) {
                bw.write("type bigInteract\n");
                bw.write("visibility full\n");
                bw.write("maxHeightPixels 124:32:5\n");
                bw.write("spectrum on\n");
                bw.write("bigDataUrl " +root +row[3].trim() +".bi\n");
            } else if (row[2].equalsIgnoreCase("RNA_no_strand") || row[2].equalsIgnoreCase("ChIP")) {
                bw.write("type bigWig\n");
                bw.write("autoScale on\n");
                bw.write("alwaysZero on\n");
                if (row.length >= 7 && !row[6].equals(""))
                    bw.write("color " +row[6] +"\n");
                else if (row[2].equalsIgnoreCase("ChIP"))
                    bw.write("color 100,100,100\n");
                else
                    bw.write("color 40,80,120\n");
                bw.write("visibility full\n");
                bw.write("maxHeightPixels 124:32:5\n");
                bw.write("viewLimits 0:10\n");
                bw.write("bigDataUrl " +root +row[3].trim() +".bw\n");
            } else if (row[2].equalsIgnoreCase("RNA_stranded") || row[2].equalsIgnoreCase("RNA_stranded_rev") || row[2].equalsIgnoreCase("RNA_stranded5") || row[2].equalsIgnoreCase("RPF_stranded") || row[2].equalsIgnoreCase("RPF_stranded5")) { 
                bw.write("container multiWig\n");
                bw.write("aggregate transparentOverlay\n");
                bw.write("showSubtrackColorOnUi on\n");
                bw.write("type bigWig 0 1000\n");
                bw.write("viewLimits 0:10\n");
                bw.write("autoScale on\n");
                bw.write("alwaysZero on\n");
                bw.write("visibility full\n");
                bw.write("maxHeightPixels 124:32:5\n");
                bw.write("\n");
                // The Plus Track
                bw.write("track " +row[1].replace(" ", "_") +"+\n");
                bw.write("parent " +row[1].replace(" ", "_") +"\n");
                bw.write("priority "  +(priorityCount++) +"\n");
                bw.write("type bigWig\n");
                bw.write("shortLabel " +row[1] +"+\n");
                bw.write("visibility full\n");
                bw.write("longLabel " +row[1] +"+\n");
                // Ribosome-footprint types use a different color pair from RNA types so the two
                // can be told apart on the same strand.
                if (row[2].equalsIgnoreCase("RPF_stranded") || row[2].equalsIgnoreCase("RPF_stranded5"))
                    bw.write("color 100,100,0\n");
                else
                    bw.write("color 200,100,0\n");
                // For a path "lab/s1", the 5' types read "lab/s1.5plus.bw", the reversed type
                // reads "lab/s1.minus.bw" for the plus subtrack, and the other types read
                // "lab/s1.plus.bw".
                if (row[2].equalsIgnoreCase("RNA_stranded5") || row[2].equalsIgnoreCase("RPF_stranded5"))
                    bw.write("bigDataUrl " +root +row[3].trim() +".5plus.bw\n");
                else if (row[2].equalsIgnoreCase("RNA_stranded_rev"))
                    bw.write("bigDataUrl " +root +row[3].trim() +".minus.bw\n");
                else
                    bw.write("bigDataUrl " +root +row[3].trim() +".plus.bw\n");
                // The minus track
                bw.write("\n");
                bw.write("track " +row[1].replace(" ", "_") +"-\n");
                bw.write("parent " +row[1].replace(" ", "_") +"\n");
                bw.write("priority "  +(priorityCount++) +"\n");
                bw.write("type bigWig\n");
                bw.write("shortLabel " +row[1] +"-\n");
                bw.write("visibility full\n");
                bw.write("longLabel " +row[1] +"-\n");
                if (row[2].equalsIgnoreCase("RPF_stranded") || row[2].equalsIgnoreCase("RPF_stranded5"))
                    bw.write("color 0,100,100\n");
                else
                    bw.write("color 0,100,200\n");
                // Mirrors the plus subtrack: the reversed type swaps the files, so the minus
                // subtrack reads the .plus.bw file.
                if (row[2].equalsIgnoreCase("RNA_stranded5") || row[2].equalsIgnoreCase("RPF_stranded5"))
                    bw.write("bigDataUrl " +root +row[3].trim() +".5minus.bw\n");
                else if (row[2].equalsIgnoreCase("RNA_stranded_rev"))
                    bw.write("bigDataUrl " +root +row[3].trim() +".plus.bw\n");
                else
                    bw.write("bigDataUrl " +root +row[3].trim() +".minus.bw\n");
            } else {
                // The first four columns are printed so the bad row can be found in the table
                // before the exception leaves format.
                System.err.println(row[0] +"\t" +row[1] +"\t" +row[2] +"\t" +row[3] +"\n");
                throw new IllegalStateException("Unknown track type " +row[2]);
                        
            }
            // A blank line ends each stanza; the stranded branch adds it after the minus subtrack
            // only, having written its own separators between the container and subtracks.
            bw.write("\n");
        }
        // The writer is closed only when every row has been handled; the repeat path closes it
        // earlier and returns.
        bw.close();
        
    }
    
    /**
     * The first argument is required; with no arguments, reading args[0] throws an
     * ArrayIndexOutOfBoundsException.
     */
    public static final void main(String[] args) throws IOException {
        
        FormatTrackInfoForHub f = new FormatTrackInfoForHub();
        // Each keyword maps to one genome table, one output file and one group filter; keywords
        // are compared case-sensitively.
        if (args[0].equals("alder")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm9/mm9.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm9.trackAlder.txt", TrackGroup.ANA);
        } else if (args[0].equals("fir")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackFir.txt", TrackGroup.HORNSTEIN);
        } else if (args[0].equals("cedar")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackCedar.txt", TrackGroup.KUNAL);
        } else if (args[0].equals("gum")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackGum.txt", TrackGroup.MICHAL);
        } else if (args[0].equals("hazel")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackHazel.txt", TrackGroup.SHARATH);
        } else if (args[0].equals("elm")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackElm.txt", TrackGroup.YAEL);
        } else if (args[0].equals("ivy")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackIvy.txt", TrackGroup.MARINA);
            // This keyword and a few others call format on several assemblies in turn, writing a
            // separate output file for each.
            f.format("/home/labs/tracklab/shared/ucsctracks/mm9/mm9.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm9.trackIvy.txt", TrackGroup.MARINA);
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackIvy.txt", TrackGroup.MARINA);
            f.format("/home/labs/tracklab/shared/ucsctracks/rn6/rn6.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/rn6.trackIvy.txt", TrackGroup.MARINA);
        } else if (args[0].equals("birch")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackBirch.txt", TrackGroup.BAKER);
        } else if (args[0].equals("juniper")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackJuniper.txt", TrackGroup.KATHY);
            f.format("/home/labs/tracklab/shared/ucsctracks/mm9/mm9.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm9.trackJuniper.txt", TrackGroup.KATHY);
        } else if (args[0].equals("oak")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm9/mm9.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm9.trackOak.txt", TrackGroup.PABLO);
        } else if (args[0].equals("ki")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/hg19.trackKI.txt", TrackGroup.KI);
        } else if (args[0].equals("larch")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/hg19/hg19.trackTable.txt", "/home/labs/tracklab/shared/ucsctracks/hg19.trackLarch.txt", TrackGroup.NOAM);
        } else if (args[0].equals("dogwood")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackDogwood.txt", TrackGroup.TZAHOR);
        } else if (args[0].equals("meg3")) {
            f.format("/home/labs/tracklab/shared/ucsctracks/mm10/mm10.trackTable.txt","/home/labs/tracklab/shared/ucsctracks/mm10.trackMEG3.txt", TrackGroup.MEG3);
        } else if (args[0].equals("PLAR")) {
            // Every listed assembly needs its own directory holding a table named after it, since
            // the input path is built from the code in the loop below.
            String[] genomes = new String[] {"hg19", "rm3", "mm9", "oc2", "cf3", "mf1", "oa3", "md5", "ac2", "gg4","lc1", "dr7", "ga1", "lo1", "ot2", "cm1", "cj3", "sp4"};
            for (String genome : genomes) {
                f.format("/home/labs/tracklab/shared/ucsctracks/" +genome +"/" +genome +".trackTable.txt",
                            "/home/labs/tracklab/shared/ucsctracks/" +genome +"/" +genome +".trackPLAR.txt", TrackGroup.PLAR);
                // Prints a copy command for each output file instead of running it, so the
                // commands can be reviewed or piped to a shell.
                System.out.println("scp /home/labs/tracklab/shared/ucsctracks/" +genome +"/" +genome +".trackPLAR.txt ftp.tracks.example:pub/" +genome +"/");
            }
        } else {
            // Any other argument is treated as an assembly directory name and formatted with no
            // filter, writing that assembly's full trackDb file.
            f.format("/home/labs/tracklab/shared/ucsctracks/" +args[0] +"/" +args[0] +".trackTable.txt",
                            "/home/labs/tracklab/shared/ucsctracks/" +args[0] +"/" +args[0] +".trackDB.txt", TrackGroup.NONE);
        }
    }
}
