// Stand-in for the SORCER framework's utilities: line files and shell scripts run in a folder.
package sorcer.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GenericUtil {

	/**
	 * Writes the records, one a line, to dir + scriptName, runs the shell command on that script
	 * with dir as working folder and its output and errors sent to dir + logName, and waits for it.
	 */
	public static Process runShellScript(String scriptName, String logName, Vector records,
			String dir, Vector shellCommand) throws IOException, InterruptedException {
		File script = new File(dir + scriptName);
		setFileContents(script, records);
		List<String> command = new ArrayList<String>();
		for (Object words : shellCommand) {
			command.addAll(Arrays.asList(String.valueOf(words).trim().split("\\s+")));
		}
		command.add(script.getAbsolutePath());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(new File(dir));
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File(dir + logName));
		Process process = builder.start();
		process.waitFor();
		return process;
	}

	public static Vector getFileContents(File file) throws IOException {
		return new Vector<String>(Files.readAllLines(file.toPath()));
	}

	public static void setFileContents(File file, String[] records) throws IOException {
		setFileContents(file, new Vector<String>(Arrays.asList(records)));
	}

	public static void setFileContents(File file, Vector records) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (Object record : records) {
			lines.add(String.valueOf(record));
		}
		Files.write(file.toPath(), lines);
	}
}
