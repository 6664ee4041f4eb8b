// Stand-in for the SORCER framework's exertion type: the provider only tests for it.
package sorcer.service;

public interface Exertion {
}
