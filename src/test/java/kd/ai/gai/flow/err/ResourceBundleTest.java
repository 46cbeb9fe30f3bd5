/*
 * Checks that error entries declared in bundle classes build IscBizException objects. The code has
 * the form "ENTRY@Bundle", and the message fills the entry's template with the given values. It
 * also checks that an entry not declared in its bundle is refused.
 */
package kd.ai.gai.flow.err;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;

class ResourceBundleTest {

	@Test
	void entriesCreateCodedExceptions() {
		IOException io = new IOException("no file");
		// wrap() wraps a checked exception, putting its message into the template and keeping it
		// as the cause; a runtime exception comes back unchanged.
		IscBizException x = (IscBizException) CommonError.INPUT_READER_FAILURE.wrap(io);
		assertEquals("INPUT_READER_FAILURE@CommonError", x.getCode());
		assertEquals("数据读取失败，原因是：no file", x.getMessage());
		assertSame(io, x.getCause());
		IllegalStateException ise = new IllegalStateException();
		assertSame(ise, CommonError.INPUT_READER_FAILURE.wrap(ise));

		// Values fill the template in order, here "2" and then "abc".
		IscBizException e = DatabaseError.PARAMETER_ERROR.create(io, "2", "abc");
		assertEquals("PARAMETER_ERROR@DatabaseError", e.getCode());
		assertEquals("第2个参数设置失败，参数值是：abc", e.getMessage());
		assertEquals("PARAMETER_ERROR@DatabaseError", e.getErrorCode().getCode());
		assertEquals("INVALID_DATE_STRING@DataTypeError", DataTypeError.INVALID_DATE_STRING.create(io, "x").getCode());

		IscBizException c = CommonError.LOCK_TIMEOUT.create("100", "k");
		assertEquals("LOCK_TIMEOUT@CommonError", c.getCode());
		assertTrue(c.getMessage().startsWith("在要求的时间范围（100毫秒）内未能获取锁（k）"));
		assertNull(c.getCause());
		// The stack trace starts at the caller, so the factory's own frames are removed.
		assertEquals(ResourceBundleTest.class.getName(), c.getStackTrace()[0].getClassName());

		assertEquals("CAUSE_ERROR_IS_EMTPY@CodingError", assertThrows(IscBizException.class,
				() -> CommonError.SCRIPT_RUNTIME_ERROR.wrap(null)).getCode());
		assertEquals("你好", new ResourceBundle.T(new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge("你%s", "k", "a"),
				CommonError.class).transfer("好"));
	}

	@Test
	void entryOutsideItsBundleIsRefused() {
		ResourceBundle.C stray = new ResourceBundle.C(
				new kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge("stray", "k", "a"), CommonError.class);
		IscBizException e = assertThrows(IscBizException.class, () -> stray.create());
		assertEquals("ERROR_ENTRY_NOT_FOUND@CodingError", e.getCode());
	}
}
