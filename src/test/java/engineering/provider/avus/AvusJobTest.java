/*
 * Tests AvusJob on avusJob.job from the working directory and on a csh script that the test
 * writes. The setters rewrite the export, set and setenv lines while the deck and run lines stay
 * as they were. An export that no setter names survives, so rewriting AvusJob's own output changes
 * nothing, and the START OPTION deck line tells a restart from an initial run.
 */
package engineering.provider.avus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sorcer.core.context.node.ContextNode;

public class AvusJobTest {

	static final File EXAMPLE_JOB = new File("avusJob.job");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The example job turned into a restart run: START OPTION 2. */
	static File restartJob(File dir) throws Exception {
		String job = Files.readString(EXAMPLE_JOB.toPath());
		File restart = new File(dir, "restart.job");
		// String.replace does nothing when the text is absent, so the example must have option 1
		// on the line after the prompt, with \n endings; otherwise the copy stays an initial run
		// and the isRestart check fails.
		Files.writeString(restart.toPath(), job.replace("2=RESTART)\n1\n", "2=RESTART)\n2\n"));
		return restart;
	}

	/**
	 * Trims each line and folds runs of whitespace into one space, so "  0.8    2.5" becomes "0.8
	 * 2.5" and deck lines compare equal however the rewrite spaces them.
	 */
	private static List<String> collapsed(List<String> lines) {
		List<String> out = new ArrayList<String>();
		for (String line : lines) out.add(line.trim().replaceAll("\\s+", " "));
		return out;
	}

	@Test
	public void rewritesExportsAndKeepsDeckOfShJob() throws Exception {
		AvusJob job = new AvusJob(EXAMPLE_JOB);
		job.setGridName("Avus");
		job.setBCName("Avus");
		job.setResultName("AvusOutput");
		job.setScratch("/scratch/run1");
		job.setAvusLoc("/opt/stubs/bin");
		job.setJobLoc("/scratch/run1/job");
		job.setGridLoc("/scratch/run1/grid");
		job.setBCLoc("/scratch/run1/bc");
		job.setResultLoc("/scratch/run1/result");
		File written = folder.newFile();
		job.writeToFile(written);

		List<String> source = Files.readAllLines(EXAMPLE_JOB.toPath());
		List<String> lines = Files.readAllLines(written.toPath());
		assertEquals(Arrays.asList("export GRIDNAME=Avus;", "export BCNAME=Avus;", "export RESULTNAME=AvusOutput;",
				"export AVUSLOC=/opt/stubs/bin;", "export SCRATCH=/scratch/run1;", "export JOBLOC=/scratch/run1/job;",
				"export GRIDLOC=/scratch/run1/grid;", "export BCLOC=/scratch/run1/bc;",
				"export RESULTLOC=/scratch/run1/result;"), lines.subList(1, 10));
		assertEquals(source.get(0), lines.get(0));
		// Both sides skip ten lines, so the example itself must have one leading line and nine
		// exports before its deck.
		assertEquals(collapsed(source.subList(10, source.size())), collapsed(lines.subList(10, lines.size())));
		// The collapsed comparison cannot see spacing, so this checks that one deck line keeps its
		// exact spaces.
		assertTrue(lines.contains("    0.8    2.5    0.0"));

		assertFalse(job.isRestart());
		assertTrue(new AvusJob(restartJob(folder.getRoot())).isRestart());
	}

	@Test
	public void rewriteOfItsOwnOutputWithUnlistedExportIsUnchanged() throws Exception {
		File source = folder.newFile("path.job");
		Files.writeString(source.toPath(), Files.readString(EXAMPLE_JOB.toPath())
				.replace("export GRIDNAME=wing;", "export PATH=/opt/avus/bin:$PATH;\nexport GRIDNAME=wing;"));
		File first = folder.newFile();
		File second = folder.newFile();
		new AvusJob(source).writeToFile(first);
		new AvusJob(first).writeToFile(second);

		List<String> lines = Files.readAllLines(first.toPath());
		// The unlisted export stays right after the first line, ahead of the rewritten ones, and a
		// second rewrite of that output gives identical lines.
		assertEquals("export PATH=/opt/avus/bin:$PATH;", lines.get(1));
		assertEquals(lines, Files.readAllLines(second.toPath()));
	}

	@Test
	public void readsShJobFromContextNodeAsInitialRun() throws Exception {
		AvusJob job = new AvusJob(new ContextNode("AvusJobData", EXAMPLE_JOB.toURI().toURL()));
		job.setScratch("/scratch/run1");

		List<String> lines = Arrays.asList(job.constructJobFile());
		// Here constructJobFile gives the scratch setting in setenv form.
		assertTrue(lines.contains("setenv SCRATCH /scratch/run1"));
		assertFalse(job.isRestart());
	}

	@Test
	public void constructsCshJobFromContextNode() throws Exception {
		String[] run = { "$AVUSLOC/avus \\", "avus.inp \\", "$RESULTLOC/$RESULTNAME.out \\", "2 \\",
				"$GRIDLOC/$GRIDNAME.grid \\", "$SCRATCH/Avus.intr \\", "$SCRATCH/Avus.rst \\", "$SCRATCH/Avus.rst \\",
				"$RESULTLOC/$RESULTNAME.pix \\", "$SCRATCH/Avus.tap \\", "$SCRATCH/Avus.shutdown \\",
				"$RESULTLOC/$RESULTNAME.perf \\", "$SCRATCH/Avus.trip \\", "$BCLOC/$BCNAME.cbc \\", "1 \\", "linux" };
		String[] deck = { "cat > avus.inp << EOF", "START OPTION (1=INITIAL RUN, 2=RESTART)", "1", "EOF" };
		List<String> script = new ArrayList<String>(Arrays.asList("#!/bin/csh", "#SLURM -n 4",
				"set GRIDNAME = wing", "set BCNAME = wing", "setenv AVUSLOC /opt/avus/bin", "setenv SCRATCH /scratch/avus"));
		script.addAll(Arrays.asList(deck));
		script.addAll(Arrays.asList(run));
		File file = folder.newFile("avus.csh");
		Files.write(file.toPath(), script);

		AvusJob job = new AvusJob(new ContextNode("AvusJobData", file.toURI().toURL()));
		job.setGridName("Avus");
		job.setScratch("/scratch/run1");
		job.setResultLoc("/scratch/run1");

		// GRIDNAME keeps its set form, BCNAME and AVUSLOC keep the script's values since no setter
		// touched them, and RESULTLOC, absent from the script, is added after its last setenv. The
		// expected lines start at the SLURM line, and the deck and backslash-continued run lines
		// pass through unchanged.
		List<String> expected = new ArrayList<String>(Arrays.asList("#SLURM -n 4", "set GRIDNAME = Avus",
				"set BCNAME = wing", "setenv AVUSLOC /opt/avus/bin", "setenv SCRATCH /scratch/run1",
				"setenv RESULTLOC /scratch/run1"));
		expected.addAll(Arrays.asList(deck));
		expected.addAll(Arrays.asList(run));
		assertArrayEquals(expected.toArray(), job.constructJobFile());
		File written = folder.newFile();
		job.writeToFile(written);
		assertEquals(expected, Files.readAllLines(written.toPath()));
	}
}
