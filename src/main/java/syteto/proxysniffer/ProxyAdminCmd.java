/*
 * Client half of the proxy admin protocol: each method writes one command code and its arguments
 * to the given streams, and for codes above 0 it reads the reply that ProxyAdminClientThread
 * writes. send and sendObject only flush, because negative codes get no reply. reply flushes,
 * reads the status boolean and rethrows a server exception. replyObject also reads one serialized
 * result, and pageBreak and pages write argument tails shared by several commands. The order of
 * the writes in each method must match the order in which the server's execute reads them. The
 * server handles one command per connection and then closes the socket.
 */
package syteto.proxysniffer;

import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Client side of the proxy admin commands over the streams of one connection:
 * the int command code and the arguments, then the reply (codes > 0): true and the result,
 * or false and the serialized exception thrown on the server. Codes < 0 get no reply.
 */
public class ProxyAdminCmd {
  
  /**
   * Code 1 only probes. The result is always true, since any failure, including EOF when the
   * server has closed, surfaces as an exception from reply.
   */
  protected boolean isAlive(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(1);
    reply(dout, din);
    return true;
  }
  
  /**
   * Negative codes get no reply, so this returns as soon as the code is flushed. The server
   * applies the command before it serves the next connection, so a later query sees its effect.
   */
  protected void startRecord(DataOutputStream dout) throws IOException {
    send(dout, -2);
  }
  
  protected void stopRecord(DataOutputStream dout) throws IOException {
    send(dout, -3);
  }
  
  protected void clearRecord(DataOutputStream dout) throws IOException {
    send(dout, -4);
  }
  
  protected void deleteItem(DataOutputStream dout, int index, int subIndex) throws IOException {
    // A subIndex below 0 makes the server remove the whole record at index; otherwise only that
    // response of the record is deleted.
    dout.writeInt(-5);
    dout.writeInt(index);
    dout.writeInt(subIndex);
    dout.flush();
  }
  
  protected void setHidden(DataOutputStream dout, boolean isHidden, int index, int subIndex) throws IOException {
    // The flag goes first because the server reads isHidden before the index and the sub-index;
    // reordering these writes would make the server misread them.
    dout.writeInt(-6);
    dout.writeBoolean(isHidden);
    dout.writeInt(index);
    dout.writeInt(subIndex);
    dout.flush();
  }
  
  protected void unhideAll(DataOutputStream dout) throws IOException {
    send(dout, -7);
  }
  
  /**
   * The server sums the hidden counts of all records in the record vector.
   */
  protected int getHiddenCount(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(8);
    reply(dout, din);
    // The int is read only after reply has confirmed success; on failure the stream holds a
    // serialized exception instead.
    return din.readInt();
  }
  
  protected NextProxyConfig getNextProxyConfig(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(9);
    // This can return null when the server holds no config, since null is sent as a false flag.
    return (NextProxyConfig)replyObject(dout, din);
  }
  
  protected void setNextProxyConfig(DataOutputStream dout, NextProxyConfig config) throws IOException {
    sendObject(dout, -10, config);
  }
  
  /**
   * The record is named by its id as a string, which the server parses with Long.parseLong. A
   * non-numeric id or an unknown id fails on the server and comes back as IOException.
   */
  protected void insertPageBreak(DataOutputStream dout, DataInputStream din, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    dout.writeInt(11);
    pageBreak(dout, din, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
  }
  
  protected void modifyPageBreak(DataOutputStream dout, DataInputStream din, int index, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    dout.writeInt(12);
    // For code 12 the index counts page breaks, not records: the server looks it up in the page
    // list first. It always uses the given delay, and the id string must equal that record's id or
    // the command fails.
    dout.writeInt(index);
    pageBreak(dout, din, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
  }
  
  protected void addPageBreak(DataOutputStream dout, DataInputStream din, int index, boolean isLoadDelayEnabled, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    dout.writeInt(13);
    dout.writeInt(index);
    // When false, the server stores delay 0 instead of the given delay. Here the index counts
    // records, and the id string must again match the record at that index.
    dout.writeBoolean(isLoadDelayEnabled);
    pageBreak(dout, din, proxyDataRecordVectorId, delay, pageBreakInfo, groupId);
  }
  
  protected void modifyPageBreakDelayAll(DataOutputStream dout, DataInputStream din, long delay, String pageBreakInfo, int groupId) throws IOException {
    dout.writeInt(14);
    dout.writeLong(delay);
    // A null info matches page breaks with any info, and a negative groupId matches any group, so
    // null and -1 set the delay of every page break in the record vector.
    ObjectTransfer.writeObjectString(dout, pageBreakInfo);
    dout.writeInt(groupId);
    reply(dout, din);
  }
  
  protected void setCollapsedPageBreak(DataOutputStream dout, DataInputStream din, int index, boolean isCollapsed) throws IOException {
    dout.writeInt(15);
    dout.writeInt(index);
    dout.writeBoolean(isCollapsed);
    reply(dout, din);
  }
  
  protected boolean isCollapsedPageBreak(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(16);
    dout.writeInt(index);
    reply(dout, din);
    return din.readBoolean();
  }
  
  protected void setSelectedPageBreak(DataOutputStream dout, DataInputStream din, int index, boolean isSelected) throws IOException {
    dout.writeInt(17);
    dout.writeInt(index);
    dout.writeBoolean(isSelected);
    reply(dout, din);
  }
  
  protected boolean isSelectedPageBreak(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(18);
    dout.writeInt(index);
    reply(dout, din);
    return din.readBoolean();
  }
  
  /**
   * index counts page breaks. The server takes that page break's id, removes any handler with the
   * same id and stores this one with the id set.
   */
  protected void updatePageBreakActionHandler(DataOutputStream dout, DataInputStream din, int index, PageBreakActionHandler handler) throws IOException {
    dout.writeInt(19);
    dout.writeInt(index);
    ObjectTransfer.writeObjectSerialized(dout, handler);
    reply(dout, din);
  }
  
  protected void updatePageBreakAction(DataOutputStream dout, DataInputStream din, long pageBreakId, PageBreakActionDataInstance instance) throws IOException {
    dout.writeInt(20);
    // Here the page break id is given directly, and the server wraps the instance in a new handler
    // before storing it the same way.
    dout.writeLong(pageBreakId);
    ObjectTransfer.writeObjectSerialized(dout, instance);
    reply(dout, din);
  }
  
  protected int cleanupPageBreakActions(DataOutputStream dout, DataInputStream din) throws IOException {
    // Returns how many handlers the server removed because no record in the record vector or in
    // any alternate vector has their page break id.
    dout.writeInt(21);
    reply(dout, din);
    return din.readInt();
  }
  
  protected void deleteAllPageBreakActions(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(22);
    reply(dout, din);
  }
  
  /**
   * The state int is one of the server's record state constants, set by codes -2 and -3.
   */
  protected int getRecordState(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(23);
    reply(dout, din);
    return din.readInt();
  }
  
  protected int getRecordVectorSize(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(24);
    reply(dout, din);
    return din.readInt();
  }
  
  protected int getRecordPageBreakNumber(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(25);
    reply(dout, din);
    // Gives -1 when recording is not running or there are no pages; otherwise the last element of
    // the server's page list.
    return din.readInt();
  }
  
  protected Vector getRecordVector(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(26);
    return (Vector)replyObject(dout, din);
  }
  
  /**
   * An index outside the record vector fails on the server and is rethrown here as IOException.
   */
  protected ProxyDataRecord getRecordVectorElement(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(27);
    dout.writeInt(index);
    return (ProxyDataRecord)replyObject(dout, din);
  }
  
  protected Vector getRecordVectorPages(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(28);
    return (Vector)replyObject(dout, din);
  }
  
  protected void deletePages(DataOutputStream dout, DataInputStream din, Vector pages) throws IOException {
    dout.writeInt(29);
    ObjectTransfer.writeObjectSerialized(dout, pages);
    reply(dout, din);
  }
  
  protected Vector getPage(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(30);
    dout.writeInt(index);
    return (Vector)replyObject(dout, din);
  }
  
  protected void addPages(DataOutputStream dout, DataInputStream din, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    dout.writeInt(31);
    pages(dout, din, pages, startPage, insertBeforeIndex);
  }
  
  protected void movePages(DataOutputStream dout, DataInputStream din, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    dout.writeInt(32);
    pages(dout, din, pages, startPage, insertBeforeIndex);
  }
  
  protected ProxyDataRecord getRecordVectorElementById(DataOutputStream dout, DataInputStream din, long id) throws IOException {
    dout.writeInt(33);
    dout.writeLong(id);
    // Null when no record has the id; the server sends the null as a false flag.
    return (ProxyDataRecord)replyObject(dout, din);
  }
  
  protected int getPageEndIndex(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(34);
    dout.writeInt(index);
    reply(dout, din);
    return din.readInt();
  }
  
  protected void setRecordVector(DataOutputStream dout, DataInputStream din, Vector v) throws IOException {
    // Replaces the server's whole record vector. A null vector fails the server's non-null check
    // and comes back as IOException.
    dout.writeInt(35);
    ObjectTransfer.writeObjectSerialized(dout, v);
    reply(dout, din);
  }
  
  protected void setHttpContentTest(DataOutputStream dout, long recordId, HttpContentTest cntTest) throws IOException {
    // No reply: an unknown record id fails only on the server, where it is logged, and this caller
    // is not told.
    dout.writeInt(-36);
    dout.writeLong(recordId);
    ObjectTransfer.writeObjectSerialized(dout, cntTest);
    dout.flush();
  }
  
  protected void resetAllHttpContentTests(DataOutputStream dout) throws IOException {
    send(dout, -37);
  }
  
  protected void resetAllHttpContentTestsMimeType(DataOutputStream dout, String mimeType) throws IOException {
    // The server compares the mime type to each record's mime type ignoring case; code -37 is the
    // same without this filter.
    dout.writeInt(-38);
    ObjectTransfer.writeObjectString(dout, mimeType);
    dout.flush();
  }
  
  protected void resetSingleHttpContentTest(DataOutputStream dout, long recordId) throws IOException {
    dout.writeInt(-39);
    dout.writeLong(recordId);
    dout.flush();
  }
  
  protected void disableAllHttpContentTests(DataOutputStream dout) throws IOException {
    send(dout, -40);
  }
  
  protected void disableAllHttpContentTestsMimeType(DataOutputStream dout, String mimeType) throws IOException {
    dout.writeInt(-41);
    ObjectTransfer.writeObjectString(dout, mimeType);
    dout.flush();
  }
  
  protected void setSizeAllHttpContentTests(DataOutputStream dout, int size) throws IOException {
    dout.writeInt(-42);
    // Tests with more elements than size are cut to size; shorter ones stay as they are.
    dout.writeInt(size);
    dout.flush();
  }
  
  protected void setSizeAllHttpContentTestsMimeType(DataOutputStream dout, int size, String mimeType) throws IOException {
    dout.writeInt(-43);
    dout.writeInt(size);
    ObjectTransfer.writeObjectString(dout, mimeType);
    dout.flush();
  }
  
  protected void replaceStringAllHttpContentTests(DataOutputStream dout, String pattern, String replacement) throws IOException {
    // The pattern is a regular expression used twice on the server: to pick records whose url
    // contains a match, and in replaceAll on their test strings, so the replacement may use group
    // references such as $1.
    dout.writeInt(-44);
    ObjectTransfer.writeObjectString(dout, pattern);
    ObjectTransfer.writeObjectString(dout, replacement);
    dout.flush();
  }
  
  protected PKCS12Container getPkcs12Container(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(45);
    return (PKCS12Container)replyObject(dout, din);
  }
  
  protected void setPkcs12Container(DataOutputStream dout, PKCS12Container container) throws IOException {
    sendObject(dout, -46, container);
  }
  
  protected NtlmConfig getNtlmAuthentication(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(47);
    return (NtlmConfig)replyObject(dout, din);
  }
  
  protected void setNtlmAuthentication(DataOutputStream dout, NtlmConfig ntlmConfig) throws IOException {
    sendObject(dout, -48, ntlmConfig);
  }
  
  protected ProxySnifferVarSourceHandler getVarSourceHandler(DataOutputStream dout, DataInputStream din) throws IOException {
    dout.writeInt(49);
    return (ProxySnifferVarSourceHandler)replyObject(dout, din);
  }
  
  protected void setVarSourceHandler(DataOutputStream dout, DataInputStream din, ProxySnifferVarSourceHandler varSourceHandler) throws IOException {
    dout.writeInt(50);
    ObjectTransfer.writeObjectSerialized(dout, varSourceHandler);
    reply(dout, din);
  }
  
  /**
   * Gets the variables; the server checks them and a failed check is rethrown here
   */
  protected ProxySnifferVarHandler getVarHandler(DataOutputStream dout, DataInputStream din) throws 
  IOException, ProxySnifferVarHandlerDupScopeException, ProxySnifferVarHandlerInvNameException, ProxySnifferVarHandlerKeywordException {
    // This command does not go through reply, because the three variable check exceptions must
    // reach the caller as their own types rather than wrapped in IOException.
    dout.writeInt(51);
    dout.flush();
    Exception e = readFailure(din);
    if(e instanceof ProxySnifferVarHandlerDupScopeException) throw (ProxySnifferVarHandlerDupScopeException)e;
    if(e instanceof ProxySnifferVarHandlerInvNameException) throw (ProxySnifferVarHandlerInvNameException)e;
    if(e instanceof ProxySnifferVarHandlerKeywordException) throw (ProxySnifferVarHandlerKeywordException)e;
    // Any other server exception is wrapped just as reply does.
    if(e!=null) throw new IOException("proxy admin command failed: " + e, e);
    return (ProxySnifferVarHandler)ObjectTransfer.readObjectSerialized(din);
  }
  
  protected void setVarHandler(DataOutputStream dout, DataInputStream din, ProxySnifferVarHandler varHandler) throws IOException {
    dout.writeInt(52);
    ObjectTransfer.writeObjectSerialized(dout, varHandler);
    reply(dout, din);
  }
  
  protected void setAlternateRecordVector(DataOutputStream dout, DataInputStream din, int index, Vector alternateProxyDataRecordVector) throws IOException {
    // The server stores the vector under this alternate index, replacing any vector there.
    dout.writeInt(53);
    dout.writeInt(index);
    ObjectTransfer.writeObjectSerialized(dout, alternateProxyDataRecordVector);
    reply(dout, din);
  }
  
  protected Vector getAlternateRecordVector(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(54);
    dout.writeInt(index);
    return (Vector)replyObject(dout, din);
  }
  
  protected void copyOrigRecordVectorToAlternate(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    // The server stores a deep copy made by serializing and deserializing, so later changes to the
    // record vector leave the copy unchanged.
    dout.writeInt(55);
    dout.writeInt(index);
    reply(dout, din);
  }
  
  protected void clearAlternateRecordVector(DataOutputStream dout, DataInputStream din, int alternateIndex) throws IOException {
    // Removes the vector under the index. Reading that index later yields a new empty vector,
    // because the server creates one on demand.
    dout.writeInt(56);
    dout.writeInt(alternateIndex);
    reply(dout, din);
  }
  
  /**
   * The server also copies in this direction, so the record vector shares no objects with the
   * alternate one afterwards.
   */
  protected void copyAlternateRecordVectorToOrig(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(57);
    dout.writeInt(index);
    reply(dout, din);
  }
  
  protected void copyAlternateRecordVectorToAlternate(DataOutputStream dout, DataInputStream din, int indexFrom, int indexTo) throws IOException {
    dout.writeInt(58);
    // The source index is written first because the server reads it before the target index. An
    // unknown source gives an empty copy.
    dout.writeInt(indexFrom);
    dout.writeInt(indexTo);
    reply(dout, din);
  }
  
  protected Vector getAlternateRecordVectorPages(DataOutputStream dout, DataInputStream din, int index) throws IOException {
    dout.writeInt(59);
    // Codes 59 to 63 mirror 28 to 32, with the alternate vector index written right after the code
    // and before the other arguments.
    dout.writeInt(index);
    return (Vector)replyObject(dout, din);
  }
  
  protected void deleteAlternatePages(DataOutputStream dout, DataInputStream din, int index, Vector pages) throws IOException {
    dout.writeInt(60);
    dout.writeInt(index);
    ObjectTransfer.writeObjectSerialized(dout, pages);
    reply(dout, din);
  }
  
  protected Vector getAlternatePage(DataOutputStream dout, DataInputStream din, int index, int pageNumber) throws IOException {
    dout.writeInt(61);
    dout.writeInt(index);
    // pageNumber follows the alternate index, matching the order in which the server reads them.
    dout.writeInt(pageNumber);
    return (Vector)replyObject(dout, din);
  }
  
  protected void addAlternatePages(DataOutputStream dout, DataInputStream din, int index, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    dout.writeInt(62);
    dout.writeInt(index);
    pages(dout, din, pages, startPage, insertBeforeIndex);
  }
  
  protected void moveAlternatePages(DataOutputStream dout, DataInputStream din, int index, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    dout.writeInt(63);
    dout.writeInt(index);
    pages(dout, din, pages, startPage, insertBeforeIndex);
  }
  
  protected void shutdown(DataOutputStream dout) throws IOException {
    // Code -64 interrupts the server's admin thread; no reply comes.
    send(dout, -64);
  }
  
  private static void send(DataOutputStream dout, int code) throws IOException {
    dout.writeInt(code);
    // The flush is needed here, since no reply read follows that would push the buffered command
    // out.
    dout.flush();
  }
  
  private static void sendObject(DataOutputStream dout, int code, Object obj) throws IOException {
    dout.writeInt(code);
    ObjectTransfer.writeObjectSerialized(dout, obj);
    dout.flush();
  }
  
  private static void pageBreak(DataOutputStream dout, DataInputStream din, String proxyDataRecordVectorId, long delay, String pageBreakInfo, int groupId) throws IOException {
    // The server reads these four values in this order for codes 11 to 13.
    ObjectTransfer.writeObjectString(dout, proxyDataRecordVectorId);
    dout.writeLong(delay);
    ObjectTransfer.writeObjectString(dout, pageBreakInfo);
    dout.writeInt(groupId);
    reply(dout, din);
  }
  
  private static void pages(DataOutputStream dout, DataInputStream din, Vector pages, int startPage, boolean insertBeforeIndex) throws IOException {
    ObjectTransfer.writeObjectSerialized(dout, pages);
    dout.writeInt(startPage);
    dout.writeBoolean(insertBeforeIndex);
    reply(dout, din);
  }
  
  /**
   * Flushes the command and reads the reply status: an exception thrown on the server is rethrown as IOException
   */
  private static void reply(DataOutputStream dout, DataInputStream din) throws IOException {
    // The flush must come before the read; otherwise the buffered command might never reach the
    // server and both sides would wait.
    dout.flush();
    Exception e = readFailure(din);
    if(e!=null) throw new IOException("proxy admin command failed: " + e, e);
  }
  
  private static Object replyObject(DataOutputStream dout, DataInputStream din) throws IOException {
    reply(dout, din);
    // The result is read only after a success status; on failure reply has already thrown.
    return ObjectTransfer.readObjectSerialized(din);
  }
  
  /**
   * Reads the reply status: null on success, else the exception thrown on the server
   */
  private static Exception readFailure(DataInputStream din) throws IOException {
    // On failure the server writes false and the serialized exception, which is read here and cast
    // to Exception.
    return din.readBoolean() ? null : (Exception)ObjectTransfer.readObjectSerialized(din);
  }
}
