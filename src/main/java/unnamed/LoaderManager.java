package unnamed;

/**
 * Manages the loaders of one activity or fragment.
 */
public abstract class LoaderManager {}
