package engineering.provider.avus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import sorcer.core.context.node.ContextNode;
import sorcer.core.context.node.ContextNodeException;
import sorcer.util.GenericUtil;

/**
 * The AvusJob class provides resources and methods to set-up and access
 * the parameters of an Avus job file, used to run either an
 * "INITIAL RUN" or a "RESTART".
 * 
 * Job files are read into an internal representation that preserves the
 * ordering and text of the source records, so that the job file can be
 * written back out with changed values.
 */
public class AvusJob implements Serializable {

	public static final String BINSH = "/bin/sh";
	public static final String EXPORT = "export";
	public static final String BINCSH = "/bin/csh";
	public static final String SET = "set";
	public static final String SETENV = "setenv";
	public static final String SLURM = "#SLURM";
	public static final String minuso = "-o";
	public static final String minusn = "-n";
	public static final String minuse = "-e";
	public static final String LDLIBPATH = "LD_LIBRARY_PATH";
	public static final String GRIDNAME = "GRIDNAME";
	public static final String BCNAME = "BCNAME";
	public static final String TAPNAME = "TAPNAME";
	public static final String RESULTNAME = "RESULTNAME";
	public static final String RESTARTNAME = "RESTARTNAME";
	public static final String AVUSLOC = "AVUSLOC";
	public static final String SCRATCH = "SCRATCH";
	public static final String JOBLOC = "JOBLOC";
	public static final String GRIDLOC = "GRIDLOC";
	public static final String BCLOC = "BCLOC";
	public static final String RESTARTLOC = "RESTARTLOC";
	public static final String RESULTLOC = "RESULTLOC";
	public static final String TAPLOC = "TAPLOC";
	public static final String MACHINE_ARCH = "MACHINE_ARCH";
	public static final String PRECISION = "PRECISION";
	public static final String RUNSCRIPT = "RUNSCRIPT";
	public static final String RUN = "RUN";
	public static final String TITLE = "TITLE";
	public static final String INPUTFILECONTROLPARAMETERS = "INPUT FILE CONTROL PARAMETERS";
	public static final String STARTOPTION = "START OPTION (1=INITIAL RUN, 2=RESTART)";
	public static final String NOPROCESSORSAVUS = "NO. PROCESSORS FOR AVUS    GRID & INTERSECTION FILE FORMAT (0=UNFORM, 1=FORM)";
	public static final String NOPROCESSORSFORMETIS = "NO. PROCESSORS FOR METIS    READ FROM A TAP FILE? (0=NO,1-15=YES)";
	public static final String OUTPUTFILECONTROLPARAMETERS = "OUTPUT FILE CONTROL PARAMETERS";
	public static final String MAKEAPICTUREFILE = "MAKE A PICTURE FILE? (0=NO,1-9=YES)  FORMAT(0=UNFORM, 1=FORM)";
	public static final String CONVERGENCEFREQ = "CONVERGENCE FREQ.   RESTART FREQ.    TAP FREQ.     PIX FREQ.";
	public static final String ALGORITHMPARAMETERS = "ALGORITHM PARAMETERS";
	public static final String EQUATIONSET = "EQUATION SET (1=EULER, 2=LAMINAR NS, 3=SEMI-CPLD TURB NS,  4=FULLY-CPLD TURB NS)";
	public static final String TURBULENCEMODEL = "TURBULENCE MODEL (1=SA, 2=DES, 3=BSL, 4=SST, 5=KW)";
	public static final String SPATIALACCURACY = "SPATIAL ACCURACY (1 OR 2)   TEMPORAL ACCURACY (1 OR 2)";
	public static final String THETA = "THETA (between 0.5 AND 1.0)";
	public static final String ITERATIVEMATRIXSOLUTIONSCHEME = "ITERATIVE MATRIX SOLUTION SCHEME (1=JACOBI, 2=GAUSS-SEIDEL)";
	public static final String NOITERATIONSSWEEPS = "NO. ITERATIONS (SWEEPS) OF ABOVE MATRIX SOLUTION SCHEME";
	public static final String TEMPORALDAMPING = "TEMPORAL DAMPING COEFFICIENTS (ADVECTION & DIFFUSION)";
	public static final String CFLNOTIMESTEPS = "CFL       NO. TIME STEPS     NO. NEWTON SUB-ITERATIONS";
	public static final String TIMEACCURATE = "TIME ACCURATE?               REQUESTED TIME STEP";
	public static final String REFERENCECONDITIONS = "REFERENCE CONDITIONS & PHYSICAL CONSTANTS";
	public static final String UNITS = "UNITS (1=MKS, 2=CGS, 3=FOOT-SLUG-SEC, 4=INCH-SNAIL-SEC)";
	public static final String RCMACHNOANGLEOFATTACK = "MACH NO.   ANGLE OF ATTACK   ANGLE OF SIDESLIP";
	public static final String RCSTATICPRESSURE = "STATIC PRESSURE    STATIC TEMPERATURE";
	public static final String GAMMAGASCONSTANT = "GAMMA    GAS CONSTANT    PRANDTL NUMBER    GRAVITY";
	public static final String INITIALCONDITIONS = "INITIAL CONDITIONS";
	public static final String ICSTATICPRESSURE = "STATIC PRESSURE    STATIC TEMPERATURE";
	public static final String ICMACHNOANGLEOFATTACK = "MACH NO.   ANGLE OF ATTACK   ANGLE OF SIDESLIP";
	public static final String RCTURBULENTKINEMATICVIS = "TURBULENT KINEMATIC VISCOSITY RATIO";
	public static final String GEOMETRYPARAMETERS = "GEOMETRY PARAMETERS";
	public static final String COORDINATESYSTEM = "COORDINATE SYSTEM (1=FLO57, 2=PANAIR, 3=AXI-SYMMETRIC)";
	public static final String PROVIDEFORCESOVER = "PROVIDE FORCES OVER WHAT SIZE (IN DEGREES) AXI-SYMMETRIC SECTOR";
	public static final String REFERENCEAREA = "REFERENCE AREA";
	public static final String XYZCOORDINATESOFMOMENTREF = "X,Y,Z COORDINATES OF MOMENT REFERENCE POINT";
	public static final String REFERENCELENGTHSFORMOMENTS = "REFERENCE LENGTHS FOR MOMENTS ABOUT X-,Y- AND Z-AXIS";
	public static final String ENDOFINPUTINFORMATION = "END OF INPUT INFORMATION";
	// the following attributes store the fields of the avus job file;
	// the field name constants are the keys used for the input records
	private String slurmNproc;
	private String slurmStdout;
	private String slurmStderr;
	private String ldLibPath;
	private String gridName;
	private String bcName;
	private String resultName;
	private String tapName;
	private String restartName;
	private String avusLoc;
	private String scratch;
	private String jobLoc;
	private String gridLoc;
	private String bcLoc;
	private String resultLoc;
	private String restartLoc;
	private String tapLoc;
	private String machineArch;
	private String precision;
	private String runScript;
	private String runMpi;
	private String title;	
	private String startOption;
	public static final String SSTARTOPTIONN = "startOption";
	private String noProcessorsForAvus;
	public static final String NOPROCESSORSFORAVUS = "noProcessorsForAvus";
	private String gridnIntersectionFileFormat;
	public static final String GRIDNINTERSECTIONFILEFORMAT = "gridnIntersectionFileFormat";
	private String noProcessorsForMetis;
	public static final String NOPROCESSORSFORMETISN = "noProcessorsForMetis";
	private String readFromTapFile;
	public static final String READFROMTAPFILE = "readFromTapFile";
	private String makePictureFile;
	public static final String MAKEPICTUREFILE = "makePictureFile";
	private String makePictureFileFormat;
	public static final String MAKEPICTUREFILEFORMAT = "makePictureFileFormat";
	private String convergenceFreq;
	public static final String CONVERGENCEFREQN = "convergenceFreq";
	private String restartFreq;
	public static final String RESTARTFREQ = "restartFreq";
	private String tapFreq;
	public static final String TAPFREQ = "tapFreq";
	private String pixFreq;
	public static final String PIXFREQ = "pixFreq";
	private String equationSet;
	public static final String EQUATIONSETN = "equationSet";
	private String turbulenceModel;
	public static final String TURBULENCEMODELN = "turbulenceModel";
	private String spatialAccuracy;
	public static final String SPATIALACCURACYN = "spatialAccuracy";
	private String temporalAccuracy;
	public static final String TEMPORALACCURACYN = "temporalAccuracy";
	private String alogrithmTheta;
	public static final String ALOGRITHMTHETA = "alogrithmTheta";
	private String iterativeMatrixSolutionScheme;
	public static final String ITERATIVEMATRIXSOLUTINSCHEME = "iterativeMatrixSolutionScheme";
	private String noIterationsSweepsMatrixSolutionScheme;
	public static final String NOITERATIONSSWEEPSMATRIXSOLUTIONSCHEME = "noIterationsSweepsMatrixSolutionScheme";
	private String advectionTemporalDampingCoefficent;
	public static final String ADVECTIONTEMPORALDAMPINGCOEFFICENT = "advectionTemporalDampingCoefficent";
	private String difusionTemporalDampingCoefficient;
	public static final String DIFUSIONTEMPORALDAMPINGCOEFFICIENT = "difusionTemporalDampingCoefficient";
	private String cflNumber;
	public static final String CFLNUMBER = "cflNumber";
	private String numberTimeSteps;
	public static final String NUMBERTIMESTEPS = "numberTimeSteps";
	private String numberNewtonSubIterations;
	public static final String NUMBERNEWTONSUBITERATIONS = "numberNewtonSubIterations";
	private String timeAccurate;
	public static final String TIMEACCURATEN = "timeAccurate";
	private String rquestedTimeStep;
	public static final String REQUESTEDTIMESTEP = "requestedTimeStep";
	private String units;
	public static final String UNITSN = "units";
	private String refMachNumber;
	public static final String REFMACHNUMBER = "refMachNumber";
	private String refAngleofAttack;
	public static final String REFANGLEOFATTACK = "refAngleofAttack";
	private String refAngleofSideSlip;
	public static final String REFANGLEOFSIDESLIP = "refAngleofSideSlip";
	private String refStaticPressure;
	public static final String REFSTATICPRESSURE = "refStaticPressure";
	private String refStaticTemperature;
	public static final String REFSTATICTEMPERATURE = "refStaticTemperature";
	private String refGamma;
	public static final String REFGAMMA = "refGamma";
	private String refGasConstant;
	public static final String REFGASCONSTANT = "refGasConstant";
	private String refPrandtlNumber;
	public static final String REFPRANDTLNUMBER = "refPrandtlNumber";
	private String refGravity;
	public static final String REFGRAVITY = "refGravity";
	private String initMachNumber;
	public static final String INITMACHNUMBER = "initMachNumber";
	private String initAngleofAttack;
	public static final String INITANGLEOFATTACK = "initAngleofAttack";
	private String initAngleofSideSlip;
	public static final String INITANGLEOFSIDESLIP = "initAngleofSideSlip";
	private String initStaticPressure;
	public static final String INITSTATICPRESSURE = "initStaticPressure";
	private String initStaticTemperature;
	public static final String INITSTATICTEMPERATURE = "initStaticTemperature";
	private String initTurbulentViscosityRatio;
	public static final String INITTURBULENTVISCOSITYRATIO = "initTurbulentViscosityRatio";
	private String initKinematicViscosityRatio;
	public static final String INITKINEMATICVISCOSITYRATIO = "initKinematicViscosityRatio";
	private String coordinateSystem;
	public static final String COORDINATESYSTEMN = "coordinateSystem";
	private String axiSymmetricSector;
	public static final String AXISYMMETRICSECTOR = "axiSymmetricSector";
	private String referenceArea;
	public static final String REFERENCEAREAN = "referenceArea";
	private String xCoordMomentRefPoint;
	public static final String XCOORDMOMENTREFPOINT = "xCoordMomentRefPoint";
	private String yCoordMomentRefPoint;
	public static final String YCOORDMOMENTREFPOINT = "yCoordMomentRefPoint";
	private String zCoordMomentRefPoint;
	public static final String ZCOORDMOMENTREFPOINT = "zCoordMomentRefPoint";
	private String xRefLengthforMoment;
	public static final String XREFLENGTHFORMOMENT = "xRefLengthforMoment";
	private String yRefLengthforMoment;
	public static final String YREFLENGTHFORMOMENT = "yRefLengthforMoment";  
	private String zRefLengthforMoment;
	public static final String ZREFLENGTHFORMOMENT = "zRefLengthforMoment"; 

	/**
	 * buildRecord uses this list to tell parsed value records from export records by their first
	 * key. The order matches the headers' order in the job file.
	 */
	private String[] avusInputFieldNames = 
		{
			TITLE,
			SSTARTOPTIONN,
			NOPROCESSORSFORAVUS,
			GRIDNINTERSECTIONFILEFORMAT,
			NOPROCESSORSFORMETISN,
			READFROMTAPFILE,
			MAKEPICTUREFILE,
			MAKEPICTUREFILEFORMAT,
			CONVERGENCEFREQN,
			RESTARTFREQ,
			TAPFREQ,
			PIXFREQ,
			EQUATIONSETN,
			TURBULENCEMODELN,
			SPATIALACCURACYN,
			TEMPORALACCURACYN,
			ALOGRITHMTHETA,
			ITERATIVEMATRIXSOLUTINSCHEME,
			NOITERATIONSSWEEPSMATRIXSOLUTIONSCHEME,
			ADVECTIONTEMPORALDAMPINGCOEFFICENT,
			DIFUSIONTEMPORALDAMPINGCOEFFICIENT,
			CFLNUMBER,
			NUMBERTIMESTEPS,
			NUMBERNEWTONSUBITERATIONS,
			TIMEACCURATEN,
			REQUESTEDTIMESTEP,
			UNITSN,
			REFMACHNUMBER,
			REFANGLEOFATTACK,
			REFANGLEOFSIDESLIP,
			REFSTATICPRESSURE,
			REFSTATICTEMPERATURE,
			REFGAMMA,
			REFGASCONSTANT,
			REFPRANDTLNUMBER,
			REFGRAVITY,
			INITMACHNUMBER,
			INITANGLEOFATTACK,
			INITANGLEOFSIDESLIP,
			INITSTATICPRESSURE,
			INITSTATICTEMPERATURE,
			INITTURBULENTVISCOSITYRATIO,
			INITKINEMATICVISCOSITYRATIO,
			COORDINATESYSTEMN,
			AXISYMMETRICSECTOR,
			REFERENCEAREAN,
			XCOORDMOMENTREFPOINT,
			YCOORDMOMENTREFPOINT,
			ZCOORDMOMENTREFPOINT,
			XREFLENGTHFORMOMENT,
			YREFLENGTHFORMOMENT,
			ZREFLENGTHFORMOMENT
		};
	private String fqAvusRunScript;
	private String fqAvusInputFileName;
	private String fqAvusOutputFileName;
	private String avusPrecisionSwitch;
	private String fqGridFileName;
	private String fqIntrFileName;
	private String fqOldRestartFileName;
	private String fqNewRestartFileName;
	private String fqPictureFileName;
	private String fqTapLocationFileName;
	private String fqShutdownFileName;
	private String fqPerformanceFileName;
	private String fqBLTripFileName;
	private String fqBCFileName;
	private String overWriteFlag;
	private String machineType;
	/**
	 * Filled by populateFields from the set and setenv records, with keys and values exactly as
	 * split.
	 */
	private Hashtable avusKeyWordHT= new Hashtable();
	/**
	 * Keys are Integer record counters and values are either the line text or a LinkedHashMap of
	 * parsed fields. Insertion order is the file order, and the rewrite depends on it.
	 */
	private LinkedHashMap jobRecordsHT= new LinkedHashMap();
	/**
	 * These arrays are set only by readJobRecords and stay null for a job read through
	 * readJobRecords2.
	 */
	private String[] preSetRecsSA;
	private String[] setRecsSA;
	private String[] setEnvRecsSA;
	private String[] catRecsSA;
	private String[] argRunListSA;
	private String[] currentJobFile;
	private ContextNode avusContextNode;
	
	/**
	 * Constructs an Avus job by reading the given job file and assigning
	 * its contents to the internal representation.
	 * @param jobFile the avus job file to read
	 */
	public AvusJob(File jobFile){
		// This path reads with readJobRecords2 and does not call populateFields, so the fields
		// taken from the argument list stay null. A read error is thrown, unchecked.
		LineNumberReader reader;
		try (InputStream iStream = new FileInputStream(jobFile)) {
			reader = new LineNumberReader(new BufferedReader(new InputStreamReader(iStream)));
			readJobRecords2(reader);
		} catch (IOException iOe) {
			throw new UncheckedIOException("Error reading file: "+jobFile, iOe);
		}
	}
	
	/**
	 * This path reads the set/setenv layout with readJobRecords, then derives fields from it.
	 */
	public AvusJob (ContextNode jobFileNode) {
		this.avusContextNode = jobFileNode;
		LineNumberReader reader;
		try (InputStream iStream = jobFileNode.openStream()) {
			reader = new LineNumberReader(new BufferedReader(
					new InputStreamReader(iStream)));
			readJobRecords(reader);
		} catch (IOException iOe) {
			throw new UncheckedIOException("Error reading contextNode: "+jobFileNode, iOe);
		} catch (ContextNodeException cNe) {
			throw new IllegalArgumentException("Error reading contextNode: "+jobFileNode, cNe);
		}
		// A read error is thrown above, so this runs only after readJobRecords has built the
		// record arrays that it dereferences.
		populateFields();
	}

	/**
	 * Reads Job File records storing each job record in a linked hash map
	 * with the key of the hash entry representing the record's position in
	 * the file and the value of the hash entry representing the record.
	 * 
	 * Export records, the title and the value records following the known
	 * Avus input headers are stored as linked hash maps with each entry
	 * representing a field name and its value; all other records are
	 * stored as their text.
	 * 
	 * When writing the job file out, the whole structure is turned back into
	 * text in the order of the original input file.
	 * 
	 * @param reader the reader of the job file
	 * @throws IOException
	 */
	public void readJobRecords2 (LineNumberReader reader) throws IOException {

		String record = "";
		int recNumber = 0;
		boolean initialConditions = false;

		//read jobFile
        while ((record = reader.readLine()) != null) { 
        	recNumber++;
        	// Headers are tested in this order with contains, and only the first matching branch
        	// handles a line. Each branch consumes the header and the line after it. The Mach and
        	// static pressure headers after INITIAL CONDITIONS take the initial-condition keys.
        	if (record.startsWith(EXPORT)){
        		LinkedHashMap exportRecord = parseExportRecord(record);
        		jobRecordsHT.put(new Integer(recNumber), exportRecord);
        	}else if(record.contains(TITLE)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap titleRecord= paseTitleRecord(record);
        		jobRecordsHT.put(new Integer(recNumber), titleRecord);
        		recNumber++;
        	}else if(record.contains(STARTOPTION)){
        		jobRecordsHT.put(recNumber, record);
        		// Every header must be followed by its value line. At end of file readLine returns
        		// null, and that null goes straight to parseAvusInput.
        		recNumber++;record =  reader.readLine();     
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {SSTARTOPTIONN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
        		// The counter is bumped here and again at the top of the loop. A header keyed 12
        		// puts its values at 13, and the next line read is keyed 15. Keys only need to
        		// grow in file order, because the rewrite follows the map's insertion order, not
        		// the key values.
        		recNumber++;
        	}else if(record.contains(NOPROCESSORSAVUS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {NOPROCESSORSFORAVUS,
        			    GRIDNINTERSECTIONFILEFORMAT});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(NOPROCESSORSFORMETIS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {NOPROCESSORSFORMETISN,
        				READFROMTAPFILE});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(MAKEAPICTUREFILE)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {MAKEPICTUREFILE,
        				MAKEPICTUREFILEFORMAT});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(CONVERGENCEFREQ)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {CONVERGENCEFREQN,
        				RESTARTFREQ,
        				TAPFREQ,
        				PIXFREQ});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(EQUATIONSET)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {EQUATIONSETN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(TURBULENCEMODEL)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {TURBULENCEMODELN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(SPATIALACCURACY)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {SPATIALACCURACYN,
        				TEMPORALACCURACYN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(THETA)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {ALOGRITHMTHETA});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(ITERATIVEMATRIXSOLUTIONSCHEME)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {ITERATIVEMATRIXSOLUTINSCHEME});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(NOITERATIONSSWEEPS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {NOITERATIONSSWEEPSMATRIXSOLUTIONSCHEME});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(TEMPORALDAMPING)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {ADVECTIONTEMPORALDAMPINGCOEFFICENT,
        				              DIFUSIONTEMPORALDAMPINGCOEFFICIENT});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(CFLNOTIMESTEPS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine(); 
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {CFLNUMBER,
        				NUMBERTIMESTEPS,
        				NUMBERNEWTONSUBITERATIONS});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(TIMEACCURATE)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine(); 
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {TIMEACCURATEN,
        				REQUESTEDTIMESTEP});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(UNITS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {UNITSN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        	}else if(record.contains(RCMACHNOANGLEOFATTACK) && !initialConditions){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {REFMACHNUMBER,
        				              REFANGLEOFATTACK,
        				              REFANGLEOFSIDESLIP});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(RCSTATICPRESSURE) && !initialConditions){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {REFSTATICPRESSURE,
        				              REFSTATICTEMPERATURE});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(GAMMAGASCONSTANT)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {REFGAMMA,
        				              REFGASCONSTANT,
        				              REFPRANDTLNUMBER,
        				              REFGRAVITY});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(ICMACHNOANGLEOFATTACK)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {INITMACHNUMBER,
        				              INITANGLEOFATTACK,
        				              INITANGLEOFSIDESLIP});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(ICSTATICPRESSURE)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {INITSTATICPRESSURE,
        				              INITSTATICTEMPERATURE});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(RCTURBULENTKINEMATICVIS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {INITTURBULENTVISCOSITYRATIO,
        				              INITKINEMATICVISCOSITYRATIO});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(COORDINATESYSTEM)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {COORDINATESYSTEMN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(PROVIDEFORCESOVER)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {AXISYMMETRICSECTOR});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(REFERENCEAREA)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {REFERENCEAREAN});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(XYZCOORDINATESOFMOMENTREF)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {XCOORDMOMENTREFPOINT,
        				              YCOORDMOMENTREFPOINT,
        				              ZCOORDMOMENTREFPOINT});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
        		}else if(record.contains(REFERENCELENGTHSFORMOMENTS)){
        		jobRecordsHT.put(recNumber, record);
        		recNumber++;record =  reader.readLine();
        		LinkedHashMap avusInputRecord = parseAvusInput(record,
        				new String[] {XREFLENGTHFORMOMENT,
        				              YREFLENGTHFORMOMENT,
        				              ZREFLENGTHFORMOMENT});
        		jobRecordsHT.put(new Integer(recNumber), avusInputRecord);
          		recNumber++;
           }else{
        		if(record.contains(INITIALCONDITIONS)) initialConditions = true;
        		jobRecordsHT.put(new Integer(recNumber), record);
        	} 
        }
	}
	
	/**
	 * Parses a single space separated Avus input record into key-value
	 * pairs; each key is the field name passed in the argument fieldNames
	 * string array and is associated with the value parsed from the Avus
	 * string record.
	 * 
	 * @param record the Avus input record
	 * @param fieldNames the names of the record's fields
	 * @return the field names mapped to their values
	 */
	private LinkedHashMap parseAvusInput(String record,String[] fieldNames) {
		LinkedHashMap avusInputHT = new LinkedHashMap();
		int nfields = fieldNames.length;
        // The limit caps the pieces at nfields, so the last field keeps the rest of the line: "0.9
        // 100 3" gives "0.9", "100" and "3" for three names, but "0.9" and "100 3" for two.
        // The line is trimmed and split on runs of white space, so the indented values this class
        // writes read back the same; fewer pieces than names throws ArrayIndexOutOfBoundsException.
        String[] srec = record.trim().split("\\s+",nfields);
	    for (int i=0; i < nfields; i++) {
	    	avusInputHT.put(fieldNames[i],srec[i].trim());
            setClassField(fieldNames[i],srec[i].trim());}
        
        return avusInputHT;
	}
	
    /**
     * Only these seven names set a class field. All other parsed values live only in jobRecordsHT,
     * and isRestart depends on startOption being set here.
     */
    private void setClassField(String fieldName, String fieldValue){
    	if (fieldName.equalsIgnoreCase(TITLE)){title = fieldValue;};
    	if (fieldName.equalsIgnoreCase(SSTARTOPTIONN)){startOption = fieldValue;};
    	if (fieldName.equalsIgnoreCase(NOPROCESSORSFORAVUS)){noProcessorsForAvus = fieldValue;};
    	if (fieldName.equalsIgnoreCase(GRIDNINTERSECTIONFILEFORMAT)){gridnIntersectionFileFormat = fieldValue;};
    	if (fieldName.equalsIgnoreCase(NOPROCESSORSFORMETISN)){noProcessorsForMetis = fieldValue;};
    	if (fieldName.equalsIgnoreCase(READFROMTAPFILE)){readFromTapFile = fieldValue;};
    	if (fieldName.equalsIgnoreCase(MAKEPICTUREFILE)){makePictureFile = fieldValue;};
    }






	/**
	 * Reads Job File records, sorting them into the records before the
	 * first set record, the set records, the setenv records, the cat
	 * records and the run argument records starting at the $AVUSLOC record.
	 * Every record is also stored as text in the job record map, keyed by
	 * its position in the file.
	 * 
	 * If the first record refers to /bin/sh, export records take the place
	 * of the set and setenv records.
	 * 
	 * @param reader the reader of the job file
	 * @throws IOException
	 */
	public void readJobRecords (LineNumberReader reader) throws IOException {
		String set = SET+" ";
		String setEnv = SETENV+" ";
		int recNumber = 0;

		//Assume first record is the shell line, eg. #!/bin/csh
		String record =  reader.readLine();
        recNumber++;
        if (record.contains(BINCSH)){
        	set = SET+" ";
        	setEnv = SETENV+" ";
        };
        // Under /bin/sh both prefixes become "export ", so each export line is added to setRecs,
        // setEnvRecs and exportRecs and is also parsed by parseExportRecord.
        if (record.contains(BINSH)){
        	set = EXPORT+" ";
        	setEnv = EXPORT+" ";
        };
        String avusLoc = "$"+AVUSLOC;
        String cat = "cat"+" ";
		Vector preSetRecs = new Vector();
		Vector setRecs = new Vector();
		Vector setEnvRecs = new Vector();
		Vector exportRecs = new Vector();
		Vector catRecs = new Vector();
		Vector argRunList = new Vector();
		boolean foundSet = false;
		boolean foundSetEnv = false;
		boolean foundCat = false;
		boolean foundAvusLoc = false;
		boolean foundExport = false;
        
        while ((record = reader.readLine()) != null) { 
        	recNumber++;
        	//first grab the set records
        	if (record.startsWith(set)){
        		foundSet = true;
        		String[] srec = record.split(" ",2);
            	setRecs.add(srec[1]);
        	};
        	//first grab the setEnv records
        	if (record.startsWith(setEnv)){
        		foundSetEnv = true;
        		String[] serec = record.split(" ",2);
            	setEnvRecs.add(serec[1]);
        	};
        	//first grab the export records
        	if (record.startsWith(EXPORT)){
        		parseExportRecord(record);
        		String[] serec = record.split(" ",2);
            	exportRecs.add(serec[1]);
        	};
        	//next grab cat records
        	if (record.startsWith(cat) || ((foundCat && !foundAvusLoc) && !(record.startsWith(avusLoc)))){
        		foundCat = true;
        		catRecs.add(record);
        	};
        	//next grab run record
        	if (foundAvusLoc || record.startsWith(avusLoc)){
        		foundAvusLoc = true;
        		argRunList.add(record);
        	};
   
        	// preSetRecs collects every line after the shell line and before the first set line.
        	// Under /bin/sh that means before the first export line.
        	if (!foundSet){
        		preSetRecs.add(record);
        	}
        	jobRecordsHT.put(new Integer(recNumber), record);
        }
        
        preSetRecs.trimToSize();
        preSetRecsSA = new String[preSetRecs.size()];
        preSetRecs.copyInto(preSetRecsSA);
        
        setRecs.trimToSize();
        setRecsSA = new String[setRecs.size()];
        setRecs.copyInto(setRecsSA);
        
        setEnvRecs.trimToSize();
        setEnvRecsSA = new String[setEnvRecs.size()];
        setEnvRecs.copyInto(setEnvRecsSA);
        
        catRecs.trimToSize();
        catRecsSA = new String[catRecs.size()];
        catRecs.copyInto(catRecsSA);
        
        argRunList.trimToSize();
        argRunListSA = new String[argRunList.size()];
        argRunList.copyInto(argRunListSA);
        
    }
	
	private LinkedHashMap parseExportRecord(String record) {
		LinkedHashMap exportHT = new LinkedHashMap();
        String[] srec = record.split(" ",2);
        // The export keyword is stored as both key and value, so buildRecord can recognise the map
        // from its first entry. The line must contain a space and an '=' after it.
        exportHT.put(srec[0].trim(),srec[0].trim());
        String[] field0 = srec[1].split("=",2);
        //now break down rec[1] into keys and values
        String[] fields = field0[1].split(";",2);
        	// The value is the text before the first ';', trimmed. "export GRIDLOC=/data/grid;
        	// echo" gives gridLoc "/data/grid", and the text after ';' is not kept. A name not
        	// listed below is kept in the map with its value but sets no field.
        	if(field0[0].equalsIgnoreCase(LDLIBPATH)){
        		ldLibPath = fields[0].trim();
        		exportHT.put(field0[0].trim(),ldLibPath);
        	}
        	if(field0[0].equalsIgnoreCase(GRIDNAME)){gridName = fields[0].trim();
        		exportHT.put(field0[0].trim(),gridName);}
        	if(field0[0].equalsIgnoreCase(BCNAME)){bcName = fields[0].trim();
        		exportHT.put(field0[0].trim(),bcName);}
         	if(field0[0].equalsIgnoreCase(TAPNAME)){tapName = fields[0].trim();
        		exportHT.put(field0[0].trim(),tapName);}
        	if(field0[0].equalsIgnoreCase(RESULTNAME)){resultName = fields[0].trim();
        		exportHT.put(field0[0].trim(),resultName);}
          	if(field0[0].equalsIgnoreCase(RESTARTNAME)){restartName = fields[0].trim();
        		exportHT.put(field0[0].trim(),restartName);}
        	if(field0[0].equalsIgnoreCase(AVUSLOC)){avusLoc = fields[0].trim();
        		exportHT.put(field0[0].trim(),avusLoc);}
        	if(field0[0].equalsIgnoreCase(SCRATCH)){scratch = fields[0].trim();
        		exportHT.put(field0[0].trim(),scratch);}
        	if(field0[0].equalsIgnoreCase(JOBLOC)){jobLoc = fields[0].trim();
        		exportHT.put(field0[0].trim(),jobLoc);};
         	if(field0[0].equalsIgnoreCase(GRIDLOC)){gridLoc = fields[0].trim();
        		exportHT.put(field0[0].trim(),gridLoc);}
        	if(field0[0].equalsIgnoreCase(BCLOC)){bcLoc = fields[0].trim();
        	   exportHT.put(field0[0].trim(),bcLoc);}
        	if(field0[0].equalsIgnoreCase(RESTARTLOC)){restartLoc = fields[0].trim();
        	   exportHT.put(field0[0].trim(),restartLoc);}
         	if(field0[0].equalsIgnoreCase(RESULTLOC)){resultLoc = fields[0].trim();
        		exportHT.put(field0[0].trim(),resultLoc);}
        	if(field0[0].equalsIgnoreCase(TAPLOC)){tapLoc = fields[0].trim();
        		exportHT.put(field0[0].trim(),tapLoc);}
         	if(field0[0].equalsIgnoreCase(MACHINE_ARCH)){machineArch = fields[0].trim();
        		exportHT.put(field0[0].trim(),machineArch);}
        	if(field0[0].equalsIgnoreCase(PRECISION)){precision = fields[0].trim();
        		exportHT.put(field0[0].trim(),precision);}
        	if(field0[0].equalsIgnoreCase(RUNSCRIPT)){runScript = fields[0].trim();
        		exportHT.put(field0[0].trim(),runScript);}
        	if(field0[0].equalsIgnoreCase(RUN)){runMpi = fields[0].trim();
        		exportHT.put(field0[0].trim(),runMpi);}
        	if(exportHT.size() == 1) exportHT.put(field0[0].trim(),fields[0].trim());
            
            return exportHT;
}
	
	/**
	 * Keying the map with TITLE makes buildRecord treat it as an input record, so a title "WING"
	 * is written back as "    WING", and read back as "WING".
	 */
	private LinkedHashMap paseTitleRecord(String record) {
		LinkedHashMap titleHT = new LinkedHashMap();
		titleHT.put(TITLE, record.trim());
		
		return titleHT;
	}

	public void populateFields(){

		// Set records have the form "NAME = value". "GRIDNAME = wing.grd" stores key "GRIDNAME "
		// with value " wing.grd" untrimmed in avusKeyWordHT, while gridName gets "wing.grd". Each
		// set record must contain '='.
		for (int i=0; i< setRecsSA.length;i++){
            String[] sr = setRecsSA[i].split("=",2);
            avusKeyWordHT.put(sr[0],sr[1]);
        	if(sr[0].trim().equalsIgnoreCase(GRIDNAME)){gridName = sr[1].trim();};
        	if(sr[0].trim().equalsIgnoreCase(BCNAME)){bcName = sr[1].trim();};
        	if(sr[0].trim().equalsIgnoreCase(RESULTNAME)){resultName = sr[1].trim();};
        	if(sr[0].trim().equalsIgnoreCase(TAPNAME)){tapName = sr[1].trim();};
		}
		
		// Setenv records have the form "NAME value", split at the first space. "AVUSLOC /opt/avus"
		// sets avusLoc to "/opt/avus" without trimming. Under /bin/sh they are export bodies
		// "NAME=value;", split at the '='. Each record must contain a space or an '='.
		for (int i=0; i< setEnvRecsSA.length;i++){
            String[] ser = setEnvRecsSA[i].split("[ =]",2);
            avusKeyWordHT.put(ser[0],ser[1]);
        	if(ser[0].trim().equalsIgnoreCase(AVUSLOC)){avusLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(SCRATCH)){scratch = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(JOBLOC)){jobLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(GRIDLOC)){gridLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(BCLOC)){bcLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(RESULTLOC)){resultLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(TAPLOC)){tapLoc = ser[1];};
        	if(ser[0].trim().equalsIgnoreCase(RUN)){runMpi = ser[1];};
		}
		
        // A split limit of 1 never splits, so each field receives the whole argument line,
        // trailing backslash included; for "$AVUSLOC/avus.sh \" the run script becomes exactly
        // that text. Lines are taken by position, one role each in this order, so argRunListSA
        // must hold at least sixteen lines.
        String[] ser = argRunListSA[0].split(" ",1);
        this.fqAvusRunScript = ser[0];
        ser = argRunListSA[1].split(" ",1);
        this.fqAvusInputFileName = ser[0];
        ser = argRunListSA[2].split(" ",1);
        this.fqAvusOutputFileName = ser[0];
        ser = argRunListSA[3].split(" ",1);
        this.avusPrecisionSwitch = ser[0];
        ser = argRunListSA[4].split(" ",1);
        this.fqGridFileName = ser[0];
        ser = argRunListSA[5].split(" ",1);
        this.fqIntrFileName = ser[0];
        ser = argRunListSA[6].split(" ",1);
        this.fqOldRestartFileName = ser[0];
        ser = argRunListSA[7].split(" ",1);
        this.fqNewRestartFileName = ser[0];
        ser = argRunListSA[8].split(" ",1);
        this.fqPictureFileName = ser[0];
        ser = argRunListSA[9].split(" ",1);
        this.fqTapLocationFileName = ser[0];
        ser = argRunListSA[10].split(" ",1);
        this.fqShutdownFileName = ser[0];
        ser = argRunListSA[11].split(" ",1);
        this.fqPerformanceFileName = ser[0];
        ser = argRunListSA[12].split(" ",1);
        this.fqBLTripFileName = ser[0];
        ser = argRunListSA[13].split(" ",1);
        this.fqBCFileName = ser[0];
        ser = argRunListSA[14].split(" ",1);
        this.overWriteFlag = ser[0];
        ser = argRunListSA[15].split(" ",1);
        this.machineType = ser[0];

        return;
	}
	
	/**
	 * The getters return the stored arrays themselves, so callers share them with this object.
	 */
	public String[] getpreSetRecs(){
		return preSetRecsSA;
	}
	
	public String[] getSetRecs(){
		return setRecsSA;
	}
	
	public String[] getSetEnvRecs(){
		return setEnvRecsSA;
	}
	
	/**
	 * @return the cat records, catRecsSA
	 */
	public String[] getCatRecs() {
		return this.catRecsSA;
	}

	public String[] getArgRunList(){
		return argRunListSA;
	}

	/**
	 * @return the String, fqPerformanceFileName
	 */
	public String getFqPerformanceFileName() {
		return this.fqPerformanceFileName;
	}

	/**
	 * @return the String, machineType
	 */
	public String getMachineType() {
		return this.machineType;
	}

	public void setFqAvusRunScript(String fqAvusRunScript) {
		this.fqAvusRunScript = fqAvusRunScript;
	}

	public void setFqAvusInputFileName(String fqAvusInputFileName) {
		this.fqAvusInputFileName = fqAvusInputFileName;
	}

	public void setFqAvusOutputFileName(String fqAvusOutputFileName) {
		this.fqAvusOutputFileName = fqAvusOutputFileName;
	}

	public void setAvusPrecisionSwitch(String avusPrecisionSwitch) {
		this.avusPrecisionSwitch = avusPrecisionSwitch;
	}

	public void setfqGridFileName(String fqGridFileName) {
		this.fqGridFileName = fqGridFileName;
	}

	public void setfqIntrFileName(String fqIntrFileName) {
		this.fqIntrFileName = fqIntrFileName;
	}

	public void setfqOldRestartFileName(String fqOldRestartFileName) {
		this.fqOldRestartFileName = fqOldRestartFileName;
	}

	public void setfqNewRestartFileName(String fqNewRestartFileName) {
		this.fqNewRestartFileName = fqNewRestartFileName;
	}

	public void setfqPictureFileName(String fqPictureFileName) {
		this.fqPictureFileName = fqPictureFileName;
	}

	public void setfqTapLocationFileName(String fqTapLocationFileName) {
		this.fqTapLocationFileName = fqTapLocationFileName;
	}

	public void setfqShutdownFileName(String fqShutdownFileName) {
		this.fqShutdownFileName = fqShutdownFileName;
	}

	public void setfqPerformanceFileName(String fqPerformanceFileName) {
		this.fqPerformanceFileName = fqPerformanceFileName;
	}

	public void setfqBLTripFileName(String fqBLTripFileName) {
		this.fqBLTripFileName = fqBLTripFileName;
	}

	public void setfqBCFileName(String fqBCFileName) {
		this.fqBCFileName = fqBCFileName;
	}

	public void setOverWriteFlag(String overWriteFlag) {
		this.overWriteFlag = overWriteFlag;
	}

	/**
	 * @param machineType the String to set to machineType
	 */
	public void setMachineType(String machineType) {
		this.machineType = machineType;
	}

	/**
	 * @param gridName the String to set to gridName
	 */
	public void setGridName(String gridName) {
		this.gridName = gridName;
		// Keeps the field and any parsed export record holding GRIDNAME in step. Under
		// readJobRecords the map holds only text, so only the field changes, and constructJobFile
		// reads the field.
		updateJobRecordsHT(GRIDNAME,gridName);
	}

	private void updateJobRecordsHT(String fieldName,String fieldValue) {
		Iterator i = jobRecordsHT.values().iterator();
		Iterator k = jobRecordsHT.keySet().iterator();
		// The value and key iterators of one LinkedHashMap run in the same insertion order, so
		// recid always belongs to value.
		while(i.hasNext()){
			Object recid = k.next();
			Object value = i.next();
			if(value instanceof LinkedHashMap){
				Iterator j = ((LinkedHashMap)value).keySet().iterator();
				while(j.hasNext()){
					if (((String)j.next()).equalsIgnoreCase(fieldName)){
						((LinkedHashMap)value).put(fieldName, fieldValue);
						// Putting an existing key does not change either map's structure, so the
						// running iterators stay valid. Inserting a new key during this walk would
						// throw ConcurrentModificationException. Only parsed map records are
						// changed; plain text records, which is every line read by readJobRecords,
						// keep their text.
						jobRecordsHT.put(recid,value);
					}
				}
			}
		}

	}
	
	/**
	 * @return the String, gridName
	 */
	public String getGridName() {
		return this.gridName;
	}

	/**
	 * @param bcName the String to set to bcName
	 */
	public void setBCName(String bcName) {
		this.bcName = bcName;
		updateJobRecordsHT(BCNAME,bcName);
	}

	/**
	 * @param resultName the String to set to resultName
	 */
	public void setResultName(String resultName) {
		this.resultName = resultName;
		updateJobRecordsHT(RESULTNAME,resultName);
	}

	/**
	 * @param tapName the String to set to tapName
	 */
	public void setTapName(String tapName) {
		this.tapName = tapName;
		updateJobRecordsHT(TAPNAME,tapName);
	}

	/**
	 * @param avusLoc the String to set to avusLoc
	 */
	public void setAvusLoc(String avusLoc) {
		this.avusLoc = avusLoc;
		updateJobRecordsHT(AVUSLOC,avusLoc);
	}

	/**
	 * @param scratch the String to set to scratch
	 */
	public void setScratch(String scratch) {
		this.scratch = scratch;
		updateJobRecordsHT(SCRATCH,scratch);
	}

	/**
	 * @param jobLoc the String to set to jobLoc
	 */
	public void setJobLoc(String jobLoc) {
		this.jobLoc = jobLoc;
		updateJobRecordsHT(JOBLOC,jobLoc);
	}

	/**
	 * @param gridLoc the String to set to gridLoc
	 */
	public void setGridLoc(String gridLoc) {
		this.gridLoc = gridLoc;
		updateJobRecordsHT(GRIDLOC,gridLoc);
	}

	/**
	 * @param bcLoc the String to set to bcLoc
	 */
	public void setBCLoc(String bcLoc) {
		this.bcLoc = bcLoc;
		updateJobRecordsHT(BCLOC,bcLoc);
	}

	/**
	 * @param resultLoc the String to set to resultLoc
	 */
	public void setResultLoc(String resultLoc) {
		this.resultLoc = resultLoc;
		updateJobRecordsHT(RESULTLOC,resultLoc);
	}

	/**
	 * @param tapLoc the String to set to tapLoc
	 */
	public void setTapLoc(String tapLoc) {
		this.tapLoc = tapLoc;
		updateJobRecordsHT(TAPLOC,tapLoc);
	}
	
	/**
	 * Constructs the current Job file from the internal Job File data
	 * referencing the Avus Job File source file with regard to Job file
	 * line record placement. Each record is also printed to standard out.
	 * 
	 * @return String[], containing the latest set values of the Avus Job File
	 * including run time parameters set up by the caller of the class.
	 */
	public String[] constructJobFile2() {
		// The array has one slot per map entry, filled in insertion order, which is the source
		// file order. Each record is also printed to standard out.
		String[] jobRecords = new String[jobRecordsHT.size()];
		
		int j = 0;

		Iterator i = jobRecordsHT.values().iterator();
		while(i.hasNext()){
			Object value = i.next();
			if(value instanceof String){
				jobRecords[j] = (String)value; 
				System.out.println(jobRecords[j]);
				j++;
			}
			if(value instanceof LinkedHashMap){
					jobRecords[j] = buildRecord((LinkedHashMap)value);
					System.out.println(jobRecords[j]);
					j++;
			}
		}
		return jobRecords;
	}
	
	public String buildRecord(LinkedHashMap hmp){
		Iterator j = hmp.keySet().iterator();
		Iterator i = hmp.values().iterator();
		// The first key decides the record type: "export" for export lines, or a name from
		// avusInputFieldNames for value lines. The first value is consumed here, so the builders
		// receive iterators already past it.
		String recType =(String) j.next();
		String field1 = (String) i.next();
		
		if (recType.equalsIgnoreCase(EXPORT)){
			return buildExportRecord(i,j);
		}else if (isAvusInput(recType)){
			return buildAvusInputRecord(field1,i,j);
		}else{
			// This placeholder text is returned for a map whose first key is neither "export" nor
			// an Avus input field name.
			return "result of build record method";
		}
	}

	/**
	 * The comparison is case-insensitive, matching the way the records were keyed.
	 */
	private boolean isAvusInput(String recType) {
		for (int i = 0; i < avusInputFieldNames.length; i++){
			if (recType.equalsIgnoreCase(avusInputFieldNames[i])){
				return true;
			}
		}
		return false;
	}

	private String buildExportRecord(Iterator i, Iterator j) {
		StringBuffer sb = new StringBuffer(EXPORT);
		// {export=export, GRIDNAME=wing} becomes "export GRIDNAME=wing;". Only one name=value pair
		// after the export entry is written.
		sb.append(" " + j.next() + "=" + i.next() + ";");
		return sb.toString();
	}

	private String buildAvusInputRecord(String field1, Iterator i, Iterator j) {
		// Each value is preceded by four spaces, so the values 1 and 0 become "    1    0".
		StringBuffer sb = new StringBuffer("    " + field1);
		while(i.hasNext()) {sb.append("    "+i.next());}
		return sb.toString();
	}


	public String[] constructJobFile() {
		Vector jobFile = new Vector();
		
		for(int i=0; i < preSetRecsSA.length; i++) jobFile.addElement(preSetRecsSA[i]);
		
		// This writes csh syntax whatever shell the source used, in the order: pre-set lines, set,
		// setenv, cat, run arguments. Only these twelve variables are written, and only when
		// non-null. Other set or setenv lines from the source are not reproduced.
		if (gridName != null) jobFile.addElement("set "+GRIDNAME+" = "+gridName);
		if (bcName  != null) jobFile.addElement("set "+BCNAME+" = "+bcName);
		if (resultName != null) jobFile.addElement("set "+RESULTNAME+" = "+resultName);
		if (tapName != null) jobFile.addElement("set "+TAPNAME+" = "+tapName);
		if (avusLoc != null) jobFile.addElement("setenv "+AVUSLOC+" "+avusLoc);
		if (scratch != null) jobFile.addElement("setenv "+SCRATCH+" "+scratch);
		if (jobLoc != null) jobFile.addElement("setenv "+JOBLOC+" "+jobLoc);
		if (gridLoc != null) jobFile.addElement("setenv "+GRIDLOC+" "+gridLoc);
		if (bcLoc != null) jobFile.addElement("setenv "+BCLOC+" "+bcLoc);
		if (resultLoc != null) jobFile.addElement("setenv "+RESULTLOC+" "+resultLoc);
		if (tapLoc != null) jobFile.addElement("setenv "+TAPLOC+" "+tapLoc);
		if (runMpi != null) jobFile.addElement("setenv "+RUN+" "+runMpi);
		
		for(int i=0; i < catRecsSA.length; i++) 
			jobFile.addElement(catRecsSA[i]);
		
		// addBackSlash calls endsWith, so the fifteen argument fields must be non-null.
		// populateFields fills them only when the job was read through readJobRecords.
		jobFile.addElement(addBackSlash(fqAvusRunScript));
		jobFile.addElement(addBackSlash(fqAvusInputFileName));
		jobFile.addElement(addBackSlash(fqAvusOutputFileName));
		jobFile.addElement(addBackSlash(avusPrecisionSwitch));
		jobFile.addElement(addBackSlash(fqGridFileName));
		jobFile.addElement(addBackSlash(fqIntrFileName));
		jobFile.addElement(addBackSlash(fqOldRestartFileName));
		jobFile.addElement(addBackSlash(fqNewRestartFileName));
		jobFile.addElement(addBackSlash(fqPictureFileName));
		jobFile.addElement(addBackSlash(fqTapLocationFileName));
		jobFile.addElement(addBackSlash(fqShutdownFileName));
		jobFile.addElement(addBackSlash(fqPerformanceFileName));
		jobFile.addElement(addBackSlash(fqBLTripFileName));
		jobFile.addElement(addBackSlash(fqBCFileName));
		jobFile.addElement(addBackSlash(overWriteFlag));
		
		// machineType ends the command, so it gets no continuation backslash.
		jobFile.addElement(machineType);
		
		jobFile.trimToSize();
		currentJobFile = new String[jobFile.size()];
		jobFile.copyInto(currentJobFile);
		return currentJobFile;
	}
	
	
	/**
	 * @param rec the record to end with a line continuation backslash
	 */
	public String addBackSlash(String rec) {
		// This is idempotent, so the backslashed lines read by populateFields are written back
		// unchanged: "grid.x" becomes "grid.x \", and "grid.x \" stays as it is.
		if(rec.endsWith("\\")) return rec;
		return rec+" \\";
	}

	public String[] getJobFile(){
		// A job read by readJobRecords2 is written from the record map, which the name and
		// location setters update; the fq* setters change only fields that the map form never
		// reads. The map of a job read by readJobRecords holds only text, so that job is written
		// from its fields by constructJobFile.
		if (preSetRecsSA != null) return constructJobFile();
		return constructJobFile2();
	}

	/**
	 * @param localJobFile - a localized reference to the Avus Job file
	 * to be written
	 * @throws IOException
	 */

	public void writeToFile(File localJobFile) throws IOException{
		GenericUtil.setFileContents(localJobFile,getJobFile());
	}
	
	public boolean isRestart(){
		// "2" is RESTART in the START OPTION header. startOption is set only when readJobRecords2
		// parses that header; otherwise it is null and the job is not a restart.
		return "2".equalsIgnoreCase(startOption);
	}

	/**
	 * Reads a job file, prints it, renames the grid and boundary condition files, writes the
	 * result beside it, and reports whether the job is a restart.
	 */
	public static void main(String[] args) {
		File avusJobFile = new File("/Users/jobuser/workspace/iGrid-10/" +
		"data/goland/thickPlate/mp85alpha5p0/2011/avusJob.job");
		AvusJob avj = new AvusJob(avusJobFile);
		
		avj.constructJobFile2();
		
		avj.setGridName("newGridName");
		avj.setBCName("newBCName");
		
		File avusJobFilecho = new File("/Users/jobuser/workspace/iGrid-10/" +
				"data/goland/thickPlate/mp85alpha5p0/2011/avusJobEcho.job");
		
		try {
			avj.writeToFile(avusJobFilecho);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("Job restart = "+avj.isRestart());

	}




}
