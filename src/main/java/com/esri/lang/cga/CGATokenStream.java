/*
 * Buffers every token from the CGA lexer at once, applying the base CommonTokenStream's channel
 * overrides and discard rules. It numbers the kept tokens from a base offset and hands each one to
 * the function environment as it is stored.
 */
package com.esri.lang.cga;

import com.procedural.lang.cga.parser.CGALexer;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;

public class CGATokenStream extends CommonTokenStream {
    private int tokenBase;
    private CGAFunctionEnvironment env;

    public CGATokenStream(CGAFunctionEnvironment env, int tokenBase, CGALexer input) {
        super(input);
        this.env = env;
        this.tokenBase = tokenBase;
    }

    @Override
    protected void fillBuffer() {
        int index = 0;
        Token t = tokenSource.nextToken();
        while (t != null && t.getType() != CGALexer.EOF) {
            boolean discard = false;
            // is there a channel override for token type?
            if ( channelOverrideMap!=null ) {
                Integer channelI = (Integer)
                        channelOverrideMap.get(t.getType());
                if ( channelI!=null ) {
                    t.setChannel(channelI);
                }
            }
            if ( discardSet!=null &&
                 discardSet.contains(t.getType()) )
            {
                discard = true;
            }
            else if ( discardOffChannelTokens &&
                      t.getChannel()!=this.channel )
            {
                discard = true;
            }

            if ( !discard ) {
                // Only kept tokens take an index, so the numbering has no gaps: with tokenBase
                // 100, the first three kept tokens get 100, 101 and 102, even if discarded tokens
                // lie between them.
                t.setTokenIndex(tokenBase + index++);
                tokens.add(t);
                env.addToken(t);
            }
            t = tokenSource.nextToken();
        }
        // leave p pointing at first token on channel
        p = 0;
        // Leaves the stream on the first token of its own channel, skipping any off-channel tokens
        // at the start.
        p = skipOffTokenChannels(p);
    }

}
