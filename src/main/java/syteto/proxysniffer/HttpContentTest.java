package syteto.proxysniffer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * Content test of a recorded web resource: the strings that its response content must hold.
 * Keeps its initial test data for a reset.
 */
public class HttpContentTest implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  private String[] initialElements;
  private Vector testElements;
  private boolean enabled;
  
  /**
   * Constructor
   * @param testElements initial test elements
   */
  public HttpContentTest(String[] testElements) {
    initialElements = testElements.clone();
    reset();
  }
  
  /**
   * Resets the test to its initial test data (enabled)
   */
  void reset() {
    testElements = new Vector(Arrays.asList(initialElements));
    enabled = true;
  }
  
  void disable() { enabled = false; }
  
  /**
   * Limits the size of the test element list
   */
  void setSize(int size) {
    if(testElements.size()>size) testElements.setSize(size);
  }
  
  /**
   * Replaces each match of pattern in the test elements by replacement
   */
  void replace(String pattern, String replacement) {
    for(int i=0; i<testElements.size(); i++)
      testElements.setElementAt(((String)testElements.elementAt(i)).replaceAll(pattern, replacement), i);
  }
  
  public boolean isEnabled() { return enabled; }
  public Vector getTestElements() { return testElements; }
}
