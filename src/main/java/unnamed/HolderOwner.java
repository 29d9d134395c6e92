/*
 * Declares HolderOwner as an interface with no methods at all.
 */
package unnamed;

public interface HolderOwner {}
