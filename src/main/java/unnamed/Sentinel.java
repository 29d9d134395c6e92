package unnamed;

/**
 * A marker object compared by identity only.
 */
public final class Sentinel {}
