package syteto.webadmininterface;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A load-test program in a zip file: its class is the zip's one top-level .class entry that is not
 * an inner class (no '/' and no '$' in the name); other classes and files in the zip are its
 * helpers.
 */
public class PopupDirectoryNavigatorMimeZippedLoadTestProgram
{
    private String className;

    /**
     * @throws IOException when the zip can't be read or holds no or several such entries
     */
    public PopupDirectoryNavigatorMimeZippedLoadTestProgram (File _zipFile) throws IOException
    {
        try (ZipFile zip = new ZipFile (_zipFile)) {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = ((ZipEntry) entries.nextElement()).getName();
                if (name.endsWith (".class") && (name.indexOf ('/') < 0) && (name.indexOf ('$') < 0)) {
                    if (this.className != null)
                        throw new IOException ("several load-test program classes in " + _zipFile.getName());
                    this.className = name;
                }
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
