/*
 * A context over a new, empty variable map; LifeScriptEngine.parseJson evaluates in it.
 */
package kd.ai.gai.flow.script;

import java.util.HashMap;

/**
 * 求 JSON 值用的上下文：没有任何变量。
 */
public class JsonScriptContext extends LifeScriptContext {

	public JsonScriptContext() {
		super(new HashMap<String, Object>());
	}
}
