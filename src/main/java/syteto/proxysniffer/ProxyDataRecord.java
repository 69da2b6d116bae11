package syteto.proxysniffer;

import java.io.Serializable;
import java.util.Vector;

/**
 * One recorded request with its response hits, hidden flags, the page break that starts
 * a page on it and its content test.
 */
public class ProxyDataRecord implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private long id;
  private String url;
  private String mimeType;
  private byte[] request;
  
  // response hits (byte[]) and their hidden flags (Boolean)
  private Vector responses = new Vector();
  private Vector hiddenResponses = new Vector();
  private boolean hidden = false;
  
  // page break starting a page on this record
  private boolean pageBreak = false;
  private String pageBreakInfo = null;
  private long delay = 0;
  private int groupId = 0;
  private boolean collapsed = false;
  private boolean selected = false;
  
  private HttpContentTest httpContentTest = null;

  /**
   * Constructor
   * @param id record id, unique in the recording (also the id of its page break)
   * @param url url of the request
   * @param mimeType mime type of the response
   * @param request recorded request (header and content)
   */
  public ProxyDataRecord(long id, String url, String mimeType, byte[] request) {
    this.id = id;
    this.url = url;
    this.mimeType = mimeType;
    this.request = request;
  }
  
  /**
   * Adds a response hit
   */
  public void addResponse(byte[] response) {
    responses.addElement(response);
    hiddenResponses.addElement(Boolean.FALSE);
  }
  
  /**
   * Deletes the response hit at index
   */
  void deleteResponse(int index) {
    responses.removeElementAt(index);
    hiddenResponses.removeElementAt(index);
  }

  /**
   * Sets the hidden state of the record (subIndex -1) or of one response hit
   */
  void setHidden(int subIndex, boolean isHidden) {
    if(subIndex<0) hidden = isHidden;
    else hiddenResponses.setElementAt(Boolean.valueOf(isHidden), subIndex);
  }
  
  /**
   * Unhides the record and its response hits
   */
  void unhide() {
    hidden = false;
    for(int i=0; i<hiddenResponses.size(); i++) hiddenResponses.setElementAt(Boolean.FALSE, i);
  }

  /**
   * Returns the number of hidden items: the record itself and its hidden response hits
   */
  int getHiddenCount() {
    int count = hidden ? 1 : 0;
    for(int i=0; i<hiddenResponses.size(); i++) if(Boolean.TRUE.equals(hiddenResponses.elementAt(i))) count++;
    return count;
  }

  /**
   * Starts a page on this record
   * @param info page break info
   * @param delay recorded delay to fetch the web page
   * @param groupId group id
   */
  public void setPageBreak(String info, long delay, int groupId) {
    this.pageBreak = true;
    this.pageBreakInfo = info;
    this.delay = delay;
    this.groupId = groupId;
  }
  
  public long getId() { return id; }
  public String getUrl() { return url; }
  public String getMimeType() { return mimeType; }
  public int getResponseCount() { return responses.size(); }
  public boolean isResponseHidden(int index) { return Boolean.TRUE.equals(hiddenResponses.elementAt(index)); }
  public boolean hasPageBreak() { return pageBreak; }
  public long getPageBreakId() { return pageBreak ? id : -1; }
  public String getPageBreakInfo() { return pageBreakInfo; }
  public long getDelay() { return delay; }
  public int getGroupId() { return groupId; }
  public boolean isCollapsed() { return collapsed; }
  public boolean isSelected() { return selected; }
  public HttpContentTest getHttpContentTest() { return httpContentTest; }
  void setDelay(long delay) { this.delay = delay; }
  void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
  void setSelected(boolean selected) { this.selected = selected; }
  void setHttpContentTest(HttpContentTest test) { this.httpContentTest = test; }
}
