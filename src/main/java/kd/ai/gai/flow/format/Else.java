/*
 * The else snippet parses its body after skipping leading whitespace. When rendered, it returns ""
 * if If.getTestValue reports true and the translated body otherwise. The untrimmed text is kept,
 * so toString rebuilds the original snippet.
 */
package kd.ai.gai.flow.format;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.misc.Json;

/**
 * #{else: body}: renders body when the last #{if:} in the same context tested false. Leading
 * whitespace of the body is skipped, as in If.
 */
class Else implements Snippet {

    private Format content;

    private String s;

    Else( String s, Map<String, Object> ctx ) throws ScriptException {
        int start = 0;
        // The length check means a body of only whitespace parses as an empty template instead of
        // running off the end.
        while ( start < s.length() && Json.isSpace( s.charAt( start ) ) ) {
            start++;
        }
        this.content = Format.parse( s.substring( start ), ctx );
        this.s = s;
    }

    @Override
    public Object getFrom( ScriptContext ctx ) {
        if ( If.getTestValue( ctx ) ) {
            return "";
        }
        return content.translateValue( ctx );
    }

    @Override
    public String toString() {
        return Format.PREFIX + Format.ELSE + s + Format.SUFFIX;
    }
}
