/*
 * Compiles a prefix mapping construct into a lookup function. During analysis the operand's map
 * literal becomes a table from keys to target values. At run time the function looks up its first
 * argument, falls back to the Analyzer.DEFAULT entry, and passes the chosen target together with
 * all arguments to RoutingBuilder.handleTarget.
 */
package kd.ai.gai.flow.script.feature.tool.data;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.analyzer.expr.MapConstructor;
import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.Reference;
import kd.ai.gai.flow.script.core.Statement;
import kd.bos.dataentity.resource.ResManager;

/**
 * 运行期映射语句。
 */
public class MappingBuilder
		implements Constructor,
		Operator {
	@Override
	public String name() {
		return "mapping";
	}

	@Override
	public Object analyze(final Statement statement, Position position)
			throws ScriptException {
		// The operand is either the map literal itself or a statement whose first element is one.
		Object child = position.getOperand(statement, 0);
		MapConstructor definition = ((child instanceof MapConstructor)
				? (MapConstructor) child
				: (MapConstructor) ((Statement) child).get(0));

		final Map<String, Object> context = statement.getContext();

		final LifeScriptEngine engine = statement.getEngine();

		// 构建关键字表
		final HashMap<Object, Object> map = new HashMap<Object, Object>();
		for (int i = 0; i < definition.size(); i++) {
			Object key = definition.getKey(i);
			// put returns the previous value, so a non-null result means the key appeared twice
			// and analysis fails.
			Object back = map.put(getKey(engine, context, key), (definition.getValue(i)));
			if (back != null)
				throw new IscBizException("'" + key + "' is duplicated!");
		}

		return new NativeFunction() {

			@Override
			public Object call(ScriptContext _ctx_, Object[] _args_) {
				Object key = _args_[0];
				// Text keys are turned into String so that, for example, a StringBuilder holding
				// "a" matches a stored String key "a".
				if (key instanceof CharSequence)
					key = key.toString();

				Object target = (map.get(key));
				if (target == null)
					target = map.get(Analyzer.DEFAULT);

				if (target != null) {
					return RoutingBuilder.handleTarget(_ctx_, target, _args_);
				}

				throw new IscBizException(String.format(ResManager.loadKDString("'%s'的目标值未找到！", "MappingBuilder_0",
						"ai-gai-flow", new Object[0]), key));
			}

			@Override
			public String name() {
				return null;
			}

			@Override
			public String toString() {
				return "Mapping";
			}
		};

	}

	private Object getKey(final LifeScriptEngine engine, final Map<String, Object> context, Object key) {

		// A Reference key is stored by its name() rather than as the Reference object, so that
		// name is what callers must pass at run time.
		if (key instanceof Reference)
			return ((Reference) key).name();
		return key;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public int type() {
		return PREFIX;
	}

}
