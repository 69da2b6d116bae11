package syteto.proxysniffer;

/**
 * Thrown by the variable check: a variable name twice in one scope
 */
public class ProxySnifferVarHandlerDupScopeException extends Exception {
  public ProxySnifferVarHandlerDupScopeException(String message) {
    super(message);
  }
}
