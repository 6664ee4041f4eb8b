// Stand-in for the SORCER framework's service provider: it loads the provider settings from
// provider.properties in the working directory, where a JVM system property of the same name
// takes the place of the file's value, and makes scratch folders for the jobs.
package sorcer.core.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import com.sun.jini.start.LifeCycle;

public class ServiceProvider {

	protected static final Logger logger = Logger.getLogger(ServiceProvider.class.getName());

	private final Properties properties = new Properties();

	public ServiceProvider() throws IOException {
		File settings = new File("provider.properties");
		if (settings.exists()) {
			try (InputStream in = new FileInputStream(settings)) {
				properties.load(in);
			}
		}
	}

	public ServiceProvider(String[] args, LifeCycle lifeCycle) throws IOException {
		this();
	}

	public String getProperty(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public File getScratchDir() {
		File base = new File(getProperty("provider.scratchDir", System.getProperty("java.io.tmpdir")));
		try {
			Files.createDirectories(base.toPath());
			return Files.createTempDirectory(base.toPath(), "avus").toFile().getAbsoluteFile();
		} catch (IOException e) {
			throw new IllegalStateException("cannot make a scratch folder under " + base, e);
		}
	}
}
