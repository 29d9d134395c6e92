package unnamed;

/**
 * Marks a collection that is a view of an IndexedMap.
 */
public interface MapCollection {}
