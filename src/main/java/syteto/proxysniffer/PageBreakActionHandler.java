package syteto.proxysniffer;

import java.io.Serializable;

/**
 * The actions of one page break: the id of its owner page break and its actions data.
 */
public class PageBreakActionHandler implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private long pageBreakId = -1;
  private PageBreakActionDataInstance instance;
  
  public PageBreakActionHandler(PageBreakActionDataInstance instance) {
    this.instance = instance;
  }
  
  long getPageBreakId() { return pageBreakId; }
  void setPageBreakId(long pageBreakId) { this.pageBreakId = pageBreakId; }
}
