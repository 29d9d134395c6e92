/*
 * Declares FilterTarget as an interface with no methods at all.
 */
package unnamed;

public interface FilterTarget {}
