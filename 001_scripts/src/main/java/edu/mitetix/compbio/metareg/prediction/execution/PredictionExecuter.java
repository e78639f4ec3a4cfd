/*
 * Runs the external prediction engine for the current model and loads its output as a results set.
 * executePrediction tidies the model ids and writes the condition data and engine option file into
 * the configured path. It then launches a script chosen by operating system in an ExecOperation
 * thread while the view manager shows a progress dialog. The thread stores the process exit code,
 * with -100 meaning it already reported its own failure. A zero code leads to loadResults, which
 * reads the output file into the results manager under a set name obtained from the view manager.
 */
package edu.mitetix.compbio.metareg.prediction.execution;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.system.MetaRegEngineFileWriter;
import edu.mitetix.compbio.util.ExternalProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class PredictionExecuter {
	
	Application _applic;
	Model _model;
	
	public PredictionExecuter(Application applic,Model model) {
		_applic=applic;
		_model=model;
	}
	
	public boolean executePrediction() {
		String path=_model.getPredictionConfig().getPath();
		// A trailing slash is appended so file names can be joined directly, e.g. "/tmp" becomes
		// "/tmp/".
		if (path.charAt(path.length()-1)!='/' && path.charAt(path.length()-1)!='/') { // Add slash
			path=path+"/";
		}
		
		_model.organizeIdsAndGarbageCollect();
		_model.getConditionsManager().organizeIds();
		// Example: path "/tmp/" and model name "m1" give "/tmp/inf_out_m1_MODEL.txt"; the same
		// name goes into the engine option file and is later read by loadResults.
		String outputFile=path+"inf_out_"+_model.getName()+"_MODEL.txt";
		System.out.println("Will expect output file at "+outputFile);
		boolean exported=true;
		
		// Both writers are ANDed into exported, so either one failing stops the run before any
		// process is launched.
		exported &= _model.getConditionsManager().writeCondData(path+"conddata.txt",_model.getPredictionConfig().getWriteData(),null);
				
		MetaRegEngineFileWriter engineFileWriter=new MetaRegEngineFileWriter();
		
		exported &= engineFileWriter.writeEnginePredictionFile(_applic,path,"bmetareg_MODEL.opt",_model,outputFile);
		
		if (! exported) {
			_applic.getViewManager().showErrorMessageDialog("Executing prediction engine", "Model should be saved before prediction execution");
			
			return false;
		}
		String osName=System.getProperty("os.name");
		int exit=-1;
		
		boolean executePerl=false;
		
		if (executePerl) {
		// Convert the list input file to matrix data input file and wait for the script to finish
		try {
			
			Runtime run = Runtime.getRuntime();
			String converter_path="perl input_converter.pl applicExecTemp.txt 0";
			System.out.println("Executing converter at: "+converter_path);
			Process exe=run.exec(converter_path);
			try {
				exe.waitFor();
			} catch(InterruptedException ex) {
				showError("Interrupted exception catched");
				return false;
			}
			exit=exe.exitValue();
			System.err.println("Converter finished - exit value "+exit);
			InputStream is=exe.getErrorStream();
			byte[] errors=new byte[1000];
			int size=is.read(errors,0,1000);
			if (size>0) {  // Print error messages
				System.err.println("Error stream: ");
				System.err.println(new String(errors,0,size));
			}
			
		}catch (IOException ex) {
			showError("Cannot start converter");
			return false;
		}
		
		if (exit!=0) {
			return false;
		}
		}
		
		System.out.println("Launching prediction engine");
		try {
			// Remove the output in case one already exists
			new File(outputFile).delete();
			String[] cmds=null;
			// Any OS name other than exactly "Linux" or "Unix" runs the batch script with the
			// option file; those two run inference.csh under csh with the directory path.
			if (! osName.equals("Linux") && ! osName.equals("Unix")) {
				cmds=new String[] {"inference.bat",path+"bmetareg_MODEL.opt"};
			}
			else {
				 cmds=new String[] {"csh","inference.csh",path};
			}
			Runtime run = Runtime.getRuntime();
			
			// Run the prediction engine in a separate thread while the progress dialog is shown
			ExecOperation thread=new ExecOperation(run,cmds,path);
			// The thread starts before the progress dialog is shown, and it calls
			// hideProgressDialog on every path by which it finishes.
			thread.start();
			_applic.getViewManager().startProgressIndeterminate();
			_applic.getViewManager().showProgressDialog("Executing external prediction engine...");
			
			// The exit code is read once showProgressDialog has returned.
			exit=thread.getExit();
			
			if (exit==0) { // Load
				boolean res=loadResults(outputFile);
				if (! res) {
					_applic.getViewManager().showInformationMessageDialog("Prediction engine Execution","Execution failed, unable to read results file.");
				}
				else {
					_applic.getViewManager().showInformationMessageDialog("Prediction engine Execution","Execution finished successfully.");
				}
			}
			else if (exit != -100) { // -100 means the thread itself failed and already reported it
				_applic.getViewManager().showErrorMessageDialog("Prediction engine execution","Prediction engine execution failed. Return value:"+String.valueOf(exit)+"\nPlease check that the temporary files path is correct and that it has proper writing permission for all the files.");
				// The process error stream is read line by line and printed with the lines run
				// together; false is returned only when something was read.
				InputStream is=thread.getExe().getErrorStream();
				BufferedReader br=new BufferedReader(new InputStreamReader(is));
				String error="";
				String s=br.readLine();
				while (s!=null) {
					error+=s;
					s=br.readLine();
				}
				if (error!="") {
					System.err.println("Error executing:");
					System.err.println(error);
					return false;
				}
			}
						
			System.out.println("Prediction engine executed");
		}
		catch(IOException ex) {
			showError("Cannot start prediction engine engine:"+ex.getMessage());
			
		}
		return true;
	}
	
	private boolean loadResults(String outputFile) {
		File f=new File(outputFile);
		
		// The property value is passed as the suggested set name; a null answer makes the load
		// report failure, otherwise the first element is the set name.
		Vector details=_applic.getViewManager().getResultsInfo(_applic.getProperty("MetaReg.Inference.SetName"));
		if (details==null) {
			return false;
		}
		String sSetName=(String)details.get(0);
		// The results manager replaces any earlier set with the same name.
		return _model.getResultsManager().loadResults(f,sSetName);
	}
	public void showError(String msg) {
		_applic.getViewManager().showErrorMessageDialog("Prediction engine execution",msg);
	}
	
	
	/**
	 * Runs the engine process off the calling thread and keeps its exit code and Process for
	 * executePrediction to read afterwards.
	 */
	private class ExecOperation extends Thread {
		Runtime _run;
		String[] _cmds;
		int _exit;
		Process _exe;
		String _path;
		
		public ExecOperation(Runtime run,String[] cmds,String path) {
			_run=run;
			_cmds=cmds;
			_path=path;
		}
		public int getExit() {
			return _exit;
		}
		public Process getExe() {
			return _exe;
		}
		@Override
		public void run() {
			try {
				System.out.println("Executing endine at: "+_cmds[0]);
				
				_exe=_run.exec(_cmds);
				// Read the process output/error streams while it runs
				ExternalProcessHandler handler=new ExternalProcessHandler(_exe);
				handler.setNumberOfStreamReadTrials(10);
				// If monitoring returns false, the thread reports it, sets _exit to -100 and ends
				// before waitFor.
				if (! handler.monitor(null, null)) {
					_applic.getViewManager().showErrorMessageDialog("Prediction engine execution","Error monitoring the prediction engine process.");
					_applic.getViewManager().hideProgressDialog();
					_exit=-100;
					return;
				}
				// waitFor blocks until the engine ends, and its return value becomes the exit
				// code.
				_exit=_exe.waitFor();
				
				InputStream is=_exe.getErrorStream();
				byte[] errors=new byte[1000];
				// At most the first 1000 bytes of the error stream are read and printed.
				int size=is.read(errors,0,1000);
				if (size>0) {  // Print error messages
					System.err.println("Error stream: ");
					System.err.println(new String(errors,0,size));
				}
			}
			catch (Exception exp) {
				System.err.println("Error executing for...");
				_applic.getViewManager().showErrorMessageDialog("Prediction engine execution","Error waiting for the prediction engine process.");
				exp.printStackTrace();
				_applic.getViewManager().hideProgressDialog();
				_exit=-100;
			}
			_applic.getViewManager().hideProgressDialog();
		}
	}
}
