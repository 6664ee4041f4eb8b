// Stand-in for the SORCER framework's checked exception of the same name.
package sorcer.service;

public class EvaluationException extends Exception {
}
