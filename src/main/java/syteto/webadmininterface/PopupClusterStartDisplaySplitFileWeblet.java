/*
 * Renders an HTML popup that previews how a job's input file is split across the members of its
 * cluster. It reads jobId, inputFileName, lineCommentTag and selectSplitIndex from the request. It
 * then asks the job controller for the cluster data, the exec agent list and a virtual split. It
 * writes one row per member with its concurrent users, its split line count and a status. Each row
 * links back to this page with the same parameters and its own selectSplitIndex, so clicking a row
 * reloads the popup and lists that member's lines in a second table. The loop index addresses both
 * members[] and lineCounts[], so the split counts are read in member order.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.jobcontroller.SplitInputFile;
import syteto.utils.Lib;

import java.net.URLEncoder;
import java.util.Vector;

public class PopupClusterStartDisplaySplitFileWeblet implements HttpdWebletInterface {


  public void  execute(HttpRequest httpRequest,
                       HttpResponse httpResponse,
                       HttpdProperties httpdProperties
                      )
                      throws Exception {
    // Get the parameters
    int       jobId          = httpRequest.getParameterAsInt("jobId");
    String    inputFileName  = httpRequest.getParameterString("inputFileName");
    String    lineCommentTag = httpRequest.getParameterString("lineCommentTag");
    // A null file name is shown as the literal text "null" in the title and headline; any other
    // name is HTML-escaped first.
    String    inputFileNameHtml = (inputFileName == null) ? "null" : Lib.toHtmlText(inputFileName);

    // HTML header
    httpResponse.println("<HTML>");
    httpResponse.println("<HEAD>");
    httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    httpResponse.println("<TITLE>Split Input File Preview : "+inputFileNameHtml+"</TITLE>");
    httpResponse.println("</HEAD>");
    httpResponse.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\" MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" TOPMARGIN=\"2\" LEFTMARGIN=\"3\" ",httpRequest));

    // Javascript for popup window
    httpResponse.println("<script type=\"text/javascript\">");
    httpResponse.println("<!--");
    // The popup brings itself to the front. PopupWindowClose refocuses the opener window if it is
    // still open, closes the popup, and returns false so that a link calling it does not also
    // navigate.
    httpResponse.println("window.focus();");
    httpResponse.println("function PopupWindowClose() {");
    httpResponse.println("if (window.opener && !window.opener.closed) window.opener.focus();");
    httpResponse.println("window.close();");
    httpResponse.println("return false;");
    httpResponse.println("}");
    httpResponse.println("// -->");
    httpResponse.println("</script>");

    // do a virtual input file split on the jobcontroller
    JobControllerNetCmd       jc                 = new JobControllerNetCmd();
    ExecAgentClusterData      cluster            = jc.getClusterData(jobId);
    ExecAgentClusterDataMember members[]         = cluster.getMembers();
    ExecAgentConnectDataList  execAgentDataList  = jc.getExecAgentList(jobId);
    // The job controller computes the split for this job, file and comment tag. lineCounts holds
    // one line count per split.
    SplitInputFile            sif                = jc.splitInputFileVirtual(jobId,inputFileName,lineCommentTag);
    int[]                     lineCounts         = sif.getSplitLineCounts();

    // get the selected index
    int  selectedIdx = httpRequest.getParameterAsInt("selectSplitIndex");
    // Any negative index is replaced by 0, so for example -1 selects the first member.
    if (selectedIdx < 0) {
      selectedIdx = 0;
    }

    // headline
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4><BR>");
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR><TD>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%>");
    httpResponse.println("<TR><TD NOWRAP HEIGHT=18 BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">&nbsp;<B>Split Input File Preview : "+inputFileNameHtml+"</B>&nbsp;&nbsp;&nbsp;(Cluster:&nbsp;"+Lib.toHtmlText(cluster.getClusterName())+"&nbsp;/&nbsp;Job&nbsp;"+jobId+")&nbsp;</TD></TR>");
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD></TR></TABLE>");
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=12><BR>");

    // Start of table
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");

    // Headline of table
    httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
    httpResponse.println("<TD NOWRAP HEIGHT=18>&nbsp;<B>Cluster Member</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Concurrent Users</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Splitted Lines</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Comment</B>&nbsp;</TD>");
    httpResponse.println("</TR>");

    // List all cluster member and places the split subsets
    for (int idx = 0; idx < members.length; idx++) {
      // Cluster item parameters
      String   itemParam        = httpRequest.getRequest()+"?jobId="+jobId+"&inputFileName="+URLEncoder.encode(String.valueOf(inputFileName))+"&lineCommentTag="+URLEncoder.encode(lineCommentTag)+"&selectSplitIndex="+idx;
      String   itemSelectHtmlBg = "#EEEEEE";
      String   itemSelectIcon   = "/syteto/webadmininterface/htdocs/smallDetails.gif";
      // The selected row always gets the highlight colour and icon, even if it has an error. Other
      // rows turn red only when the member has users but received zero lines.
      if (idx == selectedIdx) {
        itemSelectHtmlBg = "#EBDDA5";
        itemSelectIcon   = "/syteto/webadmininterface/htdocs/smallDetailsSelected.gif";
      }
      else {
        if ((members[idx].getConcurrentUsers() > 0) && (lineCounts[idx] == 0)) {
          itemSelectHtmlBg = "#EEA9A9";
        }
      }
      // List one cluster item
      httpResponse.println("<TR BGCOLOR=\""+itemSelectHtmlBg+"\">");
      // The member's display name is found through its exec agent id in the agent list fetched for
      // the same job.
      httpResponse.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(execAgentDataList.getDataItem(members[idx].getExecAgentId()).getDescription())+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+members[idx].getConcurrentUsers()+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+lineCounts[idx]+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP><A HREF=\""+itemParam+"\"><IMG SRC=\""+itemSelectIcon+"\" WIDTH=11 HEIGHT=11 BORDER=0 ALT=\"Select\"></A></TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;</TD>");
      httpResponse.println("</TR></TABLE></TD>");
      if ((members[idx].getConcurrentUsers() > 0) && (lineCounts[idx] == 0)) {
        httpResponse.println("<TD NOWRAP>&nbsp;Error: not enough input lines available&nbsp;</TD>");
      }
      else if (members[idx].getConcurrentUsers() > lineCounts[idx]) {
        httpResponse.println("<TD NOWRAP>&nbsp;Warning: more concurrent users than splitted input lines&nbsp;</TD>");
      }
      else {
        httpResponse.println("<TD NOWRAP>&nbsp;split ok&nbsp;</TD>");
      }
      httpResponse.println("</TR>");
    }

    // End of table
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD></TR></TABLE>");

    // Horizontal delimiter
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
    httpResponse.println("<HR SIZE=1>");
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

    // Exec agent for splitted subset
    httpResponse.println("&nbsp;<B>Splitted Input Lines for Exec Agent '"+Lib.toHtmlText(execAgentDataList.getDataItem(members[selectedIdx].getExecAgentId()).getDescription())+"':</B><BR>");

    // Vertical delimiter
    httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");

    // Table of lines
    Vector selectedVector   = sif.getSplit(selectedIdx);
    Vector inputLineNumbers = sif.getSplitInputLineNumbers(selectedIdx);

    // Start of table
    httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD>");
    httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=1>");

    // Headline of table
    httpResponse.println("<TR BGCOLOR=\"#CCCCCC\">");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Input&nbsp;<BR>&nbsp;Line Nr.</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Output&nbsp;<BR>&nbsp;Line Nr.</B>&nbsp;</TD>");
    httpResponse.println("<TD NOWRAP>&nbsp;<B>Line Content</B>&nbsp;</TD>");
    httpResponse.println("</TR>");

    // List all lines
    for (int idx = 0; idx < selectedVector.size(); idx++) {
      // record fields
      String lineContent = (String)selectedVector.elementAt(idx);
      int    lineNr      = ((Integer)(inputLineNumbers.elementAt(idx))).intValue();
      // Print the record
      httpResponse.println("<TR BGCOLOR=\"#EBDDA5\">");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+lineNr+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(idx+1)+"&nbsp;</TD>");
      httpResponse.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(lineContent,true)+"&nbsp;</TD>");
      httpResponse.println("</TR>");
    }

    // Print this when vector is empty
    if (selectedVector.size() == 0) {
      if ((members[selectedIdx].getConcurrentUsers() > 0) && (lineCounts[selectedIdx] == 0)) {
        httpResponse.println("<TR BGCOLOR=\"#EEA9A9\">");
        httpResponse.println("<TD NOWRAP COLSPAN=3>&nbsp;<FONT COLOR=\"#C70000\"><B>[Error: not enough input lines available]</B></FONT>&nbsp;</TD>");
        httpResponse.println("</TR>");
      }
      else {
        httpResponse.println("<TR BGCOLOR=\"#EBDDA5\">");
        httpResponse.println("<TD NOWRAP COLSPAN=3>&nbsp;[no input lines]&nbsp;</TD>");
        httpResponse.println("</TR>");
      }
    }

    // End of table
    httpResponse.println("</TABLE>");
    httpResponse.println("</TD></TR></TABLE>");

    // End of Page
    httpResponse.println("</BODY>");
    httpResponse.println("</HTML>");
  }

}
