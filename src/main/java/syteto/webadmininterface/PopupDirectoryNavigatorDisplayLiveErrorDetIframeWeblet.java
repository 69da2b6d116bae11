/*
 * Builds the HTML page, shown in a popup or iframe, that details one recorded failure of a
 * load-test job running on an execution agent. The request parameters pick the agent, the job, the
 * performance data record and the failure within it. ExecAgentNetCmd then fetches that record and
 * a snapshot of the job. The page shows the error summary, the request header and content, the
 * response header and content, and the failure's error log, in that order. Links to the request
 * and download weblets carry the same four identifiers so those weblets can fetch a multipart
 * fragment or the response body for the same failure.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.execagent.ExecAgentPerformanceData;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.generator.HttpCgiParamHandler;
import syteto.generator.RequestDispositionBuffer;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.LogVector;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;
import syteto.femtowebserver.lib.ZoneTime;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Called by the web server through HttpdWebletInterface; it has no fields, so each call keeps all
 * its state in locals of execute.
 */
public class PopupDirectoryNavigatorDisplayLiveErrorDetIframeWeblet
implements HttpdWebletInterface
{


/**
 * Writes the whole page in one pass; the boundary found while printing the request header decides
 * how the request content is shown, so the header section must come first.
 */
public void
execute(HttpRequest httpRequest, HttpResponse httpResponse,
        HttpdProperties httpdProperties)
throws Exception
{
// All locals are declared up front; several of them are only filled from request parameters below.
String  filePathB64;     //  base64 encoded file path
String  filePath;        //  file path
long    execAgentId;     //  execution agent ID (for multiple execution agents)
int     jobId;           //  agent's job ID
int     dataRecordIndex; //  index of performance data record
int     failureInfoIndex;//  index of error within data record
String  programParamsB64;//  base64 encoded program parameter string
Base64Decoder base64Decoder;
File    file;
String  className;       //  Java class filename without .class extension
String  searchString;    //  search string for searching in HTTP content
int     searchActive;    //  1 if search form is active


        // The file path arrives base64 encoded and is decoded here before its last name element is
        // taken.
        filePathB64 = httpRequest.getParameter("filePathB64");
        base64Decoder = new Base64Decoder(filePathB64, true);
        filePath = base64Decoder.processString();

        // Stays -1 when the parameter is absent; a non-numeric value makes Long.valueOf throw
        // NumberFormatException out of execute.
        execAgentId = -1;
        String param = httpRequest.getParameter("execAgentId");
        if (param != null)
           execAgentId = Long.valueOf(param).longValue();

        jobId = httpRequest.getParameterAsInt("jobId");

        programParamsB64 = httpRequest.getParameterString("programParamsB64");
        base64Decoder = new Base64Decoder(programParamsB64,true);
        base64Decoder.processString();

        // getName keeps only the last path element, so "/tests/Foo.class" gives "Foo.class".
        file = new File( filePath );
        className = file.getName();

        // For an archive, the class name is read from inside the archive rather than taken from
        // the archive's own file name.
        if ( PopupDirectoryNavigatorMime.isZipFile( className ) ) {
           PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedClass;
           zippedClass = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(file);
           className = zippedClass.getClassName();
        }
        // Cuts the last six characters, so "Foo.class" becomes "Foo"; a name shorter than six
        // characters throws StringIndexOutOfBoundsException.
        className = className.substring( 0, className.length() - 6 );


        dataRecordIndex = httpRequest.getParameterAsInt("dataRecordIndex");
        failureInfoIndex = httpRequest.getParameterAsInt("failureInfoIndex");

        // A blank or whitespace-only search string becomes null, so HtmlSearchResult later gets
        // null rather than an empty string.
        searchString = httpRequest.getParameter("searchString");
        if (searchString != null) {
           searchString = searchString.trim();
           if (searchString.length() == 0)
              searchString = null;
        }

        // Only an exact value of 1 sets the flag; any other value leaves it 0.
        searchActive = 0;
        if (httpRequest.getParameterAsInt("searchFormActive") == 1)
           searchActive = 1;


        // The EXPIRES 0 meta tag asks the browser not to cache this page.
        httpResponse.println("<HTML>");
        httpResponse.println("<HEAD>");
        httpResponse.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
        httpResponse.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
        httpResponse.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
        httpResponse.println("</HEAD>");
        // The BODY tag is built by SssiGetHtmlBody from these link and margin attributes together
        // with the request.
        httpResponse.println(
                SssiGetHtmlBody.htmlBody(
                "LINK=\"#0000FF\" VLINK=\"#0000FF\" " +
                "MARGINWIDTH=\"2\" MARGINHEIGHT=\"2\" " +
                "TOPMARGIN=\"2\" LEFTMARGIN=\"3\" " ,
                httpRequest
                ));

        httpResponse.println("<script type=\"text/javascript\">");
        httpResponse.println("<!--");
        // Opens the help page in a window named "Help", passing the four identifiers that pick
        // this failure in its query string; the link in the error-type row calls it.
        httpResponse.println("function PopupHelpErrorExplanation(execAgentId, jobId, dataRecordIndex, failureInfoIndex) {");
        httpResponse.println("  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestErrorExplanation.html?execAgentId=\" + execAgentId + \"&jobId=\" + jobId + \"&dataRecordIndex=\" + dataRecordIndex + \"&failureInfoIndex=\" + failureInfoIndex, \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
        httpResponse.println("}");
        httpResponse.println("// -->");
        httpResponse.println("</script>");


        // The agent id, or -1 when absent, picks the connection data used for every later call to
        // the agent.
        ExecAgentConnectDataItem  execAgentConnectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
        ExecAgentNetCmd           execAgentNetCmd = new ExecAgentNetCmd(execAgentConnectDataItem);
        // Passing dataRecordIndex as both bounds of the range requests exactly one record.
        PerformanceDataRecord[]   dataRecords = execAgentNetCmd.getSelectedDataRecords(jobId, dataRecordIndex,dataRecordIndex);
        // The early exit closes BODY and HTML itself because the normal footer below is never
        // reached.
        if ( dataRecords == null ) {
           httpResponse.println("<B>[No Data]</B>");
           httpResponse.println("</BODY>");
           httpResponse.println("</HTML>");
           return;
           }
        // Only the first returned record is used, as a single index was requested.
        PerformanceDataRecord record = dataRecords[0];

        PerformanceDataRecordFailureInfo  failureInfos[] = null;
        PerformanceDataRecordFailureInfo  failureInfo = null;
        HttpTestURL                       httpTestUrl;

        failureInfos = record.getFailureInfo();
        // failureInfoIndex indexes the array directly; an index outside it throws
        // ArrayIndexOutOfBoundsException.
        failureInfo = failureInfos[ failureInfoIndex ];

        // May be null; every request and response section below is guarded by a null check on it.
        httpTestUrl = record.getFailedUrl(failureInfo);


        ExecAgentPerformanceData  execAgentPerformanceData;
        long    testStartDate;
        long    elapsedMillis;  //  elapsed since time test start

        // A second call to the agent, needed only for the test start date used to compute the
        // elapsed time.
        execAgentPerformanceData =
           execAgentNetCmd.getJobPerformanceSnapshot(jobId);
        if ( execAgentPerformanceData == null ) {
           httpResponse.println("<B>[No Data]</B>");
           httpResponse.println("</BODY>");
           httpResponse.println("</HTML>");
           return;
           }

        testStartDate = execAgentPerformanceData.getTestStartDate();

        //------------------------------------------------------------
        //  page header
        //------------------------------------------------------------
        httpResponse.println("<A NAME=\"topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1></A><BR>");

        // The outer table gives the coloured background; the inner table carries the borders.
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
        httpResponse.println("<TR BGCOLOR=\"#EEA9A9\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

        // Example: a failure 90,500 ms after the start gives 90.5 seconds, and Math.round(90.5F)
        // is 91, which is then formatted as elapsed time.
        elapsedMillis = failureInfo.getFailureDate().getTime() - testStartDate;
        httpResponse.println("<TR>");
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;Error Date:&nbsp;</TD>");
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                             ZoneTime.dateToShortString(failureInfo.getFailureDate(),false) +
                             "&nbsp;&nbsp;&nbsp;" + "(" + Lib.formatElapsedSeconds( Math.round(elapsedMillis / 1000F) ) + " after start date)" +
                             "&nbsp;</TD>");


        httpResponse.println("</TR>");
        httpResponse.println("<TR>");
        // The record index is shown as given (zero-based), while the failure number is shown
        // one-based, so failureInfoIndex 0 appears as "Err 1".
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;URL&nbsp;[" + dataRecordIndex + "]&nbsp;/&nbsp;Err&nbsp;" + (failureInfoIndex + 1) + ":&nbsp;</TD>");
        httpResponse.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" + "<B>" + Lib.toHtmlText(record.getInfoText()) + "</B>");
        // The HTTP status and its text are appended only when URL data exists for the failure.
        if (httpTestUrl != null) {
           httpResponse.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
           httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
           httpResponse.print("&nbsp;" + httpTestUrl.getStatus() +
                              "&nbsp;" + "(" + HttpTestURL.httpStatusToString( httpTestUrl.getStatus() ) + ")" );
           }
        httpResponse.println("&nbsp;</TD>");
        httpResponse.println("</TR>");


        // The execution step row appears only with URL data and is shown in lower case.
        if (httpTestUrl != null) {

           httpResponse.println("<TR>");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;URL Exec Step:&nbsp;</TD>");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                            HttpTestURL.executionStepToString(httpTestUrl.getExecutionStep()).toLowerCase() +
                            "&nbsp;</TD>" );
           httpResponse.println("</TR>");
           }

        // The row label links down to the "errorLog" anchor written in the page footer.
        if ( failureInfo.getErrorText() != null ) {
           httpResponse.println("<TR>");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<A HREF=\"#errorLog\" CLASS=\"smallFormText\">Error Log</A>&nbsp;<A HREF=\"#errorLog\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueDown.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"Error Log\"></A>&nbsp;</TD>");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                            "<B>" + Lib.toHtmlText(failureInfo.getErrorText()) + "</B>" + "&nbsp;</TD>" );
           httpResponse.println("</TR>");
           }

        httpResponse.println("</TABLE></TD></TR>");
        httpResponse.println("</TABLE>");


        httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");


        //----------------------------------------
        //  error classification
        //----------------------------------------
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");

        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;&nbsp;<B>Error Type:</B>&nbsp;</TD>");
        // The error type is left blank when there is no URL data.
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">" +
                             "<B><FONT COLOR=RED>" + (httpTestUrl != null ? httpTestUrl.getErrorTypeString() : "") + "</FONT></B>&nbsp;" +
                             "</TD>");
        httpResponse.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\"></TD>");
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                             "<B>Help</B>: <A " +
                             "CLASS=\"smallFormText\" " +
                             "HREF=\"javascript:PopupHelpErrorExplanation('" + execAgentId + "','" + jobId + "','" + dataRecordIndex + "','" + failureInfoIndex + "')\">" +
                             "<B>Error Explanation</B></A>" +
                             "</TD>");

        httpResponse.println("</TR></TABLE>");


        //------------------------------------------------------------
        //  http: request header
        //------------------------------------------------------------

        if (httpTestUrl != null) {

        // From here to the matching else, every section needs httpTestUrl, which is non-null
        // inside this block.
        httpResponse.println("&nbsp;<BR>");
        // Stays null unless a multipart Content-Type header line is found below; the request
        // content section branches on it.
        String mpFormBoundary = null;

        httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

        httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Request Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
        httpResponse.println("</TR>");


        httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

        byte requestHeader[] = httpTestUrl.getRequestHeader();
        if ( requestHeader != null ) {

           StringTokenizer headerTokenizer;

           //----------  iterate over request header lines
           headerTokenizer = new StringTokenizer( new String(requestHeader), "\r\n" );
           // StringTokenizer treats "\r" and "\n" as delimiters and merges runs of them, so CRLF
           // pairs and the blank line closing the header produce no empty rows; row 1, the request
           // line, is printed in bold.
           for (int i = 0;    headerTokenizer.hasMoreTokens();    i++) {
                String  nextItem = headerTokenizer.nextToken();

                httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

                httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (i+1) + "&nbsp;</TD>");
                httpResponse.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;");

                if (i == 0) httpResponse.print("<B>");
                httpResponse.print( Lib.toHtmlText(nextItem) );
                if (i == 0) httpResponse.print("</B>" );

                httpResponse.println("&nbsp;</TD>");
                httpResponse.println("</TR>");

                String nextItemLC = nextItem.toLowerCase();
                // Example: "Content-Type: multipart/form-data; boundary=----xy" matches, since
                // "multipart/form-data" starts at index 14, which is greater than 10, that is,
                // after the header name.
                if (nextItemLC.startsWith("content-type")  &&
                    nextItemLC.indexOf("multipart/form-data") > 10) {
                   int mpBoundaryPos = nextItemLC.indexOf("boundary");
                   if (mpBoundaryPos != -1) {
                      int mpEqualSignPos = nextItemLC.indexOf("=", mpBoundaryPos);
                      // Positions found in the lower-case copy are applied to the original line so
                      // the boundary keeps its case; this needs both strings to have equal length,
                      // as they do for ASCII text. The example yields "----xy".
                      mpFormBoundary = nextItem.substring(mpEqualSignPos + 1).trim();
                      }
                   }

                }


           }
         else {
           httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
           httpResponse.println("</TR>");
           }


        httpResponse.println("</TABLE></TD></TR>");
        httpResponse.println("</TABLE>");



        //------------------------------------------------------------
        //  http: request content
        //------------------------------------------------------------
        httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");


        // With no request content, the whole request content table is left out.
        byte requestContent[] = httpTestUrl.getRequestContent();
        if ( requestContent != null ) {

           httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

           httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Request Content</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
           httpResponse.println("</TR>");



           //------------------------------------------------------------
           //  no multipart boundary: url-encoded parameters
           //------------------------------------------------------------
           if (mpFormBoundary == null) {

              // Without a multipart boundary, the content is parsed as url-encoded name/value
              // pairs.
              httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

              // The handler fills two parallel vectors, so entry i of the names belongs to entry i
              // of the values.
              HttpCgiParamHandler httpRequestParams =
                new HttpCgiParamHandler( new String(requestContent) );

              Vector  paramNameVector = httpRequestParams.getParamNameVector();
              Vector  paramValueVector = httpRequestParams.getParamValueVector();


              //----------  iterate over parameters
              for (int i = 0;    i < paramNameVector.size();    i++) {

                   // Each row shows "name = value", numbered from 1.
                   String  nextItem = paramNameVector.elementAt(i) + " = " +
                                      paramValueVector.elementAt(i);

                   httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

                   httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (i+1) + "&nbsp;</TD>");
                   httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;" +
                                        SssiGetDataRecordDetails.htmlToHtml(nextItem,false) +
                                        "&nbsp;</TD>");

                   httpResponse.println("</TR>");
                   }


              httpResponse.println("</TABLE></TD></TR>");


              } //  if (mpFormBoundary == null)...


           //------------------------------------------------------------
           //  multipart content type
           //------------------------------------------------------------
            else {
              // Multipart branch: the boundary value only chooses this branch, since the buffer
              // gets the raw content alone and splits it into fragments.
              httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

              RequestDispositionBuffer  requestDispositionBuffer =
                    new RequestDispositionBuffer( requestContent );

              //--- fragments as byte[] objects
              Vector  paramFragmentVector = requestDispositionBuffer.getFragmentVector();


              // Holds the most recent text fragment so that a following binary fragment can take
              // its content type from it.
              String  lastParam = null;
              String  nextParamContentType;


              for (int i = 0;    i < paramFragmentVector.size();    i++) {

                   // Fragments are stored as byte arrays in an untyped Vector, hence the cast.
                   byte nextParamFragment[] = (byte[]) paramFragmentVector.elementAt(i);

                   // An empty fragment still gets a numbered blank row, so row numbers stay equal
                   // to fragment positions.
                   if ( nextParamFragment.length == 0 ) {
                      httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
                      httpResponse.println("<TD>&nbsp;</TD>");
                      httpResponse.println("</TR>");
                      continue;
                      }

                   // Text fragments are shown escaped and remembered in lastParam; lastParam is
                   // never cleared, so binary fragments with no text fragment between them reuse
                   // the same type.
                   if ( Lib.isAsciiContent(nextParamFragment) ) {  //  form field
                      httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                      httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
                      lastParam = new String(nextParamFragment);
                      httpResponse.println("<TD NOWRAP>&nbsp;" +
                                           Lib.toHtmlText(lastParam) +
                                           "&nbsp;" + "</TD>");
                      httpResponse.println("</TR>");
                      continue;
                      }


                   //--------  binary DATA
                   nextParamContentType = null;
                   //-----------------------------
                   //  next fragment contains binary data, check
                   //    of the last field is a CONTENT-TYPE field
                   //-----------------------------
                   if (lastParam != null) {
                      // The type is taken only when the latest text fragment itself begins with
                      // "content-type". Example: splitting "Content-Type: image/png" on space,
                      // colon and semicolon gives "Content-Type" and then "image/png", stored as
                      // "IMAGE/PNG".
                      if ( lastParam.toLowerCase().startsWith("content-type") ) {
                         StringTokenizer stringTokenizer;
                         stringTokenizer = new StringTokenizer(lastParam," :;");
                         stringTokenizer.nextToken();  //   CONTENT-TYPE
                         if ( stringTokenizer.hasMoreTokens() )   //   should not happen, but you never know
                            nextParamContentType = stringTokenizer.nextToken().toUpperCase();
                         }
                      }


                   // Points the request weblet at this fragment by its zero-based index i, while
                   // the row shows i+1.
                   String binaryDataRef =
                     "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetRequestWeblet?" +
                     "execAgentId=" + execAgentId +
                     "&jobId=" + jobId +
                     "&dataRecordIndex=" + dataRecordIndex +
                     "&failureInfoIndex=" + failureInfoIndex +
                     "&multipartFragmentNr=" + i;

                   // The content type is HTML-escaped before it is appended to the link.
                   if ( nextParamContentType != null )
                      binaryDataRef += "&contentType=" + Lib.toHtmlText(nextParamContentType);


                   httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                   httpResponse.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;" + (i+1) + "&nbsp;</TD>");
                   // Image fragments are shown inline by adding direct=1 to the link; any other
                   // fragment gets a download link with its type, when known, and its byte count.
                   if ( nextParamContentType != null && nextParamContentType.startsWith("IMAGE")  ) {

                      binaryDataRef = binaryDataRef + "&direct=1";
                      httpResponse.println("<TD><IMG SRC=\"" + binaryDataRef + "\"></TD>");
                      }
                    else {
                      //--- data
                      httpResponse.print("<TD NOWRAP>&nbsp;" +
                                           "<A HREF=\"" + binaryDataRef + "\">" +
                                           "<B>" + "[download binary data]" + "</B>" +
                                           "</A>" + "&nbsp;" + "(" );
                      if (nextParamContentType != null)
                         httpResponse.print( Lib.toHtmlText(nextParamContentType) + "&nbsp;" );
                      httpResponse.print( Lib.formatInt(nextParamFragment.length) + " bytes" + ")" );
                      httpResponse.println("&nbsp;" + "</TD>");
                      }

                   httpResponse.println("</TR>");


                   }  //  binary data...


              httpResponse.println("</TABLE></TD></TR>");


           } // else  //  multipart content type

           // Closes the request content table and adds a spacer only in the branch where content
           // existed.
           httpResponse.println("</TABLE>");
           httpResponse.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");

         }  //   if (requestContent!=null)



        //------------------------------------------------------------
        //  http: response header
        //------------------------------------------------------------
        httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

        httpResponse.println("<TR BGCOLOR=\"#BBBBBB\">");
        httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;<B>HTTP Response Header</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10></TD>");
        httpResponse.println("</TR>");


        httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");

        // The response header comes as a Vector of lines; row 1, the status line, is printed in
        // bold.
        Vector  header = httpTestUrl.getHeader();
        if (header != null) {

           //----------  iterate over response header lines
           for (int i = 0;    i < header.size();    i++) {

             httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

             httpResponse.println("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">&nbsp;" + (i+1) + "&nbsp;</TD>");
             httpResponse.print("<TD NOWRAP CLASS=\"smallFormText\">&nbsp;");

             if (i == 0) httpResponse.print("<B>");
             httpResponse.print( Lib.toHtmlText((String) header.elementAt(i)) );
             if (i == 0) httpResponse.print("</B>" );

             httpResponse.println("&nbsp;</TD>");
             httpResponse.println("</TR>");
             }

           }
         else {
           httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
           httpResponse.println("</TR>");
           }

        httpResponse.println("</TABLE></TD></TR>");

        httpResponse.println("</TABLE>");



        //------------------------------------------------------------
        //  http: response content
        //------------------------------------------------------------
        httpResponse.println("<A NAME=\"httpResponseContent\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0></A><BR>");

        httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");

        httpResponse.println("<TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");


        // Link to the download weblet for the response body; adding direct=1 requests display
        // instead of download.
        String binaryDataRef =
                 "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet?" +
                 "execAgentId=" + execAgentId +
                 "&jobId=" + jobId +
                 "&dataRecordIndex=" + dataRecordIndex +
                 "&failureInfoIndex=" + failureInfoIndex ;


        httpResponse.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#BBBBBB\">");


        httpResponse.print("<TD NOWRAP CLASS=\"smallFormText\">");
        httpResponse.print("&nbsp;<B>HTTP Response Content</B>&nbsp;");
        httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
        // The byte count is shown only when the URL has content.
        if ( httpTestUrl.hasContent() )
           httpResponse.print("&nbsp;(" + httpTestUrl.getContentLength() + " Bytes)" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        httpResponse.println("</TD>");


        String httpContentType = httpTestUrl.getContentType();

        // The test is case-sensitive against upper-case "TEXT/HTML", and a null type skips the
        // display link.
        if ( httpContentType != null  &&
             httpContentType.startsWith("TEXT/HTML") ) {

           String htmlDisplayUrl = binaryDataRef + "&direct=1";

           // The target window name is built from the four identifiers, for example "3-12-4-0", so
           // repeated clicks for the same failure reuse one window.
           httpResponse.println("<TD CLASS=\"smallFormText\">" +
                                "<A HREF=\"" + htmlDisplayUrl + "\" TARGET=\"" + execAgentId + "-" + jobId + "-" + dataRecordIndex + "-" + failureInfoIndex +"\" " +
                                "CLASS=\"smallFormText\"><B>Display in Web Browser</B></A>" +
                                "</TD>");

           httpResponse.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
           }

        // Appending the current time in milliseconds gives the target a new window name each time
        // the page is rendered.
        httpResponse.println("<TD CLASS=\"smallFormText\">&nbsp;" +
                             "<A HREF=\"" + binaryDataRef + "\" TARGET=\"s" + java.lang.System.currentTimeMillis() + "\" " +
                             "CLASS=\"smallFormText\"><B>Download</B></A>" +
                             "&nbsp;</TD>");


        httpResponse.println("</TR></TABLE>");
        httpResponse.println("</TD></TR>");



        // Both branches close the outer response content table: this one directly, the other after
        // its own rows.
        if ( ! httpTestUrl.hasContent() ) {

           httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
           httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">[no data available]</TD>");
           httpResponse.println("</TR>");
           httpResponse.println("</TABLE>");

           }
          else {
           // Text content is shown line by line, with lines matching the search string
           // highlighted.
           if ( httpTestUrl.isAsciiContent() ) {  //  ascii content with search highlighting


              httpResponse.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP>");

              Vector  contentStringVector = httpTestUrl.getContentStringVector();
              // A null search string, from a blank input, is passed as is.
              HtmlSearchResult  searchResult =
                 new HtmlSearchResult(contentStringVector,searchString);
              Vector  htmlVector = searchResult.getFormattedResult();
              int      searchMatches = searchResult.getMatchCount();


              int   rowNr;

              httpResponse.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
              httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");

              //------------------------------
              //  line numbers
              //------------------------------
              httpResponse.print("<TD NOWRAP ALIGN=RIGHT CLASS=\"smallFormText\">");
              // The line-number column counts the raw content lines and prints the numbers of
              // matching lines in bold red; the text column below counts the formatted lines
              // instead.
              for (rowNr = 0;    rowNr < contentStringVector.size();    rowNr++) {
                   httpResponse.print( "&nbsp;" );

                   if ( searchResult.matchLine(rowNr) )
                      httpResponse.print("<B><FONT COLOR=\"RED\">");
                   httpResponse.print( "" + (rowNr + 1) );
                   if ( searchResult.matchLine(rowNr) )
                      httpResponse.print("</B></FONT>");

                   httpResponse.print( "&nbsp;" + "<BR>" );
                   }
              httpResponse.println("</TD>");

              //------------------------------
              //  page content
              //------------------------------
              httpResponse.print("<TD NOWRAP CLASS=\"smallFormText\">");  //  data
              // Each formatted line is printed as given, followed by a line break, so it lines up
              // with the numbers in the left cell.
              for (rowNr = 0;    rowNr < htmlVector.size();    rowNr++) {
                   httpResponse.print( (String) htmlVector.elementAt(rowNr) );
                   httpResponse.println( "<BR>" );
                   }
              httpResponse.println("</TD>");

              httpResponse.println("</TR>");
              httpResponse.println("</TABLE>");



              httpResponse.println("</TD></TR>");
              }
            else {
              // nullToBlank keeps startsWith from throwing when the content type is missing.
              httpContentType = nullToBlank( httpTestUrl.getContentType() );
              if ( httpContentType.startsWith("IMAGE") ) {

                 // Same download link as above with direct=1, so the image is shown inline.
                 String  imageRef =
                      "/syteto/webadmininterface/PopupDirectoryNavigatorDisplayLiveErrorDetDownloadWeblet?" +
                      "execAgentId=" + execAgentId +
                      "&jobId=" + jobId +
                      "&dataRecordIndex=" + dataRecordIndex +
                      "&failureInfoIndex=" + failureInfoIndex +
                      "&direct=" + "1";

                 httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                 httpResponse.println("<TD NOWRAP><TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0><TR><TD><IMG SRC=\"" + imageRef +"\"></TD></TR></TABLE></TD>");
                 httpResponse.println("</TR>");

                 }
              else {
                 // Non-text, non-image content is shown only as a placeholder; the Download link
                 // above still serves it.
                 httpResponse.println("<TR BGCOLOR=\"#EEEEEE\">");
                 httpResponse.println("<TD NOWRAP CLASS=\"smallFormText\">[binary content data]</TD>");
                 httpResponse.println("</TR>");
                 }



              }  //  else...


           // Closes the response content table for the text and image paths.
           httpResponse.println("</TABLE>");

           }  //  if (!hasContent)...


        } //  if (httpTestUrl...
        else {
        //------------------------------
        //  no http test url data
        //------------------------------
           httpResponse.println("&nbsp;<BR>[no URL data available]<BR>");
           }


        //------------------------------------------------------------
        //  page footer
        //------------------------------------------------------------
        httpResponse.println("<HR SIZE=1>");

        httpResponse.print("<A NAME=\"errorLog\" CLASS=\"smallFormText\"><B>Error Log :</B></A>");
        httpResponse.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1>");
        httpResponse.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\" CLASS=\"smallFormText\">top of page</A><BR>");

         // The error log belongs to the failure itself, so it is printed even when there is no URL
         // data.
         LogVector  failureLogVector = failureInfo.getLogVector();
         Vector    logVector;
         if ( failureLogVector != null ) {
            logVector = failureLogVector.getLog();

            // PRE opens before the first line and closes after the last; a one-line log does both
            // at i == 0, and an empty log prints no PRE at all.
            for (int i = 0;    i < logVector.size();    i++) {
                 String nextLine = (String) logVector.elementAt(i);
                 if (i == 0)
                    httpResponse.print("<PRE CLASS=\"smallFormText\">");
                 // Each log line is HTML-escaped before output.
                 httpResponse.print( Lib.toHtmlText(nextLine) );
                 if (i < logVector.size() - 1)
                    httpResponse.println();
                  else httpResponse.println("</PRE>");
                 }

            }

         else {
           httpResponse.println("&nbsp;<BR>[no error log available]<BR>");
           }





// Normal end of the page; the early exits above write their own closing tags.
httpResponse.println("<P>");

httpResponse.println("</BODY>");
httpResponse.println("</HTML>");
}  //  execute()


/**
*  Returns an empty string for null.
*/
private static String
nullToBlank(String str)
{
// Lets callers run string methods on a value that may be null, for example the content-type check.
if (str == null)
   return "";
 else return str;
}


}
