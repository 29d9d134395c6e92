package unnamed;

/**
 * What a ClassMap holds for a class.
 */
public interface ClassMapValue {}
