// Stand-in for the SORCER framework's checked exception of the same name.
package sorcer.core.context.node;

public class ContextNodeException extends Exception {

	public ContextNodeException(String message) {
		super(message);
	}
}
