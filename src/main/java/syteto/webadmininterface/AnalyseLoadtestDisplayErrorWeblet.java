/*
 * Renders one HTML page that details a single recorded failure from a load test result. It reads a
 * cache key plus a data record index and a failure index from the request, looks up the cached
 * result, and picks out the failed record, its failure entry and the failed URL. From these it
 * prints a summary table, the failed request's header and body, the response header and body with
 * a search form, the error log and a thread statistic for each record. Links to the previous and
 * next error and back to the statistics are rebuilt from Base64-encoded context parameters that
 * are carried along unchanged. htmlHeader runs before any other output, and htmlFooter closes the
 * document on the normal path and on both early returns.
 */
package syteto.webadmininterface;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.femtowebserver.lib.ZoneTime;
import syteto.generator.HttpCgiParamHandler;
import syteto.generator.RequestDispositionBuffer;
import syteto.utils.Base64Decoder;
import syteto.utils.HttpTestURL;
import syteto.utils.Lib;
import syteto.utils.LogVector;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataRecordFailureInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Has no fields, so every value used to build a page lives in local variables of execute.
 */
public class AnalyseLoadtestDisplayErrorWeblet implements HttpdWebletInterface {


  /**
   * Writes the page straight to the response as it goes rather than building it first. The two
   * indexes are checked only for being non-negative. An index beyond the length of the cached
   * arrays makes this method throw before any detail rows are written.
   */
  public void execute( HttpRequest request, HttpResponse response, HttpdProperties props ) throws Exception {

    // The header comes first so that even the early-exit messages below end up inside a complete
    // HTML document.
    htmlHeader( request, response );

    String  key=request.getParameter( "key" );
    // A negative value for either index is treated below as "no error selected".
    int dataRecordIndex=request.getParameterAsInt( "dataRecordIndex" );
    int failureInfoIndex=request.getParameterAsInt( "failureInfoIndex" );
    String  backContext=request.getParameter( "backContext" );
    // Both flags are on only when the parameter is exactly 1. They are copied into the
    // previous/next links and into hidden fields of the search form so the next page keeps the
    // same selection and order.
    boolean selectAll=request.getParameterAsInt( "selectAll" ) == 1;
    boolean sortByDate=request.getParameterAsInt( "sortByDate" ) == 1;
    // Both contexts stay Base64-encoded here. They are decoded only when the navigation links are
    // built, and are echoed in encoded form into the search form.
    String prevDetailsContext=request.getParameter( "prevDetailsContext" );
    String nextDetailsContext=request.getParameter( "nextDetailsContext" );

    String  backContextDecoded=null;
    // A value spelled "null", in any letter case, counts as absent, so backContextDecoded stays
    // null and no Back link is drawn.
    if (backContext != null && !backContext.equalsIgnoreCase( "null" )) {
      backContextDecoded=new Base64Decoder( backContext,true ).processString();
    }

    // Validation happens before the cache lookup, so a request without a key or with a negative
    // index never touches the cache.
    if (key == null || dataRecordIndex < 0 || failureInfoIndex < 0) {
      response.println( "[no error detail selected]" );
      htmlFooter( response );
      return;
    }

    String searchString=request.getParameter( "searchString" );
    // A search string that is empty or only whitespace becomes null, so later code treats it as no
    // search. For example, "  " trims to "" and then becomes null.
    if (searchString != null) {
      searchString=searchString.trim();
      if (searchString.length() == 0) searchString=null;
    }

    // Was search button pressed ?
    int matchCount=0;
    // The search form on this page sends searchFormActive=1 as a hidden field. This flag alone
    // decides whether the jump script at the end of the page is emitted.
    boolean searchFormActive=request.getParameterAsInt( "searchFormActive" ) == 1;

    // get result item from cache
    AnalyseLoadtestResultCacheItem cacheItem=AnalyseLoadtestResultCache.getItem( key );
    // A key with no entry in the cache ends the page with a placeholder instead of detail rows.
    if (cacheItem == null) {
      response.println( "[no error detail available]" );
      htmlFooter( response );
      return;
    }
    PerformanceData performanceData=cacheItem.getPerformanceData();
    PerformanceDataRecord[] performanceDataRecordList=performanceData.getPerformanceDataRecord();
    // The failure entry is looked up on the selected record. failedUrl may be null, and every
    // request and response section below is skipped in that case.
    PerformanceDataRecord performanceDataRecord=performanceDataRecordList[ dataRecordIndex ];
    PerformanceDataRecordFailureInfo failureInfo=performanceDataRecord.getFailureInfo()[ failureInfoIndex ];
    HttpTestURL failedUrl=performanceDataRecord.getFailedUrl( failureInfo );
    PerformanceDataRecord pageDataRecord=null;
    // Walks backwards from the record just before the failed one to find the nearest earlier
    // record of data type 0. For example, with types [0,1,1,0,1] and dataRecordIndex 4, the loop
    // checks record 3 first and stops there. The failed record itself is never considered. If no
    // page is found, pageDataRecord stays null and the Page row is left out.
    for ( int ix=dataRecordIndex-1;ix >= 0;ix-- ) {
      PerformanceDataRecord r=performanceDataRecordList[ ix ];
      // data type 0 = page
      if (r.getDataType() == 0) {
        pageDataRecord=r;
        break;
      }
    }
    // Without URL data the heading shows an empty error type after the colon.
    String errorTypeString=failedUrl != null ? failedUrl.getErrorTypeString() : "";
    String param;

    // The topOfPage anchor is the target of every "top of page" link further down.
    response.println("<A NAME=\"topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></A><BR>");
    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0 WIDTH=100%><TR><TD>");
    response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#FDD963\" style=\"background-image:url(/syteto/webadmininterface/htdocs/resultBackground.gif)\"><TD>");
    response.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><B>Test:</B> "+performanceData.getInfoText()+"</TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Start Date:</B> "+ZoneTime.dateToShortString(new Date( performanceData.getStartDate()), false )+"</TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Users:</B> "+performanceData.getParallelUsers()+"</TD>");
    // The duration is converted to whole seconds by integer division, so 125999 ms becomes 125
    // seconds.
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>Test Duration:</B> "+Lib.formatElapsedSeconds( (int)(performanceData.getTestDurationMillis()/1000L) )+" </TD>");
    response.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;<B>File:</B> "+Lib.toHtmlText( cacheItem.getShortUploadFilename() )+"</TD>");
    response.println("</TR></TABLE>");
    response.println("</TD></TR></TABLE>");
    response.println("</TD><TD ALIGN=RIGHT>");
    // The decoded context is appended directly to the weblet name, so it has to carry its own '?'
    // and parameters. The whole href is HTML-escaped after decoding.
    if (backContextDecoded != null) {
      response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
      response.println("<TR><TD ALIGN=CENTER><A HREF=\"PopupAnalyseLoadtestDetailsWeblet"+Lib.toHtmlText( backContextDecoded )+"\" TARGET=\"_top\"><IMG SRC=\"/syteto/webadmininterface/htdocs/back.gif\" ALT=\"Back to Statistics and Diagrams\" WIDTH=20 HEIGHT=14 BORDER=0></A></TD></TR>");
      response.println("<TR><TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=4></TD></TR>");
      response.println("<TR><TD ALIGN=CENTER><FONT SIZE=-2 style=\"font-size: 9px; line-height:6.2pt; letter-spacing:0.4pt; font-family: Arial, Helvetica\">Back</FONT></TD></TR>");
      response.println("</TABLE>");
    }
    else {
      response.println("&nbsp;");
    }
    response.println("</TD><TD>");
    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1>");
    response.println("</TD></TR></TABLE>");

    response.println("<P>");

    // The link keeps backContext in encoded form, adds the two flags, then appends the decoded
    // context verbatim, so that context has to begin with '&'. For example, key "abc", backContext
    // "XYZ" and selectAll give "...?key=abc&backContext=XYZ&selectAll=1" followed by the decoded
    // text. The result is HTML-escaped once for use inside an attribute.
    String previousLink=null;
    if (prevDetailsContext != null) {
      String prevContext=new Base64Decoder( prevDetailsContext,true ).processString();
      previousLink="/syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet?key="+key+"&backContext="+backContext;
      if (selectAll) previousLink+="&selectAll=1";
      if (sortByDate) previousLink+="&sortByDate=1";
      previousLink+=prevContext;
      previousLink=Lib.toHtmlText( previousLink );
    }

    // Built the same way as previousLink, but from the next-error context.
    String nextLink=null;
    if (nextDetailsContext != null) {
      String nextContext=new Base64Decoder( nextDetailsContext,true ).processString();
      nextLink="/syteto/webadmininterface/AnalyseLoadtestSelectErrorWeblet?key="+key+"&backContext="+backContext;
      if (selectAll) nextLink+="&selectAll=1";
      if (sortByDate) nextLink+="&sortByDate=1";
      nextLink+=nextContext;
      nextLink=Lib.toHtmlText( nextLink );
    }

    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0 WIDTH=100%><TR>");
    response.print("<TD><FONT SIZE=+2 style=\"font-size: 15pt; font-family: Arial, Helvetica\"><B>");
    // The record index is shown zero-based and the error number one-based. For example, indexes 5
    // and 0 print "URL [5], Error 1".
    response.print("URL ["+dataRecordIndex+"], Error "+(failureInfoIndex+1));
    response.print(": "+errorTypeString );
    response.println("</B></FONT></TD>");
    response.println("<TD NOWRAP>");
    response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowRedRight.gif\"></TD>");
    // The key is URL-encoded as ISO-8859-1 because PopupHelpErrorExplanation, defined in
    // htmlHeader, pastes it unchanged into the help page URL.
    response.println("<TD NOWRAP>&nbsp;<B>"+"Help"+"</B>: <A HREF=\"javascript:PopupHelpErrorExplanation('"+URLEncoder.encode( key,"ISO-8859-1" )+"','"+dataRecordIndex+"','"+failureInfoIndex+"')\"><B>Error Explanation</B></A></TD>");
    response.println("</TR></TABLE>");
    response.println("</TD>");
    response.println("<TD ALIGN=RIGHT><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    response.println("<TR>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=65 HEIGHT=1></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=45 HEIGHT=1></TD>");
    response.println("</TR>");
    response.println("<TR>");
    // When a link is missing, an empty cell is printed instead so the two-column navigation table
    // keeps its shape.
    if (previousLink != null) {
      response.print("<TD>");
      response.print("<A HREF=\""+previousLink+"\" TARGET=\"AnalyseLoadtestSelectError\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueLeft.gif\" WIDTH=11 HEIGHT=10 BORDER=0 ALT=\"Previous Error\"></A>");
      response.print("&nbsp;<A HREF=\""+previousLink+"\" TARGET=\"AnalyseLoadtestSelectError\">previous</A>");
      response.println("</TD>");
    }
    else {
      response.println("<TD>&nbsp;</TD>");
    }
    if (nextLink != null) {
      response.print("<TD ALIGN=RIGHT>");
      response.print("<A HREF=\""+nextLink+"\" TARGET=\"AnalyseLoadtestSelectError\">next</A>");
      response.print("&nbsp;<A HREF=\""+nextLink+"\" TARGET=\"AnalyseLoadtestSelectError\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueRight.gif\" WIDTH=11 HEIGHT=10 BORDER=0 ALT=\"Next Error\"></A>");
      response.println("</TD>");
    }
    else {
      response.println("<TD>&nbsp;</TD>");
    }
    response.println("</TR>");
    response.println("</TABLE></TD>");
    response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=4 HEIGHT=1></TD>");
    response.println("</TR></TABLE>");

    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=8><BR>");
    response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
    response.println("<TR BGCOLOR=\"#EEA9A9\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
    // The cluster member row appears only for data collected on a cluster, and names the agent
    // that ran the failing request.
    if (performanceData.isClusterDataCollection()) {
      // Cluster Member
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;"+"Cluster Member"+":&nbsp;</TD>");
      param="<B>"+Lib.toHtmlText( failureInfo.getExecAgentDescription() )+"</B>";
      param+=" ("+Lib.toHtmlText( failureInfo.getExecAgentIpAddress() )+")";
      response.println("<TD NOWRAP>&nbsp;"+param+"&nbsp;</TD>");
      response.println("</TR>");
    }
    if (pageDataRecord != null) {
      // Page
      response.println("<TR>");
      response.println("<TD NOWRAP>&nbsp;"+"Page"+":&nbsp;</TD>");
      param="<B>"+Lib.toHtmlText( pageDataRecord.getInfoText())+"</B>";
      response.println("<TD NOWRAP>&nbsp;"+param+"&nbsp;</TD>");
      response.println("</TR>");
    }
    // Error Date
    long errorDeltaTime=failureInfo.getFailureDate().getTime()-performanceData.getStartDate();
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;"+"Error Date"+":&nbsp;</TD>");
    param=ZoneTime.dateToShortString( failureInfo.getFailureDate(), false );
    param+="&nbsp;&nbsp;&nbsp;";
    param+="("+Lib.formatElapsedSeconds( Math.round(errorDeltaTime/1000f) )+" after start date)";
    response.println("<TD NOWRAP>&nbsp;"+param+"&nbsp;</TD>");
    response.println("</TR>");
    // Current Thread
    response.println("<TR>");
    response.println("<TD NOWRAP>&nbsp;"+"Current Thread"+":&nbsp;</TD>");
    // The thread name is printed as stored, without passing through Lib.toHtmlText.
    response.println("<TD NOWRAP>&nbsp;"+failureInfo.getFailureThreadName()+"&nbsp;</TD>");
    response.println("</TR>");
    // URL
    response.println("<TR>");
    response.println("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    response.print("<TD NOWRAP>&nbsp;"+"URL"+"&nbsp;</TD>");
    // The zero-based record index sits beside the URL label so it can be matched against the Index
    // column of the thread statistic.
    response.print("<TD NOWRAP>["+dataRecordIndex+"]&nbsp;</TD>");
    response.println("</TR></TABLE></TD>");
    param="<B>"+Lib.toHtmlText( performanceDataRecord.getInfoText())+"</B>";
    response.print("<TD NOWRAP>&nbsp;"+param);
    // The status code and its text form are appended only when URL data exists.
    if (failedUrl != null) {
      response.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      response.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
      response.print("&nbsp;"+failedUrl.getStatus()+"&nbsp;("+HttpTestURL.httpStatusToString(failedUrl.getStatus())+")");
    }
    response.println("&nbsp;</TD>");
    response.println("</TR>");
    if (failedUrl != null) {
      // URL Exec Step
      response.println("<TR>");
      // The execution step text is lower-cased for display.
      param=HttpTestURL.executionStepToString( failedUrl.getExecutionStep()).toLowerCase();
      response.println("<TD NOWRAP>&nbsp;"+"URL Exec Step"+":&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;"+param+"&nbsp;</TD>");
      response.println("</TR>");
    }

    // The Error Log row links down to the errorLog anchor printed before the log itself.
    if (failureInfo.getErrorText() != null) {
      // Error Info
      response.println("<TR>");
      param=Lib.toHtmlText( failureInfo.getErrorText());
      response.println("<TD NOWRAP>&nbsp;<A HREF=\"#errorLog\">"+"Error Log"+"</A>&nbsp;<A HREF=\"#errorLog\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueDown.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"Error Log\"></A>&nbsp;</TD>");
      response.println("<TD NOWRAP>&nbsp;<B>"+param+"</B>&nbsp;</TD>");
      response.println("</TR>");
    }
    response.println("</TABLE></TD></TR>");
    response.println("</TABLE>");

    response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
    response.println("<HR SIZE=1>");

    if (failedUrl != null) {

      // HTTP Request Header
      String multipartBoundary=null;
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println("<TR BGCOLOR=\"#BBBBBB\">");
      response.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>"+"HTTP Request Header"+"</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
      response.println("</TR>");
      response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
      // While the header lines are listed, multipartBoundary is filled in. It later decides
      // whether the request content is shown as name=value pairs or as multipart fragments.
      byte[] requestHeader=failedUrl.getRequestHeader();
      if (requestHeader != null) {
        // The header bytes are converted with the platform default charset. Because CR and LF are
        // both delimiters and StringTokenizer skips empty tokens, blank lines, including the one
        // ending the header, produce no rows. Row numbers are one-based, and the first line is
        // printed in bold.
        StringTokenizer st=new StringTokenizer( new String(requestHeader),"\r\n" );
        int ix=0;
        while (st.hasMoreTokens()) {
          response.println("<TR BGCOLOR=\"#EEEEEE\">");
          response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
          response.print("<TD NOWRAP>&nbsp;");
          if (ix == 0) response.print("<B>");
          String token=st.nextToken();
          response.print(Lib.toHtmlText( token ));
          if (ix == 0) response.print("</B>");
          response.println("&nbsp;</TD>");
          response.println("</TR>");
          String tLower=token.toLowerCase();
          // The boundary is taken from a Content-Type line only if "multipart/form-data" appears
          // beyond position 10. For example, in "Content-Type: multipart/form-data;
          // boundary=--xyz" it sits at 14. The text after the '=' following "boundary" is cut from
          // the original-case token and trimmed, giving "--xyz".
          if (tLower.startsWith("content-type")) {
            if (tLower.indexOf("multipart/form-data") > 10) {
              int posBound=tLower.indexOf("boundary");
              if (posBound != -1) {
                posBound=tLower.indexOf("=",posBound);
                multipartBoundary=token.substring( posBound+1 ).trim();
              }
            }
          }
          ix++;
        }
      }
      else {
        response.println("<TR BGCOLOR=\"#EEEEEE\">");
        response.println("<TD NOWRAP>"+"[no data available]"+"</TD>");
        response.println("</TR>");
      }
      response.println("</TABLE></TD></TR>");
      response.println("</TABLE>");

      // HTTP Request Content
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6><BR>");
      // The whole request content section is omitted when the request had no body.
      byte[] requestContent=failedUrl.getRequestContent();
      if (requestContent != null) {
        response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
        response.println("<TR BGCOLOR=\"#BBBBBB\">");
        response.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>"+"HTTP Request Content"+"</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackRight.gif\" WIDTH=11 HEIGHT=10></TD>");
        response.println("</TR>");
        // Without a boundary, the body is parsed as name=value parameters. The name and value
        // vectors are read in parallel by the same index, and each pair is rendered through
        // SssiGetDataRecordDetails.htmlToHtml.
        if (multipartBoundary == null) {
          // name=value
          response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
          HttpCgiParamHandler cgiParamHandler=new HttpCgiParamHandler( new String(requestContent) );
          Vector paramNameVector=cgiParamHandler.getParamNameVector();
          Vector paramValueVector=cgiParamHandler.getParamValueVector();
          for ( int ix=0;ix < paramNameVector.size();ix++ ) {
            String paramText=paramNameVector.elementAt(ix)+" = "+paramValueVector.elementAt(ix);
            response.println("<TR BGCOLOR=\"#EEEEEE\">");
            response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
            response.println("<TD NOWRAP>&nbsp;"+SssiGetDataRecordDetails.htmlToHtml(paramText,false)+"&nbsp;</TD>");
            response.println("</TR>");
          }
          response.println("</TABLE></TD></TR>");
        }
        else {
          // Multipart
          response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
          // The multipart body is split into byte-array fragments, each shown as a numbered row.
          // An empty fragment gives a blank row. A fragment that is all ASCII is shown as text and
          // remembered in lastStringData. Any other fragment is treated as binary.
          RequestDispositionBuffer rdispoBuffer=new RequestDispositionBuffer( requestContent );
          Vector multipartFragmentVector=rdispoBuffer.getFragmentVector();
          String lastStringData=null;
          for ( int ix=0;ix < multipartFragmentVector.size();ix++ ) {
            byte[] fragData=(byte[])multipartFragmentVector.elementAt(ix);
            if (fragData.length == 0) {
              response.println("<TR BGCOLOR=\"#EEEEEE\">");
              response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
              response.println("<TD>&nbsp;</TD>");
              response.println("</TR>");
            }
            else if (Lib.isAsciiContent(fragData)) {
              response.println("<TR BGCOLOR=\"#EEEEEE\">");
              response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
              lastStringData=new String(fragData);
              response.println("<TD NOWRAP>&nbsp;"+Lib.toHtmlText(lastStringData)+"&nbsp;</TD>");
              response.println("</TR>");
            }
            else {
              // A binary fragment's content type is read only from the text fragment just before
              // it, and only when that text starts with "content-type". Splitting on space, colon
              // and semicolon turns "Content-Type: image/png" into the tokens "Content-Type" and
              // "image/png", giving "IMAGE/PNG".
              String contentType=null;
              if (lastStringData != null) {
                String lowerString=lastStringData.toLowerCase();
                if (lowerString.startsWith("content-type")) {
                  StringTokenizer st=new StringTokenizer( lastStringData," :;" );
                  st.nextToken();
                  if (st.hasMoreTokens()) contentType=st.nextToken().toUpperCase();
                }
              }
              // binary content data
              String downloadLink="/syteto/webadmininterface/AnalyseLoadtestDownloadRequestContentWeblet?key="+Lib.toHtmlText( key )+"&dataRecordIndex="+dataRecordIndex+"&failureInfoIndex="+failureInfoIndex+"&multipartFragmentNr="+ix;
              // The download link names the fragment by key, both indexes and the zero-based
              // fragment number ix, while the row shows ix+1.
              if (contentType != null) downloadLink+="&contentType="+Lib.toHtmlText( contentType );
              response.println("<TR BGCOLOR=\"#EEEEEE\">");
              response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
              boolean done=false;
              // Image fragments are embedded inline through the same link with direct=1. All other
              // binary fragments get a download link with the type, if known, and the byte count.
              if (contentType != null && contentType.startsWith("IMAGE")) {
                downloadLink+="&direct=1";
                response.println("<TD><IMG SRC=\""+downloadLink+"\"></TD>");
                done=true;
              }
              if (!done) {
                param="<B>"+"[download binary data]"+"</B>";
                response.print("<TD NOWRAP>&nbsp;<A HREF=\""+downloadLink+"\">"+param+"</A>&nbsp;(");
                if (contentType != null) response.print(Lib.toHtmlText(contentType)+"&nbsp;");
                response.print(Lib.formatInt( fragData.length)+" bytes)");
                response.println("&nbsp;</TD>");
              }
              response.println("</TR>");
            }
          }
          response.println("</TABLE></TD></TR>");
        }
        response.println("</TABLE>");
      }

      // HTTP Response Header
      response.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println("<TR BGCOLOR=\"#BBBBBB\">");
      response.println("<TD NOWRAP HEIGHT=20>&nbsp;<B>"+"HTTP Response Header"+"</B>&nbsp;<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10></TD>");
      response.println("</TR>");
      response.println("<TR BGCOLOR=\"#EEEEEE\"><TD><TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
      // Each response header entry becomes a numbered row, with the first entry in bold. A null
      // vector gives a single placeholder row.
      Vector responseHeaderVector=failedUrl.getHeader();
      if (responseHeaderVector != null) {
        for ( int ix=0;ix < responseHeaderVector.size();ix++ ) {
          response.println("<TR BGCOLOR=\"#EEEEEE\">");
          response.println("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+(ix+1)+"&nbsp;</TD>");
          response.print("<TD NOWRAP>&nbsp;");
          if (ix == 0) response.print("<B>");
          response.print(Lib.toHtmlText( (String)responseHeaderVector.elementAt(ix) ));
          if (ix == 0) response.print("</B>");
          response.println("&nbsp;</TD>");
          response.println("</TR>");
        }
      }
      else {
        response.println("<TR BGCOLOR=\"#EEEEEE\">");
        response.println("<TD NOWRAP>"+"[no data available]"+"</TD>");
        response.println("</TR>");
      }
      response.println("</TABLE></TD></TR>");
      response.println("</TABLE>");

      // HTTP Response Content
      response.println("<A NAME=\"httpResponseContent\"><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=6 BORDER=0></A><BR>");
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1>");
      response.println("<TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=0><TR BGCOLOR=\"#BBBBBB\">");
      response.print("<TD NOWRAP HEIGHT=20>");
      param="HTTP Response Content";
      response.print("&nbsp;<B>"+param+"</B>&nbsp;");
      response.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlackLeft.gif\" WIDTH=11 HEIGHT=10>");
      // The byte count appears in the section title only when the response had content.
      if (failedUrl.hasContent()) {
        param="("+failedUrl.getContentLength()+" Bytes)";
        response.print("&nbsp;"+param+"&nbsp;");
      }
      response.println("</TD>");
      if (failedUrl.hasContent()) {
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=20 HEIGHT=1></TD>");
        // The search form submits by GET to this same request path. It re-sends the key, both
        // indexes and every navigation context as hidden fields, so the reloaded page keeps the
        // same links, plus searchFormActive=1 to mark the submission.
        String requestFile=request.getRequestFile();
        String searchStringValue="";
        if (searchString != null) searchStringValue=Lib.toHtmlText( searchString );
        response.println("<TD NOWRAP>");
        response.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
        response.println("<form method=\"GET\" action=\""+requestFile+"\">");
        response.println("<INPUT TYPE=HIDDEN NAME=\"key\" VALUE=\""+Lib.toHtmlText( key )+"\">");
        response.println("<INPUT TYPE=HIDDEN NAME=\"dataRecordIndex\" VALUE=\""+dataRecordIndex+"\">");
        response.println("<INPUT TYPE=HIDDEN NAME=\"failureInfoIndex\" VALUE=\""+failureInfoIndex+"\">");
        response.println("<INPUT TYPE=HIDDEN NAME=\"searchFormActive\" VALUE=\"1\">");
        if (backContext != null) response.println("<INPUT TYPE=HIDDEN NAME=\"backContext\" VALUE=\""+Lib.toHtmlText( backContext )+"\">");
        if (selectAll) response.println("<INPUT TYPE=HIDDEN NAME=\"selectAll\" VALUE=\"1\">");
        if (sortByDate) response.println("<INPUT TYPE=HIDDEN NAME=\"sortByDate\" VALUE=\"1\">");
        if (prevDetailsContext != null) response.println("<INPUT TYPE=HIDDEN NAME=\"prevDetailsContext\" VALUE=\""+Lib.toHtmlText( prevDetailsContext )+"\">");
        if (nextDetailsContext != null) response.println("<INPUT TYPE=HIDDEN NAME=\"nextDetailsContext\" VALUE=\""+Lib.toHtmlText( nextDetailsContext )+"\">");
        response.println("<TR><TD>");
        response.println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" bgcolor=\"#BBBBBB\"><tr><td>");
        response.println("<table cellspacing=\"0\" cellpadding=\"0\" border=\"0\" bgcolor=\"#BBBBBB\"><tr><td>");
        response.println("<table width=\"150\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\">");
        response.println("<tr>");
        response.println("<td bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><input type=\"text\" size=\"20\" name=\"searchString\" maxlength=\"120\" value=\""+searchStringValue+"\" class=\"ctrCnt\"></div></TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
        response.println("<TD bgcolor=\"#BBBBBB\"><div class=\"ctrCnt\"><INPUT TYPE=\"SUBMIT\" VALUE=\"search\" class=\"sub\" style=\"color:red; font-weight:bold\"></div></td>");
        response.println("</tr>");
        response.println("</table>");
        response.println("</td></tr></table></td></tr></table></TD></TR></form>");
        response.println("</TABLE>");
        response.println("</TD>");
        response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
        // The comparison is case-sensitive against upper-case "TEXT/HTML". The display link opens
        // in a window named from the escaped key followed by both indexes. For example, key "k7"
        // with indexes 3 and 0 gives the target "k730", so each error reuses its own window.
        String contentType=failedUrl.getContentType();
        if (contentType != null && contentType.startsWith( "TEXT/HTML" )) {
          String displayLink="/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet?key="+Lib.toHtmlText( key )+"&dataRecordIndex="+dataRecordIndex+"&failureInfoIndex="+failureInfoIndex+"&direct=1";
          response.println("<TD><A HREF=\""+displayLink+"\" TARGET=\""+Lib.toHtmlText( key )+dataRecordIndex+failureInfoIndex+"\"><B>Display in Web Browser</B></A></TD>");
          response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
        }
        String downloadLink="/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet?key="+Lib.toHtmlText( key )+"&dataRecordIndex="+dataRecordIndex+"&failureInfoIndex="+failureInfoIndex;
        response.println("<TD><A HREF=\""+downloadLink+"\"><B>Download Content</B></A></TD>");
      }
      response.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1></TD>");
      response.println("<TD><A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A></TD>");
      response.println("</TR></TABLE>");
      response.println("</TD></TR>");
      if (!failedUrl.hasContent()) {
        response.println("<TR BGCOLOR=\"#EEEEEE\">");
        response.println("<TD NOWRAP>"+"[no data available]"+"</TD>");
        response.println("</TR>");
      }
      else {
                
        // For text content, HtmlSearchResult supplies both the formatted lines and the matches.
        // The left cell prints one number per content line, in red bold where matchLine is true.
        // The right cell prints formattedResult one line per <BR>, so the two columns line up by
        // line count. matchCount is set only here and otherwise stays 0.
        if (failedUrl.isAsciiContent()) {
          response.println("<TR BGCOLOR=\"#EEEEEE\"><TD NOWRAP>");

          // HTML and plain text response content
          Vector contentStringVector=failedUrl.getContentStringVector();
          HtmlSearchResult htmlSearchResult=new HtmlSearchResult( contentStringVector,searchString );
          Vector formattedResult=htmlSearchResult.getFormattedResult();
          matchCount=htmlSearchResult.getMatchCount();

          response.println("<TABLE BORDER=1 CELLPADDING=0 CELLSPACING=0>");
          response.println("<TR BGCOLOR=\"#EEEEEE\">");
          response.print("<TD NOWRAP ALIGN=RIGHT>");
          for ( int ix=0;ix < contentStringVector.size();ix++ ) {
            response.print("&nbsp;");
            if (htmlSearchResult.matchLine( ix )) {
              response.print("<B><FONT COLOR=\"RED\">");
            }
            response.print(""+(ix+1));
            if (htmlSearchResult.matchLine( ix )) {
              response.print("</B></FONT>");
            }
            response.print("&nbsp;<BR>");
          }
          response.println("</TD>");
          response.print("<TD NOWRAP>");
          String line;
          for ( int ix=0;ix < formattedResult.size();ix++ ) {
            line=(String)formattedResult.elementAt( ix );
            response.print(line);
            response.println("<BR>");
          }
          response.println("</TD>");
          response.println("</TR>");
          response.println("</TABLE>");                  

          response.println("</TD></TR>");
        }

        else {
          // binary content
          response.println("<TR BGCOLOR=\"#EEEEEE\">");
          boolean isImg=false;
          boolean isShockwave=false;
          // Binary content is embedded only for an "IMAGE" type prefix, or for a type containing
          // "SHOCKWAVE". Anything else shows the "[binary content data]" placeholder. Here the key
          // is URL-encoded rather than HTML-escaped.
          String contentType=failedUrl.getContentType();
          if (contentType != null) {
            if (contentType.startsWith( "IMAGE" )) {
              isImg=true;
            }
            else if (contentType.indexOf("SHOCKWAVE") >= 0) {
              isShockwave=true;
            }
          }
          if (!isImg && !isShockwave) {
            response.println("<TD NOWRAP>"+"[binary content data]"+"</TD>");
          }
          else {
            String contentUrl="/syteto/webadmininterface/AnalyseLoadtestDownloadContentWeblet?key="+URLEncoder.encode( key,"ISO-8859-1" )+"&dataRecordIndex="+dataRecordIndex+"&failureInfoIndex="+failureInfoIndex+"&direct=1";
            if (isImg) {
              response.println("<TD NOWRAP><IMG SRC=\""+contentUrl+"\" BORDER=0></TD>");
            }
            if (isShockwave) {
              response.print("<TD NOWRAP>");
              // Flash ShockWave display

              // Microsoft Internet Explorer
              String txt="";
              // The object element and the script that follows both point at the same direct
              // content URL. The script reads the number starting one character before the first
              // '.' in the plugin description. Only when that number is 4 or more does it write a
              // 300 by 180 embed element.
              txt+="<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\">\r\n";
              txt+="<param name=\"movie\" value=\""+contentUrl+"\">\r\n";
              txt+="<param name=\"quality\" value=\"high\">\r\n";
              txt+="</object>\r\n";
              response.print(txt);
              // Netscape Navigator
              txt="";
              txt+="<script language=JavaScript>\r\n";
              txt+="<!--\r\n";
              txt+="var plugin = (navigator.mimeTypes && navigator.mimeTypes[\"application/x-shockwave-flash\"]) ? navigator.mimeTypes[\"application/x-shockwave-flash\"].enabledPlugin : 0;\r\n";
              txt+="if (plugin && parseInt(plugin.description.substring(plugin.description.indexOf(\".\")-1)) >= 4 )\r\n";
              txt+="{\r\n";
              txt+="   document.write('<embed src=\""+contentUrl+"\" quality=high');\r\n";
              txt+="   document.write(' width=300 height=180');\r\n";
              txt+="   document.write(' type=\"application/x-shockwave-flash\" >');\r\n";
              txt+="}\r\n";
              txt+="//-->\r\n";
              txt+="</script>\r\n";
              response.print(txt);
              response.println("</TD>");
            }
          }
          response.println("</TR>");

        }
      }
      response.println("</TABLE>");

    }
    else {
      response.println("&nbsp;<BR>"+"[no URL data available]"+"<BR>");
    }

    response.println("<HR SIZE=1>");
    response.print("<A NAME=\"errorLog\"><B>"+"Error Log"+" :</B></A>");
    response.print("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1>");
    response.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A><BR>");

    // All log lines go into a single PRE block. It is opened before the first line and closed
    // after the last, with line breaks only between lines. An empty log vector prints nothing at
    // all, not even the placeholder.
    LogVector logVector=failureInfo.getLogVector();
    if (logVector != null) {
      Vector logStringVector=logVector.getLog();
      for ( int ix=0;ix < logStringVector.size();ix++ ) {
        if (ix == 0) response.print("<PRE>");
        param=Lib.toHtmlText( (String) logStringVector.elementAt(ix));
        response.print(param);
        if (ix < logStringVector.size()-1) {
          response.println();
        }
        else {
          response.println("</PRE>");
        }
      }
    }
    else {
      response.println("&nbsp;<BR>"+"[no error log available]"+"<BR>");
    }

    // The statistic is shown only when per-record step counts exist and the inactive count is not
    // negative.
    if (failureInfo.getThreadStepCounts() != null && failureInfo.getNoStepCount() >= 0) {
      // Thread Statistic
      response.println("<HR SIZE=1>");
      String title="Thread Statistic at Error Time";
      if (performanceData.isClusterDataCollection()) {
        title+=" - on Cluster Member '";
        title+=Lib.toHtmlText( failureInfo.getExecAgentDescription()+"'" );
      }
      response.println("<B>"+title+":</B><BR>&nbsp;<BR>");
      // The failure's passed, failed and average-time arrays and the record list are indexed by
      // the same ix as this array, so they have to be at least as long as it.
      int[] testSessionCountList=failureInfo.getThreadStepCounts();
      int testSessionInactiveCount=failureInfo.getNoStepCount();
      response.println("<TABLE BORDER=0 CELLPADDING=1 CELLSPACING=1><TR BGCOLOR=\"#BBBBBB\"><TD NOWRAP>");
      response.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0>");
      response.println("<TR BGCOLOR=\"#BBBBBB\">");
      response.println("<TD NOWARP COLSPAN=2>&nbsp;<B>"+"Index"+"</B>&nbsp;</TD>");
      response.println("<TD NOWARP>&nbsp;<B>"+"Threads"+"</B>&nbsp;</TD>");
      response.println("<TD NOWARP>&nbsp;<B>"+"#&nbsp;Passed"+"</B>&nbsp;</TD>");
      response.println("<TD NOWARP>&nbsp;<B>"+"#&nbsp;Failed"+"</B>&nbsp;</TD>");
      response.println("<TD NOWARP>&nbsp;<B>"+"AV&nbsp;Time"+"</B>&nbsp;</TD>");
      response.println("<TD NOWARP>&nbsp;<B>"+"Thread&nbsp;Step"+"</B>&nbsp;</TD>");
      response.println("</TR>");
      // The loop runs one step past the array. Indexes 0 to length-1 print one row per record, and
      // the final pass, ix == length, prints the inactive-threads row. The failed record's row
      // uses the same red background as the summary table.
      for ( int ix=0;ix < testSessionCountList.length+1;ix++ ) {
        String bgColor="#EEEEEE";
        if (ix == dataRecordIndex) bgColor="#EEA9A9";
        response.print("<TR BGCOLOR=\""+bgColor+"\">");
        if (ix < testSessionCountList.length) {
          String s="";
          // data types: 0 = page, 1 = URL, -1 = none
          switch( performanceDataRecordList[ ix].getDataType()) {
            case 0:
              s="Page";
              break;
            case 1:
              s="URL";
              break;
            case -1:
              s="---";
              break;
            default:
              s="-- internal error --";
              break;
          }
          response.print("<TD NOWRAP>&nbsp;"+s+"&nbsp;</TD>");
          s=""+ix;
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;["+s+"]&nbsp;</TD>");
          s=threadCountToString(testSessionCountList[ix]);
          response.print("<TD NOWRAP>&nbsp;<B>"+s+"</B>&nbsp;</TD>");                  
          param="";
          String s1=param,s2=param;
          // Passed and failed counts are filled in only for URL records (type 1). Pages and other
          // records leave both cells empty.
          if (performanceDataRecordList[ ix].getDataType() == 1) {
            s1=""+failureInfo.getTotalPassed()[ ix];
            s2=""+failureInfo.getTotalFailed()[ ix];
          }
          s="---";
          // A negative average time means no value and prints "---". Otherwise, for example, 1234
          // becomes the formatted value followed by " ms".
          if (failureInfo.getAverageTime()[ ix] >= 0) s=Lib.formatLong( failureInfo.getAverageTime()[ ix])+" ms";
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+s1+"&nbsp;</TD>");
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+s2+"&nbsp;</TD>");                                                                            
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+s+"&nbsp;</TD>");                                                                            
          s=performanceDataRecordList[ ix].getInfoText();
          if (s == null) s="[no data]";
          // Page records and the failed record are printed in bold so they stand out in the list
          // of steps.
          if (performanceDataRecordList[ ix].getDataType() == 0 || ix == dataRecordIndex) s="<B>"+s+"</B>";
          response.print("<TD NOWRAP>&nbsp;"+s+"&nbsp;</TD>");                  
        }
        // On the extra final pass, the inactive row shows "[--]" as its index, the inactive thread
        // count, and "---" in the remaining four columns.
        if (ix == testSessionCountList.length) {
          response.println("</TR>");
          response.print("<TD COLSPAN=7><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD>");
          response.print("<TR BGCOLOR=\"#EEEEEE\">");
          response.print("<TD NOWRAP>&nbsp;<B>"+"inactive"+"</B>&nbsp;</TD>");
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;[--]&nbsp;</TD>");                  
          String s=threadCountToString(testSessionInactiveCount);
          response.print("<TD NOWRAP>&nbsp;<B>"+s+"</B>&nbsp;</TD>");                  
          param="---";
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+param+"&nbsp;</TD>");
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+param+"&nbsp;</TD>");                                                                            
          response.print("<TD NOWRAP ALIGN=RIGHT>&nbsp;"+param+"&nbsp;</TD>");                                                                                            
          response.print("<TD NOWRAP>&nbsp;"+param+"&nbsp;</TD>");                  
        }
        response.println("</TR>");

      }
      response.println("</TABLE>");
      response.println("</TD></TR></TABLE>");

    }

    response.println("<P>");
    response.println("<P>");
    response.println("<A HREF=\"#topOfPage\"><IMG SRC=\"/syteto/webadmininterface/htdocs/arrowBlueUp.gif\" WIDTH=10 HEIGHT=11 BORDER=0 ALT=\"top of page\"></A>&nbsp;<A HREF=\"#topOfPage\">top of page</A><BR>");

    // The script is emitted only after a submission of the search form. With a search string and
    // at least one match, the page jumps to the first match. With no hits or an empty search, it
    // jumps to the response content anchor. A plain visit gets no script and opens at the top.
    if (searchFormActive) {
      if (searchString != null) {
        if (matchCount > 0) {
          response.print(HtmlSearchResult.javaScriptJumpToFirstMatch());
        }
        else {
          response.print(HtmlSearchResult.javaScriptJumpToHrefTarget("#httpResponseContent"));
        }
      }
      else {
        response.print(HtmlSearchResult.javaScriptJumpToHrefTarget("#httpResponseContent"));
      }
    }
               
    htmlFooter(response);

  }

  /**
   * Writes the document head with an ISO-8859-1 content type, immediate expiry and the styles used
   * by the search form classes ctrCnt and sub. It then opens the body through SssiGetHtmlBody and
   * defines PopupHelpErrorExplanation, which opens the help page with the key and both indexes.
   * The body is left open for execute and is closed by htmlFooter.
   */
  private void htmlHeader( HttpRequest request, HttpResponse response ) throws IOException {

    response.println("<HTML>");
    response.println("<HEAD>");
    response.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    response.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">");
    response.println("<TITLE>Proxy Sniffer: Analyse Load Test Display Error (Frame)</TITLE>");
    response.println("<STYLE TYPE=\"text/css\">");
    response.println("<!--");
    response.println("body,p,a,ul,li,table,tr,td,form,select,option { font-size: 9pt; font-family: Arial, Helvetica, sans-serif }");
    response.println("input { width:120px; font-size: 8pt; font-family: Arial, Helvetica; }");
    response.println(".ctrCnt { font-size: 8pt; font-family: Arial, Helvetica; }");
    response.println(".sub { width:60px; font-size: 8pt; font-family: Arial, Helvetica; }");
    response.println("//-->");
    response.println("</STYLE>");
    response.println("</HEAD>");
    response.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"",request));
    response.println("<script type=\"text/javascript\">");
    response.println("<!--");
    response.println("function PopupHelpErrorExplanation(key, dataRecordIndex, failureInfoIndex) {");
    response.println( "  F = window.open(\"/syteto/webadmininterface/htdocs/helpAnalyseLoadtestErrorExplanation.html?key=\" + key + \"&dataRecordIndex=\" + dataRecordIndex + \"&failureInfoIndex=\" + failureInfoIndex, \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    response.println("}");

    response.println("// -->");
    response.println("</script>");

  }

  /**
   * Closes the body and html elements that htmlHeader opened. It is called once on every exit path
   * of execute.
   */
  private void htmlFooter( HttpResponse response ) {

    response.println("</BODY>");
    response.println("</HTML>");
  }

  /**
   * Formats a thread count for the statistic table: 0 gives "0", 1 gives "1 Thread", and any other
   * value gives the plural form, so 5 gives "5 Threads" and -2 gives "-2 Threads".
   */
  private String threadCountToString( int count ) {

    if (count == 0) return "0";
    if (count == 1) return ("1 "+"Thread");
    return (""+count+" "+"Threads");
  }
}
