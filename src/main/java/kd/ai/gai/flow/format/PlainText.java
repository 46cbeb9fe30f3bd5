/*
 * Literal template text, returned unchanged both when rendered and when printed.
 */
package kd.ai.gai.flow.format;

import javax.script.ScriptContext;

/**
 * Template text outside any #{...}, returned as it is.
 */
class PlainText implements Snippet {

    private String text;

    PlainText( String text ) {
        this.text = text;
    }

    @Override
    public Object getFrom( ScriptContext ctx ) {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
