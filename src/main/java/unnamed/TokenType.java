package unnamed;

/**
 * The kinds of token a TokenParser yields; structStart and structEnd mark object and array bounds.
 */
public enum TokenType {
    NOT_AVAILABLE(0, false, false),
    START_OBJECT(1, true, false),
    END_OBJECT(2, false, true),
    START_ARRAY(3, true, false),
    END_ARRAY(4, false, true),
    FIELD_NAME(5, false, false),
    VALUE_EMBEDDED_OBJECT(12, false, false),
    VALUE_STRING(6, false, false),
    VALUE_NUMBER_INT(7, false, false),
    VALUE_NUMBER_FLOAT(8, false, false),
    VALUE_TRUE(9, false, false),
    VALUE_FALSE(10, false, false),
    VALUE_NULL(11, false, false);

    public final int id;
    public final boolean structStart;
    public final boolean structEnd;

    TokenType(int id, boolean structStart, boolean structEnd) {
        this.id = id;
        this.structStart = structStart;
        this.structEnd = structEnd;
    }
}
