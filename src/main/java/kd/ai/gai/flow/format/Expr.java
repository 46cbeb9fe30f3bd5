/*
 * Keeps the tree from Script.parseOnly and evaluates it through Util.eval on each getFrom, so
 * parsing happens once per template. toString wraps the raw text in the format prefix and suffix.
 */
package kd.ai.gai.flow.format;

import java.io.StringReader;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.Util;

/**
 * The text of a #{expr}, compiled once as a LifeScript with the template's compile-time context
 * (where "." is the TestedBeforeNameAccessor) and evaluated in the context of each translate. Only
 * the analysed tree is kept, not a Program, so evaluating it does not restart the running program
 * of the context.
 */
class Expr implements Snippet {

    private String s;

    private Object impl;

    Expr( String s, Map<String, Object> ctx ) throws ScriptException {
        this.s = s;
        this.impl = Script.parseOnly( new StringReader( s ), ctx );
    }

    @Override
    public Object getFrom( ScriptContext ctx ) {
        return Util.eval( ctx, impl );
    }

    @Override
    public String toString() {
        return Format.PREFIX + s + Format.SUFFIX;
    }
}
