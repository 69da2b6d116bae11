package syteto.femtowebserver.httpd;

import java.util.Properties;

/**
 * The header fields of a request, keyed by their lower case names.
 */
public class HttpdProperties extends Properties
{
    private static final long serialVersionUID = 1L;
}
