package syteto.proxysniffer;

/**
 * Thrown by the variable check: a variable name that is a Java keyword
 */
public class ProxySnifferVarHandlerKeywordException extends Exception {
  public ProxySnifferVarHandlerKeywordException(String message) {
    super(message);
  }
}
