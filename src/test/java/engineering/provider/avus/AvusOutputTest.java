/*
 * Checks how AvusOutput parses its file and that calling populateFields again on the same object
 * keeps whatever the later file lacks.
 */
package engineering.provider.avus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AvusOutputTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String text) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void readsCoefficientsAndStationsSkippingHeaders() throws Exception {
		// "Avus results" is not all numbers, so it is skipped; with no station lines the load
		// array stays empty.
		AvusOutput output = new AvusOutput(file("Avus results\nCL, 0.5\nCD,0.03\n"));
		assertEquals(0, output.getWindAxisLpusA().length);

		// CL and CD from the first file survive, and " 0.5 , 0.43 " is trimmed before parsing.
		output.populateFields(file("station, lift per unit span\n0.0, 0.5\n 0.5 , 0.43 \n1.0, 0.0\n"));
		assertEquals("AvusOutput CL = 0.5, CD = 0.03, Lpus = [0.5, 0.43, 0.0]", output.toString());

		// A file with no station lines leaves the earlier loads in place.
		output.populateFields(file("CL, 0.6\n"));
		assertArrayEquals(new Double[] { 0.5, 0.43, 0.0 }, output.getWindAxisLpusA());
		assertEquals("AvusOutput CL = 0.6, CD = 0.03, Lpus = [0.5, 0.43, 0.0]", output.toString());
	}
}
