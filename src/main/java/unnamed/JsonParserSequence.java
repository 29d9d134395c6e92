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
import java.util.ArrayList;

/**
 * Concrete {@link TokenParser} implementation that exposes a sequence
 * of parsers as a single contiguous stream.
 * Caller passes in an array of parsers in which order token
 * stream content is to be exposed.
 */
public final class JsonParserSequence
    extends TokenParser
{
    /**
     * Parsers in order in which they are to be passed.
     */
    public final TokenParser[] delegates;

    /**
     * Marker to indicate "current token" of parser we delegate
     * to is considered new and not yet returned
     * via {@link #nextToken()}.
     */
    public boolean returnHeldToken;

    /**
     * Index of the next parser in {@link #delegates} to switch to.
     */
    public int nextIndex;

    /**
     * Parser that calls are currently delegated to.
     */
    public TokenParser current;

    /*
    /**********************************************************************
    /* Construction
    /**********************************************************************
     */

    public JsonParserSequence(TokenParser[] parsers)
    {
        // parsers[0] becomes the current parser, so an empty array throws here. With three
        // parsers, current is parsers[0] and nextIndex is 1.
        super();
        current = parsers[0];
        returnHeldToken = false;
        delegates = parsers;
        nextIndex = 1;
    }

    /**
     * Factory method for constructing instances; if the second parser
     * is itself a sequence, its remaining parsers are flattened into
     * the new sequence.
     */
    public static JsonParserSequence concat(BufferedParser first, TokenParser second)
    {
        // A plain second parser gives a two-element sequence [first, second].
        if (!(second instanceof JsonParserSequence)) {
            return new JsonParserSequence(new TokenParser[] { first, second });
        }
        // Flatten: first, then the second sequence's current parser and every parser after it,
        // with nested sequences expanded.
        ArrayList<TokenParser> p = new ArrayList<>();
        p.add(first);
        if (second instanceof JsonParserSequence) {
            ((JsonParserSequence) second).collectRemaining(p);
        } else {
            p.add(second);
        }
        return new JsonParserSequence(p.toArray(new TokenParser[p.size()]));
    }

    /*
    /**********************************************************************
    /* Overridden accessors
    /**********************************************************************
     */

    @Override public Object getCurrentValue() { return current.getCurrentValue(); }

    /*
    /**********************************************************************
    /* Closeable, stream functions
    /**********************************************************************
     */

    @Override
    public void close() throws IOException
    {
        // closes the current parser and every parser after it
        while (true) {
            // Closes in order from the current parser. When the loop ends, current is the last
            // delegate and nextIndex equals delegates.length.
            current.close();
            if (nextIndex >= delegates.length) {
                return;
            }
            current = delegates[nextIndex++];
        }
    }

    /*
    /**********************************************************************
    /* Public API, Iteration
    /**********************************************************************
     */

    @Override
    public final TokenType nextToken()
    {
        // current is null only when parsers[0] was null.
        TokenParser c = current;
        if (c == null) {
            return null;
        }
        // The held token is returned once, without advancing the underlying parser.
        if (returnHeldToken) {
            returnHeldToken = false;
            return c.currentToken();
        }
        TokenType t = c.nextToken();
        if (t == null) { // end of current parser; move to next, if possible
            // Parsers that yield no tokens are skipped. Once all are used up, null is returned and
            // current stays on the last delegate.
            do {
                if (nextIndex >= delegates.length) {
                    return null;
                }
                current = delegates[nextIndex++];
                t = current.nextToken();
            } while (t == null);
        }
        return t;
    }

    /*
    /**********************************************************************
    /* Public API, traversal
    /**********************************************************************
     */

    @Override public TokenType getLastClearedToken() {
        return current.getLastClearedToken();
    }

    @Override public TokenParser skipChildren() {
        final TokenParser curr = current;
        // Only acts when positioned on a start marker. On any other token it returns without
        // reading.
        if (curr.currentToken() == TokenType.START_OBJECT || curr.currentToken() == TokenType.START_ARRAY) {
            int open = 1;

            // Since proper matching of start/end markers is handled
            // by nextToken(), we'll just count nesting levels here
            while (true) {
                // Calls this.nextToken() instead of curr.nextToken(), so counting carries on
                // across parser boundaries.
                TokenType t = nextToken();
                // Input ran out before the matching end marker, so nesting is left unbalanced.
                if (t == null) { // not ideal but for now, parser will close:
                    return this;
                }
                // Example: START_OBJECT, START_ARRAY, END_ARRAY, END_OBJECT takes open 1→2→1→0 and
                // stops there.
                if (t.structStart) {
                    ++open;
                } else if (t.structEnd) {
                    if (--open == 0) {
                        return this;
                    }
                }
            }
        }
        return this;
    }

    @Override
    public void clearCurrentToken()
    {
        current.clearCurrentToken();
    }

    /*
    /**********************************************************************
    /* Overridden methods, delegating to the current parser
    /**********************************************************************
     */

    @Override
    public JsonStreamContext getParsingContext() {
        // These accessors read only the current parser, so after a switch they report the new
        // parser's state.
        return current.getParsingContext();
    }

    @Override
    public JacksonFeatureSet<StreamReadCapability> getReadCapabilities() {
        return current.getReadCapabilities();
    }

    @Override
    public Object getTypeId() {
        return current.getTypeId();
    }

    @Override
    public String getValueAsString() { return current.getValueAsString(); }

    @Override
    public char[] getTextCharacters() {
        return current.getTextCharacters();
    }

    @Override
    public int getTextLength() {
        return current.getTextLength();
    }

    @Override
    public int getTextOffset() {
        return current.getTextOffset();
    }

    @Override
    public JsonLocation getTokenLocation()
    {
        return current.getTokenLocation();
    }

    @Override
    public int getValueAsInt() { return current.getValueAsInt(); }

    @Override
    public long getValueAsLong() { return current.getValueAsLong(); }

    @Override
    public String getText() { return current.getText(); }

    @Override
    public BigInteger getBigIntegerValue() {
        return current.getBigIntegerValue();
    }

    @Override
    public double getDoubleValue() {
        return current.getDoubleValue();
    }

    @Override
    public float getFloatValue() {
        return current.getFloatValue();
    }

    @Override
    public int getIntValue() { return current.getIntValue(); }

    @Override
    public boolean isNaN() {
        return current.isNaN();
    }

    @Override
    public long getLongValue() {
        return current.getLongValue();
    }

    @Override
    public Number getNumberValue() {
        return current.getNumberValue();
    }

    @Override
    public Object getEmbeddedObject() {
        return current.getEmbeddedObject();
    }

    @Override
    public Object getObjectId() {
        return current.getObjectId();
    }

    @Override
    public JsonParser.NumberType getNumberType() {
        return current.getNumberType();
    }

    @Override
    public short getShortValue() {
        return current.getShortValue();
    }

    @Override
    public BigDecimal getDecimalValue() {
        return current.getDecimalValue();
    }

    @Override
    public byte[] getBinaryValue(Base64Variant b64variant) {
        return current.getBinaryValue(b64variant);
    }

    @Override
    public boolean getBooleanValue() {
        return current.getBooleanValue();
    }

    @Override
    public byte getByteValue() {
        return current.getByteValue();
    }

    @Override
    public ObjectCodec getCodec() {
        return current.getCodec();
    }

    @Override
    public int currentTokenId() {
        return current.currentTokenId();
    }

    @Override
    public TokenType currentToken() {
        return current.currentToken();
    }

    @Override
    public String currentName() {
        return current.currentName();
    }

    @Override
    public String getCurrentName() {
        return current.getCurrentName();
    }

    @Override
    public JsonLocation getCurrentLocation() {
        return current.getCurrentLocation();
    }

    @Override
    public boolean hasCurrentToken() {
        return current.hasCurrentToken();
    }

    @Override
    public boolean hasToken(TokenType t) {
        return current.hasToken(t);
    }

    @Override
    public boolean hasTextCharacters() { return current.hasTextCharacters(); }

    @Override
    public boolean isExpectedStartArrayToken() {
        return current.isExpectedStartArrayToken();
    }

    @Override
    public boolean isExpectedStartObjectToken() {
        return current.isExpectedStartObjectToken();
    }

    @Override
    public boolean isExpectedNumberIntToken() {
        return current.isExpectedNumberIntToken();
    }

    @Override
    public boolean canReadObjectId() {
        return current.canReadObjectId();
    }

    @Override
    public boolean requiresCustomCodec() {
        return current.requiresCustomCodec();
    }

    @Override
    public boolean canReadTypeId() {
        return current.canReadTypeId();
    }

    /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */

    public void collectRemaining(ArrayList<TokenParser> p) {
        // Starts at nextIndex-1, the current parser's index, so the parser in use is kept. With
        // nextIndex 2, copying starts at index 1.
        for (int i = nextIndex-1, len = delegates.length; i < len; ++i) {
            TokenParser p2 = delegates[i];
            if (p2 instanceof JsonParserSequence) {
                ((JsonParserSequence) p2).collectRemaining(p);
            } else {
                p.add(p2);
            }
        }
    }

    @Override
    public int readBinaryValue(Base64Variant b64variant, OutputStream out) throws IOException {
        return current.readBinaryValue(b64variant, out);
    }

    @Override
    public void setCurrentValue(Object ob) {
        current.setCurrentValue(ob);
    }
}
