package unnamed;

/**
 * A small immutable map from Class to value; with returns a map that also holds the new entry.
 */
public abstract class ClassMap {
    public abstract ClassMapValue get(Class type);

    public abstract ClassMap with(Class type, ClassMapValue value);
}
