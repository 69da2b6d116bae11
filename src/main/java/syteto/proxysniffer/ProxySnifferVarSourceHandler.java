package syteto.proxysniffer;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Variable sources: named lists of values (e.g. the lines of an input file).
 */
public class ProxySnifferVarSourceHandler implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private Hashtable sources = new Hashtable();
  
  public void addSource(String name, String[] values) {
    sources.put(name, values);
  }
  
  public String[] getSource(String name) {
    return (String[])sources.get(name);
  }
}
