/*
 * Fetches a job's performance snapshot from one exec agent on its own thread. The constructor
 * stores the agent's connection data and the agent-side job id. run connects through
 * ExecAgentNetCmd and requests the snapshot for that job. result starts as an empty
 * ExecAgentPerformanceData and is replaced only by a non-null reply. A failed call just prints its
 * stack trace, so the getter never returns null. Callers should read it after the thread has
 * finished, or they may see the empty default.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;

public class PopupClusterStartFinalGetPerformanceThread extends Thread {

  private ExecAgentConnectDataItem  execAgentConnectDataItem = null;
  private int                       execAgentJobId           = -1;

  /**
   * volatile makes the value written by run visible to the thread that calls the getter.
   */
  private volatile ExecAgentPerformanceData  result = new ExecAgentPerformanceData();


  public PopupClusterStartFinalGetPerformanceThread(ExecAgentConnectDataItem execAgentConnectDataItem,
                                                    int                      execAgentJobId
                                                   ) {
    this.execAgentConnectDataItem = execAgentConnectDataItem;
    this.execAgentJobId           = execAgentJobId;
  }

  public int  getExecAgentJobId() {
    return(execAgentJobId);
  }

  public long getExecAgentId() {
    return(execAgentConnectDataItem.getId());
  }

  public ExecAgentPerformanceData  getExecAgentPerformanceData() {
    return(result);
  }

  public void run() {
    try {
      // get the performance data of the final job
      ExecAgentNetCmd            execAgentNetCmd    = new ExecAgentNetCmd(execAgentConnectDataItem);
      ExecAgentPerformanceData   execAgentPerformanceData = execAgentNetCmd.getJobPerformanceSnapshot(execAgentJobId);
      if (execAgentPerformanceData != null) {
        result = execAgentPerformanceData;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
