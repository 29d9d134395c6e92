/*
 * An abstract HolderBase that keeps a fixed HolderOwner, set once in the constructor.
 */
package unnamed;

public abstract class ScopedHolder extends HolderBase {
    public final HolderOwner owner;

    public ScopedHolder(HolderOwner owner) {
        this.owner = owner;
    }
}
