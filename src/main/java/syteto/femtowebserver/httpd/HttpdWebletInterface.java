package syteto.femtowebserver.httpd;

/**
 * A weblet serves the path that names its class, e.g. /a/b/C is served by a.b.C; a new instance
 * serves each request.
 */
public interface HttpdWebletInterface
{
    public void execute (HttpRequest _req, HttpResponse _res, HttpdProperties _headers) throws Exception;
}
