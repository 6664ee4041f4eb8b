// Stand-in for the SORCER framework's remote job: an exertion made of other exertions.
package sorcer.core.exertion;

import java.util.ArrayList;
import java.util.List;

import sorcer.service.Exertion;

public class NetJob implements Exertion {

	private final List<Exertion> exertions = new ArrayList<Exertion>();

	public List<Exertion> getExertions() {
		return exertions;
	}
}
