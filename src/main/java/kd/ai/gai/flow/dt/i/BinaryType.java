/*
 * narrow turns input into a byte array and enforces the length cap; forJson turns the array back
 * into hex through Hex.
 */
package kd.ai.gai.flow.dt.i;

import java.util.UUID;

import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.dataentity.resource.ResManager;

/**
 * 二进制类型，内部值是byte[]。文本按十六进制读入，UUID取16字节；JSON中写成十六进制文本。
 * 长度为0时不限长，否则不接受更长的值。
 */
public final class BinaryType extends AbstractSimpleDataType {

	private final int length;

	public BinaryType(int length) {
		this.length = length;
	}

	@Override
	public Object narrow(Object value) {
		if (isBlank(value))
			return null;
		byte[] bytes;
		// A byte[] is kept as the same array, not copied. Anything else that is not a UUID is read
		// through toString as hex: "0aff" gives the two bytes 0x0a and 0xff.
		if (value instanceof byte[])
			bytes = (byte[]) value;
		else if (value instanceof UUID)
			bytes = StringUtil.toBytes((UUID) value);
		else
			bytes = Hex.decode(value.toString());
		// With length 1, "0aff" fails here because 2 > 1; the message shows the bytes again as
		// lowercase hex.
		if (length > 0 && bytes.length > length)
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("二进制数据长度超过%1$s：%2$s", "BinaryType_0", "ai-gai-flow", new Object[0]), length, Hex.encode(bytes)));
		return bytes;
	}

	@Override
	public Object forJson(Object value) {
		return value == null ? null : Hex.encode((byte[]) value);
	}

	@Override
	public String toString() {
		return "binary";
	}
}
