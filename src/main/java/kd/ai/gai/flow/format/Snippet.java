package kd.ai.gai.flow.format;

import javax.script.ScriptContext;

/**
 * One part of a parsed template: plain text, an expression, a for-each, an if or an else.
 */
interface Snippet {

    /**
     * The value of this part in ctx; Format joins the values of all parts as text.
     */
    Object getFrom( ScriptContext ctx );
}
