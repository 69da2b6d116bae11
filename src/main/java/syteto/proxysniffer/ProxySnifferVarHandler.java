package syteto.proxysniffer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Vector;
import javax.lang.model.SourceVersion;

/**
 * Variables of the recording: name, scope and value (or source name) of each.
 */
public class ProxySnifferVarHandler implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  // variables as String[] {name, scope, value}
  private Vector variables = new Vector();
  
  public void addVariable(String name, String scope, String value) {
    variables.addElement(new String[] { name, scope, value });
  }
  
  /**
   * Returns the variables as String[] {name, scope, value}
   */
  public Vector getVariables() {
    return variables;
  }
  
  /**
   * Checks each variable: not an identifier, a Java keyword or a name twice in one scope
   */
  void check() throws ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException {
    HashSet names = new HashSet();
    for(int i=0; i<variables.size(); i++) {
      String[] var = (String[])variables.elementAt(i);
      if(var[0]==null || !SourceVersion.isIdentifier(var[0])) throw new ProxySnifferVarHandlerInvNameException(var[0]);
      if(SourceVersion.isKeyword(var[0])) throw new ProxySnifferVarHandlerKeywordException(var[0]);
      if(!names.add(var[1] + " " + var[0])) throw new ProxySnifferVarHandlerDupScopeException(var[0] + " in scope " + var[1]);
    }
  }
}
