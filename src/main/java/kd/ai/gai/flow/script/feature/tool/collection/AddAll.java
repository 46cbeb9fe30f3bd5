/*
 * Merges a second argument into a target collection or map in place and returns the same target
 * object, so a script can use the result directly. A null source leaves the target untouched,
 * while a null target or any other target type is rejected with an exception.
 */
package kd.ai.gai.flow.script.feature.tool.collection;

import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.misc.mem.MemoryUtil;
import kd.ai.gai.flow.misc.mem.RuntimeContext;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

public class AddAll
		implements NativeFunction {
	AddAll() {
	}

	@Override
	public String name() {
		return "addAll";
	}

	@Override
	public Object call(ScriptContext _ctx_, Object[] _args_) {
		Object target = _args_[0];
		Object c = _args_[1];
		
		// A null source is a no-op and returns the target as it is, even when the target is null
		// too.
		if (c == null){
			return target;
		}
		
		if (target instanceof Collection) {
			Collection t = (Collection) target;
			// The source must be a Collection in this branch, and the memory check runs after each
			// single add, so the size is checked as the collection grows.
			for(Object i : (Collection)c){
				t.add(i);
				MemoryUtil.checkCollectionMemorySize(t, (RuntimeContext) _ctx_);
			}
		} else if (target instanceof Map) {
			Map t = (Map) target;
			// For a map target the source must be a Map; entries with equal keys replace the
			// target's values.
			t.putAll((Map) c);
		} else if (target == null) {
			throw new UnsupportedOperationException(ResManager.loadKDString("不能将对象添加到NULL中。",
					"AddAll_0", "ai-gai-flow", new Object[0]));
		} else {
			throw new UnsupportedOperationException(String
					.format(ResManager.loadKDString("不能将对象添加到%s。", "AddAll_1", "ai-gai-flow", new Object[0]),
							target.getClass().getName()));
		}

		return target;
	}

}
