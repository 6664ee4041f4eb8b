/*
 * Runs an external flow solver as a SORCER service provider. executeAvus downloads the inputs
 * named by marked context values into a scratch directory, rewrites the job file through AvusJob,
 * launches the solver interactively or through a batch queue, and stores the parsed results back
 * into the same context. Queued runs go through runAvusbyQueue, which resubmits short runs and
 * polls the queue via watchQueuedJob. Restart files move between scratch and an archive directory
 * through copyFile, and an optional step rewrites a post-processing deck and runs a span-load
 * program whose output is parsed. Every external command is written as a small shell script and
 * run by GenericUtil.runShellScript.
 */
package engineering.provider.avus;

import com.sun.jini.start.LifeCycle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import sorcer.core.SorcerConstants;
import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.core.exertion.NetJob;
import sorcer.core.exertion.NetTask;
import sorcer.core.provider.ServiceProvider;
import sorcer.service.ContextException;
import sorcer.service.EvaluationException;
import sorcer.service.Exertion;
import sorcer.service.ExertionException;
import sorcer.util.GenericUtil;
import sorcer.util.Sorcer;

public class AvusProviderImpl extends ServiceProvider 
		implements AvusRemoteInterface , SorcerConstants {

	/**
	 * Marker strings read once at class load from Sorcer properties. executeAvus finds each input
	 * with Contexts.hasMarkedValue and getMarkedValues using these strings, so a request must mark
	 * its values with the same strings.
	 */
	private final static String avusBCDT = Sorcer.getProperty("engineering.avus.bcTxt");
	private final static String avusJobDT = Sorcer.getProperty("engineering.avus.jobTxt");
	private final static String avusGridDT = Sorcer.getProperty("engineering.avus.gridTxt");
	private final static String avusOldRestartDT = Sorcer.getProperty("engineering.avus.oldrestart");
	private final static String avusTapDT = Sorcer.getProperty("engineering.avus.tapTxt");
	private final static String avusTripDT = Sorcer.getProperty("engineering.avus.tripTxt");
	private final static String avusOutputObjectDT = Sorcer.getProperty("engineering.avus.output");
	/**
	 * Marks a String value that is parsed as a boolean. When it is true, a restart run overwrites
	 * the archived restart afterward.
	 */
	private final static String avusArchieveRestartReplaceDT = Sorcer.getProperty("engineering.avus.archieveRestartReplace");
	private final static String avusNodeDisplacements = Sorcer.getProperty("engineering.avus.nodeDisplacements");
	
	/**
	 * Marks the optional post-processing deck. Without it updateOutputObject2 runs only if a deck
	 * of the local name is already in scratch, because the later check is a plain exists() test.
	 */
	private final static String avusLpusPostProcess = Sorcer.getProperty("engineering.avus.lpuspp");

	

    /**
     * Constructor for starting the service with configuration arguments and a LifeCycle. The
     * no-argument form below is the one main uses for a direct local run.
     */
    public AvusProviderImpl (String[] args, LifeCycle lifeCycle) throws Exception {
		super(args,lifeCycle);
	}

	public AvusProviderImpl () throws Exception {
	}
	
	/**
	 * Reads the same property as avusOutputObjectDT, so both hold the same marker.
	 * updateOutputObject1 and 2 test for the value with this field and look up its paths with the
	 * other.
	 */
	String avusOutput = Sorcer.getProperty("engineering.avus.output");
	private String outPath = "Outputs/";

	/**
	 * Reads the same property as avusBCDT.
	 */
	final String avusBCTxt = Sorcer.getProperty("engineering.avus.bcTxt");

	/**
	 * Stages the AVUS input files from the context into the scratch directory,
	 * runs the job and stores the results in the returned context. A step that fails is thrown
	 * as a RemoteException.
	 */
	@Override
	public sorcer.service.Context executeAvus(sorcer.service.Context context) throws RemoteException {
		// Stays null until the job file has been downloaded; every step after that relies on it.
		AvusJob avj = null;
		System.out.println (">>>>>>>>>>>>> In Execute Avus <<<<<<<<<<<<<<<<<<<<");
	    // Boolean(String) yields true only for "true" in any case, so an absent or other value
	    // means a real run. Test mode skips the pre-run sleep and the solver launch, and it parses
	    // a fixed output file instead.
	    boolean testmode = new Boolean(getProperty("provider.testmode")).booleanValue();
		boolean replaceArchieveRestart = false;

		System.out.println ("Avus Input Context is " + context);

		// Local names come from provider properties with these defaults, and every file is placed
		// directly in the scratch directory.
		String localJobFileName = getProperty("provider.avus.localJobFileName", "Avus.job").trim();
		String localGridFileName = getProperty("provider.avus.localGridFileName", "Avus.grid").trim();
		String localBCFileName = getProperty("provider.avus.localBCFileName", "Avus.cbc").trim();
		String localRestartFileName = getProperty("provider.avus.localRestartFileName", "Avus.rst").trim();
		String localTapFileName = getProperty("provider.avus.localTapFileName", "Avus.tap").trim();
		String localTripFileName = getProperty("provider.avus.localTripFileName", "Avus.trip").trim();
		String localPixFileName = getProperty("provider.avus.localPixFileName", "AvusOutput.pix").trim();
		String localNodeDispFileName = getProperty("provider.avus.localNodeDisplacementFileName", "NodeDisplacement.txt").trim();
		String localOutputFileName = getProperty("provider.avus.localOutputFileName", "AvusOutput.out").trim();
	
		String localLpusPPFileName = getProperty("provider.avus.localLpusPPFileName", "lpusPP.inp").trim();
		String lpusPPoutputfileName = getProperty("provider.avus.localLpusPPOutFileName", "span_data.csv").trim();
		
	
		// split with limit 2 cuts at the first dot only. "Avus.grid" gives "Avus" and
		// "AvusOutput.out" gives "AvusOutput", while a name with no dot is kept whole. These base
		// names are handed to AvusJob.
		String[] gfn = localGridFileName.split("\\.",2);
		String gridName = gfn[0];
		String[] bcfn = localBCFileName.split("\\.",2);
		String bcName = bcfn[0];
		String[] rfn = localOutputFileName.split("\\.",2);
		String resultName = rfn[0];

		File scratchDir = getScratchDir();
		File localJobfile = new File(scratchDir, localJobFileName);
		File localGridfile = new File(scratchDir, localGridFileName);
		File localBCfile = new File(scratchDir, localBCFileName);
		File localRestartfile = new File(scratchDir, localRestartFileName);
		File localTapfile = new File(scratchDir, localTapFileName);
		File localTripfile = new File(scratchDir, localTripFileName);
		File localPixfile = new File(scratchDir, localPixFileName);
		File localOutputfile = new File(scratchDir, localOutputFileName);
		File localNodeDisplacementfile = new File(scratchDir,localNodeDispFileName);

		File localLpusPPfile = new File(scratchDir, localLpusPPFileName);
		File lpusPPoutputfile = new File(scratchDir, lpusPPoutputfileName);

		// Archive directory for restart files. It is evaluated before the try block, so a failure
		// here is not wrapped in RemoteException.
		File restartArchDir = new File(getProperty("provider.avus.archieve.restartfiles").trim());

		logger.info ("ScratchDir = " + scratchDir);

		// The scratch directory and the local pix and grid paths are recorded before any input is
		// checked, so even an early return carries them; main reads them back to make links. A
		// ContextException here is only printed.
		try {
			Contexts.putInValue(context,"out/value/AVUS/LOCAL/SCRATCHDIR",scratchDir);
			Contexts.putInValue(context,"out/value/AVUS/LOCAL/LOCALPIXFILE",localPixfile); 
			Contexts.putInValue(context,"out/value/AVUS/LOCAL/LOCALGRIDFILE",localGridfile); 
		} catch (ContextException e1) {
			e1.printStackTrace();
		}

		try {
		
		// The flag is read from the first marked value, which must be a String. It stays false
		// when the value is not marked.
		if(Contexts.hasMarkedValue(context,avusArchieveRestartReplaceDT))
		{
			String replaceArchieveRestartStr = (String) context.getMarkedValues(avusArchieveRestartReplaceDT).get(0);
			replaceArchieveRestart = new Boolean(replaceArchieveRestartStr.trim()).booleanValue();
		}
		
		
		boolean isrestart = false;
	    //
	    // write Job File
	    //
		
		if(!Contexts.hasMarkedValue(context,avusJobDT)) 
		{
			logger.info("No Avus Job file found in context at path in/value/AVUS/JOBFILE");
			return context;
		}
		
		// Only the first marked value is used. makeInputLocal writes nothing unless the value is a
		// ContextNode holding a URL, a URL, or a String.
		makeInputLocal(Contexts.getMarkedValues(context,avusJobDT)[0],localJobfile);
		
	    // AvusJob is built from the downloaded job file. It is then given the base names, and the
	    // scratch directory as the location of job, grid, BC and result; isRestart is read from it
	    // after these settings.
	    avj = new AvusJob(localJobfile);
		avj.setGridName(gridName);
		avj.setBCName(bcName);
		avj.setResultName(resultName);
		avj.setScratch(scratchDir.getAbsolutePath());
		avj.setAvusLoc(getProperty("provider.avus.binaryLocation").trim());
		avj.setJobLoc(scratchDir.getAbsolutePath());
		avj.setGridLoc(scratchDir.getAbsolutePath());
		avj.setBCLoc(scratchDir.getAbsolutePath());
		avj.setResultLoc(scratchDir.getAbsolutePath());
		isrestart = avj.isRestart();
		

		// Optional. When it is staged, the post-processing step at the end becomes possible.
		if(Contexts.hasMarkedValue(context,avusLpusPostProcess))
		{
			makeInputLocal(Contexts.getMarkedValues(context,avusLpusPostProcess)[0],localLpusPPfile);
		}
		
			// The BC file is also mandatory, but the job file has already been downloaded when
			// this check returns early.
			if(!Contexts.hasMarkedValue(context,avusBCDT)) 
			{
				logger.info("No Avus bc file found in context at path in/value/AVUS/INPUTFILE");
				return context;
			}
		
			
			makeInputLocal(Contexts.getMarkedValues(context,avusBCDT)[0],localBCfile);
			logger.info("localBCfileName = " + localBCfile);
			avj.setfqBCFileName(localBCfile.getAbsolutePath());
			
			// place local input
			if (Contexts.hasMarkedValue(context, avusGridDT)) {
				makeInputLocal(Contexts.getMarkedValues(context, avusGridDT)[0],
						localGridfile);
				avj.setfqGridFileName(localGridfile.getAbsolutePath());
			}
			else {// skip if no Grid file found
				logger.info("***** Warning No Avus Grid file found in context at path in/value/AVUS/GRIDFILE");
			}
			
			// A restart run takes its old restart from the context when one is marked; otherwise
			// it copies the archived file in. copyFile takes the destination first, so here the
			// archive is the source. A failed copy is only logged and the run goes on.
			if (isrestart) {
				if (Contexts.hasMarkedValue(context, avusOldRestartDT)) {
					makeInputLocal(Contexts.getMarkedValues(context,avusOldRestartDT)[0], localRestartfile);
				}
				else { // retrieve it from archieve
					File archieveRestarfile = new File(restartArchDir,getProperty("provider.avus.archieve.restartfilename").trim());
					int status = copyFile(localRestartfile,archieveRestarfile,scratchDir);
					if(status != 0)
					{
						logger.info(">>>>>>>> Warning - Copying  of Archieved Restart File Failed.");
					}
		
				}
			}
				
			// Set for every run, not only restarts. The same local path is copied to the archive
			// after the run.
			avj.setfqOldRestartFileName(localRestartfile.getAbsolutePath());
		
			if (Contexts.hasMarkedValue(context, avusTapDT)) {// optional
				makeInputLocal(Contexts.getMarkedValues(context,avusTapDT)[0],localTapfile);
				avj.setfqTapLocationFileName(localTapfile.getAbsolutePath());
			}
			else {
				logger.info("No Avus Tap file found in context at path in/value/AVUS/TAPFILE");
			}
			
			if (Contexts.hasMarkedValue(context, avusTripDT)) {// optional
				makeInputLocal(Contexts.getMarkedValues(context,avusTripDT)[0],localTripfile);
				avj.setfqBLTripFileName(localTripfile.getAbsolutePath());
			}
			else {
				logger.info("No Avus Trip file found in context at path in/value/AVUS/TRIPFILE");
			}
			
			// The node displacement file is downloaded into scratch but not passed to AvusJob.
			if(Contexts.hasMarkedValue(context,avusNodeDisplacements))
			{
				makeInputLocal(Contexts.getMarkedValues(context, avusNodeDisplacements)[0],localNodeDisplacementfile);
			}
			else {
				logger.info("No Avus Node Displacement file found in context at path in/value/AVUS/NODEDISPLACEMENT");
			}
			
			// Written only after all set calls, so the rewritten job file carries the staged
			// paths; writing it earlier would leave them out.
			avj.writeToFile(localJobfile);
			
			System.out.println (">>>>>> Resting prior to execution");
			// A 7000 ms pause before launching, skipped in test mode.
			if(!testmode)
			{
					Thread.sleep(7000); 	
			}
			
			//
			// Run Avus Executable
			//
				
			String execMode = getProperty("provider.avus.executionmode", "interactive").trim();
			logger.info("Execute Mode = " + execMode);
			System.out.println(">>>>>>>>>>>>> Execute Mode = " + execMode);
			
			// Only "interactive" and "queue" start the solver. Any other mode, or test mode, runs
			// nothing and goes straight on to archiving and output parsing.
			if(execMode.equals("interactive"))
			{
				logger.info("Running Avus with mode = " + execMode);
				if(!testmode)
				{
					runAvusInteractive(scratchDir,localJobfile);
				}
			}
			
			if(execMode.equals("queue"))
			{
				logger.info("Running Avus with mode = " + execMode);
				if(!testmode)
				{
					// clocktime is the elapsed seconds reported by the last queue watch and is
					// only printed.
					long clocktime = runAvusbyQueue(scratchDir,localJobfile);
					System.out.println(">>>>> Final clocktime = " + clocktime);
				}
			}
			
			System.out.println("replaceArchieveRestart =" +replaceArchieveRestart);
			
			// This should be true if we archieveed a new restart or overwrote current archieved restart 
			if(!isrestart || replaceArchieveRestart)
			{
				File archieveRestarfile = new File(restartArchDir,getProperty("provider.avus.archieve.restartfilename").trim());
				int status = copyFile(archieveRestarfile,localRestartfile,scratchDir);
				if(status != 0)
				{
					logger.info(">>>>>>>> Warning - Archieveing of Restart File Failed. Job may not have completed properly");
				}
			}
				
			
			// Results are parsed only when the expected output file is in scratch. Otherwise no
			// output object is added by this step.
			if(localOutputfile.exists())
			{
	        	context = updateOutputObject1(localOutputfile,context,testmode);
			}
			else {
				logger.info("********* Failed to Find AvusOutputFile Named "+localOutputfile+" **************************");
			}
			
			// In test mode the file named by provider.avus.testOutputFileName is parsed with
			// random values. The context's old restart is then downloaded so the post-processing
			// check below can find a restart file.
			if(testmode)
			{
				File testoutputfile = new File(getProperty("provider.avus.testOutputFileName").trim());
	        	context = updateOutputObject1(testoutputfile,context,testmode);
	        	
	        	// simulate generation of Restart
	        	if (Contexts.hasMarkedValue(context, avusOldRestartDT)) {
	        		makeInputLocal(Contexts.getMarkedValues(context,avusOldRestartDT)[0],localRestartfile);
				}
			}
			
			// Post-processing needs both a restart file and the deck in scratch, and a restart
			// downloaded as input also counts.
			if(localRestartfile.exists() && localLpusPPfile.exists() )
			{
				context = updateOutputObject2(context,avj,localGridfile,localRestartfile,localLpusPPfile,lpusPPoutputfile,scratchDir,testmode);
			}
		} catch (Exception ioe) {
			logger.info("********* Avus Job may have not completed properley *************************");
			ioe.printStackTrace();
			logger.info("Context not returned " + context);
			logger.info("********************* Leaving AVUS RMI Server ***************************");
			throw new RemoteException("Avus job failed in " + scratchDir, ioe);
		} 
		logger.info("Context being returned " + context);
		logger.info("********************* Leaving AVUS RMI Server ***************************");
		return context;
	}
	
	/**
	 * Points the post-processing deck at the scratch grid, restart and output files, runs the
	 * span-load program on it, then parses that program's output file into an AvusOutput marked
	 * with avusOutputObjectDT. An AvusOutput already marked in the context is refilled and put
	 * back at its own path; otherwise a new one goes to in/value/AVUS/RESPONSE/OUTPUT. A failure
	 * to run the script surfaces as IOException.
	 */
	private sorcer.service.Context updateOutputObject2(sorcer.service.Context context, AvusJob avj, File localGridfile,File localRestartfile,File localLpusPPfile,File lpusPPoutputfile,File scratchDir, boolean testmode) throws IOException,
			ContextException {
		
		logger.info(">>>>>>>>>>>>>>>>>> updateOutputObject2 - localLpusPPfile name = " + localLpusPPfile.getAbsolutePath());
		logger.info(">>>>>>>>>>>>>>>>>>  updating localLpusPPfile GRID entry to " + localGridfile.getAbsolutePath());
		logger.info(">>>>>>>>>>>>>>>>>>  updating localLpusPPfile RESTART entry to " + localRestartfile.getAbsolutePath());
		logger.info(">>>>>>>>>>>>>>>>>>  updating localLpusPPfile OUTFILE entry to " + lpusPPoutputfile.getAbsolutePath());
		
		localLpusPPfile = updateLpusPPfile(localLpusPPfile,avj,localGridfile,localRestartfile,lpusPPoutputfile);
		
		String[] rVLpath = null;
		AvusOutput avusOut = null;
		
		// avusOutput and avusOutputObjectDT hold the same marker, so this test and the path lookup
		// agree.
		if (Contexts.hasMarkedValue(context, avusOutput))
		{
			rVLpath = Contexts.getMarkedPaths(context, avusOutputObjectDT);
		}
		
		logger.info(">>>>>>>>>>>>>>>>>>  running SpanLoadCompute ");
		
		runSpanLoadCompute(localLpusPPfile,scratchDir);
		
		logger.info(">>>>>>>>>>>>>>>>>>   SpanLoadCompute Completed");
		
		
		if(Contexts.hasMarkedValue(context,avusOutputObjectDT))
		{
			logger.info(">>>>>>>>>>>>>>>>>>   Found AvusOutput in Context - updating object");
			avusOut = (AvusOutput) Contexts.getMarkedValues(context, avusOutputObjectDT)[0];
			avusOut.populateFields(lpusPPoutputfile);
		}
		else {
			logger.info(">>>>>>>>>>>>>>>>>>   AvusOutput not in Context - creating object");
			avusOut = new AvusOutput(lpusPPoutputfile);
			rVLpath = new String[] { "in/value/AVUS/RESPONSE/OUTPUT" };
			
		}
		
		// Only the first marked path is used. The value is marked with avusOutputObjectDT so later
		// lookups find it.
		context.putValue(rVLpath[0], avusOut, avusOutputObjectDT);
		
		return context;
	}

	/**
	 * Writes a two-line script: a "#" line, then the program path followed by the deck path. It
	 * runs the script through bash by default, from the scratch path. Only an exception from
	 * runShellScript makes this fail, and it is reported as IOException.
	 */
	private void runSpanLoadCompute(File localLpusPPfile,File scratchDir) throws IOException {
		String execName = getProperty("provider.avus.spanLoadCompute", "SpanLoadCompute.exe").trim();
		String binDir = getProperty("provider.avus.spanLoadComputeBinDir", ".").trim();
		
		String scriptName = getProperty("provider.avus.spanLoadComputeScriptName", "SpanLoadComputeScript").trim();
		String scriptLogName = getProperty("provider.avus.spanLoadCoputeLogFileName", "SpanLoadCompute.log").trim();

		Vector shCmd = new  Vector();
		shCmd.addElement(getProperty("provider.avus.spanLoadComputeShellCommand","bash").trim());
		
		Vector scriptInputRecords = new Vector();

		scriptInputRecords.addElement("#");
		// With the defaults the command is ./SpanLoadCompute.exe followed by the deck's path.
		scriptInputRecords.addElement(binDir + "/" + execName + " " + localLpusPPfile);
		
		try {
		GenericUtil.runShellScript(scriptName,
				scriptLogName, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
			logger.info("Script Complete");
		} catch (Exception  ioe) {
			throw new IOException("SpanLoadCompute did not run", ioe);
		}
	}

	/**
	 * Reads the whole deck into memory, trims every line, and replaces any line starting with
	 * GRID, RESTART or OUTFILE by that keyword, a comma and an absolute path. It then overwrites
	 * the same file with the result. Matching is case-sensitive and applies to every matching
	 * line, so "GRID, old.grid" becomes "GRID, " plus the scratch grid path. The same File object
	 * is returned.
	 */
	private File updateLpusPPfile(File localLpusPPfile, AvusJob avj,	File localGridfile, File localRestartfile,	File lpusPPoutputfile) throws IOException {
		InputStream iStream = new FileInputStream(localLpusPPfile);
		LineNumberReader reader = new LineNumberReader(new BufferedReader(
				new InputStreamReader(iStream)));
		Vector<String> recs = new Vector<String>();

		String record;
		
		// Each line is trimmed before the keyword test, so the rewritten file loses leading blanks
		// on all lines.
		while ((record = reader.readLine()) != null) {
			record = record.trim();
		
			if(record.startsWith("GRID"))
			{
				record = "GRID, " + localGridfile.getAbsolutePath();
			}
			
			if(record.startsWith("RESTART"))
			{
				record = "RESTART, " + localRestartfile.getAbsolutePath();
			}
			
			if(record.startsWith("OUTFILE"))
			{
				record = "OUTFILE, " + lpusPPoutputfile.getAbsolutePath();
			}
			recs.add(record);
		}
		reader.close();
	
		GenericUtil.setFileContents(localLpusPPfile,recs);
			
		return localLpusPPfile;
	}


	private Object[] makeInputLocal(Object[] markedValues, File scratchDir,
			File localJobfile) {
		return null;
	}

	/**
	 * Accepts every task.
	 */
	public boolean isValidTask() throws RemoteException, ExertionException {
		return true;
	}

	/**
	 * Copies sourceFile to destinationFile with a single cp line run through the shell named by
	 * provider.avus.qsubShellCommand (tcsh by default). Returns -1 when the script cannot be run,
	 * otherwise the exit value of the returned Process. Callers treat any non-zero value as
	 * failure.
	 */
	public int copyFile(File destinationFile, File sourceFile,File scratchDir) {

		Process  cpStatus = null;

		System.out.println(" >>>>>>>> Archieving Avus Restart File - Copying " + sourceFile.getAbsolutePath() + " to " + destinationFile.getAbsolutePath());;
		
		String scriptName = getProperty("provider.avus.archieveRestartscriptName", "rstfilecopy.script").trim();
		String scriptLogName = getProperty("provider.avus.archResCpLogFileName", "rstfilecopy.log").trim();

		Vector shCmd = new  Vector();
		shCmd.addElement(getProperty("provider.avus.qsubShellCommand","tcsh").trim());
		
		Vector scriptInputRecords = new Vector();

		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("cp " + sourceFile.getAbsolutePath() + " " + destinationFile.getAbsolutePath());

		try {
			cpStatus = GenericUtil.runShellScript(scriptName,
		        	scriptLogName, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
			logger.info("Script Complete");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}	
		return cpStatus.exitValue();
	}


	/**
	 * Submits the job file with srun, finds its job ID in the output of the squeue call in the
	 * same script, and waits on it with watchQueuedJob. A run shorter than minfailedtime seconds
	 * counts as premature and is resubmitted, up to maxattempts submissions. With the default
	 * 60-second poll, a job gone at the first poll returns 60, which is below 100, so it is
	 * resubmitted; one seen at the second poll returns 120 and ends the loop. Returns the last
	 * elapsed time, or 0 if no job ID was found.
	 */
	public long runAvusbyQueue(File scratchDir,File localJobfile) {
		int minfailedtime = 100;
		int maxattempts = 3;
		int attempts = 1;
		long clocktime = 0;

		while(attempts <= maxattempts && clocktime < minfailedtime)
		{
			System.out.println(" >>>>>>>> Running Avus by Queue in Directory " + scratchDir);
			logger.info("Running Avus Script");
			// Hex of the current milliseconds gives each attempt its own job name, which is what
			// the log search keys on.
			String jobName = "sAvus" + Long.toHexString((new Date()).getTime());
			String scriptName = getProperty("provider.avus.qsubScriptName", "Avusqsub").trim();
			String scriptLogName = getProperty("provider.avus.qsubLogFileName", "Avusqsub.log").trim();
	
			Vector shCmd = new  Vector();
			shCmd.addElement(getProperty("provider.avus.qsubShellCommand","tcsh").trim());
			
			Vector scriptInputRecords = new Vector();
	
			scriptInputRecords.addElement("#");
			
			String cmd = "srun";
			logger.info("avus Exe command = " + cmd);
			scriptInputRecords.addElement("#");
			scriptInputRecords.addElement("cd " + scratchDir);
			scriptInputRecords.addElement("chmod 755 " + localJobfile);
			scriptInputRecords.addElement(cmd + " -J " + jobName + " -b "+ localJobfile);
            // squeue prints name then ID, so the ID can be matched by job name in the log.
            scriptInputRecords.addElement("squeue -o\"%20j %7i\"");
	
			try {
			GenericUtil.runShellScript(scriptName,
			        	scriptLogName, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
			logger.info("Script Complete");
			
			File scriptLogFile = new File(scratchDir,scriptLogName);
	
			Vector logFileContents = GenericUtil.getFileContents(scriptLogFile);
			
			
			String jobID = null;
			
			for(int i = 0; i < logFileContents.size();i++)
			{
				String rec1 = (String) logFileContents.elementAt(i);
				System.out.println("Queue record =  " + rec1);
				logger.info("Queue record =  " + rec1);
				
				// Each log line is split at its first space. A line whose first field equals the
				// job name, ignoring case, gives the rest of the line as the job ID, and a later
				// match overrides an earlier one.
				String[] jobsubrec = rec1.split(" ",2);
				if(jobsubrec[0].equalsIgnoreCase(jobName))
				{
					jobID = jobsubrec[1];
				}
			}
				
			if(jobID != null)
			{
				logger.info("Avus Job Id =  " + jobID);
				System.out.println("Avus Job Id =  " + jobID);
				clocktime = watchQueuedJob(scratchDir,shCmd,jobID);
				// With maxattempts 3, after the third watch attempts becomes 4. It is stepped back
				// to 3 for the message, and the loop breaks whatever clocktime is.
				attempts++;
				if(clocktime < minfailedtime && attempts <= maxattempts)
				{
					System.out.println("Avus Job ended prematurely submitting attempt # " + attempts);
				}
				System.out.println(">>>>> Job Run Attempt # " + attempts + "completed");
				if(attempts > maxattempts)
				{
					attempts--;
					System.out.println("Avus Job ended prematurely " + attempts + " attempts made to submit job and failed");
					break;
				}
				System.out.println("Avus Job ended prematurely " + attempts + " attempts made to submit job and failed");
			}
			else {
				// No matching line means the submission could not be confirmed, and there is no
				// retry.
				System.out.println("No Job found in queue with name = " + jobName);
				break;
			}
						
			} catch (Exception  ioe) {
				ioe.printStackTrace();
				break;
			}
		}
		return clocktime;
	}

	/**
	 * Polls the queue for jobID until the job leaves the queue, the status script fails, or
	 * maxWaitTime seconds pass. Returns the elapsed seconds, counted by adding the sleep interval
	 * rather than reading a clock. With the defaults 60, 60 and 600, each pass sleeps 60 and
	 * polls; after ten passes the total reaches 600, which forces one last poll and ends the loop,
	 * returning 600.
	 */
	public long watchQueuedJob(File scratchDir, Vector shCmd,String jobID) throws InterruptedException, IOException {
	
		String qstatScriptName = getProperty("provider.avus.qstatScriptName", "Avusqstat").trim();
		String qstatLogName = getProperty("provider.avus.qstatbLogFileName", "Avusqstat.log").trim();
	
		Vector qstatInputRecords = new Vector();
		qstatInputRecords.addElement("#");
		
		String cmd1 = getProperty("provider.avus.qstatcommand", "squeue").trim();
	
		qstatInputRecords.addElement("#");
		qstatInputRecords.addElement("cd " + scratchDir);
		// The status script is built once and rerun on every poll, and its log is reread each
		// time.
		qstatInputRecords.addElement(cmd1 + " -j " + jobID + " -o \"%20j %7i %9P %8u %2t %9M %6D %N\"");
	
		
		Long maxWaitTime = new Long(getProperty("provider.avus.maxWaitTimeinSeconds", "600").trim());
		Long qstatIntervalTime = new Long(getProperty("provider.avus.qstatIntervalinSeconds", "60").trim());
		Long sleepTimeInterval = new Long(getProperty("provider.avus.sleepTimeIntervalinSeconds", "60").trim());
		
	
		
		long totalElapsedTime = 0;
		long timeSinceqstat = 0;
		Process qstatStatus = null;
		boolean jobDone = false;
		
		boolean callqstat = true;
		
		while(!jobDone)
		{
			// Sleeps before the first poll, so the result is never below one sleep interval (60 by
			// default).
			Thread.sleep(sleepTimeInterval*1000);
			totalElapsedTime += sleepTimeInterval;
			System.out.println("***************** Total Clock Time Elapsed During Run for Job Id = " + jobID +" Time = " + totalElapsedTime +" Seconds ***************");
			// Reaching the limit sets callqstat so that this last pass still polls before the loop
			// ends.
			if(totalElapsedTime >= maxWaitTime)
			{
				jobDone = true;
				callqstat = true;
			}
			
			timeSinceqstat += sleepTimeInterval;
		
			// callqstat starts true, so the first pass always polls. After that, polls happen once
			// timeSinceqstat reaches the interval.
			if(callqstat || timeSinceqstat >= qstatIntervalTime)
			{
				timeSinceqstat = 0;
				callqstat = false;
				System.out.println("***************** qstat for job Id = " + jobID +"***************");
			
				qstatStatus = GenericUtil.runShellScript(qstatScriptName,
		        	qstatLogName, qstatInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
				
				System.out.println("qstatStatus = " + qstatStatus);
	
				// A non-zero exit from the status script is read as the job having ended or being
				// impossible to query, and the method returns at once.
				if(qstatStatus.exitValue() != 0) // The job has terminated or we cannot check it exit now
				{
					jobDone = true;
					return totalElapsedTime;
				}
				
				File qstatLogFile = new File(scratchDir,qstatLogName);
				Vector qstatlogFileContents = GenericUtil.getFileContents(qstatLogFile);
			
				// A log of a single line is taken as only the header, meaning the job is no longer
				// listed.
				if(qstatlogFileContents.size() == 1)
				{
					jobDone = true;
				}
			
				for(int i = 0; i < qstatlogFileContents.size();i++)
				{
					System.out.println(qstatlogFileContents.elementAt(i));
				}
			}
			System.out.println("Job Done = " + jobDone);
		}
		
		return totalElapsedTime;
	}

	/**
	 * Runs the job file through the shell command from provider.avus.interactiveShellCommand. In
	 * the same script it then copies Trefftz.data from a fixed directory into scratch under the
	 * name in provider.avus.trefftzOutputFileName. Failures are only printed, so executeAvus
	 * carries on to archiving and output parsing.
	 */
	public void runAvusInteractive(File scratchDir,File localJobfile) {
		logger.info("Running Avus Script");
		
		String scriptName = getProperty("provider.avus.interactiveScriptName", "AvusInteractive").trim();
		String scriptLogName = getProperty("provider.avus.InteractiveLogFileName", "AvusInteractive.log").trim();

		Vector shCmd = new  Vector();
		shCmd.addElement(getProperty("provider.avus.interactiveShellCommand","tcsh").trim());
		
		Vector scriptInputRecords = new Vector();

		scriptInputRecords.addElement("#");
		
		// The same property supplies both the shell that runs the script and the command placed
		// before the job file.
		String cmd = getProperty("provider.avus.interactiveShellCommand","tcsh").trim();
		logger.info("avus Exe command = " + cmd);
		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("cd " + scratchDir);
		scriptInputRecords.addElement(cmd + " " + localJobfile);

		// copy the Trefftz.data file from a fixed directory into the scratch directory

		try {
          File trefftzOutputFile = new File (scratchDir,
              getProperty("provider.avus.trefftzOutputFileName"));
          File trefftzOutputFileT = new File ("/home/user1/avus/tmp/case1", "Trefftz.data");

          // Appended after the solver line, so the copy runs once that line returns.
          scriptInputRecords.addElement("cp " + trefftzOutputFileT + " " + trefftzOutputFile);
          Process interactiveStatus = GenericUtil.runShellScript(scriptName,
            scriptLogName, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
          logger.info("Script Complete with Status = " + interactiveStatus.exitValue());
          } catch (Exception ioe) {
            ioe.printStackTrace();
          }
	}

	/**
	 * Builds or refills an AvusOutput from the given file and stores it marked with
	 * avusOutputObjectDT. A marked AvusOutput is refilled and put back at its own path; otherwise
	 * a new one goes to in/value/AVUS/RESPONSE/OUTPUT. In test mode the parsed numbers are
	 * replaced by random values in [0, 1), then the call sleeps for provider.testsleep
	 * milliseconds (0 by default).
	 */
	public sorcer.service.Context updateOutputObject1(File OutputFile, sorcer.service.Context context, boolean testmode) throws IOException, ContextException, NoSuchMethodException, ContextNodeException, ClassNotFoundException, EvaluationException, InterruptedException
	{
        AvusOutput avusOut = null;
        
        String[] rVLpath = null;
        System.out.println(">>>>>>>>>>>>>>>>>> avusoutput format " + avusOutput);
        if (Contexts.hasMarkedValue(context, avusOutput))
        {
            rVLpath = Contexts.getMarkedPaths(context, avusOutputObjectDT);
            avusOut = (AvusOutput) Contexts.getMarkedValue(context, avusOutput);
            avusOut.populateFields(OutputFile);
        } else 
        {
            avusOut = new AvusOutput(OutputFile);
            rVLpath = new String[] { "in/value/AVUS/RESPONSE/OUTPUT" };
        }
        
        if(testmode) {	
        	double ltot = 0;
        	Random rng = new Random();
        	double rnd = rng.nextDouble();
        	avusOut.setWindaxisCd(rnd);
        	avusOut.setWindaxisCl(rng.nextDouble());
        	Double[] lpus = avusOut.getWindAxisLpusA();
            // Each Lpus entry gets a fresh random value. ltot is their sum and is only printed.
            for(int i = 0;i < lpus.length;i++)
            {
            	rnd = rng.nextDouble();
            	avusOut.setWindAxisLpus(i,new Double(rnd));
            	ltot += avusOut.getWindAxisLpus(new Integer(i));
            	System.out.println("Lpus = " + i +" = " + avusOut.getWindAxisLpus(new Integer(i)));
            }
            System.out.println("Ltot = " +ltot);
        	long testsleep = new Long(getProperty("provider.testsleep", "0")).longValue();
        	Thread.sleep(testsleep);
        }
        context.putValue(rVLpath[0], avusOut, avusOutputObjectDT);
        return context;
	}


    /**
     * Local driver. It reads requestor.properties from the working directory and turns each
     * configured input file into a URL-backed ContextNode placed at an in/value/AVUS path. It then
     * calls executeAvus, links the returned grid and pix files to names from the same properties,
     * and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
 
    AvusProviderImpl ap = new AvusProviderImpl();
    ServiceContext context = null;
    ContextNode fCN1 = null;
    ContextNode fCN2 = null;
    ContextNode fCN3 = null;
    ContextNode fCN4 = null;
    ContextNode fCN5 = null;
    ContextNode fCN6 = null;
    ContextNode fCN7 = null;
        
       //pick up all the context information
       Properties properties = new Properties();
       // FileInputStream throws when the file is missing, so a missing requestor.properties ends
       // main here.
       InputStream is = new FileInputStream (new File("requestor.properties"));
       if (is != null) 
       	properties.load(is);

       
       // Create context from input files

       String basedataURL = properties.getProperty("requestor.dataURL");

       String avusPath = properties.getProperty("requestor.avus.datapath");

       // Base and path are joined with no separator, so requestor.avus.datapath must supply any
       // separator it needs.
       String dataURL = basedataURL + avusPath;
       System.out.println("dataURL = " + dataURL);

	// Each input is optional, and a node is built only when its property is set. createURLNode
	// puts a "/" between the data URL and the file path.
	String bcInputFileName = properties.getProperty("requestor.bcinfile");
	if (bcInputFileName != null) 
	{
		File bcInputFile = new File (bcInputFileName);
		fCN1= createURLNode("AvusBCData", bcInputFile, dataURL);
	}
    
       
	String jobInputFileName = properties.getProperty("requestor.jobinfile");
	if (jobInputFileName != null) 
	{
		File jobInputFile = new File (jobInputFileName);
		fCN2= createURLNode("AvusJobData", jobInputFile, dataURL);
	}
 
     
	String gridInputFileName = properties.getProperty("requestor.gridinfile");
	if (gridInputFileName != null) 
	{
		File gridInputFile = new File (gridInputFileName);
		fCN3= createURLNode("AvusGridData", gridInputFile, dataURL);
	}
	
	String oldrestartInputFileName = properties.getProperty("requestor.oldrestartinfile");
	if (oldrestartInputFileName != null) 
	{
		File oldrestartInputFile = new File (oldrestartInputFileName);
		fCN4= createURLNode("AvusOldRestartData", oldrestartInputFile, dataURL);
	}
	

	String tapInputFileName = properties.getProperty("requestor.tapinfile");
	if (tapInputFileName != null) 
	{
		File tapInputFile = new File (tapInputFileName);
		fCN5= createURLNode("AvusTapData", tapInputFile, dataURL);
	}
	
	
	String tripInputFileName = properties.getProperty("requestor.tripinfile");
	if (tripInputFileName != null) 
	{
		File tripInputFile = new File (tripInputFileName);
		fCN6= createURLNode("AvusTripData", tripInputFile, dataURL);
	}
	
	String nodeDisplacementFileName = properties.getProperty("requestor.nodedisplacementfile");
	if (nodeDisplacementFileName != null) 
	{
		File nodeDisplacementFile = new File (nodeDisplacementFileName);
		fCN7= createURLNode("nodeDisplacementData", nodeDisplacementFile, dataURL);
	}
	
	
	
	String replacearchieverestart = properties.getProperty("requestor.replacearchieverestart");
 // start creating context

    context = new ServiceContext("AvusContext","AvusContext");
   
    if(fCN1 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/BCFILE",fCN1);
    }

    if(fCN2 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/JOBFILE",fCN2);
    }
    
    if(fCN3 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/GRIDFILE",fCN3);
    }
                
    if(fCN4 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/OLDRESTARTFILE",fCN4);
    }
               
    if(fCN5 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/TAPFILE",fCN5);
    }

    if(fCN6 != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/TRIPFILE",fCN6);
    }
	
	if(fCN7 != null)
	{
		Contexts.putInValue(context,"in/value/AVUS/NODEDISPLACEMENT",fCN7);
	}
	
    if(replacearchieverestart != null)
    {
    	Contexts.putInValue(context,"in/value/AVUS/ARCHIEVE_RESTART_REPLACE",replacearchieverestart);
    }

    System.out.println("Context input to Avus = " + context);

    // A second instance runs the job; ap is used only for the link step.
    AvusProviderImpl avusService = new AvusProviderImpl();

    sorcer.service.Context outContext = avusService.executeAvus(context);
    
    // executeAvus records these entries before any input check, so they are present even when no
    // job ran.
    File scratchDir = (File) outContext.getValue("out/value/AVUS/LOCAL/SCRATCHDIR");
    File pixFile = (File) outContext.getValue("out/value/AVUS/LOCAL/LOCALPIXFILE");
    File gridFile = (File) outContext.getValue("out/value/AVUS/LOCAL/LOCALGRIDFILE");
    
    System.out.println("pixFile = " +pixFile);
    System.out.println("gridFile = " +gridFile);
    System.out.println("scratchDir = " +scratchDir);
    
    String gridLinkFileName = properties.getProperty("requestor.gridlinkfilename");
    String pixLinkFileName = properties.getProperty("requestor.pixlinkfilename");

    ap.createLink(gridFile,gridLinkFileName,scratchDir);
    ap.createLink(pixFile,pixLinkFileName,scratchDir);
    
    System.out.println(">>>>>> Returned from executeAvus call");

    System.out.println("Avus output context = " + outContext);
	
    // Exits with status 0 whatever the link results were.
    Runtime rt  = Runtime.getRuntime();
    rt.exit(0);
   }

     
   
	/**
	 * Builds base + "/" + the file's path string, so a relative name "case.job" under base B gives
	 * B/case.job. A malformed result becomes an IllegalArgumentException carrying the cause.
	 */
	public static ContextNode createURLNode(String nodeName, File fileName, String base) {
		URL dataURL = null;

		try {
			dataURL = new URL(base + "/" + fileName);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Cannot create URLNode with filename = " + fileName + " base = " + base, e);
		}
		return new ContextNode(nodeName, dataURL);
	}

	/**
	 * Runs "ln -svf source link" as a script. It reads the same property keys as copyFile for the
	 * script and log names, so when those keys are set both methods write the same script and log
	 * files. Returns -1 if the script cannot run, otherwise its exit value.
	 */
	public int createLink(File sourceFile, String linkFile, File scratchDir) {

		Process  cpStatus = null;

		System.out.println(" >>>>>>>> Linking File -  " + sourceFile.getAbsolutePath() + " to " + linkFile);
		
		String scriptName = getProperty("provider.avus.archieveRestartscriptName", "linkFile.script").trim();
		String scriptLogName = getProperty("provider.avus.archResCpLogFileName", "linkFile.log").trim();

		Vector shCmd = new  Vector();
		shCmd.addElement(getProperty("provider.avus.qsubShellCommand","tcsh").trim());
		
		Vector scriptInputRecords = new Vector();

		scriptInputRecords.addElement("#");
		scriptInputRecords.addElement("ln -svf " + sourceFile.getAbsolutePath() + " " + linkFile);

		try {
			cpStatus = GenericUtil.runShellScript(scriptName,
		        	scriptLogName, scriptInputRecords, scratchDir.getAbsolutePath() + "/", shCmd);
			logger.info("Script Complete");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}	
		return cpStatus.exitValue();
		
   }
	
	
	/**
	 * Collects every value of the named class from the context, which is treated as a Hashtable.
	 * ContextNode values are replaced by their data, arrays are searched one level deep, and
	 * exertion values have their tasks' contexts searched recursively. Class.forName throws if the
	 * name is unknown.
	 */
	private Object[] getObjectsofTypeFromContext(sorcer.service.Context context,
			String className) throws ClassNotFoundException,
			MalformedURLException, ContextException {

		Vector vec = new Vector();
		Class inclass = Class.forName(className);
		System.out.println("Input Class Name = " + inclass.getName());
		// Values and keys are enumerated in step, but only the values are examined.
		Enumeration cEle = ((Hashtable) context).elements();
		Enumeration cKeys = ((Hashtable) context).keys();

		while (cEle.hasMoreElements()) {
			Object cObj = cEle.nextElement();
			cKeys.nextElement();
			if (cObj instanceof ContextNode) {
				cObj = ((ContextNode) cObj).getData();
			}
			if (inclass.isInstance(cObj)) {
				vec.addElement(cObj);
			} else if (cObj.getClass().isArray()) {
				for (int k = 0; k < Array.getLength(cObj); k++) {
					Object cObjk = Array.get(cObj, k);
					if (inclass.isInstance(cObjk)) {
						vec.addElement(cObjk);
					}
				}
			}

			if (cObj instanceof Exertion) {
				NetJob job = (NetJob) cObj;
				List vEx = job.getExertions();
				for (int i = 0; i < vEx.size(); i++) {
					if (vEx.get(i) instanceof NetTask) {
						NetTask sT = (NetTask) vEx.get(i);
						sorcer.service.Context pCtxt = sT.getContext();
						Object[] jobjs = getObjectsofTypeFromContext(pCtxt,
								className);
						for (int j = 0; j < jobjs.length; j++) {
							vec.add(jobjs[j]);
						}
					}
				}
			}
		}
		vec.trimToSize();
		// Array.newInstance gives an array of the requested class rather than Object[], for
		// example File[] for "java.io.File", so callers can cast the result to that array type.
		Object[] retA = (Object[]) Array.newInstance(inclass, vec.size());
		vec.copyInto(retA);
		System.out.println("Returning from getObjects  with Array type = "
				+ retA.getClass().getName() + " Length of Array = "
				+ retA.length);
		return retA;

	}

	/**
	 * Downloads inputObject into localFile. A ContextNode with URL data uses the node's own
	 * download, and a URL or a URL string uses download below. Any other value, or a node whose
	 * data is not a URL, writes nothing and raises nothing. A string that is not a valid URL
	 * throws MalformedURLException.
	 */
	private void makeInputLocal(Object inputObject, File localFile)throws IOException, ContextNodeException {
		if (inputObject instanceof ContextNode) {
			Object cnData = ((ContextNode) inputObject).getData();
			if(cnData instanceof URL)
			{
				logger.info("cnData instanceof URL = " + cnData);		    	
				((ContextNode) inputObject).download(localFile);
			} 
		}
		if (inputObject instanceof URL) {
	    	download(localFile, (URL)inputObject);			
		}
		
		if (inputObject instanceof String) {
			URL furl =  new URL((String)inputObject);
	    	download(localFile, furl);			
		}
	}
	
	
	/**
	 * Opens the URL with input and output enabled and caching off, and returns the connection's
	 * input stream; the caller must close it.
	 */
	public InputStream openStream(URL myURL) throws IOException,MalformedURLException, ContextNodeException {
		URLConnection myConnect = myURL.openConnection();
		myConnect.setDoInput(true);
		myConnect.setDoOutput(true);
		myConnect.setUseCaches(false);
		return myConnect.getInputStream();
	}

	/**
	 * Copies the URL's content into outFile in 4096-byte chunks, replacing any existing file.
	 * try-with-resources closes both streams even when a read or write fails.
	 */
	public void download(File outFile, URL myURL) throws IOException,
			ContextNodeException {
		try (InputStream inStream = openStream(myURL);
				FileOutputStream outStream = new FileOutputStream(outFile)) {

			int bytesRead;
			byte[] buffer = new byte[4096];

			while ((bytesRead = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		}
	}
	
}
