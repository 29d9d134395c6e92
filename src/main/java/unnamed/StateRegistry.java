/*
 * Registers StateProvider instances under string keys through one method.
 */
package unnamed;

public interface StateRegistry {
    void registerProvider(String key, StateProvider provider);
}
