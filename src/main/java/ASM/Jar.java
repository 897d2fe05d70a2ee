/*
 * Loads every .class entry of a jar file into memory as raw bytes, keyed by its entry path without
 * the extension, and exposes those keys and bytes to the class parsers. The constructor opens the
 * jar twice: first to fill the byte map, then to collect the names. Both passes filter and strip
 * names the same way, so classNames and the map hold the same keys.
 */
package ASM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Jar {

    private final File file;
    /**
     * Keyed like classNames, e.g. entry "a/b/C.class" becomes key "a/b/C".
     */
    private final HashMap<String, ByteBuffer> classes;
    public final Set<String> classNames;

    public Jar(File jarFile) throws IOException {
        this.file = jarFile;
        classes = getClassesMap();
        classNames = getClassNames();
    }

    /**
     * Only names from classNames have an entry; any other name makes get return null and the array
     * call fail. The array returned is the wrapped buffer's own backing array.
     */
    public byte[] getClassBytes(String className) {
        return classes.get(className).array();
    }

    private Set<String> getClassNames() throws IOException {
        Set<String> classNames = new HashSet<>();

        try (JarFile jarFile = new JarFile(this.file)) {
            Enumeration<JarEntry> e = jarFile.entries();

            while (e.hasMoreElements()) {
                JarEntry jarEntry = e.nextElement();
                if (!jarEntry.getName().endsWith(".class")) {
                    continue;
                }
                // replace strips every ".class" occurrence in the path, not only the suffix.
                String className = jarEntry.getName().replace(".class", "");
                classNames.add(className);
            }
            return classNames;
        }
    }

    private HashMap<String, ByteBuffer> getClassesMap() throws IOException {
        HashMap<String, ByteBuffer> classes = new HashMap<>();

        try (JarFile jarFile = new JarFile(this.file)) {
            Enumeration<JarEntry> e = jarFile.entries();

            while (e.hasMoreElements()) {
                JarEntry jarEntry = e.nextElement();
                String entryName = jarEntry.getName();
                if (!entryName.endsWith(".class")) {
                    continue;
                }
                String className = entryName.replace(".class", "");
                try (InputStream is = jarFile.getInputStream(jarEntry)) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[1024];
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 1024 bytes is appended in order.
                    while ((nRead = is.read(data, 0, data.length)) > 0) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    classes.put(className, ByteBuffer.wrap(buffer.toByteArray()));
                }
            }
            return classes;
        }
    }
}
