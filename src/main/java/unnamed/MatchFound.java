/*
 * A MatchState carrying the id of the matcher that matched.
 */
package unnamed;

public final class MatchFound implements MatchState {
    public final int id;

    public MatchFound(int id) {
        this.id = id;
    }
}
