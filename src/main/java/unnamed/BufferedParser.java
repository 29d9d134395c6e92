/*
 * Replays a recorded token stream as a Jackson-style parser over two parallel arrays, where
 * tokens[i] is the i-th token and values[i] is its value. nextToken advances index and sets
 * current, and the value accessors answer from current and values[index]. The text of the last
 * FIELD_NAME stays in name until another field name arrives. close only stops further tokens, and
 * reads that need a codec, parsing context or ids return null or false.
 */
package unnamed;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.StreamReadCapability;
import com.fasterxml.jackson.core.util.JacksonFeatureSet;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Replays tokens buffered earlier, each with its value: the name of a FIELD_NAME, the text of a
 * VALUE_STRING, the Number of a numeric token, the object of VALUE_EMBEDDED_OBJECT.
 */
public final class BufferedParser extends TokenParser {
    private final TokenType[] tokens;
    private final Object[] values;
    /**
     * Holds -1 before the first nextToken and never moves past the last token.
     */
    private int index = -1;
    private TokenType current;
    private TokenType lastCleared;
    private String name;
    private Object currentValue;
    public boolean closed;

    public BufferedParser(TokenType[] tokens, Object[] values) {
        this.tokens = tokens;
        this.values = values;
    }

    private Object value() {
        // No current token means no value, even though index still points at the last token read.
        return current == null ? null : values[index];
    }

    private Number number() {
        // A non-Number value makes this throw ClassCastException, and a null value makes the
        // numeric getters throw when they call into it.
        return (Number) value();
    }

    @Override public Object getCurrentValue() { return currentValue; }
    @Override public void setCurrentValue(Object value) { currentValue = value; }
    @Override public void close() throws IOException { closed = true; }

    @Override
    public TokenType nextToken() {
        // Once the parser is closed or past the end, every call returns null and clears current,
        // leaving index where it was.
        if (closed || index + 1 >= tokens.length) {
            current = null;
            return null;
        }
        current = tokens[++index];
        if (current == TokenType.FIELD_NAME) name = (String) values[index];
        return current;
    }

    @Override public TokenType getLastClearedToken() { return lastCleared; }

    @Override
    public TokenParser skipChildren() {
        // Only a structure start has children; anywhere else this does nothing.
        if (current == null || !current.structStart) return this;
        // Depth starts at 1 on the opening token: for { "a" [ 1 ] } it goes to 2 at [, back to 1
        // at ], and to 0 at }, which is left as the current token.
        int open = 1;
        while (open > 0) {
            TokenType t = nextToken();
            // A stream that ends mid-structure returns with no current token.
            if (t == null) return this;
            if (t.structStart) open++;
            else if (t.structEnd) open--;
        }
        return this;
    }

    @Override
    public void clearCurrentToken() {
        if (current != null) {
            // lastCleared changes only when there was a token to clear.
            lastCleared = current;
            current = null;
        }
    }

    @Override public JsonStreamContext getParsingContext() { return null; }
    @Override public JacksonFeatureSet<StreamReadCapability> getReadCapabilities() { return JacksonFeatureSet.fromDefaults(StreamReadCapability.values()); }
    @Override public Object getTypeId() { return null; }
    /**
     * Only strings and field names have a string value; numbers and literals give null.
     */
    @Override public String getValueAsString() { return current == TokenType.VALUE_STRING || current == TokenType.FIELD_NAME ? getText() : null; }
    @Override public char[] getTextCharacters() { String text = getText(); return text == null ? null : text.toCharArray(); }
    @Override public int getTextLength() { String text = getText(); return text == null ? 0 : text.length(); }
    @Override public int getTextOffset() { return 0; }
    /**
     * The token index serves as the column, while the character offset and the line are given as
     * -1.
     */
    @Override public JsonLocation getTokenLocation() { return new JsonLocation(null, -1L, -1, index); }
    /**
     * Non-numeric values, strings included, give 0; nothing is parsed from text.
     */
    @Override public int getValueAsInt() { return value() instanceof Number ? number().intValue() : 0; }
    @Override public long getValueAsLong() { return value() instanceof Number ? number().longValue() : 0L; }

    @Override
    public String getText() {
        if (current == null) return null;
        if (current == TokenType.START_OBJECT) return "{";
        if (current == TokenType.END_OBJECT) return "}";
        if (current == TokenType.START_ARRAY) return "[";
        if (current == TokenType.END_ARRAY) return "]";
        if (current == TokenType.VALUE_TRUE) return "true";
        if (current == TokenType.VALUE_FALSE) return "false";
        if (current == TokenType.VALUE_NULL) return "null";
        // Numbers, strings and embedded objects print their value, and a null value prints as
        // "null".
        return String.valueOf(value());
    }

    /**
     * Goes through a BigDecimal built from the text, which keeps large values exact but drops any
     * fraction: 2.5 gives 2.
     */
    @Override public BigInteger getBigIntegerValue() { return new BigDecimal(number().toString()).toBigInteger(); }
    @Override public double getDoubleValue() { return number().doubleValue(); }
    @Override public float getFloatValue() { return number().floatValue(); }
    @Override public int getIntValue() { return number().intValue(); }
    @Override public boolean isNaN() { return value() instanceof Double && ((Double) value()).isNaN(); }
    @Override public long getLongValue() { return number().longValue(); }
    @Override public Number getNumberValue() { return number(); }
    @Override public Object getEmbeddedObject() { return current == TokenType.VALUE_EMBEDDED_OBJECT ? value() : null; }
    @Override public Object getObjectId() { return null; }

    @Override
    public JsonParser.NumberType getNumberType() {
        Object value = value();
        if (value instanceof Integer) return JsonParser.NumberType.INT;
        if (value instanceof Long) return JsonParser.NumberType.LONG;
        if (value instanceof BigInteger) return JsonParser.NumberType.BIG_INTEGER;
        if (value instanceof BigDecimal) return JsonParser.NumberType.BIG_DECIMAL;
        if (value instanceof Float) return JsonParser.NumberType.FLOAT;
        // The checks run in order; any other Number, such as a Double or a Short, reports DOUBLE,
        // and a non-number gives null.
        return value instanceof Number ? JsonParser.NumberType.DOUBLE : null;
    }

    @Override public short getShortValue() { return number().shortValue(); }
    @Override public BigDecimal getDecimalValue() { return new BigDecimal(number().toString()); }
    /**
     * A stored byte[] is returned as is; anything else is Base64-decoded from its text.
     */
    @Override public byte[] getBinaryValue(Base64Variant b64variant) { return value() instanceof byte[] ? (byte[]) value() : b64variant.decode(getText()); }
    @Override public boolean getBooleanValue() { return current == TokenType.VALUE_TRUE; }
    @Override public byte getByteValue() { return number().byteValue(); }
    @Override public ObjectCodec getCodec() { return null; }
    /**
     * Reports 0 when no token is current.
     */
    @Override public int currentTokenId() { return current == null ? 0 : current.id; }
    @Override public TokenType currentToken() { return current; }
    @Override public String currentName() { return name; }
    @Override public String getCurrentName() { return name; }
    @Override public JsonLocation getCurrentLocation() { return getTokenLocation(); }
    @Override public boolean hasCurrentToken() { return current != null; }
    @Override public boolean hasToken(TokenType t) { return current == t; }
    /**
     * False because getTextCharacters builds a new array on each call.
     */
    @Override public boolean hasTextCharacters() { return false; }
    @Override public boolean isExpectedStartArrayToken() { return current == TokenType.START_ARRAY; }
    @Override public boolean isExpectedStartObjectToken() { return current == TokenType.START_OBJECT; }
    @Override public boolean isExpectedNumberIntToken() { return current == TokenType.VALUE_NUMBER_INT; }
    @Override public boolean canReadObjectId() { return false; }
    @Override public boolean requiresCustomCodec() { return false; }
    @Override public boolean canReadTypeId() { return false; }

    @Override
    public int readBinaryValue(Base64Variant b64variant, OutputStream out) throws IOException {
        byte[] bytes = getBinaryValue(b64variant);
        out.write(bytes);
        return bytes.length;
    }
}
