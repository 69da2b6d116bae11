package syteto.proxysniffer;

import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Proxy recorder: holds the recorder's state once and starts the proxy admin server (port 7998).
 * The state is used by the admin client threads, one command after the other.
 */
public class ProxySniffer {
  
  public static final int RECORD_STOPPED = 0;
  public static final int RECORD_RUNNING = 1;
  
  static int recordState = RECORD_STOPPED;
  
  // records (ProxyDataRecord), page break actions (PageBreakActionHandler), alternate record vectors by index
  static Vector recordVector = new Vector();
  static Vector pageBreakActions = new Vector();
  static Hashtable<Integer, Vector> alternateRecordVectors = new Hashtable<>();
  
  static NextProxyConfig nextProxyConfig = null;
  static PKCS12Container pkcs12Container = null;
  static NtlmConfig ntlmConfig = null;
  static ProxySnifferVarSourceHandler varSourceHandler = null;
  static ProxySnifferVarHandler varHandler = null;

  public static void main(String[] args) throws IOException {
    start();
  }
  
  /**
   * Starts the proxy admin server; it ends on the shutdown command
   * @return admin server thread
   */
  public static Thread start() throws IOException {
    Thread adminThread = new ProxyAdminThread();
    adminThread.start();
    return adminThread;
  }
  
  /**
   * Returns the end index plus 1 of the page that starts at index, or -1 if no page starts there.
   * A page runs from one record with a page break to the next.
   */
  static int getPageEndIndex(Vector v, int index) {
    if(index<0 || index>=v.size() || !((ProxyDataRecord)v.elementAt(index)).hasPageBreak()) return -1;
    int end = index+1;
    while(end<v.size() && !((ProxyDataRecord)v.elementAt(end)).hasPageBreak()) end++;
    return end;
  }
  
  /**
   * Returns the page break numbers (Integer): the index of each page's first record
   */
  static Vector getPages(Vector v) {
    Vector pages = new Vector();
    for(int i=0; i<v.size(); i++) if(((ProxyDataRecord)v.elementAt(i)).hasPageBreak()) pages.addElement(Integer.valueOf(i));
    return pages;
  }
  
  /**
   * Returns the records of the page that starts at index
   */
  static Vector getPage(Vector v, int index) {
    int end = getPageEndIndex(v, index);
    if(end<0) throw new IllegalArgumentException("no page starts at " + index);
    return new Vector(v.subList(index, end));
  }
  
  /**
   * Deletes the pages (page break numbers)
   */
  static void deletePages(Vector v, Vector pages) {
    Vector records = new Vector();
    for(Object page : pages) records.addAll(getPage(v, ((Integer)page).intValue()));
    v.removeAll(records);
  }
  
  /**
   * Adds pages (each a Vector of records that starts with a page break) before or after the page
   * that starts at startPage (at 0 when v is empty)
   */
  static void addPages(Vector v, Vector pages, int startPage, boolean insertBeforeIndex) {
    int end = getPageEndIndex(v, startPage);
    if(end<0 && !v.isEmpty()) throw new IllegalArgumentException("no page starts at " + startPage);
    for(Object page : pages) 
      if(((Vector)page).isEmpty() || !((ProxyDataRecord)((Vector)page).firstElement()).hasPageBreak()) throw new IllegalArgumentException("page without page break");
    int pos = v.isEmpty() ? 0 : (insertBeforeIndex ? startPage : end);
    for(Object page : pages) {
      v.addAll(pos, (Vector)page);
      pos += ((Vector)page).size();
    }
  }
  
  /**
   * Moves pages (page break numbers) before or after the page that starts at startPage
   */
  static void movePages(Vector v, Vector pages, int startPage, boolean insertBeforeIndex) {
    Object target = getPage(v, startPage).firstElement();
    Vector moved = new Vector();
    for(Object page : pages) moved.addElement(getPage(v, ((Integer)page).intValue()));
    for(Object page : moved) {
      if(((Vector)page).contains(target)) throw new IllegalArgumentException("page " + startPage + " is moved itself");
    }
    for(Object page : moved) v.removeAll((Vector)page);
    addPages(v, moved, v.indexOf(target), insertBeforeIndex);
  }
}
