// Stand-in for the SORCER framework's context node: named data, here the URL of a file that
// the provider opens or downloads into its scratch folder.
package sorcer.core.context.node;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ContextNode implements Serializable {

	private final String name;
	private final Object data;

	public ContextNode(String name, Object data) {
		this.name = name;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public InputStream openStream() throws IOException, ContextNodeException {
		if (!(data instanceof URL)) {
			throw new ContextNodeException("context node " + name + " holds no URL: " + data);
		}
		return ((URL) data).openStream();
	}

	public void download(File file) throws IOException, ContextNodeException {
		try (InputStream in = openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public String toString() {
		return name + ":" + data;
	}
}
