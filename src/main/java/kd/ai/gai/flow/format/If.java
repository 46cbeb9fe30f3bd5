/*
 * Handles "#{if: cond body}" snippets. The text after "if:" is split into a condition token, which
 * ends at the first whitespace, and a body compiled as a nested Format. At evaluation, D.x
 * converts the condition to a boolean, and the body renders only when that is true; otherwise the
 * snippet gives "". The test result is stored in the script context under a private key, and
 * getTestValue reads it back for a later else snippet.
 */
package kd.ai.gai.flow.format;

import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Json;
import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.resource.ResManager;

class If implements Snippet {

    private Expr expr;

    private Format content;

    private String s;

    If( String s, Map<String, Object> ctx ) throws ScriptException {
        int end = parseVarName( s, ctx );
        parseContent( s, end, ctx );
        this.s = s;
    }

    private void parseContent( String content, int start, Map<String, Object> ctx ) throws ScriptException {
        // Skips the whitespace between condition and body; a body made only of whitespace makes
        // charAt run past the end and throw.
        while ( Json.isSpace( content.charAt( start ) ) ) {
            start++;
        }
        this.content = Format.parse( content.substring( start ), ctx );
    }

    private int parseVarName( String content, Map<String, Object> ctx ) throws ScriptException {
        int start = 0;
        while ( Json.isSpace( content.charAt( start ) ) ) {
            start++;
        }
        // The token is at least one character long and must be followed by whitespace, or charAt
        // throws StringIndexOutOfBoundsException.
        int end = start + 1;
        while ( !Json.isSpace( content.charAt( end ) ) ) {
            end++;
        }
        String varName = content.substring( start, end );
        int arrow = varName.indexOf( Format.RENAME );
        // Only the part before "->" is compiled, so "flag->f" tests "flag". An arrow at index 0 is
        // not split, and the whole token is compiled.
        if ( arrow > 0 ) {
            this.expr = new Expr( varName.substring( 0, arrow ), ctx );
        } else {
            this.expr = new Expr( varName, ctx );
        }
        return end;
    }

    @Override
    public Object getFrom( ScriptContext ctx ) {
        boolean p = D.x( expr.getFrom( ctx ) );
        try {
            return getValue( ctx, p );
        } finally {
            // Set in finally, so the result is stored even when rendering the body throws.
            Util.set( ctx, IF_TEST_KEY, p );
        }
    }

    private Object getValue( ScriptContext ctx, boolean p ) {
        if ( p ) {
            return content.translateValue( ctx );
        }
        // A false test gives "" rather than null.
        return "";
    }

    @Override
    public String toString() {
        return Format.PREFIX + Format.IF + s + Format.SUFFIX;
    }

    /**
     * Returns the last stored test result. If no if snippet has run in this context, it throws
     * UnsupportedOperationException, which means an else was used without a preceding if.
     */
    static boolean getTestValue( ScriptContext ctx ) {
        Boolean testValue = (Boolean) Util.get( ctx, IF_TEST_KEY );
        if ( testValue != null ) {
            return testValue;
        }
        throw new UnsupportedOperationException( ResManager.loadKDString( "#{else: }必须在#{if: }之后使用！", "If_0", "isc-iscb-util", new Object[ 0 ] ) );
    }

    /**
     * A random UUID string made once per class load, used as the context key for the test result.
     */
    private static final String IF_TEST_KEY = UUID.randomUUID().toString();
}
