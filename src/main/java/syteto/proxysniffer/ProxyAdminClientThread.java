package syteto.proxysniffer;

import syteto.femtowebserver.lib.Stdout;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Objects;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Executes the one command of a proxy admin connection against the recorder's state (ProxySniffer).
 * Commands run one after the other in the order of their connections, so a command without
 * a reply (code < 0) is applied before the next connection sees the state.
 * Reply of a command with code > 0: true and the result, or false and the serialized exception.
 */
class ProxyAdminClientThread extends Thread {
  
  // client thread created last by the acceptor
  private static ProxyAdminClientThread lastClientThread = null;
  
  private ProxyAdminThread adminThread = null;
  private Socket socket = null;
  
  // client thread of the connection before, to wait for
  private ProxyAdminClientThread previousClientThread = null;
  
  /**
   * Constructor, called by the acceptor in the order of the connections
   */
  ProxyAdminClientThread(ProxyAdminThread adminThread, Socket socket) {
    this.adminThread = adminThread;
    this.socket = socket;
    previousClientThread = lastClientThread;
    lastClientThread = this;
  }
  
  public void run() {
    try {
      if(previousClientThread!=null) previousClientThread.join();
      previousClientThread = null;
      DataInputStream din = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      int code = din.readInt();
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      Exception failure = null;
      try {
        execute(code, din, new DataOutputStream(result));
      }
      catch(Exception e) {
        failure = e;
        Stdout.log("*** error: proxy admin command " + code + " failed: " + e);
      }
      if(code>0) {
        dout.writeBoolean(failure==null);
        if(failure==null) dout.write(result.toByteArray());
        else ObjectTransfer.writeObjectSerialized(dout, failure);
        dout.flush();
      }
    }
    catch(Exception e) {
      Stdout.log(e);
    }
    finally {
      try {
        socket.close();
      }
      catch(IOException ignore) {}
    }
  }
  
  /**
   * Reads the arguments of the command, changes the state and writes the result to out
   */
  private void execute(int code, DataInputStream din, DataOutputStream out) throws Exception {
    Vector v = ProxySniffer.recordVector;
    switch(code) {
      case 1: break; // alive
      case -2: ProxySniffer.recordState = ProxySniffer.RECORD_RUNNING; break;
      case -3: ProxySniffer.recordState = ProxySniffer.RECORD_STOPPED; break;
      case -4: v.clear(); break;
      case -5: { // delete item
        int index = din.readInt(), subIndex = din.readInt();
        if(subIndex<0) v.removeElementAt(index);
        else record(v, index).deleteResponse(subIndex);
        break;
      }
      case -6: { // set hidden
        boolean isHidden = din.readBoolean();
        record(v, din.readInt()).setHidden(din.readInt(), isHidden);
        break;
      }
      case -7: for(Object rec : v) ((ProxyDataRecord)rec).unhide(); break;
      case 8: { // hidden count
        int count = 0;
        for(Object rec : v) count += ((ProxyDataRecord)rec).getHiddenCount();
        out.writeInt(count);
        break;
      }
      case 9: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.nextProxyConfig); break;
      case -10: ProxySniffer.nextProxyConfig = (NextProxyConfig)ObjectTransfer.readObjectSerialized(din); break;
      case 11: { // insert page break on the record with the id
        ProxyDataRecord rec = Objects.requireNonNull(recordById(v, Long.parseLong(ObjectTransfer.readObjectString(din))), "no such record");
        long delay = din.readLong();
        rec.setPageBreak(ObjectTransfer.readObjectString(din), delay, din.readInt());
        break;
      }
      case 12: // modify page break (pagebreak index) 
      case 13: { // add page break (record index)
        ProxyDataRecord rec = (code==12) ? pageBreak(v, din.readInt()) : record(v, din.readInt());
        boolean isLoadDelayEnabled = (code==12) || din.readBoolean();
        if(rec.getId()!=Long.parseLong(ObjectTransfer.readObjectString(din))) throw new IllegalArgumentException("record id does not match the index");
        long delay = din.readLong();
        rec.setPageBreak(ObjectTransfer.readObjectString(din), isLoadDelayEnabled ? delay : 0, din.readInt());
        break;
      }
      case 14: { // modify delay of all page breaks (with the info, of the group when >= 0)
        long delay = din.readLong();
        String info = ObjectTransfer.readObjectString(din);
        int groupId = din.readInt();
        for(Object r : v) {
          ProxyDataRecord rec = (ProxyDataRecord)r;
          if(rec.hasPageBreak() && (info==null || info.equals(rec.getPageBreakInfo())) && (groupId<0 || groupId==rec.getGroupId())) rec.setDelay(delay);
        }
        break;
      }
      case 15: pageBreak(v, din.readInt()).setCollapsed(din.readBoolean()); break;
      case 16: out.writeBoolean(pageBreak(v, din.readInt()).isCollapsed()); break;
      case 17: pageBreak(v, din.readInt()).setSelected(din.readBoolean()); break;
      case 18: out.writeBoolean(pageBreak(v, din.readInt()).isSelected()); break;
      case 19: putActionHandler(pageBreak(v, din.readInt()).getPageBreakId(), (PageBreakActionHandler)ObjectTransfer.readObjectSerialized(din)); break;
      case 20: putActionHandler(din.readLong(), new PageBreakActionHandler((PageBreakActionDataInstance)ObjectTransfer.readObjectSerialized(din))); break;
      case 21: { // cleanup page break actions
        int count = 0;
        for(int i=0; i<ProxySniffer.pageBreakActions.size(); i++) {
          if(!pageBreakExists(((PageBreakActionHandler)ProxySniffer.pageBreakActions.elementAt(i)).getPageBreakId())) {
            ProxySniffer.pageBreakActions.removeElementAt(i--);
            count++;
          }
        }
        out.writeInt(count);
        break;
      }
      case 22: ProxySniffer.pageBreakActions.clear(); break;
      case 23: out.writeInt(ProxySniffer.recordState); break;
      case 24: out.writeInt(v.size()); break;
      case 25: { // page break number of the page being recorded
        Vector pages = ProxySniffer.getPages(v);
        out.writeInt((ProxySniffer.recordState==ProxySniffer.RECORD_RUNNING && !pages.isEmpty()) ? ((Integer)pages.lastElement()).intValue() : -1);
        break;
      }
      case 26: ObjectTransfer.writeObjectSerialized(out, v); break;
      case 27: ObjectTransfer.writeObjectSerialized(out, v.elementAt(din.readInt())); break;
      // pages of the record vector (28..32) and of an alternate record vector (59..63)
      case 28: case 59: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.getPages(vector(code, din))); break;
      case 29: case 60: ProxySniffer.deletePages(vector(code, din), (Vector)ObjectTransfer.readObjectSerialized(din)); break;
      case 30: case 61: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.getPage(vector(code, din), din.readInt())); break;
      case 31: case 62: ProxySniffer.addPages(vector(code, din), (Vector)ObjectTransfer.readObjectSerialized(din), din.readInt(), din.readBoolean()); break;
      case 32: case 63: ProxySniffer.movePages(vector(code, din), (Vector)ObjectTransfer.readObjectSerialized(din), din.readInt(), din.readBoolean()); break;
      case 33: ObjectTransfer.writeObjectSerialized(out, recordById(v, din.readLong())); break;
      case 34: out.writeInt(ProxySniffer.getPageEndIndex(v, din.readInt())); break;
      case 35: ProxySniffer.recordVector = (Vector)Objects.requireNonNull(ObjectTransfer.readObjectSerialized(din)); break;
      case -36: Objects.requireNonNull(recordById(v, din.readLong()), "no such record").setHttpContentTest((HttpContentTest)ObjectTransfer.readObjectSerialized(din)); break;
      case -37: case -38: for(Object test : contentTests(v, (code==-38) ? ObjectTransfer.readObjectString(din) : null)) ((HttpContentTest)test).reset(); break;
      case -39: Objects.requireNonNull(recordById(v, din.readLong()), "no such record").getHttpContentTest().reset(); break;
      case -40: case -41: for(Object test : contentTests(v, (code==-41) ? ObjectTransfer.readObjectString(din) : null)) ((HttpContentTest)test).disable(); break;
      case -42: case -43: {
        int size = din.readInt();
        for(Object test : contentTests(v, (code==-43) ? ObjectTransfer.readObjectString(din) : null)) ((HttpContentTest)test).setSize(size);
        break;
      }
      case -44: { // replace in the content tests of the resources whose url matches the pattern
        String pattern = ObjectTransfer.readObjectString(din), replacement = ObjectTransfer.readObjectString(din);
        for(Object r : v) {
          ProxyDataRecord rec = (ProxyDataRecord)r;
          if(rec.getHttpContentTest()!=null && Pattern.compile(pattern).matcher(rec.getUrl()).find()) rec.getHttpContentTest().replace(pattern, replacement);
        }
        break;
      }
      case 45: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.pkcs12Container); break;
      case -46: ProxySniffer.pkcs12Container = (PKCS12Container)ObjectTransfer.readObjectSerialized(din); break;
      case 47: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.ntlmConfig); break;
      case -48: ProxySniffer.ntlmConfig = (NtlmConfig)ObjectTransfer.readObjectSerialized(din); break;
      case 49: ObjectTransfer.writeObjectSerialized(out, ProxySniffer.varSourceHandler); break;
      case 50: ProxySniffer.varSourceHandler = (ProxySnifferVarSourceHandler)ObjectTransfer.readObjectSerialized(din); break;
      case 51: { // variables, checked: the check's exception goes back to the client
        if(ProxySniffer.varHandler!=null) ProxySniffer.varHandler.check();
        ObjectTransfer.writeObjectSerialized(out, ProxySniffer.varHandler);
        break;
      }
      case 52: ProxySniffer.varHandler = (ProxySnifferVarHandler)ObjectTransfer.readObjectSerialized(din); break;
      case 53: ProxySniffer.alternateRecordVectors.put(din.readInt(), (Vector)ObjectTransfer.readObjectSerialized(din)); break;
      case 54: ObjectTransfer.writeObjectSerialized(out, alternate(din.readInt())); break;
      case 55: ProxySniffer.alternateRecordVectors.put(din.readInt(), copy(v)); break;
      case 56: ProxySniffer.alternateRecordVectors.remove(din.readInt()); break;
      case 57: ProxySniffer.recordVector = copy(alternate(din.readInt())); break;
      case 58: {
        Vector from = copy(alternate(din.readInt()));
        ProxySniffer.alternateRecordVectors.put(din.readInt(), from);
        break;
      }
      case -64: adminThread.interrupt(); break;
      default: throw new IOException("unknown proxy admin command " + code);
    }
  }
  
  private static ProxyDataRecord record(Vector v, int index) {
    return (ProxyDataRecord)v.elementAt(index);
  }
  
  /**
   * Returns the record with the page break of index in the page break list of v
   */
  private static ProxyDataRecord pageBreak(Vector v, int index) {
    return record(v, ((Integer)ProxySniffer.getPages(v).elementAt(index)).intValue());
  }
  
  private static ProxyDataRecord recordById(Vector v, long id) {
    for(Object rec : v) if(((ProxyDataRecord)rec).getId()==id) return (ProxyDataRecord)rec;
    return null;
  }
  
  /**
   * Returns the record vector (codes below 53) or the alternate record vector whose index is read next
   */
  private static Vector vector(int code, DataInputStream din) throws IOException {
    return (code<53) ? ProxySniffer.recordVector : alternate(din.readInt());
  }
  
  private static Vector alternate(int index) {
    return ProxySniffer.alternateRecordVectors.computeIfAbsent(index, i -> new Vector());
  }
  
  /**
   * Deep copy of a record vector
   */
  private static Vector copy(Vector v) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectTransfer.writeObjectSerialized(new DataOutputStream(bout), v);
    return (Vector)ObjectTransfer.readObjectSerialized(new DataInputStream(new ByteArrayInputStream(bout.toByteArray())));
  }
  
  /**
   * Returns the content tests of the records (with the mime type when not null)
   */
  private static Vector contentTests(Vector v, String mimeType) {
    Vector tests = new Vector();
    for(Object r : v) {
      ProxyDataRecord rec = (ProxyDataRecord)r;
      if(rec.getHttpContentTest()!=null && (mimeType==null || mimeType.equalsIgnoreCase(rec.getMimeType()))) tests.addElement(rec.getHttpContentTest());
    }
    return tests;
  }
  
  /**
   * Sets the actions of a page break, replacing its former ones
   */
  private static void putActionHandler(long pageBreakId, PageBreakActionHandler handler) {
    Vector actions = ProxySniffer.pageBreakActions;
    for(int i=0; i<actions.size(); i++) if(((PageBreakActionHandler)actions.elementAt(i)).getPageBreakId()==pageBreakId) actions.removeElementAt(i--);
    handler.setPageBreakId(pageBreakId);
    actions.addElement(handler);
  }
  
  /**
   * Checks whether a page break of the id is in the record vector or in an alternate record vector
   */
  private static boolean pageBreakExists(long pageBreakId) {
    Vector records = new Vector(ProxySniffer.recordVector);
    for(Vector alternate : ProxySniffer.alternateRecordVectors.values()) records.addAll(alternate);
    for(Object rec : records) if(((ProxyDataRecord)rec).getPageBreakId()==pageBreakId) return true;
    return false;
  }
}
