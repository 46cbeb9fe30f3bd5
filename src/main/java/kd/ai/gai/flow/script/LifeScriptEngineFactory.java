/*
 * Builds script engines. getScriptEngine registers the built-in operators and functions, then
 * every feature class listed in the features files found on the class path. getSimpleScriptEngine
 * returns an engine with nothing registered. Features load after the built-ins, and registering a
 * name replaces what was there, so a feature that uses a built-in's name wins.
 */
package kd.ai.gai.flow.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.function.Consumer;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.analyzer.expr.Operators;
import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.feature.op.compare.Equals;
import kd.ai.gai.flow.script.feature.op.compare.Less;
import kd.ai.gai.flow.script.feature.tool.string.ToString;
import kd.ai.gai.flow.script.misc.Builtins;

/**
 * 造两个引擎。完整引擎：内置运算符与函数（print、println、Sleep、toString），"default"（Analyzer.DEFAULT），
 * 以及类路径上所有 {@value #FEATURES} 文件列出的功能类（每行一个类名，# 开头为注释）：类有公共静态字段
 * INS 或 KEYWORD 时取其值，否则用无参构造器（可非公共）创建；是 Identifier 的按名称登记，是 Analyzer 的登记为分析器，
 * 是 Consumer（登记类）的以引擎调用它，由它登记本包的功能。
 * 简单引擎什么也不登记，只解析 JSON 这样的字面量。
 */
public class LifeScriptEngineFactory {
	public static final String FEATURES = "kd/ai/gai/flow/script/features.txt";

	public LifeScriptEngine getScriptEngine() {
		LifeScriptEngine engine = new LifeScriptEngine();
		Operators.register(engine);
		engine.register(Equals.INS);
		engine.register(Less.INS);
		engine.register(new ToString());
		for (Builtins b : Builtins.ALL) engine.register(b);
		engine.register("default", Analyzer.DEFAULT);
		try {
			// getResources returns every copy of the file on the class path, one per jar or
			// directory, so each module can contribute its own list.
			Enumeration<URL> urls = getClass().getClassLoader().getResources(FEATURES);
			while (urls.hasMoreElements()) {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(), D.UTF_8))) {
					for (String line; (line = r.readLine()) != null;) {
						line = line.trim();
						// Class.forName initializes the class, so its static INS or KEYWORD value
						// is ready. An unknown class name aborts the whole engine build.
						if (!line.isEmpty() && !line.startsWith("#")) register(engine, Class.forName(line));
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw D.e(e);
		}
		return engine;
	}

	public LifeScriptEngine getSimpleScriptEngine() {
		return new LifeScriptEngine();
	}

	@SuppressWarnings("unchecked")
	private static void register(LifeScriptEngine engine, Class<?> cls) throws ReflectiveOperationException {
		Object feature = null;
		// Looks for INS and then KEYWORD with getField, which sees only public fields, inherited
		// ones included. A non-static field is skipped, and when both fields are static, KEYWORD's
		// value is the one kept.
		for (String name : new String[] {"INS", "KEYWORD"}) {
			try {
				Field f = cls.getField(name);
				if (Modifier.isStatic(f.getModifiers())) feature = f.get(null);
			} catch (NoSuchFieldException e) {
				// 没有该字段
			}
		}
		if (feature == null) {
			// Fallback when neither field gave a value; a class without a no-argument constructor
			// throws NoSuchMethodException here.
			Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			feature = c.newInstance();
		}
		// The three checks are independent, so one object can be registered as an Identifier,
		// added as an Analyzer and called as a Consumer, in that order.
		if (feature instanceof Identifier) engine.register((Identifier) feature);
		if (feature instanceof Analyzer) engine.addAnalyzer((Analyzer) feature);
		if (feature instanceof Consumer) ((Consumer<LifeScriptEngine>) feature).accept(engine);
	}
}
