// Stand-in for the SORCER framework's constants interface: the provider only implements it.
package sorcer.core;

public interface SorcerConstants {
}
