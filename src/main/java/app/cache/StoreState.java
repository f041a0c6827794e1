/*
 * Plain mutable holder of a flag, label, summary and count; both strings start empty.
 */
package app.cache;

public final class StoreState {
    public boolean enabled;
    public String label = "";
    public String summary = "";
    public int count;
}
