package unnamed;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.StreamReadCapability;
import com.fasterxml.jackson.core.util.JacksonFeatureSet;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A pull parser over a stream of tokens.
 */
public abstract class TokenParser implements Closeable {
    public abstract Object getCurrentValue();
    public abstract void setCurrentValue(Object value);
    @Override public abstract void close() throws IOException;
    public abstract TokenType nextToken();
    public abstract TokenType getLastClearedToken();
    public abstract TokenParser skipChildren();
    public abstract void clearCurrentToken();
    public abstract JsonStreamContext getParsingContext();
    public abstract JacksonFeatureSet<StreamReadCapability> getReadCapabilities();
    public abstract Object getTypeId();
    public abstract String getValueAsString();
    public abstract char[] getTextCharacters();
    public abstract int getTextLength();
    public abstract int getTextOffset();
    public abstract JsonLocation getTokenLocation();
    public abstract int getValueAsInt();
    public abstract long getValueAsLong();
    public abstract String getText();
    public abstract BigInteger getBigIntegerValue();
    public abstract double getDoubleValue();
    public abstract float getFloatValue();
    public abstract int getIntValue();
    public abstract boolean isNaN();
    public abstract long getLongValue();
    public abstract Number getNumberValue();
    public abstract Object getEmbeddedObject();
    public abstract Object getObjectId();
    public abstract JsonParser.NumberType getNumberType();
    public abstract short getShortValue();
    public abstract BigDecimal getDecimalValue();
    public abstract byte[] getBinaryValue(Base64Variant b64variant);
    public abstract boolean getBooleanValue();
    public abstract byte getByteValue();
    public abstract ObjectCodec getCodec();
    public abstract int currentTokenId();
    public abstract TokenType currentToken();
    public abstract String currentName();
    public abstract String getCurrentName();
    public abstract JsonLocation getCurrentLocation();
    public abstract boolean hasCurrentToken();
    public abstract boolean hasToken(TokenType t);
    public abstract boolean hasTextCharacters();
    public abstract boolean isExpectedStartArrayToken();
    public abstract boolean isExpectedStartObjectToken();
    public abstract boolean isExpectedNumberIntToken();
    public abstract boolean canReadObjectId();
    public abstract boolean requiresCustomCodec();
    public abstract boolean canReadTypeId();
    public abstract int readBinaryValue(Base64Variant b64variant, OutputStream out) throws IOException;
}
