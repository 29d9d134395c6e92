/*
 * JUnit tests for JsonParserSequence, which reads a list of TokenParser delegates one after
 * another as a single token stream. BufferedParser delegates replay fixed token lists. The tests
 * cover flattening a nested sequence in concat, skipping empty delegates, handing back a held
 * token once, skipChildren depth counting across delegate boundaries, and close reaching every
 * remaining delegate.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonParserSequenceTest {
    /**
     * Builds a delegate that replays the given tokens, with a null value for each.
     */
    private static BufferedParser parser(TokenType... tokens) {
        return new BufferedParser(tokens, new Object[tokens.length]);
    }

    @Test
    public void concatFlattensTheRestOfANestedSequence() {
        BufferedParser a = parser(), b = parser(TokenType.VALUE_TRUE), c = parser(TokenType.VALUE_FALSE), d = parser();
        JsonParserSequence inner = new JsonParserSequence(new TokenParser[]{b, c, d});
        inner.nextToken();
        inner.nextToken();
        // After two reads the inner sequence is on c, so flattening keeps its delegates from c
        // onward and drops b, which is already used up.
        JsonParserSequence flat = JsonParserSequence.concat(a, inner);
        assertArrayEquals(new TokenParser[]{a, c, d}, flat.delegates);
        // Two plain parsers are joined as they are.
        assertArrayEquals(new TokenParser[]{a, b}, JsonParserSequence.concat(a, b).delegates);
    }

    @Test
    public void nextTokenSkipsEmptyParsersAndReturnsAHeldTokenOnce() {
        BufferedParser first = parser(TokenType.VALUE_TRUE);
        JsonParserSequence sequence = new JsonParserSequence(new TokenParser[]{
                first, parser(), parser(TokenType.VALUE_NULL)});
        assertEquals(TokenType.VALUE_TRUE, sequence.nextToken());
        // The held flag makes the next call return the current token again, once, without
        // advancing.
        sequence.returnHeldToken = true;
        assertEquals(TokenType.VALUE_TRUE, sequence.nextToken());
        // The empty middle parser is skipped; after the last token nextToken returns null, with
        // the index past all three delegates.
        assertEquals(TokenType.VALUE_NULL, sequence.nextToken());
        assertNull(sequence.nextToken());
        assertEquals(3, sequence.nextIndex);
    }

    @Test
    public void skipChildrenCountsNestingAcrossParsers() {
        JsonParserSequence sequence = new JsonParserSequence(new TokenParser[]{
                parser(TokenType.START_OBJECT, TokenType.START_ARRAY),
                parser(TokenType.END_ARRAY, TokenType.END_OBJECT, TokenType.VALUE_FALSE)});
        sequence.nextToken();
        // Starting on START_OBJECT, the skip counts START_ARRAY and END_ARRAY across the parser
        // boundary and stops on the matching END_OBJECT.
        assertSame(sequence, sequence.skipChildren());
        assertEquals(TokenType.END_OBJECT, sequence.currentToken());
        assertEquals(TokenType.VALUE_FALSE, sequence.nextToken());
    }

    @Test
    public void closeClosesTheCurrentParserAndEveryLaterOne() throws Exception {
        BufferedParser a = parser(TokenType.VALUE_TRUE), b = parser(), c = parser();
        JsonParserSequence sequence = new JsonParserSequence(new TokenParser[]{a, b, c});
        sequence.close();
        // Closing reaches the current delegate and every later one, leaving current on the last.
        assertTrue(a.closed && b.closed && c.closed);
        assertSame(c, sequence.current);
    }
}
