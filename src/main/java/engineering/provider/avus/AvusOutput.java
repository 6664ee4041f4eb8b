package engineering.provider.avus;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import sorcer.util.GenericUtil;

/**
 * The results of an Avus run: the wind-axis lift and drag coefficients and the lift per unit
 * span at each span station, read from a text file with one comma separated record a line.
 * "CL, value" and "CD, value" set the coefficients; a line of numbers only (station, lift per
 * unit span) is one span station whose last number is the load; other lines are skipped.
 */
public class AvusOutput implements Serializable {

	/**
	 * Both stay 0.0 until a CL or CD line is read, and a later read without one keeps the earlier
	 * value.
	 */
	private double windaxisCl;
	private double windaxisCd;
	private Double[] windAxisLpus = new Double[0];

	public AvusOutput(File outputFile) throws IOException {
		populateFields(outputFile);
	}

	/**
	 * Reads the file's records; when it holds station lines they replace the span loads, in
	 * file order.
	 */
	public void populateFields(File outputFile) throws IOException {
		Vector records = GenericUtil.getFileContents(outputFile);
		Vector<Double> lpus = new Vector<Double>();
		for (int i = 0; i < records.size(); i++) {
			String[] fields = ((String) records.elementAt(i)).split(",");
			// Trimming lets " CL , 0.5" match the key test below.
			for (int j = 0; j < fields.length; j++) fields[j] = fields[j].trim();
			if (fields.length == 2 && fields[0].equalsIgnoreCase("CL")) {
				windaxisCl = Double.parseDouble(fields[1]);
			} else if (fields.length == 2 && fields[0].equalsIgnoreCase("CD")) {
				windaxisCd = Double.parseDouble(fields[1]);
			} else if (isNumbers(fields)) {
				// The last number is the load, so "0.5, 0.43" gives 0.43.
				lpus.add(Double.valueOf(fields[fields.length - 1]));
			}
		}
		// A file with no station lines keeps the loads already held rather than emptying them.
		if (!lpus.isEmpty()) {
			windAxisLpus = lpus.toArray(new Double[lpus.size()]);
		}
	}

	/**
	 * An empty line splits to one empty field, which fails the parse, so it is skipped.
	 */
	private boolean isNumbers(String[] fields) {
		try {
			for (int j = 0; j < fields.length; j++) Double.parseDouble(fields[j]);
			return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	public void setWindaxisCl(double windaxisCl) {
		this.windaxisCl = windaxisCl;
	}

	public void setWindaxisCd(double windaxisCd) {
		this.windaxisCd = windaxisCd;
	}

	public Double[] getWindAxisLpusA() {
		return windAxisLpus;
	}

	public void setWindAxisLpus(int station, Double lpus) {
		// The array never grows: a station past the loads read throws
		// ArrayIndexOutOfBoundsException.
		windAxisLpus[station] = lpus;
	}

	public Double getWindAxisLpus(Integer station) {
		return windAxisLpus[station];
	}

	public String toString() {
		return "AvusOutput CL = " + windaxisCl + ", CD = " + windaxisCd + ", Lpus = " + Arrays.toString(windAxisLpus);
	}
}
