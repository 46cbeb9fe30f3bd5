/*
 * Holds the names the parser resolves (functions, operators, keywords, constants) and the chain of
 * statement analyzers, and turns source text into a Program. Every compile path goes through
 * parse. parse runs Parser over the text with this engine and the caller's name table, analyzes
 * the result, and wraps it together with the table, the text and the resource id. Registration can
 * happen while other threads compile, because the registry is a concurrent map and the analyzer
 * list is replaced rather than changed in place.
 */
package kd.ai.gai.flow.script;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptException;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.parser.Parser;
import kd.ai.gai.flow.script.parser.Program;

/**
 * LifeScript 引擎：名称登记表（函数、运算符、关键字、常量）和语句分析器。
 * 编译即解析（Parser）并分析；编译期名称先查名称表（ctx），再查引擎，否则在名称表中建 Reference。
 * 文本编译出错抛 SCRIPT_GRAMMAR_ERROR，Reader 编译出错抛 ScriptException。
 */
public class LifeScriptEngine {
	/**
	 * ConcurrentHashMap rejects null keys and values. Registering a name that already exists
	 * replaces the earlier object.
	 */
	private final Map<String, Object> registry = new ConcurrentHashMap<>();
	private volatile List<Analyzer> analyzers = List.of(Analyzer.DEFAULT);

	public void register(Identifier obj) {
		registry.put(obj.name(), obj);
	}

	public void register(String name, Object obj) {
		registry.put(name, obj);
	}

	/**
	 * 登记语句分析器：各分析器按优先级由小到大执行，Analyzer.DEFAULT（0）最后得出结果。
	 */
	public synchronized void addAnalyzer(Analyzer analyzer) {
		// Copies the list, adds, sorts, then publishes the new list. A compile that is already
		// iterating the old list is not disturbed, and because List.sort is stable, analyzers with
		// equal priority keep their registration order.
		List<Analyzer> list = new ArrayList<>(analyzers);
		list.add(analyzer);
		list.sort(Comparator.comparingInt(Analyzer::priority));
		analyzers = list;
	}

	public Object get(String name) {
		return registry.get(name);
	}

	/**
	 * Each analyzer receives the previous one's result. The chain stops at the first result that
	 * is not a Statement or is already analyzed, or right after Analyzer.DEFAULT; an analyzer
	 * sorted after DEFAULT is therefore never reached.
	 */
	public Object analyze(Statement statement) throws ScriptException {
		Object r = statement;
		for (Analyzer a : analyzers) {
			r = a.analyze((Statement) r);
			if (!(r instanceof Statement) || ((Statement) r).analyzed() || a == Analyzer.DEFAULT) return r;
		}
		return r;
	}

	public Program compile(String text) {
		return compile(text, null, new HashMap<String, Object>());
	}

	public Program compile(String text, Map<String, Object> ctx) {
		return compile(text, null, ctx);
	}

	/**
	 * The only path that records a resource id. The text is passed into the error so the failing
	 * script can be shown.
	 */
	public Program compile(String text, String resId, Map<String, Object> ctx) {
		try {
			return parse(text, resId, ctx);
		} catch (ScriptException e) {
			throw CommonError.SCRIPT_GRAMMAR_ERROR.create(e, e.getMessage(), text);
		}
	}

	public Program compile(Reader reader) throws ScriptException {
		return parse(read(reader), null, new HashMap<String, Object>());
	}

	public Program compile(Reader reader, Map<String, Object> ctx) throws ScriptException {
		return parse(read(reader), null, ctx);
	}

	public Object parseJson(String text) throws ScriptException {
		// Parses with an empty name table and evaluates at once in a context with no variables, so
		// only literal values such as JSON produce a result.
		return parse(text, null, new HashMap<String, Object>()).eval(new JsonScriptContext());
	}

	public Object parseJson(Reader reader) {
		String text = read(reader);
		try {
			return parseJson(text);
		} catch (ScriptException e) {
			throw CommonError.SCRIPT_GRAMMAR_ERROR.create(e, e.getMessage(), text);
		}
	}

	/**
	 * 只解析与分析，返回分析结果（Program.getImpl()），不构造 Program。
	 */
	public Object parseOnly(Reader reader, Map<String, Object> ctx) throws ScriptException {
		return parse(read(reader), null, ctx).getImpl();
	}

	private Program parse(String text, String resId, Map<String, Object> ctx) throws ScriptException {
		// Replaces a null table, so Parser never receives null.
		if (ctx == null) ctx = new HashMap<>();
		Object impl = new Parser(this, ctx, text).parse().analyze();
		return new Program(impl, ctx, text, resId);
	}

	private static String read(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			// Reads in 4096-character chunks until read returns -1.
			for (int n; (n = reader.read(buf)) >= 0;) sb.append(buf, 0, n);
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
		return sb.toString();
	}
}
