package edu.mitetix.compbio.metareg.prediction.config;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Handles external process (calls of *.exe's) output/error Streams and waits for calles to terminte.
 */
public class ExternalProcessHandler {

	Process prcs;
	/**
	 * Each error-stream trial waits 50 ms, so the default 30 trials allow about 1.5 seconds.
	 */
	int numOfStreamReadTrials = 30;
	
	/**
	 * C'tor with the Process.
	 * @param inPrcs The external process to be monitored.
	 */
	public ExternalProcessHandler(Process inPrcs){
		
		prcs = inPrcs;
	}
	
	/**
	 * Sets the number of times to check availability on the Stream.
	 * @param inNum The number of trials.
	 */
	public void setNumberOfStreamReadTrials(int inNum){
		
		numOfStreamReadTrials = inNum;
	}
	
	/**
	 * Reads the Error Stream and the Input stream and prints them to the screen. Waits for the process to terminate and returns the error value.
	 * @param outFileName Prints to screen & the file if not null.
	 * @return false if an exception is thrown or if prcs.waitFor returns non zero.
	 */
	public boolean monitor(String outFileName){
		
		try{
			/* if outfile is set, the error stream & the input stream are written to that file
			 * in addition to the default output to the screen */
			FileWriter out = null;
			if(outFileName != null)
				out = new FileWriter(outFileName);
			
			
			// any error message?
	        InputStreamReader isr = new InputStreamReader(prcs.getInputStream());
	        InputStreamReader esr = new InputStreamReader(prcs.getErrorStream());
	        
	        BufferedReader br = new BufferedReader(esr);
	        
	        // wait for the error stream to open
	       
	        for( int i = 0; i < numOfStreamReadTrials && br.ready() == false; ++i){
	        	
	        	if(out != null)
	        		out.write("waiting for err stream\n");
	        	
	        	Thread.currentThread().sleep(50);
	        	
	        }
	        
		    Thread errThread = null;
		    if(br.ready()){
		    	System.out.println("reading err stream:");
		    	if(out != null)
		    		out.write("reading err stream:\n");
		    	// Reads in the background until end of stream, which comes only when the process closes its stderr.
		    	errThread = readInBackground(br, out);
		    }
		    
		    
		    // any output?
		    /* then try to read input stream */
		    br = new BufferedReader(isr);
		    
		    
		    System.out.println("input stream bfr ready? " + br.ready());
		    
		    // Unlike the error-stream loop, these trials do not sleep between checks.
		    for( int i = 0; i < numOfStreamReadTrials && br.ready() == false; ++i){
	        	
	        	if(out != null)
	        		out.write("waiting for input stream\n");
	        	
	        }
		    
		    
	        System.out.println("reading input stream:");
	        if(out != null)
	        	out.write("reading input stream:\n");
	        readLines(br, out);
		    if(errThread != null)
		    	errThread.join();
		    System.out.println("finished input stream");
		    if(out != null)
        		out.write("finished input stream\n");
		    
		    System.out.println("calling wait for");
		    if(out != null){
		    	out.write("calling wait for\n");
		    
		    	// The log file is flushed and closed before waiting, so its contents are complete
		    	// even if waitFor throws.
		    	out.flush();
		    	out.close();
		    }
		    
			// Wait for the process termination
	        if ( prcs.waitFor() == 0 ){
				return(true);
	        }
			else{
			
				return(false);
			}
			
		}
		catch( Exception e){
			
			// Any failure, including a log file that cannot be opened, is printed and reported as
			// false.
			e.printStackTrace();
			return(false);
		}
	}
	
	/** Prints each line to the screen and writes it to out if set, until end of stream. */
	private void readLines(BufferedReader reader, FileWriter out) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			System.out.println(line);
			if(out != null)
				out.write(line + "\n");
		}
	}
	
	private Thread readInBackground(final BufferedReader reader, final FileWriter out){
		
		Thread t = new Thread(){
			public void run(){
				try{
					readLines(reader, out);
				}
				catch( Exception e){
					e.printStackTrace();
				}
			}
		};
		t.start();
		return(t);
	}
}
