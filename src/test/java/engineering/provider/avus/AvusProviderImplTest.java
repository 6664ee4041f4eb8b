/*
 * Runs AvusProviderImpl.executeAvus on the example wing inputs: interactively, through the queue,
 * in test mode and as a restart. It checks the AvusOutput put under OUTPUT and the files left in
 * the scratch and archive folders. Settings go in as JVM system properties, which
 * ServiceProvider.getProperty prefers over provider.properties, and scratch and archive point into
 * a TemporaryFolder.
 */
package engineering.provider.avus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sorcer.core.context.Contexts;
import sorcer.core.context.ServiceContext;
import sorcer.core.context.node.ContextNode;
import sorcer.service.Context;

public class AvusProviderImplTest {

	private static final String OUTPUT = "in/value/AVUS/RESPONSE/OUTPUT";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * System properties are shared by the whole JVM, so keys are recorded here and cleared in
	 * clearSettings; without that a queue or test mode setting would leak into later tests.
	 */
	private final List<String> settings = new ArrayList<String>();
	private File archive;

	private void setting(String key, String value) {
		settings.add(key);
		System.setProperty(key, value);
	}

	@Before
	public void scratchAndArchiveInTemporaryFolders() throws Exception {
		archive = folder.newFolder("archive");
		setting("provider.scratchDir", folder.newFolder("scratch").getPath());
		setting("provider.avus.archieve.restartfiles", archive.getPath());
	}

	@After
	public void clearSettings() {
		for (String key : settings) System.clearProperty(key);
	}

	/** The example's inputs, put in a context as main does. */
	private ServiceContext exampleContext(File jobFile) throws Exception {
		ServiceContext context = new ServiceContext("AvusContext", "AvusContext");
		Contexts.putInValue(context, "in/value/AVUS/BCFILE",
				AvusProviderImpl.createURLNode("AvusBCData", new File("wing.cbc"), "file:."));
		Contexts.putInValue(context, "in/value/AVUS/GRIDFILE",
				AvusProviderImpl.createURLNode("AvusGridData", new File("wing.grid"), "file:."));
		Contexts.putInValue(context, "in/value/AVUS/JOBFILE",
				new ContextNode("AvusJobData", jobFile.toURI().toURL()));
		return context;
	}

	private static File scratch(Context context) throws Exception {
		// The provider reports the scratch folder it made for the run as a File under this out
		// path.
		return (File) context.getValue("out/value/AVUS/LOCAL/SCRATCHDIR");
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	@Test
	public void returnsContextWithoutOutputWhenNoJobFile() throws Exception {
		ServiceContext context = new ServiceContext("AvusContext", "AvusContext");
		Contexts.putInValue(context, "in/value/AVUS/BCFILE",
				AvusProviderImpl.createURLNode("AvusBCData", new File("wing.cbc"), "file:."));

		// Without a JOBFILE node, the same context object comes back and no output is put in it.
		assertSame(context, new AvusProviderImpl().executeAvus(context));
		assertNull(context.getValue(OUTPUT));
	}

	@Test
	public void runsExampleInteractively() throws Exception {
		Context result = new AvusProviderImpl().executeAvus(exampleContext(AvusJobTest.EXAMPLE_JOB));

		// With no LPUSPPFILE input, the span loads stay an empty array.
		assertEquals("AvusOutput CL = 0.25, CD = 0.0225, Lpus = []", result.getValue(OUTPUT).toString());
		File scratch = scratch(result);
		String job = read(new File(scratch, "Avus.job"));
		assertTrue(job.contains("export GRIDNAME=Avus;\n"));
		assertTrue(job.contains("export RESULTNAME=AvusOutput;\n"));
		assertTrue(job.contains("export SCRATCH=" + scratch + ";\n"));
		// The initial run leaves its restart in the archive folder as archived.rst.
		assertEquals("CL, 0.25\n", read(new File(archive, "archived.rst")));
	}

	@Test
	public void runsExampleThroughQueue() throws Exception {
		setting("provider.avus.executionmode", "queue");
		Context result = new AvusProviderImpl().executeAvus(exampleContext(AvusJobTest.EXAMPLE_JOB));

		assertEquals("AvusOutput CL = 0.25, CD = 0.0225, Lpus = []", result.getValue(OUTPUT).toString());
		String submitLog = read(new File(scratch(result), "Avusqsub.log"));
		// The submit log must hold, after its first line, a whole line of "sAvus", hex digits, a
		// space and decimal digits.
		assertTrue(submitLog, submitLog.matches("(?s).*\nsAvus[0-9a-f]+ [0-9]+\n.*"));
	}

	@Test
	public void runRefillsOutputAlreadyInContext() throws Exception {
		File stale = folder.newFile();
		Files.writeString(stale.toPath(), "CL, 5\nCD, 1\n");
		ServiceContext context = exampleContext(AvusJobTest.EXAMPLE_JOB);
		// An output already under OUTPUT, with CL 5 and CD 1, must be overwritten by the run's
		// values.
		Contexts.putInValue(context, OUTPUT, new AvusOutput(stale));

		Context result = new AvusProviderImpl().executeAvus(context);

		assertEquals("AvusOutput CL = 0.25, CD = 0.0225, Lpus = []", result.getValue(OUTPUT).toString());
	}

	/**
	 * The timeout turns a hang into a failure. A qsub script named inside a folder that does not
	 * exist cannot be written, and the run must end with no output and no exception.
	 */
	@Test(timeout = 60000)
	public void queueSubmitThatCannotBeWrittenEndsWithoutOutput() throws Exception {
		setting("provider.avus.executionmode", "queue");
		setting("provider.avus.qsubScriptName", "missing/Avusqsub");
		Context result = new AvusProviderImpl().executeAvus(exampleContext(AvusJobTest.EXAMPLE_JOB));

		assertNull(result.getValue(OUTPUT));
	}

	@Test
	public void testModeRandomizesRequestorsOutputAndRunsNoSolver() throws Exception {
		setting("provider.testmode", "true");
		File loads = folder.newFile();
		Files.writeString(loads.toPath(), "CL, 5\n0.0, 5.0\n0.5, 6.0\n1.0, 7.0\n");
		AvusOutput requested = new AvusOutput(loads);
		ServiceContext context = exampleContext(AvusJobTest.EXAMPLE_JOB);
		Contexts.putInValue(context, OUTPUT, requested);

		Context result = new AvusProviderImpl().executeAvus(context);

		// Test mode keeps the requestor's object, replaces each of its three loads with a value in
		// [0, 1) and runs no solver, so AvusOutput.out never appears.
		assertSame(requested, result.getValue(OUTPUT));
		assertEquals(3, requested.getWindAxisLpusA().length);
		for (Double lpus : requested.getWindAxisLpusA()) {
			assertTrue("span load " + lpus, lpus >= 0 && lpus < 1);
		}
		assertFalse(new File(scratch(result), "AvusOutput.out").exists());
	}

	@Test
	public void restartRunTakesArchivedRestartAndKeepsArchive() throws Exception {
		setting("provider.testmode", "true");
		File archived = new File(archive, "archived.rst");
		Files.writeString(archived.toPath(), "CL, 0.4\n");
		// A fixed modification time lets the assertions below tell whether the archive file was
		// rewritten.
		archived.setLastModified(1000000000000L);

		Context result = new AvusProviderImpl().executeAvus(exampleContext(AvusJobTest.restartJob(folder.getRoot())));

		// The restart run copies the archived file into scratch as Avus.rst and leaves the
		// archive's content and time untouched.
		assertEquals("CL, 0.4\n", read(new File(scratch(result), "Avus.rst")));
		assertEquals("CL, 0.4\n", read(archived));
		assertEquals(1000000000000L, archived.lastModified());
	}

	@Test
	public void spanLoadsAreComputedFromRunsRestart() throws Exception {
		ServiceContext context = exampleContext(AvusJobTest.EXAMPLE_JOB);
		Contexts.putInValue(context, "in/value/AVUS/LPUSPPFILE",
				AvusProviderImpl.createURLNode("AvusLpusPPData", new File("lpusPP.inp"), "file:."));

		Context result = new AvusProviderImpl().executeAvus(context);

		Double[] lpus = ((AvusOutput) result.getValue(OUTPUT)).getWindAxisLpusA();
		// Five stations give eta = 0, 0.25, 0.5, 0.75 and 1, and each load must equal 0.25 *
		// sqrt(1 - eta * eta) within 1e-6. For example, this is 0.25 at the root, about 0.2165 at
		// eta 0.5 and 0 at the tip.
		assertEquals(5, lpus.length);
		for (int i = 0; i < 5; i++) {
			double eta = i / 4.0;
			assertEquals(0.25 * Math.sqrt(1 - eta * eta), lpus[i], 1e-6);
		}
	}
}
