package syteto.proxysniffer;

/**
 * Thrown by the variable check: a variable name that is not an identifier
 */
public class ProxySnifferVarHandlerInvNameException extends Exception {
  public ProxySnifferVarHandlerInvNameException(String message) {
    super(message);
  }
}
