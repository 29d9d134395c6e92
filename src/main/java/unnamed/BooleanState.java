package unnamed;

/**
 * A job state that is either active or not, before any list of handlers exists.
 */
public final class BooleanState {
    public final boolean isActive;

    public BooleanState(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public String toString() {
        return "Empty{" + (isActive ? "Active" : "New") + "}";
    }
}
