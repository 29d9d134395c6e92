/*
 * Marker type for a match verdict, implemented by MatchFound and NoMatch.
 */
package unnamed;

public interface MatchState {}
