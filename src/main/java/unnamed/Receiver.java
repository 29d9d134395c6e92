package unnamed;

public interface Receiver {}
