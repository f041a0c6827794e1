/*
 * Plain mutable holder pairing a key, name and logo with an untyped item list.
 */
package app.cache;

import java.util.ArrayList;

public final class ChannelCatalog2 {
    public String key;
    public String name;
    public String logo;
    public final ArrayList items = new ArrayList<>();
}
