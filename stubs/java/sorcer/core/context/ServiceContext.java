// Stand-in for the SORCER framework's service context: a table of path to value, where each
// path also carries the association it was marked with, kept in the order the paths were put.
package sorcer.core.context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sorcer.service.Context;

public class ServiceContext extends Hashtable<String, Object> implements Context {

	private final String name;
	private final String subject;
	private final LinkedHashMap<String, String> associations = new LinkedHashMap<String, String>();

	public ServiceContext(String name, String subject) {
		this.name = name;
		this.subject = subject;
	}

	public Object getValue(String path) {
		return get(path);
	}

	public Object putValue(String path, Object value, String association) {
		put(path, value);
		associations.put(path, association);
		return value;
	}

	public List getMarkedValues(String association) {
		List<Object> values = new ArrayList<Object>();
		for (String path : getMarkedPaths(association)) {
			values.add(get(path));
		}
		return values;
	}

	List<String> getMarkedPaths(String association) {
		List<String> paths = new ArrayList<String>();
		for (Map.Entry<String, String> mark : associations.entrySet()) {
			if (mark.getValue().equals(association)) {
				paths.add(mark.getKey());
			}
		}
		return paths;
	}

	public synchronized String toString() {
		return name + " (" + subject + ") " + super.toString();
	}
}
