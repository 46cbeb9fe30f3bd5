/*
 * Defines the entry types that error bundles declare as public static fields, each pairing a
 * localisable message with the bundle class that owns it. All of them format text through
 * Util.transfer. E, C and X go on to build an IscBizException whose code Util derives from the
 * field name; they differ in whether a cause is required, absent or wrapped.
 */
package kd.ai.gai.flow.err;

import java.util.Arrays;

import kd.ai.gai.flow.except.IscBizException;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public interface ResourceBundle {
	public final static class T extends Entry {

		public T(MultiLangEnumBridge message, Class<? extends ResourceBundle> errorBundle) {
			super(message, errorBundle);
		}

		public String transfer(String... params) {
			return Util.transfer(this, params);
		}
	}

	public final static class E extends Entry {

		public E(MultiLangEnumBridge message, Class<? extends ResourceBundle> errorBundle) {
			super(message, errorBundle);
		}

		/**
		 * The assert only fires when assertions are enabled; otherwise a null cause reaches
		 * innerCreate unchanged.
		 */
		public IscBizException create(Throwable e, String... params) {
			assert e != null;
			return innerCreate(e, params);
		}
	}
	
	public final static class C extends Entry {

		public C(MultiLangEnumBridge message, Class<? extends ResourceBundle> errorBundle) {
			super(message, errorBundle);
		}
		
		public IscBizException create(String... params) {
			return innerCreate(null, params);
		}
	}

	public final static class X extends Entry {

		public X(MultiLangEnumBridge message, Class<? extends ResourceBundle> errorBundle) {
			super(message, errorBundle);
		}

		/**
		 * Returns rather than throws, so callers write throw X.wrap(e). Unchecked exceptions pass
		 * through untouched and Errors are rethrown; only checked causes become a new
		 * IscBizException.
		 */
		public RuntimeException wrap(Throwable e) {
			if (e == null) throw CodingError.CAUSE_ERROR_IS_EMTPY.create();
			if (e instanceof IscBizException) return (IscBizException) e;
			if (e instanceof RuntimeException) return (RuntimeException) e;
			if (e instanceof Error) throw (Error) e;

			return innerCreate(e, e.getMessage());
		}
	}

	public abstract static class Entry {

		private MultiLangEnumBridge message;
		private Class<? extends ResourceBundle> errorBundle;

		protected Entry(MultiLangEnumBridge message, Class<? extends ResourceBundle> errorBundle) {
			this.message = message;
			this.errorBundle = errorBundle;
		}

		public String getMessage() {
			return message.loadKDString();
		}

		public Class<? extends ResourceBundle> getErrorBundle() {
			return this.errorBundle;
		}

		@Override
		public String toString() {
			return message.loadKDString();
		}

		protected final IscBizException innerCreate(Throwable cause, String... params) {

			String message = Util.transfer(this, params);
			String code = Util.getCode(this);
			IscBizException e = new IscBizException(code, message, cause);

			// 去顶两层调试栈
			StackTraceElement[] original = e.getStackTrace();
			// Drops the innerCreate frame and the create or wrap frame above it, so the trace
			// starts at the code that raised the error.
			e.setStackTrace(Arrays.copyOfRange(original, 2, original.length));

			return e;
		}
	}
}
