// Stand-in for the SORCER framework's context helpers: values put "in" are marked with their
// own path, so that a setting naming that path finds them; lookups answer from the marks.
package sorcer.core.context;

import java.util.List;

import sorcer.service.Context;
import sorcer.service.ContextException;

public class Contexts {

	public static Object putInValue(Context context, String path, Object value) throws ContextException {
		return context.putValue(path, value, path);
	}

	public static boolean hasMarkedValue(Context context, String association) throws ContextException {
		return !context.getMarkedValues(association).isEmpty();
	}

	public static Object[] getMarkedValues(Context context, String association) throws ContextException {
		return context.getMarkedValues(association).toArray();
	}

	public static String[] getMarkedPaths(Context context, String association) throws ContextException {
		List<String> paths = ((ServiceContext) context).getMarkedPaths(association);
		return paths.toArray(new String[paths.size()]);
	}

	public static Object getMarkedValue(Context context, String association) throws ContextException {
		Object[] values = getMarkedValues(context, association);
		if (values.length == 0) {
			throw new ContextException("no value marked with " + association);
		}
		return values[0];
	}
}
