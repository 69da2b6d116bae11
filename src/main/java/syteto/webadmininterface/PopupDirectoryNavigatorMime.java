package syteto.webadmininterface;

/**
 * The MIME type of a file, by its name's extension.
 */
public class PopupDirectoryNavigatorMime
{
    private static final String[][] TYPES = {
        { ".html", "text/html" }, { ".htm", "text/html" }, { ".txt", "text/plain" }, { ".log", "text/plain" },
        { ".java", "text/plain" }, { ".xml", "text/xml" }, { ".css", "text/css" }, { ".js", "application/javascript" },
        { ".gif", "image/gif" }, { ".jpg", "image/jpeg" }, { ".jpeg", "image/jpeg" }, { ".png", "image/png" },
        { ".pdf", "application/pdf" }, { ".zip", "application/zip" }, { ".jar", "application/java-archive" },
        { ".class", "application/java-vm" } };

    /**
     * @return e.g. "text/plain" for a.TXT; "application/octet-stream" for an unknown extension
     */
    public static String getMimeType (String _fileName)
    {
        String name = _fileName.toLowerCase();
        for (int i = 0; i < TYPES.length; i++)
            if (name.endsWith (TYPES[i][0]))
                return TYPES[i][1];
        return "application/octet-stream";
    }

    /**
     * @return true for a name ending in .zip or .jar (any case)
     */
    public static boolean isZipFile (String _fileName)
    {
        String name = _fileName.toLowerCase();
        return name.endsWith (".zip") || name.endsWith (".jar");
    }
}
