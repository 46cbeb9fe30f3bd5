/*
 * Wraps a compiled Program and holds two shared engines. The full engine gets crypto, encoding and
 * memory-control identifiers and SQL type names when the class loads. The simple engine serves
 * plain scripts and JSON parsing. Static compile methods pick an engine and wrap its Program, and
 * the eval overloads turn maps, arrays, Contexts and bindings into a ScriptContext before running.
 * Registration changes engine state shared by all callers and is synchronized on the class.
 */
package kd.ai.gai.flow.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Types;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.misc.mem.DisableMemoryControl;
import kd.ai.gai.flow.misc.mem.EnableMemoryControl;
import kd.ai.gai.flow.misc.mem.ObjectSize;
import kd.ai.gai.flow.misc.mem.ObjectSizeIgnored;
import kd.ai.gai.flow.script.context.ArrayContext;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.Storer;
import kd.ai.gai.flow.script.misc.AES_ECB_PKCS5;
import kd.ai.gai.flow.script.misc.AES_ECB_PKCS5_Decrypt;
import kd.ai.gai.flow.script.misc.Base64Decode;
import kd.ai.gai.flow.script.misc.Base64Encode;
import kd.ai.gai.flow.script.misc.JwkToRSAPrivateKey;
import kd.ai.gai.flow.script.parser.Program;
import kd.bos.dataentity.resource.ResManager;

public class Script implements ObjectSizeIgnored {
	
	/**
	 * Set once in the constructor; every eval runs this same Program.
	 */
	private Program program;
	/**
	 * Shared by all Script instances; every register overload adds to it.
	 */
	private static final LifeScriptEngine engine;
	/**
	 * Used by compileSimpleScript and parseJson; only registerSimpleEngine adds to it.
	 */
	private static final LifeScriptEngine simpleEngine;
	
	
	static {
		LifeScriptEngineFactory fac = new LifeScriptEngineFactory();
		engine = fac.getScriptEngine();
		simpleEngine = fac.getSimpleScriptEngine();
		// The two AES identifiers are skipped only when the system property equals "true",
		// ignoring case; any other value, or no property at all, keeps them.
		if (!"true".equalsIgnoreCase(System.getProperty("ISC_DISABLE_AES_ECB_PKCS5"))) {
			register(new AES_ECB_PKCS5());
			register(new AES_ECB_PKCS5_Decrypt());
		}
		register(new Base64Decode());
		register(new Base64Encode());
		register(new JwkToRSAPrivateKey());

		// Exposes java.sql.Types codes under their names in the full engine; DATETIME is an alias
		// that maps to the same code as TIMESTAMP.
		register("VARCHAR", Types.VARCHAR);
		register("VARBINARY", Types.VARBINARY);
		register("NVARCHAR", Types.NVARCHAR);
		register("CHAR", Types.CHAR);
		register("NCHAR", Types.NCHAR);
		register("DOUBLE", Types.DOUBLE);
		register("BINARY", Types.BINARY);
		register("BLOB", Types.BLOB);
		register("CLOB", Types.CLOB);
		register("NCLOB", Types.NCLOB);
		register("BIT", Types.BIT);
		register("BIGINT", Types.BIGINT);
		register("INTEGER", Types.INTEGER);
		register("DECIMAL", Types.DECIMAL);
		register("TIMESTAMP", Types.TIMESTAMP);
		register("DATETIME", Types.TIMESTAMP);
		
		register(new ObjectSize());
		register(new EnableMemoryControl());
		register(new DisableMemoryControl());
	}
	
	/**
	 * Synchronized on the class, so registrations from different threads are serialized; compile
	 * calls are not synchronized.
	 */
	public static synchronized void register(Identifier obj) {
		engine.register(obj);
	}
	
	public static synchronized void registerSimpleEngine(Identifier obj) {
		simpleEngine.register(obj);
	}

	public static synchronized void register(String name, Object obj) {
		engine.register(name, obj);
	}
	
	/**
	 * The class is registered under its simple name, so classes that share a simple name map to
	 * the same key.
	 */
	public static synchronized void register(Class<?> cls) {
		engine.register(cls.getSimpleName(), cls);
	}
	
	public static Script compile(String text) {
		return new Script(engine.compile(text));
	}

	public static Script compile(String text, Map<String, Object> context)  {
		return new Script(engine.compile(text, context));
	}
	
	public static Script compile(String text, String resId, Map<String, Object> context)  {
		return new Script(engine.compile(text, resId, context));
	}
	
	public static Script compileSimpleScript(String text) {
		return new Script(simpleEngine.compile(text));
	}

	public static Script compileSimpleScript(String text, Map<String, Object> ctx)  {
		return new Script(simpleEngine.compile(text, ctx));
	}
	
	public static Script compileSimpleScript(Reader reader) throws ScriptException  {
		return new Script(simpleEngine.compile(reader));
	}
	
	public static Script compile(Reader reader) throws ScriptException {
		return new Script(engine.compile(reader));
	}

	public static Script compile(Reader reader, Map<String, Object> context) throws ScriptException {
		return new Script(engine.compile(reader, context));
	}
	
	public static Object parseJson(Reader reader) {
		return simpleEngine.parseJson(reader);
	}
	
	public static Object parseOnly(Reader reader, Map<String, Object> ctx) throws ScriptException  {
		return engine.parseOnly(reader, ctx);
	}

	/**
	 * A missing file yields null rather than an error; read failures are rethrown wrapped as
	 * CommonError.INPUT_READER_FAILURE.
	 */
	public static  Object parseJson(File file) {
		if(!file.exists()) return null;
		try {
			return read(file);
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
	}
	
	private static Object read(File file) throws IOException {
		// The reader decodes with D.UTF_8 and is closed in the finally block even if parsing
		// throws.
		InputStreamReader fis = new InputStreamReader(new FileInputStream(file), D.UTF_8);
		try {
			return parseJson(fis);
	    } finally {
	        if (fis != null) fis.close();
	    }
	}
	public static Object parseJson(String script) {
		try {
			return simpleEngine.parseJson(script);
		} catch (ScriptException e) {
			// The checked ScriptException is turned by D.e into an unchecked throwable, so callers
			// need not declare it.
			throw D.e(e);
		}
	}

	private Script(Program program) {
		this.program = program;
	}
	
	/**
	 * Returns a Storer when the compiled program is itself a Storer, or is a Statement holding
	 * exactly one element. That element is cast, so a non-Storer there throws ClassCastException.
	 * Statements of any other length and all other program types reach the
	 * UnsupportedOperationException.
	 */
	public Storer asSetter() {
		Object o = program.getImpl();
		if (o instanceof Statement) {
			Statement s = (Statement) o;
			if (s.length() == 1) {
				return (Storer) s.get(0);
			}
		} else if (o instanceof Storer) {
			return (Storer) o;
		}
		throw new UnsupportedOperationException(ResManager.loadKDString("脚本不能转换为Storer对象！", "Script_0", "ai-gai-flow", new Object[0]) + "\r\n" + String
				.format(ResManager.loadKDString("脚本是：%s", "Script_1", "ai-gai-flow", new Object[0]),o));
	}

	public void setTimeout(int timeout) {
		program.setTimeout(timeout);
	}

	public Program getProgram() {
		return program;
	}

	public Object eval() {
		return eval(ScriptBinding.getBindings());
	}
	
	public static ScriptContext getScriptContext(Context ctx) {
		return new LifeScriptContext(new ScriptBinding(ctx));
	}
	
	public Object eval(Context ctx) {
		return eval(new ScriptBinding(ctx));
	}
	
	/**
	 * Positional parameters are wrapped in an ArrayContext and then in a ScriptBinding via
	 * eval(Context).
	 */
	public Object eval(Object[] params) {
		return eval(new ArrayContext(params));
	}

	public Object eval(Map<String, Object> params) {
		return eval(new LifeScriptContext(params));
	}
	
	public Object eval(ScriptBinding binding) {
		return eval(new LifeScriptContext(binding));
	}

	public Object evalJson() {
		return eval(new JsonScriptContext());
	}

	/**
	 * Every overload ends here; breakpoints from BreakpointManager.REF are attached to the program
	 * before each run.
	 */
	public Object eval(ScriptContext ctx) {
		Program program = this.program;
		BreakpointManager.REF.get().attachBreakpoints(program);
		
		return program.eval(ctx);
	}
	
	@Override
	public String toString() {
		return program.toString();
	}
}
