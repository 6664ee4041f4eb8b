// Stand-in for the SORCER framework's environment: the settings of sorcer.env on the class path.
package sorcer.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Sorcer {

	private static final Properties environment = new Properties();

	static {
		try (InputStream in = Sorcer.class.getClassLoader().getResourceAsStream("sorcer.env")) {
			if (in != null) {
				environment.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String key) {
		return environment.getProperty(key);
	}
}
