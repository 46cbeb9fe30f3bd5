/*
 * The constructor skips leading whitespace and reads one token up to the next whitespace. It
 * splits the token on Format.RENAME into a list expression and an item name, and parses everything
 * after the following whitespace as the body. At render time the list is evaluated, the item
 * name's old value is saved, the body is translated once per item and the results are joined.
 */
package kd.ai.gai.flow.format;

import java.lang.reflect.Array;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.misc.Json;
import kd.ai.gai.flow.script.Util;

/**
 * #{for-each:list->item body}: renders body once per item of list, with the item under the name
 * after "->", and joins the results. Without "->" the item takes the list's own text as its name
 * (the name is not "renamed"). Items come from an Iterable or an array; null gives "", and any
 * other value counts as a single item. The item name's previous value is put back afterwards.
 */
class ForEach implements Snippet {

    private Expr list;

    private String[] item;

    private Format content;

    private String s;

    ForEach( String s, Map<String, Object> ctx ) throws ScriptException {
        int start = 0;
        // The header must hold a non-space token followed by whitespace. These scans have no
        // length check, so text ending right after the token throws
        // StringIndexOutOfBoundsException.
        while ( Json.isSpace( s.charAt( start ) ) ) {
            start++;
        }
        // The character at start is already known not to be whitespace, so the scan begins one
        // past it.
        int end = start + 1;
        while ( !Json.isSpace( s.charAt( end ) ) ) {
            end++;
        }
        String varName = s.substring( start, end );
        int arrow = varName.indexOf( Format.RENAME );
        // The test is arrow > 0, not >= 0, so a token that starts with the marker is not split.
        // "items->it" gives list "items" and item "it"; "items" alone is used as both.
        if ( arrow > 0 ) {
            this.list = new Expr( varName.substring( 0, arrow ), ctx );
            this.item = new String[] { varName.substring( arrow + Format.RENAME.length() ) };
        } else {
            this.list = new Expr( varName, ctx );
            this.item = new String[] { varName };
        }
        while ( Json.isSpace( s.charAt( end ) ) ) {
            end++;
        }
        this.content = Format.parse( s.substring( end ), ctx );
        this.s = s;
    }

    @Override
    public Object getFrom( ScriptContext ctx ) {
        Object items = list.getFrom( ctx );
        StringBuilder sb = new StringBuilder();
        // The saved value is put back in finally, so the outer binding of the item name survives
        // even when rendering throws.
        Object[] bak = Util.backup( ctx, item );
        try {
            if ( items instanceof Iterable ) {
                for ( Object o : (Iterable<?>) items ) {
                    append( sb, ctx, o );
                }
            } else if ( items != null && items.getClass().isArray() ) {
                for ( int i = 0; i < Array.getLength( items ); i++ ) {
                    append( sb, ctx, Array.get( items, i ) );
                }
            } else if ( items != null ) {
                // Any other non-null value, such as a string, is rendered once as a single item;
                // null leaves the result empty.
                append( sb, ctx, items );
            }
        } finally {
            Util.restore( ctx, item, bak );
        }
        return sb.toString();
    }

    private void append( StringBuilder sb, ScriptContext ctx, Object o ) {
        // Every item overwrites the same name, so the body sees only the current item.
        Util.set( ctx, item[ 0 ], o );
        sb.append( content.translate( ctx ) );
    }

    @Override
    public String toString() {
        return Format.PREFIX + Format.FOR_EACH + s + Format.SUFFIX;
    }
}
