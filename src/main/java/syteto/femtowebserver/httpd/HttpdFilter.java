package syteto.femtowebserver.httpd;

/**
 * A filter of the web server. A new instance serves each request: filterRequest runs before the
 * weblet, filterResponse after it. A filter that calls abortRequest() has the response returned
 * by it sent instead of the weblet's.
 */
public abstract class HttpdFilter
{
    private String[] filterArguments = null;
    private HttpResponse abortResponse = null;

    public abstract void filterRequest (HttpRequest _req, HttpResponse _res) throws Exception;

    public abstract void filterResponse (HttpRequest _req, HttpResponse _res) throws Exception;

    public HttpResponse abortRequest()
    {
        if (this.abortResponse == null)
            this.abortResponse = new HttpResponse();
        return this.abortResponse;
    }

    HttpResponse getAbortResponse()
    {
        return this.abortResponse;
    }

    public String[] getFilterArguments()
    {
        return this.filterArguments;
    }

    void setFilterArguments (String[] _args)
    {
        this.filterArguments = _args;
    }
}
