// Stand-in for the SORCER framework's service context: values stored under paths, each path
// marked with an association that requestors and providers look values up by.
package sorcer.service;

import java.util.List;

public interface Context {

	Object getValue(String path) throws ContextException;

	Object putValue(String path, Object value, String association) throws ContextException;

	List getMarkedValues(String association) throws ContextException;
}
