/*
 * Drives the proxy sniffer's admin server through ProxyAdminNetCmd and also calls ProxySniffer's
 * static page helpers directly. One server, started once and shut down at the end, serves every
 * test, so each test first replaces the shared record vector with its own layout built by recs.
 * Vectors are compared as layout strings such as "0 |1 2 |3", where '|' marks a record with a page
 * break and thus the start of a page. Page calls take record indexes, not ids, and some
 * server-side argument errors reach the client as IOException.
 */
package syteto.proxysniffer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import syteto.utils.NextProxyConfig;
import syteto.utils.NtlmConfig;

/** The proxy admin server on 7998 driven through ProxyAdminNetCmd, and the page rules. */
public class ProxyAdminTest {
  /**
   * Thread returned by ProxySniffer.start; shutdownEndsServer checks that it ends.
   */
  private static Thread server;
  /**
   * Port 7998 is fixed, so nothing else on the host may listen on it while the tests run.
   */
  private static final ProxyAdminNetCmd cmd = new ProxyAdminNetCmd("localhost", 7998);

  @BeforeClass
  public static void startServer() throws Exception {
    server = ProxySniffer.start();
    // Waits up to ten seconds, 100 rounds of 100 ms, for the admin port to answer.
    for(int i=0; i<100 && !cmd.isAlive(); i++) Thread.sleep(100);
    assertTrue(cmd.isAlive());
  }

  @AfterClass
  public static void shutdownEndsServer() throws Exception {
    cmd.shutdown();
    // Waits at most ten seconds for the server thread to end after the shutdown command.
    server.join(10000);
    assertFalse(server.isAlive());
    assertFalse(cmd.isAlive());
  }

  /** Record id with two responses; .html for even ids, .gif for odd; a page break when pageBreak */
  private static ProxyDataRecord rec(long id, boolean pageBreak) {
    boolean html = id%2==0;
    ProxyDataRecord rec = new ProxyDataRecord(id, "http://localhost/r" + id + (html ? ".html" : ".gif"), html ? "text/html" : "image/gif", ("GET /r" + id).getBytes());
    rec.addResponse(new byte[1]);
    rec.addResponse(new byte[2]);
    // The delay is 100*id and the last value id%2, e.g. id 11 gets 1100 and 1, as pageBreaks
    // relies on.
    if(pageBreak) rec.setPageBreak("page " + id, 100*id, (int)(id%2));
    return rec;
  }

  /** Records of a layout such as "0 |1 2 |3": '|' starts a page */
  private static Vector recs(String layout) {
    Vector v = new Vector();
    // "|1" gives rec(1, true) and "2" gives rec(2, false).
    for(String s : layout.split(" ")) v.add(rec(Long.parseLong(s.replace("|", "")), s.startsWith("|")));
    return v;
  }

  private static String each(Vector<?> v, Function<ProxyDataRecord, Object> f) {
    // String.valueOf turns a null result into "null" instead of failing.
    return v.stream().map(r -> String.valueOf(f.apply((ProxyDataRecord)r))).collect(Collectors.joining(" "));
  }

  private static String layout(Vector v) {
    return each(v, r -> (r.hasPageBreak() ? "|" : "") + r.getId());
  }

  private static Vector vec(Object... items) {
    return new Vector(Arrays.asList(items));
  }

  @Test
  public void aliveAndFailureWhenNothingListens() throws Exception {
    assertTrue(cmd.isAlive());
    int port;
    // Binds and releases an ephemeral port so nothing listens on it afterwards.
    try(ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    ProxyAdminNetCmd none = new ProxyAdminNetCmd("localhost", port);
    assertFalse(none.isAlive());
    assertTrue(none.getAliveFailureException() instanceof ConnectException);
  }

  @Test
  public void recording() throws Exception {
    cmd.setRecordVector(recs("0 |1 2 |3"));
    cmd.startRecord();
    assertEquals(ProxySniffer.RECORD_RUNNING, cmd.getRecordState());
    // While recording the page break number is 3; after stopRecord it is -1.
    assertEquals(3, cmd.getRecordPageBreakNumber());
    cmd.stopRecord();
    assertEquals(ProxySniffer.RECORD_STOPPED, cmd.getRecordState());
    assertEquals(-1, cmd.getRecordPageBreakNumber());
    // Stopping keeps the four records; only clearRecord empties the vector.
    assertEquals(4, cmd.getRecordVectorSize());
    cmd.clearRecord();
    assertEquals(0, cmd.getRecordVectorSize());
  }

  @Test
  public void recordItems() throws Exception {
    cmd.setRecordVector(recs("|1 2 3"));
    assertEquals("|1 2 3", layout(cmd.getRecordVector()));
    assertEquals(2, cmd.getRecordVectorElement(1).getId());
    assertEquals("http://localhost/r3.gif", cmd.getRecordVectorElementById(3).getUrl());
    assertNull(cmd.getRecordVectorElementById(9));
    // deleteItem(0, 1) removes response 1 of the first record and deleteItem(1, -1) the whole
    // record at index 1 (id 2), leaving "|1 3" with 1 and 2 responses.
    cmd.deleteItem(0, 1);
    cmd.deleteItem(1, -1);
    assertEquals("|1 3", layout(cmd.getRecordVector()));
    assertEquals("1 2", each(cmd.getRecordVector(), r -> r.getResponseCount()));
    // -1 hides a whole record and 1 only its response 1; the count of 2 covers both.
    cmd.setHidden(true, 0, -1);
    cmd.setHidden(true, 1, 1);
    assertEquals(2, cmd.getHiddenCount());
    cmd.setHidden(false, 0, -1);
    // Unhiding record 0 leaves the hidden response of record 1 in place.
    assertTrue(cmd.getRecordVectorElement(1).isResponseHidden(1));
    assertEquals(1, cmd.getHiddenCount());
    cmd.unhideAll();
    assertEquals(0, cmd.getHiddenCount());
  }

  @Test
  public void pages() throws Exception {
    cmd.setRecordVector(recs("0 |1 2 |3 |4 5"));
    // Pages start at record indexes 1, 3 and 4; record 0 lies before any page.
    assertEquals(Arrays.asList(1, 3, 4), cmd.getRecordVectorPages());
    Vector page = cmd.getPage(1);
    assertEquals("|1 2", layout(page));
    // The end index is exclusive: page "|1 2" covers indexes 1 and 2.
    assertEquals(3, cmd.getPageEndIndex(1));
    // Indexes 1 and 4 name the pages "|1 2" and "|4 5" in the vector before deletion.
    cmd.deletePages(vec(1, 4));
    assertEquals("0 |3", layout(cmd.getRecordVector()));
    // true inserts before the page at index 1, here "|3".
    cmd.addPages(vec(page), 1, true);
    assertEquals("0 |1 2 |3", layout(cmd.getRecordVector()));
    // false puts page 1 after the page starting at index 3, "|3".
    cmd.movePages(vec(1), 3, false);
    assertEquals("0 |3 |1 2", layout(cmd.getRecordVector()));
    try {
      // Index 0 starts no page; the server's IllegalArgumentException arrives as the cause of an
      // IOException.
      cmd.getPage(0);
      fail();
    }
    catch(IOException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
  }

  @Test
  public void pageEndIndex() {
    Vector v = recs("0 |1 2 3 |4");
    assertEquals(-1, ProxySniffer.getPageEndIndex(v, 0)); // before the first page break: no page
    // "|1 2 3" spans indexes 1 to 3, so its exclusive end is 4.
    assertEquals(4, ProxySniffer.getPageEndIndex(v, 1));
    assertEquals(-1, ProxySniffer.getPageEndIndex(v, 2)); // no page starts there
    assertEquals(5, ProxySniffer.getPageEndIndex(v, 4)); // the last page runs to the end
    assertEquals(-1, ProxySniffer.getPageEndIndex(v, 5));
  }

  @Test
  public void addPagesBeforeOrAfter() {
    Vector v = recs("|1 2 |3 4");
    // false inserts after the page at index 0, so "|5 6" and "|7" follow "|1 2" in the given
    // order.
    ProxySniffer.addPages(v, vec(recs("|5 6"), recs("|7")), 0, false);
    assertEquals("|1 2 |5 6 |7 |3 4", layout(v));
    // true at 5 inserts before "|3 4"; the next call's false at 6, now "|3 4", appends after the
    // last page.
    ProxySniffer.addPages(v, vec(recs("|8")), 5, true);
    ProxySniffer.addPages(v, vec(recs("|9")), 6, false);
    assertEquals("|1 2 |5 6 |7 |8 |3 4 |9", layout(v));
    for(Object[] bad : new Object[][] { { "8", 0 }, { "|8", 1 } }) { // a page needs a page break, startPage must start one
      try {
        ProxySniffer.addPages(v, vec(recs((String)bad[0])), (Integer)bad[1], true);
        fail();
      }
      catch(IllegalArgumentException expected) {}
    }
    // Neither failed call changed the vector: 9 records remain.
    assertEquals(9, v.size());
  }

  @Test
  public void movePagesAcrossPages() {
    Vector v = recs("0 |1 2 |3 |4 5 |6");
    // Pages at indexes 1 and 4 move after "|6" at index 6, keeping their order.
    ProxySniffer.movePages(v, vec(1, 4), 6, false);
    assertEquals("0 |3 |6 |1 2 |4 5", layout(v));
    // Index 5 is now "|4 5"; true places it before the page at index 1, "|3".
    ProxySniffer.movePages(v, vec(5), 1, true);
    assertEquals("0 |4 5 |3 |6 |1 2", layout(v));
    try {
      ProxySniffer.movePages(v, vec(1, 3), 3, true); // onto a moved page
      fail();
    }
    catch(IllegalArgumentException expected) {}
    // The failed move leaves the vector unchanged.
    assertEquals("0 |4 5 |3 |6 |1 2", layout(v));
  }

  @Test
  public void pageBreaks() throws Exception {
    cmd.setRecordVector(recs("|11 12 13 14"));
    cmd.insertPageBreak("13", 500, "login", 1);
    cmd.addPageBreak(1, false, "12", 700, "menu", 2);
    cmd.addPageBreak(3, true, "14", 900, "login", 2);
    cmd.modifyPageBreak(2, "13", 600, "logout", 1);
    try {
      // Changing index 0 fails with an IOException, and record 11 keeps "page 11" and 1100.
      cmd.modifyPageBreak(0, "12", 1, "x", 1);
      fail();
    }
    catch(IOException expected) {}
    assertEquals("page 11 menu logout login", each(cmd.getRecordVector(), r -> r.getPageBreakInfo()));
    assertEquals("1100 0 600 900", each(cmd.getRecordVector(), r -> r.getDelay()));
    // The result fits a filter by info and by the last page-break value, where null and -1 match
    // any: "login" picks only 14, set to 50, and value 1 picks 11 and 13, set to 20, while 12
    // ("menu", 2) keeps 0.
    cmd.modifyPageBreakDelayAll(50, "login", -1);
    cmd.modifyPageBreakDelayAll(20, null, 1);
    assertEquals("20 0 20 50", each(cmd.getRecordVector(), r -> r.getDelay()));
    cmd.setCollapsedPageBreak(1, true);
    cmd.setSelectedPageBreak(2, true);
    // Collapsed and selected flags are kept per page break index, independent of each other.
    assertTrue(cmd.isCollapsedPageBreak(1) && !cmd.isCollapsedPageBreak(2));
    assertTrue(cmd.isSelectedPageBreak(2) && !cmd.isSelectedPageBreak(1));
    cmd.updatePageBreakActionHandler(0, new PageBreakActionHandler(new PageBreakActionDataInstance("a")));
    cmd.updatePageBreakActionHandler(0, new PageBreakActionHandler(new PageBreakActionDataInstance("b")));
    cmd.updatePageBreakAction(12, new PageBreakActionDataInstance("c"));
    cmd.updatePageBreakAction(99, new PageBreakActionDataInstance("d"));
    assertEquals(1, cmd.cleanupPageBreakActions()); // 99
    // Deleting the page at index 1 (record 12) leaves its action without a record, so the next
    // cleanup removes it.
    cmd.deletePages(vec(1));
    assertEquals(1, cmd.cleanupPageBreakActions()); // 12
    assertEquals(0, cmd.cleanupPageBreakActions());
    cmd.deleteAllPageBreakActions();
    cmd.clearRecord();
    assertEquals(0, cmd.cleanupPageBreakActions()); // the actions of 11 went with deleteAll
  }

  @Test
  public void contentTests() throws Exception {
    cmd.setRecordVector(recs("|2 3 4"));
    // Each record gets the elements a, r<id> and c; the resets below bring these back.
    for(long id=2; id<=4; id++) cmd.setHttpContentTest(id, new HttpContentTest(new String[] { "a", "r" + id, "c" }));
    Function<ProxyDataRecord, Object> tests = r -> r.getHttpContentTest().getTestElements();
    // The MIME match ignores case: "TEXT/HTML" selects the text/html records 2 and 4 and cuts them
    // to two elements.
    cmd.setSizeAllHttpContentTestsMimeType(2, "TEXT/HTML");
    assertEquals("[a, r2] [a, r3, c] [a, r4]", each(cmd.getRecordVector(), tests));
    cmd.setSizeAllHttpContentTests(1);
    // After every test is cut to one element, reset restores record 3's three original elements.
    cmd.resetSingleHttpContentTest(3);
    assertEquals("[a] [a, r3, c] [a]", each(cmd.getRecordVector(), tests));
    cmd.setSizeAllHttpContentTests(1);
    cmd.resetAllHttpContentTestsMimeType("text/html");
    assertEquals("[a, r2, c] [a] [a, r4, c]", each(cmd.getRecordVector(), tests));
    cmd.resetAllHttpContentTests();
    // A regular expression: r[34] matches r3 and r4 but not r2.
    cmd.replaceStringAllHttpContentTests("r[34]", "X");
    assertEquals("[a, r2, c] [a, X, c] [a, X, c]", each(cmd.getRecordVector(), tests));
    // Only record 3 is image/gif.
    cmd.disableAllHttpContentTestsMimeType("image/gif");
    assertEquals("true false true", each(cmd.getRecordVector(), r -> r.getHttpContentTest().isEnabled()));
    cmd.disableAllHttpContentTests();
    assertEquals("false false false", each(cmd.getRecordVector(), r -> r.getHttpContentTest().isEnabled()));
  }

  @Test
  public void settingsObjects() throws Exception {
    cmd.setNextProxyConfig(new NextProxyConfig(true, false, "localhost", 8080, null, 0, null));
    assertEquals(8080, cmd.getNextProxyConfig().getHttpProxyPort());
    cmd.setNtlmAuthentication(new NtlmConfig("DOM", "user", "pw"));
    assertEquals("user", cmd.getNtlmAuthentication().getUser());
    ProxySnifferVarSourceHandler sources = new ProxySnifferVarSourceHandler();
    sources.addSource("users", new String[] { "u1", "u2" });
    cmd.setVarSourceHandler(sources);
    assertArrayEquals(new String[] { "u1", "u2" }, cmd.getVarSourceHandler().getSource("users"));

    // keytool writes a PKCS12 store with a new RSA key pair and a self-signed certificate "CN=Test
    // Client"; the container takes its bytes, so the file and its directory are removed before
    // sending.
    File p12 = new File(Files.createTempDirectory("p12").toFile(), "client.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", p12.getPath(),
        "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=Test Client").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    PKCS12Container container = new PKCS12Container();
    container.addItem(Files.readAllBytes(p12.toPath()), "secret1");
    p12.delete();
    p12.getParentFile().delete();
    cmd.setPkcs12Container(container);
    PKCS12Container back = cmd.getPkcs12Container();
    // The container read back from the server must still hold the active item, its certificate
    // chain and the matching private key.
    assertTrue(back.hasActiveItem());
    X509Certificate[] chain = back.getActiveCertArray();
    assertEquals("CN=Test Client", chain[0].getSubjectX500Principal().getName());
    Signature signature = Signature.getInstance("SHA256withRSA"); // the key belongs to the certificate
    signature.initSign(back.getActivePrivateKey());
    signature.update(new byte[] { 1, 2 });
    byte[] signed = signature.sign();
    signature.initVerify(chain[0]);
    signature.update(new byte[] { 1, 2 });
    assertTrue(signature.verify(signed));
  }

  private static ProxySnifferVarHandler vars(String... nameScopes) {
    ProxySnifferVarHandler vars = new ProxySnifferVarHandler();
    // Arguments come as name, scope pairs, and every variable gets the value "v".
    for(int i=0; i<nameScopes.length; i+=2) vars.addVariable(nameScopes[i], nameScopes[i+1], "v");
    return vars;
  }

  @Test
  public void variablesAreCheckedOnTheServer() throws Exception {
    // A name starting with a digit, the keyword "class", and the same name twice in one scope.
    Object[][] bad = { { ProxySnifferVarHandlerInvNameException.class, vars("1st", "a") },
        { ProxySnifferVarHandlerKeywordException.class, vars("ok", "a", "class", "a") },
        { ProxySnifferVarHandlerDupScopeException.class, vars("user", "a", "user", "a") } };
    for(Object[] b : bad) {
      // setVarHandler takes any handler; the check runs on the server and surfaces from
      // getVarHandler as the matching exception class.
      cmd.setVarHandler((ProxySnifferVarHandler)b[1]);
      try {
        cmd.getVarHandler();
        fail();
      }
      catch(Exception e) {
        assertEquals(b[0], e.getClass());
      }
    }
    // The same name in two different scopes is allowed.
    cmd.setVarHandler(vars("user", "page1", "user", "page2"));
    assertEquals(2, cmd.getVarHandler().getVariables().size());
  }

  @Test
  public void alternateRecordVectors() throws Exception {
    cmd.setRecordVector(recs("|21 22 |23"));
    // Slot 1 gets a copy, so clearing the main vector leaves it intact.
    cmd.copyOrigRecordVectorToAlternate(1);
    cmd.clearRecord();
    cmd.setAlternateRecordVector(2, recs("|24 |25"));
    assertEquals("|24 |25", layout(cmd.getAlternateRecordVector(2)));
    // Alternate vectors use the same index-based page calls: slot 1 has pages at 0 and 2.
    assertEquals(Arrays.asList(0, 2), cmd.getAlternateRecordVectorPages(1));
    assertEquals("|23", layout(cmd.getAlternatePage(1, 2)));
    // Page 1 of slot 2, "|25", goes after slot 1's page at index 0.
    cmd.addAlternatePages(1, vec(cmd.getAlternatePage(2, 1)), 0, false);
    assertEquals("|21 22 |25 |23", layout(cmd.getAlternateRecordVector(1)));
    // "|21 22" moves after "|23" at index 3, then "|25", now first, is deleted.
    cmd.moveAlternatePages(1, vec(0), 3, false);
    cmd.deleteAlternatePages(1, vec(0));
    assertEquals("|23 |21 22", layout(cmd.getAlternateRecordVector(1)));
    cmd.copyAlternateRecordVectorToAlternate(1, 3);
    cmd.clearAlternateRecordVector(1);
    assertEquals(0, cmd.getAlternateRecordVector(1).size());
    // The vector survives clearing slot 1 because slot 3 holds a copy.
    cmd.copyAlternateRecordVectorToOrig(3);
    assertEquals("|23 |21 22", layout(cmd.getRecordVector()));
  }
}
