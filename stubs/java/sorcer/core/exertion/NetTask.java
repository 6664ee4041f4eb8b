// Stand-in for the SORCER framework's remote task: an exertion carrying one context.
package sorcer.core.exertion;

import sorcer.service.Context;
import sorcer.service.Exertion;

public class NetTask implements Exertion {

	private Context context;

	public Context getContext() {
		return context;
	}
}
