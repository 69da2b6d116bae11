package syteto.webadmininterface;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A load-test program in a zip file. Its class, as the exec agent runs it: the class named like
 * the zip (X.zip holds X.class), else the zip's first top-level class that is not an inner class
 * (no '/' and no '$' in the entry's name).
 */
public class PopupDirectoryNavigatorMimeZippedLoadTestProgram
{
    private String className;

    /**
     * @throws IOException when the zip can't be read or holds no such class
     */
    public PopupDirectoryNavigatorMimeZippedLoadTestProgram (File _zipFile) throws IOException
    {
        try (ZipFile zip = new ZipFile (_zipFile)) {
            String name = _zipFile.getName().replaceFirst ("\\.[^.]*$", "") + ".class";
            if (zip.getEntry (name) != null)
                this.className = name;
            Enumeration entries = zip.entries();
            while ((this.className == null) && entries.hasMoreElements()) {
                name = ((ZipEntry) entries.nextElement()).getName();
                if (name.endsWith (".class") && (name.indexOf ('/') < 0) && (name.indexOf ('$') < 0))
                    this.className = name;
            }
        }
        if (this.className == null)
            throw new IOException ("no load-test program class in " + _zipFile.getName());
    }

    /**
     * @return the entry's name, e.g. "MyTest.class"
     */
    public String getClassName()
    {
        return this.className;
    }
}
