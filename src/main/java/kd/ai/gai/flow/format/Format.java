/*
 * Compiles a template into a fixed list of snippets. Text outside "#{...}" markers becomes plain
 * text, and each marker becomes a for-each, if, else or expression snippet, chosen by its prefix.
 * translate evaluates every snippet against a script context and joins their string forms. parse
 * first puts a shared accessor into the caller's map under the key ".", then compiles, passing
 * that map to every snippet constructor.
 */
package kd.ai.gai.flow.format;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.LifeScriptContext;
import kd.ai.gai.flow.script.accessor.TestedBeforeNameAccessor;
import kd.ai.gai.flow.script.context.ArrayContext;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.feature.tool.string.ToString;
import kd.bos.dataentity.resource.ResManager;

public class Format implements Serializable {

    public static final char LP = '{';
    public static final char RP = '}';

    public static final String PREFIX = "#{";
    public static final String SUFFIX = "}";
    public static final String FOR_EACH = "for-each:";
    public static final String RENAME = "->";

    public static final String IF = "if:";
    public static final String ELSE = "else:";
    private static final long serialVersionUID = -7273825499718211282L;

    /**
     * The raw template, returned by getFormat and toString and used to size the output buffer.
     */
    private String _format;
    private List<Snippet> contents;

    private Format( String format, Map<String, Object> ctx ) throws ScriptException {
        // A null template is treated as empty, and an empty template parses to no snippets and
        // translates to "".
        if ( format == null ) {
            format = "";
        }
        this._format = format;
        this.contents = new LinkedList<>();
        parseFormat( format, ctx );
        // Wrapped only after parsing finishes, since parsing adds to the list.
        this.contents = Collections.unmodifiableList( this.contents );
    }

    public String getFormat() {
        return _format;
    }

    /**
     * Example: "Hi #{name}!" finds start 3 and end 9, then adds "Hi ", an Expr for "name" and "!",
     * and scanning resumes at 10.
     */
    private void parseFormat( String format, Map<String, Object> ctx ) throws ScriptException {
        int current = 0;
        while ( true ) {
            int start = format.indexOf( PREFIX, current );
            if ( start < 0 ) {
                addPlainText( format, current, format.length() );
                break;
            } else {
                // Scanning starts just after "#{", so braces nested inside the marker are balanced
                // before it closes; "#{if:x #{y}}" closes at the last brace.
                int end = findEndToken( format, start + PREFIX.length() );
                if ( end < 0 ) {
                    throw new IllegalArgumentException( String.format( ResManager.loadKDString( "括号不匹配，模板是：%s", "Format_0", "ai-gai-flow", new Object[ 0 ] ), format ) );
                }
                addPlainText( format, current, start );
                addPropertyRef( format, start, end, ctx );
                // Skips the closing brace, which SUFFIX makes one character long.
                current = end + SUFFIX.length();
            }
        }
    }

    /**
     * Each '{' raises a depth count and each '}' lowers it. Only a '}' at depth 0 ends the marker,
     * and -1 means none was found before the end of the text.
     */
    private int findEndToken( String format, int start ) {
        int j = -1;
        int count = 0;
        for ( int i = start; i < format.length(); i++ ) {
            char c = format.charAt( i );
            if ( RP == c ) {
                if ( count == 0 ) {
                    j = i;
                    break;
                } else {
                    count--;
                    continue;
                }
            }
            if ( LP == c ) {
                count++;
                continue;
            }
        }
        return j;
    }

    private void addPropertyRef( String format, int start, int end, Map<String, Object> ctx ) throws ScriptException {
        int current = start + PREFIX.length();
        String name = format.substring( current, end );
        if ( name.length() == 0 ) {
            // An empty marker is kept as the literal text "#{}".
            contents.add( new PlainText( "#{}" ) );
        } else if ( name.startsWith( FOR_EACH ) ) {
            contents.add( new ForEach( name.substring( FOR_EACH.length() ), ctx ) );
        } else if ( name.startsWith( IF ) ) {
            contents.add( new If( name.substring( IF.length() ), ctx ) );
        } else if ( name.startsWith( ELSE ) ) {
            contents.add( new Else( name.substring( ELSE.length() ), ctx ) );
        } else {
            contents.add( new Expr( name, ctx ) );
        }
    }

    private void addPlainText( String format, int current, int end ) {
        // Empty ranges, such as two adjacent markers, add no PlainText.
        if ( end > current ) {
            String text = format.substring( current, end );
            contents.add( new PlainText( text ) );
        }
    }

    public String translate( Context ctx ) {
        return translate( new LifeScriptContext( ctx ) );
    }

    public String translate( Map<String, Object> ctx ) {
        return translate( new LifeScriptContext( ctx ) );
    }

    public String translate( Object[] ctx ) {
        return translate( new LifeScriptContext( new ArrayContext( ctx ) ) );
    }

    public String translate( ScriptContext ctx ) {
        Object v = translateValue( ctx );
        // A null value renders as ""; any other value goes through ToString.
        if ( v == null ) {
            return "";
        } else {
            return ToString.toString( v );
        }
    }

    Object translateValue( ScriptContext ctx ) {
        // A single snippet returns its raw value unconverted, so "#{count}" alone can yield a
        // number. With more snippets, null values are dropped and the rest are joined: "a#{x}b"
        // with x null gives "ab".
        if ( contents.size() == 1 ) {
            return contents.get( 0 ).getFrom( ctx );
        }
        StringBuilder sb = new StringBuilder( _format.length() );
        for ( Snippet p : contents ) {
            Object value = p.getFrom( ctx );
            if ( value != null ) {
                sb.append( ToString.toString( value ) );
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return _format;
    }

    public static Format parse( String format, Map<String, Object> sctx ) {
        // This changes the caller's map. A ScriptException is rethrown wrapped as
        // INVALID_MSG_TEMPLATE, while the IllegalArgumentException for an unmatched brace passes
        // through unwrapped.
        sctx.put( ".", ACCESSOR );
        try {
            return new Format( format, sctx );
        } catch ( ScriptException e ) {
            throw CommonError.INVALID_MSG_TEMPLATE.wrap( e );
        }
    }

    /**
     * One instance shared by every parse.
     */
    private static final Identifier ACCESSOR = new TestedBeforeNameAccessor();

}
