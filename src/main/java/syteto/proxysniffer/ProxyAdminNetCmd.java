package syteto.proxysniffer;

import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Class to send and retrieve commands to the
 * proxy sniffer admin server via network
 * 
 */
public class ProxyAdminNetCmd extends ProxyAdminCmd {
  
  // admin command socket host
  private String adminHost = null;
  
  // admin command socket port
  private int adminPort = -1;
  
  // exception thrown during alive check
  private Exception checkAliveException = null;
  
  // admin command socket
  private Socket adminSocket = null;
  
  // tcp stream output
  private DataOutputStream dout = null;
  
  // tcp stream input
  private DataInputStream din = null;
  
 /**
  * Constructor
  * @param host admin host
  * @param port admin socket port
  */
  public ProxyAdminNetCmd(String host, int port) {
    adminHost = new String(host);
    adminPort = port;
  }
  
 /**
  * Checks if the sniffer admin server is alive
  * @return admin alive state
  */
  public boolean isAlive() {
    try {
      this.connect();
      boolean ret = super.isAlive(dout, din);
      this.disconnect();
      
      return ret;
    }
    catch(Exception e) {
      checkAliveException=e;
      this.disconnect();
      
      return false;
    }
  }
  
  /**
   * Returns the exception causing an alive check failure
   * @return check alive exception
   */
  public Exception getAliveFailureException() {
    return checkAliveException;
  }

  /**
   * Starts the recording of http/https traffic
   */
  public void startRecord() throws IOException {
    this.connect();
    super.startRecord(dout);
    this.disconnect();
  }

  /**
   * Stops the recording of http/https traffic
   */
  public void stopRecord() throws IOException {
    this.connect();
    super.stopRecord(dout);
    this.disconnect();
  }
    
  /**
   * Clears the recording of http/https traffic
   */
  public void clearRecord() throws IOException {
    this.connect();
    super.clearRecord(dout);
    this.disconnect();
  }
   
 /**
  * Deletes a specific http/https item in the record vector
  * @param index index of response vector in the request vector
  * @param subIndex index of response to delete or -1 if all response vectors should be deleted
  */
  public void deleteItem(int index, int subIndex) throws IOException {
    this.connect();
    super.deleteItem(dout, index, subIndex);
    this.disconnect();
  }

  /**
   * Sets the hidden state for a specific item (requestHits,requestResponseHits).
   * @param isHidden set value
   * @param index index of response vector in the request vector
   * @param subIndex index of response to hide or -1 if all response vectors should be hidden
   */
  public void setHidden(boolean isHidden, int index, int subIndex) throws IOException {
    this.connect();
    super.setHidden(dout, isHidden, index, subIndex);
    this.disconnect();
  }
  
 /**
  * Unhides all hidden items in the record vector
  */
  public void unhideAll() throws IOException {
    this.connect();
    super.unhideAll(dout);
    this.disconnect();
  }
  
 /**
  * Returns the number of hidden items in the record vector
  * @return hidden items count
  */
  public int getHiddenCount() throws IOException {
    this.connect();
    int i = super.getHiddenCount(dout, din);
    this.disconnect();
    return i;
  }
  
 /**
  * Gets the next proxy configuration object
  * @return next proxy configuration object
  */
  public NextProxyConfig getNextProxyConfig() throws IOException {
    this.connect();
    NextProxyConfig obj = super.getNextProxyConfig(dout, din);
    this.disconnect();
    return obj;
  }
  
 /**
  * Sets the next proxy configuration
  * @param config next proxy configuration object
  */
  public void setNextProxyConfig(NextProxyConfig config) throws IOException {
    this.connect();
    super.setNextProxyConfig(dout, config);
    this.disconnect();
  }
  
  /**
   * Inserts a pagebreak at the indicated index-1 with a recorded delay time of delay
   * @param proxyDataRecordVectorId Id of the web page item
   * @param delay recorded delay to fetch the web page
   * @param pageBreakInfo page break info
   * @param groupId group id
   */
  public void insertPageBreak(String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    this.connect();
    super.insertPageBreak(dout, din, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
    this.disconnect();
  }
  
  /**
   * Modifies the page's delay time at the indicated index
   * @param index index of the pagebreak item in the pagebreak vector
   * @param proxyDataRecordVectorId Id of the web page item
   * @param delay new delay to fetch the web page
   * @param pageBreakInfo page break info
   * @param groupId group id
   */
  public void modifyPageBreak(int index, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    this.connect();
    super.modifyPageBreak(dout, din, index, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
    this.disconnect();
  }
 
  /**
   * Adds a pagebreak at the provided index with a delay time of delay
   * @param index index to insert the new pagebreak
   * @param isLoadDelayEnabled specifies whether recorded page load delays should be used
   * @param proxyDataRecordVectorId Id of the web page item
   * @param delay recorded delay to fetch the web page
   * @param pageBreakInfo page break info
   * @param groupId group id
   */
  public void addPageBreak(int index, boolean isLoadDelayEnabled, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    this.connect();
    super.addPageBreak(dout, din, index, isLoadDelayEnabled, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
    this.disconnect();
  }
    
  /**
   * Modifies all pagebreak's delay time
   * @param delay new delay to fetch the web page
   * @param pageBreakInfo page break info or null to apply to all web pages
   * @param groupId group id
   */
  public void modifyPageBreakDelayAll(long delay, String pageBreakInfo, int groupId) throws IOException {
    this.connect();
    super.modifyPageBreakDelayAll(dout, din, delay, pageBreakInfo, groupId);
    this.disconnect();
  }
  
 /*
  * Sets the collapsed state of the pagebreak at the specified index
  * @param index index of the pagebreak item in the pagebreak vector
  * @param isCollapsed true if pagebreak is collapsed or false otherwise
  */
  public void setCollapsedPageBreak(int index, boolean isCollapsed) throws IOException {
    this.connect();
    super.setCollapsedPageBreak(dout, din, index, isCollapsed);
    this.disconnect();
  }
  
 /*
  * Returns the collapsed state of the pagebreak at the specified index
  * @param index index of the pagebreak item in the pagebreak vector
  * @return true if pagebreak is collapsed or false otherwise
  */
  public boolean isCollapsedPageBreak(int index) throws IOException {
    this.connect();
    boolean state = super.isCollapsedPageBreak(dout, din, index);
    this.disconnect();
    
    return state;
  }
  
 /*
  * Marks the pagebreak at the specified index as selected or removes this mark
  * @param index index of the pagebreak item in the pagebreak vector
  * @param isSelected select state of pagebreak item
  */
  public void setSelectedPageBreak(int index, boolean isSelected) throws IOException {
    this.connect();
    super.setSelectedPageBreak(dout, din, index, isSelected);
    this.disconnect();
  }

 /*
  * Returns whether the pagebreak at the specified index is marked as selected
  * @param index index of the pagebreak item in the pagebreak vector
  * @return select state of pagebreak item
  */
  public boolean isSelectedPageBreak(int index) throws IOException {
    this.connect();
    boolean state = super.isSelectedPageBreak(dout, din, index);
    this.disconnect();
    
    return state;
  }
  
 /*
  * Updates the pagebreak actions object identified by index
  * @param index index of the pagebreak item in the pagebreak vector
  * @param handler pagebreak action handler object
  */
  public void updatePageBreakActionHandler(int index, PageBreakActionHandler handler) throws IOException {
    this.connect();
    super.updatePageBreakActionHandler(dout, din, index, handler);
    this.disconnect();
  }
  
 /*
  * Updates the pagebreak actions data identified by pageBreakId
  * @param pageBreakId id of the owner PageBreakItem
  * @param instance new pagebreak actions data object
  */
  public void updatePageBreakAction(long pageBreakId, PageBreakActionDataInstance instance) throws IOException {
    this.connect();
    super.updatePageBreakAction(dout, din, pageBreakId, instance);
    this.disconnect();
  }
  
 /*
  * Removes pagebreak actions objects with their references to no pagebreak item
  * @return number of pagebreak actions objects which are deleted
  */
  public int cleanupPageBreakActions() throws IOException {
    this.connect();
    int num = super.cleanupPageBreakActions(dout, din);
    this.disconnect();
    
    return num;
  }
  
 /*
  * Removes all pagebreak actions objects
  */
  public void deleteAllPageBreakActions() throws IOException {
    this.connect();
    super.deleteAllPageBreakActions(dout, din);
    this.disconnect();
  }

  /**
   * Returns the current record state
   * @return current record state
   */
  public int getRecordState() throws IOException {
    this.connect();
    int state = super.getRecordState(dout,din);
    this.disconnect();
    return state;
  }
  
  /**
   * Returns the size of the record vector which containes only requests
   */
  public int getRecordVectorSize() throws IOException {
    this.connect();
    int size = super.getRecordVectorSize(dout,din);
    this.disconnect();
    
    return size;
  }

  /**
   * Returns the pagebreak number of the current web page fetch
   * @return pagebreak number or -1
   */
  public int getRecordPageBreakNumber() throws IOException {
    this.connect();
    int num = super.getRecordPageBreakNumber(dout,din);
    this.disconnect();
    
    return num;
  }
  
  /**
   * Gets the actual record vector
   * @return record vector
   */
  public Vector getRecordVector() throws IOException {
    this.connect();
    Vector v = super.getRecordVector(dout,din);
    this.disconnect();
    
    return v;
  }
  
  /**
   * Gets an object at index of the record vector of this object
   */
  public ProxyDataRecord getRecordVectorElement(int index) throws IOException {
    this.connect();
    ProxyDataRecord rec = super.getRecordVectorElement(dout,din,index);
    this.disconnect();
    
    return rec;
  }
  
  /**
   * Returns the pagebreak numbers for the recorded web pages
   */
  public Vector getRecordVectorPages() throws IOException {
    this.connect();
    Vector v = super.getRecordVectorPages(dout,din);
    this.disconnect();
    
    return v;
  }
  
  /**
   * Deletes all elements belonging to the pages within the record vector
   */
  public void deletePages(Vector pages) throws IOException {
    this.connect();
    super.deletePages(dout,din,pages);
    this.disconnect();
  }

  /**
   * Returns a web page from the record vector
   */
  public Vector getPage(int index) throws IOException {
    this.connect();
    Vector v = super.getPage(dout,din,index);
    this.disconnect();
    
    return v;
  }
  
  /**
   * Adds web pages at the specified position to the proxy record vector and preserves the page hierarchy
   * @param pages web pages to add
   * @param startPage start position
   * @param insertBeforeIndex run insert before index
   */
  public void addPages(Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    this.connect();
    super.addPages(dout,din,pages,startPage,insertBeforeIndex);
    this.disconnect();
  }
  
  /**
   * Moves web pages within proxyDataRecordVector and preserves page hierarchy
   * @param pages web pages to move
   * @param startPage start position
   * @param insertBeforeIndex run insert before index
   */
  public void movePages(Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    this.connect();
    super.movePages(dout,din,pages,startPage,insertBeforeIndex);
    this.disconnect();
  }
  
  /**
   * Returns the recorded entry with the specified ID
   */
  public ProxyDataRecord getRecordVectorElementById(long id) throws IOException {
    this.connect();
    ProxyDataRecord rec = super.getRecordVectorElementById(dout,din,id);
    this.disconnect();
    
    return rec;
  }
  
  /**
   * Returns the resource number of the last resource included in the page structure.
   * @param index index of the first page resource
   * @return end index of page plus 1 or -1
   */
  public int getPageEndIndex(int index) throws IOException {
    this.connect();
    int ind = super.getPageEndIndex(dout,din,index);
    this.disconnect();

    return ind;
  }
  
  /**
   * Sets the recorded request/response vector
   * @param v request/reponse record vector
   */
  public void setRecordVector(Vector v) throws IOException {
    this.connect();
    super.setRecordVector(dout,din,v);
    this.disconnect();
  }
  
  /**
   * Sets HttpContentTest object of a proxyRequestRecord
   */
  public void setHttpContentTest(long recordId, HttpContentTest cntTest) throws IOException {
    this.connect();
    super.setHttpContentTest(dout,recordId,cntTest);
    this.disconnect();
  }
  
  /**
   * All content tests are reset to their initial test data
   */
  public void resetAllHttpContentTests() throws IOException {
    this.connect();
    super.resetAllHttpContentTests(dout);
    this.disconnect();
  }
  
  /**
   * All content tests with the indicated mime type are reset to their initial test data
   */
  public void resetAllHttpContentTestsMimeType(String mimeType) throws IOException {
    this.connect();
    super.resetAllHttpContentTestsMimeType(dout,mimeType);
    this.disconnect();
  }
  
  /**
   * Resets the content test of the indicated web resource
   */
  public void resetSingleHttpContentTest(long recordId) throws IOException {
    this.connect();
    super.resetSingleHttpContentTest(dout,recordId);
    this.disconnect();
  }
  
  /**
   * All content tests are disabled
   */
  public void disableAllHttpContentTests() throws IOException {
    this.connect();
    super.disableAllHttpContentTests(dout);
    this.disconnect();
  }
  
  /**
   * All content tests with the indicated mime type are disabled
   */
  public void disableAllHttpContentTestsMimeType(String mimeType) throws IOException {
    this.connect();
    super.disableAllHttpContentTestsMimeType(dout,mimeType);
    this.disconnect();
  }
  
  /**
   * Limits the size of the test element list of each content test
   * @param size size limit of the test element list
   */
  public void setSizeAllHttpContentTests(int size) throws IOException {
    this.connect();
    super.setSizeAllHttpContentTests(dout,size);
    this.disconnect();
  }
  
  /**
   * Limits the size of the test element list of each content test with the indicated mime type
   * @param size size limit of the test element list
   * @param mimeType mime type
   */
  public void setSizeAllHttpContentTestsMimeType(int size, String mimeType) throws IOException {
    this.connect();
    super.setSizeAllHttpContentTestsMimeType(dout,size,mimeType);
    this.disconnect();
  }
  
  /**
   * Replaces a part of the resource content test by 'replacement' when the resource
   * url matches the specified pattern
   * @param pattern pattern
   * @param replacement replacement
   */
  public void replaceStringAllHttpContentTests(String pattern, String replacement) throws IOException {
    this.connect();
    super.replaceStringAllHttpContentTests(dout,pattern,replacement);
    this.disconnect();
  }
  
  /**
   * Gets the PKCS12Container object
   */
  public PKCS12Container getPkcs12Container() throws IOException {
    this.connect();
    PKCS12Container obj = super.getPkcs12Container(dout,din);
    this.disconnect();
    
    return obj;
  }
  
  /**
   * Sets the new PKCS12Container object
   */
  public void setPkcs12Container(PKCS12Container container) throws IOException {
    this.connect();
    super.setPkcs12Container(dout,container);
    this.disconnect();
  }
  
  /**
   * Gets the NtlmConfig object
   */
  public NtlmConfig getNtlmAuthentication() throws IOException {
    this.connect();
    NtlmConfig obj = super.getNtlmAuthentication(dout,din);
    this.disconnect();
    
    return obj;
  }
  
  /**
   * Sets the new NtlmConfig
   */
  public void setNtlmAuthentication(NtlmConfig ntlmConfig) throws IOException {
    this.connect();
    super.setNtlmAuthentication(dout,ntlmConfig);
    this.disconnect();
  }
  
  /**
   * Gets the ProxySnifferVarSourceHandler object
   */
  public ProxySnifferVarSourceHandler getVarSourceHandler() throws IOException {
    this.connect();
    ProxySnifferVarSourceHandler obj = super.getVarSourceHandler(dout,din);
    this.disconnect();
    
    return obj;
  }
  
  /**
   * Sets a new ProxySnifferVarSourceHandler object
   */
  public void setVarSourceHandler(ProxySnifferVarSourceHandler varSourceHandler) throws IOException {
    this.connect();
    super.setVarSourceHandler(dout,din,varSourceHandler);
    this.disconnect();
  }
  
  /**
   * Gets the ProxySnifferVarHandler object
   */
  public ProxySnifferVarHandler getVarHandler() throws 
  IOException, ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException {
    this.connect();
    ProxySnifferVarHandler obj = super.getVarHandler(dout,din);
    this.disconnect();
    
    return obj;
  }
  
  /**
   * Sets the new ProxySnifferVarHandler object
   */
  public void setVarHandler(ProxySnifferVarHandler varHandler) throws IOException {
    this.connect();
    super.setVarHandler(dout,din,varHandler);
    this.disconnect();
  }
  
  /**
   * Sets an element of the alternate proxy record vector of index.
   * @param index vector index
   * @param alternateProxyDataRecordVector vector of objects from type ProxyDataRecord
   */
  public void setAlternateRecordVector(int index, Vector alternateProxyDataRecordVector) throws IOException {
    this.connect();
    super.setAlternateRecordVector(dout,din,index,alternateProxyDataRecordVector);
    this.disconnect();
  }
 
  /**
   * Gets an element of the alternate proxy record vector of index.
   * @return vector of objects from type ProxyDataRecord
   */
  public Vector getAlternateRecordVector(int index) throws IOException {
    this.connect();
    Vector v = super.getAlternateRecordVector(dout,din,index);
    this.disconnect();
    
    return v;
  }
  
  /**
   * Copies a proxyDataRecordVector object to an element of the alternate proxy
   * record vector of index.
   * @param index alternate vector index
   */
  public void copyOrigRecordVectorToAlternate(int index) throws IOException {
    this.connect();
    super.copyOrigRecordVectorToAlternate(dout,din,index);
    this.disconnect();
  }
  
  /**
   * Clears an element of the alternate proxy record vector of index
   */
  public void clearAlternateRecordVector(int alternateIndex) throws IOException {
    this.connect();
    super.clearAlternateRecordVector(dout,din,alternateIndex);
    this.disconnect();
  }
  
  /**
   * Copies an element of the alternate proxy record vector of index to proxyDataRecordVector
   * @param index alternate vector index
   */
  public void copyAlternateRecordVectorToOrig(int index) throws IOException {
    this.connect();
    super.copyAlternateRecordVectorToOrig(dout,din,index);
    this.disconnect();
  }
  
  /**
   * Copies an element of the alternate proxy record vector of index to another element
   * @param indexFrom alternate vector index from
   * @param indexTo alternate vector index to
   */
  public void copyAlternateRecordVectorToAlternate(int indexFrom, int indexTo) throws IOException {
    this.connect();
    super.copyAlternateRecordVectorToAlternate(dout,din,indexFrom,indexTo);
    this.disconnect();
  }

  /**
   * Returns the pagebreak numbers for the recorded web pages of an alternate proxy record vector
   * @param index alternate vector index
   */
  public Vector getAlternateRecordVectorPages(int index) throws IOException {
    this.connect();
    Vector v = super.getAlternateRecordVectorPages(dout,din,index);
    this.disconnect();
    
    return v;
  }

  /**
   * Deletes all elements belonging to the pages within an alternate record vector
   * @param index alternate vector index
   */
  public void deleteAlternatePages(int index, Vector pages) throws IOException {
    this.connect();
    super.deleteAlternatePages(dout,din,index,pages);
    this.disconnect();
  }

  /**
   * Returns a web page from an alternate record vector
   * @param index alternate vector index
   */
  public Vector getAlternatePage(int index, int pageNumber) throws IOException {
    this.connect();
    Vector v = super.getAlternatePage(dout,din,index,pageNumber);
    this.disconnect();
    
    return v;
  }
  
  /**
   * Adds web pages at the specified position to an alternate record vector and preserves the page hierarchy
   * @param index alternate vector index
   * @param pages web pages to add
   * @param startPage start position
   * @param insertBeforeIndex run insert before index
   */
  public void addAlternatePages(int index, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    this.connect();
    super.addAlternatePages(dout,din,index,pages,startPage,insertBeforeIndex);
    this.disconnect();
  }
  
  /**
   * Moves web pages within an alternate record vector and preserves page hierarchy
   * @param index alternate vector index
   * @param pages web pages to move
   * @param startPage start position
   * @param insertBeforeIndex run insert before index
   */
  public void moveAlternatePages(int index, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    this.connect();
    super.moveAlternatePages(dout,din,index,pages,startPage,insertBeforeIndex);
    this.disconnect();
  }

  /**
   * Shutdown proxy server
   */
  public void shutdown() throws IOException {
    this.connect();
    super.shutdown(dout);
    this.disconnect();
  }
  
  /**
   * Connects the admin command socket to the admin command server socket
   * @exception IOException thrown when connection to proxy admin command server fails
   */
  private void connect() throws IOException {
    adminSocket = new Socket(adminHost, adminPort);
    dout = new DataOutputStream(new BufferedOutputStream(adminSocket.getOutputStream()));
    din = new DataInputStream(new BufferedInputStream(adminSocket.getInputStream()));
  }
  
 /**
   * Disconnects the admin command socket 
   */
  private void disconnect() {
    if(dout!=null) {
      try {
        dout.close();
      }
      catch(IOException ignore) {}
    }
    dout = null;
    if(din!=null) {
      try {
        din.close();
      }
      catch(IOException ignore) {}
    }
    din = null;
    if(adminSocket!=null) {
      try {
        adminSocket.close();
      }
      catch(IOException ignore) {}
    }
    adminSocket = null;
  }
  
}
