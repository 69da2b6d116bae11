/*
 * Holds one page break's action data string so it can be serialized and sent whole, as admin
 * command 20 does.
 */
package syteto.proxysniffer;

import java.io.Serializable;

/**
 * Actions data of a page break.
 */
public class PageBreakActionDataInstance implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private String actionData;
  
  public PageBreakActionDataInstance(String actionData) {
    this.actionData = actionData;
  }
}
