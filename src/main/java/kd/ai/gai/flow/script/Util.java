/*
 * Static helpers for a script interpreter: evaluating script elements against a ScriptContext,
 * reading and writing engine-scope variables, finding and copying operands, and turning the tail
 * of a parsed statement into one analyzed operand. It also manages a break signal held on
 * LifeScriptContext. eval wraps every evaluation failure as a script runtime error and, when it
 * can, first pushes a synthetic stack frame carrying the script line; formatException later reads
 * that frame back to build a readable message. objectToBoolean defines script truthiness and is
 * what test uses. The reflective rewrite helpers overwrite exception messages in place and switch
 * themselves off after their first failure.
 */
package kd.ai.gai.flow.script;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.exception.ErrorCode;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.analyzer.expr.ListConstructor;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Reference;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.data.Nullable;
import kd.ai.gai.flow.script.feature.control.advanced.Debuggable;
import kd.ai.gai.flow.script.parser.Undefined;
import kd.ai.gai.flow.script.statement.Arguments;
import kd.ai.gai.flow.script.statement.Invocation;
import kd.ai.gai.flow.script.util.Symbol;
import kd.bos.dataentity.resource.ResManager;

public final class Util {


    /**
     * Only the presence of this key in the map passed to checkPatternStr matters; its value is
     * never read, and any entry disables the check.
     */
    public static final String DISABLE_REG_EXPR_CHECK = "#DISABLE_REG_EXPR_CHECK";
    /**
     * Every get, set, backup and restore here works on engine scope only, so global-scope
     * attributes are neither read nor written.
     */
    private static final int SCOPE = ScriptContext.ENGINE_SCOPE;
    /**
     * Lazily cached handle to Throwable's private message field; two threads may both look it up
     * on first use, but each stores the same field.
     */
    private static volatile Field detailMessage;

    /**
     * The condition is evaluated only if it is an Evaluator, otherwise used as is, then converted
     * by objectToBoolean; for example an empty string yields false.
     */
    public static boolean test(Object condition, ScriptContext ctx) {
        return Util.objectToBoolean(Util.eval(ctx, condition));
    }

    /**
     * Returns the index of the first element that is an instance of type, or -1; a null element
     * never matches because isInstance(null) is false.
     */
    public static int find(Object[] args, Class<?> type) {
        for (int i = 0; i < args.length; i++) {
            if (type.isInstance(args[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int find(List<?> args, Class<?> type) {
        for (int i = 0; i < args.size(); i++) {
            if (type.isInstance(args.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static int find(Statement smt, Class<?> type) {
        for (int i = 0; i < smt.length(); i++) {
            if (type.isInstance(smt.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies src into dest while skipping position excludeIndex, so src must hold at least
     * dest.length + 1 entries; for example src [a,b,c,d], dest of length 3 and excludeIndex 1 give
     * [a,c,d].
     */
    public static void copy(Object[] src, Object[] dest, int excludeIndex) {
        if (excludeIndex == 0) {
            System.arraycopy(src, 1, dest, 0, dest.length);
        }
        else if (excludeIndex == dest.length) {
            System.arraycopy(src, 0, dest, 0, dest.length);
        }
        else {
            System.arraycopy(src, 0, dest, 0, excludeIndex);
            System.arraycopy(src, excludeIndex + 1, dest, excludeIndex, dest.length - excludeIndex);
        }
    }

    /**
     * Walks the collection in iteration order; if excludeIndex is out of range nothing is skipped,
     * so dest then needs room for every element.
     */
    public static void copy(Collection<?> src, Object[] dest, int excludeIndex) {
        int i = 0;
        int j = 0;
        for (Object o : src) {
            if (i != excludeIndex) {
                dest[j++] = o;
            }
            i++;
        }
    }

    public static void set(ScriptContext ctx, String name, Object value) {
        ctx.setAttribute(name, value, SCOPE);
    }

    public static Object get(ScriptContext ctx, String name) {
        return ctx.getAttribute(name, SCOPE);
    }

    /**
     * Lookup order is the local map, then the engine, then a new Reference; a key mapped to null
     * counts as absent.
     */
    public static Object get(String name, Map<String, Object> context, LifeScriptEngine engine) {
        Object value = context.get(name);
        if (value != null) return value;

        value = engine.get(name);
        if (value != null) return value;

        return createReference(name, context);
    }

    /**
     * The Reference is stored in the map, so later lookups of the same name return this same
     * object instead of creating another.
     */
    public static Object createReference(String name, Map<String, Object> context) {
        Reference r = Reference.create(name);
        context.put(name, r);
        return r;
    }


    /**
     * Non-evaluators such as literals are returned unchanged; any Throwable from an evaluator,
     * including an Error, leaves wrapped as a script runtime error.
     */
    public static Object eval(ScriptContext ctx, Object el) {
        if (el instanceof Evaluator) {
            try {
                return ((Evaluator) el).eval(ctx);
            }
            catch (Throwable e) {
                String s = e.getMessage();
                // A message starting with two spaces is passed on without a line frame; otherwise
                // only Debuggable elements can supply a script line.
                if (s == null || s.startsWith("  ") == false) {
                    //消息未以两个空格开头时，补充脚本行号的栈跟踪
                    if (el instanceof Debuggable) {
                        int line = ((Debuggable) el).line();
                        rewrite(el, e, line);
                    }
                }
                throw CommonError.SCRIPT_RUNTIME_ERROR.wrap(e);
            }
        }
        else {
            return el;
        }
    }

    /**
     * 重写堆栈信息
     */
    public static void rewrite(Object el, Throwable e, int line) {
        // Inserts a synthetic top frame whose class and file names are the localized script and
        // line-number strings and whose line is the script line; formatException recognises it by
        // that class name.
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace.length == 0) return;
        String className = ResManager.loadKDString("脚本", "Util_15159068", "ai-gai-flow");
        String fileName = ResManager.loadKDString("行号", "Util_15159076", "ai-gai-flow");
        StackTraceElement trace = stackTrace[0];
        // The top frame is already synthetic, so an outer eval keeps the innermost script line
        // instead of stacking another frame.
        if (className.equals(trace.getClassName()) && fileName.equals(trace.getFileName())) return;

        // The method name is the element text up to its first separator character; if the text
        // starts with a separator, the whole text is kept.
        String method = el.toString();
        for (int i = 0; i < method.length(); i++) {
            if (Symbol.isSeperator(method.charAt(i)) == false) continue;
            if (i > 0) method = method.substring(0, i);
            break;
        }
        StackTraceElement[] rewrited = new StackTraceElement[stackTrace.length + 1];
        rewrited[0] = new StackTraceElement(className, method, fileName, line);
        System.arraycopy(stackTrace, 0, rewrited, 1, stackTrace.length);
        e.setStackTrace(rewrited);

    }

    /**
     * Evaluates each element in order into a new array, leaving the input untouched; the first
     * failure stops the loop and propagates.
     */
    public static Object[] evalArray(ScriptContext ctx, Object[] array) {
        int length = array.length;
        Object[] values = new Object[length];
        for (int i = 0; i < length; i++) {
            values[i] = eval(ctx, array[i]);
        }
        return values;
    }

    /**
     * For an Invocation of two or more parts the head is evaluated first: a native function is
     * called with the invocation, otherwise a list of the head followed by each evaluated argument
     * is returned instead of a call.
     */
    public static Object evalList(ScriptContext ctx, Object el) {
        if (el instanceof Invocation) {
            Invocation iv = (Invocation) el;
            if (iv.length() < 2) return iv.eval(ctx);

            Object fn = Util.eval(ctx, iv.get(0));
            if (fn instanceof NativeFunction) {
                return Invocation.call(ctx, (NativeFunction) fn, iv);
            }
            ArrayList<Object> list = new ArrayList<>();
            list.add(fn);
            for (int i = 1; i < iv.length(); i++) {
                list.add(Util.eval(ctx, iv.get(i)));
            }
            return list;
        }
        else if (el instanceof Evaluator) return ((Evaluator) el).eval(ctx);
        else return el;
    }

    /**
     * A single-element Arguments with a terminator collapses to that element, except a
     * ListConstructor, which keeps its wrapper.
     */
    public static Object unwrap(Object e) {
        if (e instanceof Arguments) {
            Arguments s = (Arguments) e;
            if (s.length() == 1 && s.terminator() != null) {
                Object first = s.get(0);
                if (first instanceof ListConstructor == false) {
                    return first;
                }
            }
        }
        return e;
    }

    public static Object getElement(Statement statement, Constructor.Position pos, int index) {
        return unwrap(pos.getOperand(statement, index));
    }

    public static Object getElement(Statement statement, int index) {
        return unwrap(statement.get(index));
    }



    /**
     * len is the last index, which is never part of the tail; with length 5, start 4 gives null,
     * start 3 analyzes one operand and start 2 builds an invocation from indices 2 and 3.
     */
    public static Object getTail(Statement statement, Constructor.Position pos, int start) throws ScriptException {
        int len = statement.length() - 1;
        if (start + 1 > len) {
            return null;
        }
        else if (start + 1 == len) {
            return parseLast(statement, pos, start);
        }
        else {
            return parseTail(statement, pos, start);
        }
    }

    /**
     * A nested statement is analyzed, and a bare Constructor is wrapped in a one-element
     * Invocation at the statement's line so it is analyzed as a call; the result is then unwrapped
     * again.
     */
    public static Object parseLast(Statement statement, Constructor.Position pos, int start) throws ScriptException {
        Object last = getElement(statement, pos, start);
        if (last instanceof Statement) {
            last = ((Statement) last).analyze();
        }
        else if (last instanceof Constructor) {
            last = new Invocation(statement.getEngine(), statement.getContext(), new Object[]{last}, statement.line()).analyze();
        }
        return unwrap(last);
    }

    /**
     * Gathers the unwrapped operands from start up to, but not including, the last element; length
     * - 1 is only an upper bound for the capacity.
     */
    public static Object parseTail(Statement statement, Constructor.Position pos, int start) throws ScriptException {
        ArrayList<Object> buffer = new ArrayList<>(statement.length() - 1);
        for (int i = start; i < statement.length() - 1; i++) {
            buffer.add(getElement(statement, pos, i));
        }

        Object analyzed = new Invocation(statement.getEngine(), statement.getContext(), statement.line(), statement.column(), null, buffer, false).analyze();
        return unwrap(analyzed);
    }


    /**
     * Snapshots the current engine-scope values of params in order, so restore can put them back
     * after a call; names that are not set give null.
     */
    public static Object[] backup(ScriptContext ctx, String[] params) {
        Object[] bak = new Object[params.length];
        for (int i = 0; i < bak.length; i++) {
            bak[i] = Util.get(ctx, params[i]);
        }
        return bak;
    }

    /**
     * Writes back pairs only up to the shorter of the two arrays, so surplus names or values are
     * ignored.
     */
    public static void restore(ScriptContext ctx, String[] params, Object[] args) {
        int len = Math.min(params.length, args.length);
        for (int i = 0; i < len; i++) {
            Util.set(ctx, params[i], args[i]);
        }
    }

    /**
     * Every signal helper casts the context, so passing any other ScriptContext throws
     * ClassCastException.
     */
    public static void clearSignal(ScriptContext ctx) {
        ((LifeScriptContext) ctx).clearSignal();
    }

    /**
     * 取得信号并清除，信号非零时返回true
     */

    public static boolean takeBreak(ScriptContext ctx) {
        return ((LifeScriptContext) ctx).takeSignal() != 0;
    }

    /**
     * 判断是否已经发动信号，并不清除信号
     */
    public static boolean isBreak(ScriptContext ctx) {
        return ((LifeScriptContext) ctx).getSignal() != 0;
    }

    /**
     * Zero means no signal, since takeBreak and isBreak treat only non-zero values as a break.
     */
    public static void setSignal(ScriptContext ctx, int signal) {
        ((LifeScriptContext) ctx).setSignal(signal);
    }

    /**
     * 将java 对象转换成javascript布尔值
     *
     * @param value 任意类型
     * @return javascript类型
     */
    public static boolean objectToBoolean(Object value) {
        // Checks run in order, so a type matching several branches takes the first; for example
        // Long 0 and 0.0 are false, NaN is true because NaN != 0, and "0" is true as a non-empty
        // string.
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() > 0;
        }
        if (value instanceof Integer) {
            return (Integer) value != 0;
        }
        if (value instanceof Long) {
            return (Long) value != 0;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d != 0;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) > 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).size() > 0;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size() > 0;
        }
        if (value instanceof Nullable) {
            return ((Nullable) value).isNull() == false;
        }
        if (value == Undefined.VALUE) {
            return false;
        }
        // Any other object, including one whose type matched no branch above, counts as true.
        return true;
    }

    /**
     * Once any rewrite fails this flag stays true, and every later message rewrite is skipped for
     * the life of the class.
     */
    private static volatile boolean detailMessageOmitted = false;
    private static volatile Field codeMessage;

    /**
     * Replaces the message of err in place through reflection; if the field cannot be reached or
     * set, the flag is raised and this part is skipped from then on, while an IscBizException
     * still has its error code updated in this call.
     */
    public static void rewrite(Throwable err, String newMsg) {
        if (detailMessageOmitted) return;
        Field f = detailMessage;
        if (f == null) {
            try {
                f = Throwable.class.getDeclaredField("detailMessage");
                f.setAccessible(true);
                detailMessage = f;
            }
            catch (Throwable e0) {
                detailMessageOmitted = true;
            }
        }
        if (f != null) {
            try {
                f.set(err, newMsg);
            }
            catch (Throwable e) {
                detailMessageOmitted = true;
            }
        }

        if (err instanceof IscBizException) {
            ErrorCode c = ((IscBizException) err).getErrorCode();
            rewrite(c, newMsg);
        }

    }

    private static volatile boolean codeMessageOmitted = false;

    /**
     * Same lazy-cache and give-up-on-failure pattern, with its own field and flag, applied to the
     * message field of ErrorCode.
     */
    private static void rewrite(ErrorCode c, String newMsg) {
        if (codeMessageOmitted) return;
        Field f = codeMessage;
        if (f == null) {
            try {
                f = ErrorCode.class.getDeclaredField("message");
                f.setAccessible(true);
                codeMessage = f;
            }
            catch (Throwable e) {
                codeMessageOmitted = true;
            }
        }
        if (f != null) {
            try {
                f.set(c, newMsg);
            }
            catch (Throwable e) {
                codeMessageOmitted = true;
            }
        }
    }

    public static void checkPatternStr(Map<String, Object> ctx, String patternStr) {
        if(ctx.containsKey(DISABLE_REG_EXPR_CHECK)){
            return;
        }
        if (patternStr == null) {
            //正则模式串不能为空
            throw new IllegalArgumentException(
                    ResManager.loadKDString("正则模式串不允许为空", "Util_15159078", "ai-gai-flow"));
        }
        // Patterns of two characters or fewer are never checked, and indexOf > 0 lets a '?' at
        // index 0 pass; "a?b" is rejected while "?ab" and "a?" pass.
        if (patternStr.length() > 2) {
            if (patternStr.indexOf('?') > 0) {
                //正则模式串不允许包含“?”
                String text = ResManager.loadKDString("正则模式串不允许包含“?“，复杂匹配逻辑请改用String.indexOf脚本函数或其他方式实现。", "Util_15159077", "isc-iscb-util");
                throw new IllegalArgumentException(text);
            }
        }
    }

    /**
     * 将脚本执行的异常格式化后返回
     */
    public static String formatException(Exception e) {
        // Only when the top frame carries the localized script class name is the message extended
        // with that frame's method and line; the separator argument is the two characters
        // backslash and n, not a newline.
        String msg = e.getMessage();
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace == null || stackTrace.length <= 0) {
            return msg;
        }
        String classValue = ResManager.loadKDString("脚本", "Util_15159068", "ai-gai-flow");
        if (classValue.equals(stackTrace[0].getClassName())) {
            msg = ResManager.loadKDString("%1$s%2$s脚本：%3$s%2$s行号:%4$s", "Util_15159081", "ai-gai-flow", msg, "\\n", stackTrace[0].getMethodName(), stackTrace[0].getLineNumber());
        }
        return msg;
    }


}
