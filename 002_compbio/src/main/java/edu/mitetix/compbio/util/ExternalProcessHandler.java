package edu.mitetix.compbio.util;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

/**
 * Monitors an external process, writing its output to the given file.
 *
 */
public class ExternalProcessHandler {
    
    Process prcs;
    /**
     * Each trial sleeps 500 ms, so the default of 30 waits up to 15 seconds per stream.
     */
    int numOfStreamReadTrials = 30;
    
    // 0 -- update the progress manager's text with input stream
    int mode = 0;

    public ExternalProcessHandler(Process inPrcs){
        prcs = inPrcs;
    }
    
    
    
	public void setNumberOfStreamReadTrials (int inNum){
    	numOfStreamReadTrials = inNum;
    }
    
    
	/**
	 * Reads the error stream in the background while it reads the output stream to its end, then
	 * waits for the process to exit. Each line goes to the log file if a name is given, and
	 * becomes the progress title if progMan is set, so the title ends on the last line read.
	 * Returns false on a nonzero exit code or any exception.
	 */
	public boolean monitor(String outFileName,ProgressManager progMan){
    	try {
            
    		FileWriter out = null;
    		if (outFileName!=null){
    			out = new FileWriter(outFileName);
    		}   	   
            InputStreamReader isr = new InputStreamReader(prcs.getInputStream());
            InputStreamReader esr = new InputStreamReader(prcs.getErrorStream());
            
            BufferedReader br = new BufferedReader(esr);
            
            int i = 0;
            
            // wait for the err stream to be ready, and if
            // it's ready read whatever is ready (this way
            // we make sure that both streams are read).
            
            for (i=0;i<numOfStreamReadTrials;i++){
                if (br.ready()){
                    break;
                }
                if (out!=null){
                	out.write("waiting for err stream\n");
                }
                Thread.currentThread().sleep(500);
            }
            
            // If the error stream is still not ready after all trials, it is skipped entirely.
            // It is read in the background until the process closes it, so the output stream
            // below is read meanwhile and cannot fill up and block the process.
            Thread errThread = null;
            if (br.ready()){
            	if (out!=null){
            		out.write("reading err stream:\n");
            	}
                errThread = readInBackground(br, out, progMan);
            }
            
            br = new BufferedReader(isr);
            
            for (i=0;i<numOfStreamReadTrials;i++){
                if (br.ready()){
                    break;
                }
                if (out!=null){
                	out.write("waiting for input stream\n");
                }
                Thread.currentThread().sleep(500);
            }                        
            // Output that arrives only after the waiting trials is read as well.
            if (out!=null){
            	out.write("reading input stream:\n");
            }
            readLines(br, out, progMan);
            if (errThread!=null){
            	errThread.join();
            }
            if (out!=null){
            	out.write("finished input stream\n");
            }
            // The log file is closed before waitFor, so nothing written after this point reaches
            // it.
            if (out!=null){
                out.write("calling wait for\n");
                out.flush();
                out.close();
            }
            // Blocks until the process exits.
            if (prcs.waitFor() != 0) {                
                System.err.println("Error while running script, see stderr.txt for details");
                return false;
            }
            if(progMan!=null){
            	 progMan.setTitle("Finished executing external script");
            }           
            
        } catch (Exception e) {
           e.printStackTrace();
           JOptionPane.showMessageDialog(null,"Error while running Process\n"+e,"",JOptionPane.ERROR_MESSAGE);
           return false;
        }
        return true;
    }
    
	/**
	 * Reads lines until end of stream. Each goes to the log file if it is set, and becomes the
	 * progress title in mode 0 if progMan is set.
	 */
	private void readLines(BufferedReader reader, FileWriter out, ProgressManager progMan) throws IOException {
		String line;
		while ((line = reader.readLine()) != null){
			if (mode == 0){
				// update the progress manager with one line of stream read
				if (progMan!=null){
					progMan.setTitle(line);
				}
			}
			if (out!=null){
				out.write(line+"\n");
			}
		}
	}
	
	private Thread readInBackground(final BufferedReader reader, final FileWriter out, final ProgressManager progMan){
		Thread t = new Thread(){
			public void run(){
				try {
					readLines(reader, out, progMan);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return t;
	}
    
    
    
}
