// Stand-in for the Paper server API (org.bukkit), written from the plug-in's calls; not the real API.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import org.bukkit.inventory.ItemStack;

// Reads through an inner stream that carries the caller's filter, so the filter sees Wrapper and JDK classes only.
public class BukkitObjectInputStream extends ObjectInputStream {
    private final ObjectInputStream in;
    public BukkitObjectInputStream(InputStream in) throws IOException { super(); this.in = new ObjectInputStream(in); }
    @Override protected Object readObjectOverride() throws IOException, ClassNotFoundException {
        if (getObjectInputFilter() != null && in.getObjectInputFilter() == null) in.setObjectInputFilter(getObjectInputFilter());
        Object o = in.readObject();
        // Always rebuilds an ItemStack; Bukkit rebuilds any ConfigurationSerializable type.
        return o instanceof Wrapper w ? ItemStack.deserialize(w.map) : o;
    }
    @Override public int readInt() throws IOException { return in.readInt(); }
    @Override public void close() throws IOException { in.close(); }
}
