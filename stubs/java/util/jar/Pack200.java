/*
 * Stand-in, not the JDK's class: Java 14 removed java.util.jar.Pack200, and IzPack 4.3.5's compiler asks for a
 * packer and its properties even when no pack is Pack200-compressed. Only what the compiler calls; packing is refused.
 * Used for the installer compile only: javac --patch-module java.base=stubs, java --patch-module java.base=<classes>.
 */
package java.util.jar;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200 {

    private Pack200() {
    }

    public static Packer newPacker() {
        final SortedMap<String, String> properties = new TreeMap<String, String>();
        return new Packer() {

            // Properties set here change nothing, unlike in the JDK's packer.
            public SortedMap<String, String> properties() {
                return properties;
            }

            public void pack(JarFile in, OutputStream out) throws IOException {
                throw new IOException("Pack200 compression is not available on this Java.");
            }
        };
    }

    public interface Packer {

        SortedMap<String, String> properties();

        void pack(JarFile in, OutputStream out) throws IOException;
    }
}
