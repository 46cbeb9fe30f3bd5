/*
 * Pairs an error code with its message; the constructor sets both, and only the getters here read
 * them.
 */
package kd.ai.gai.exception;

/**
 * 错误码：代码和消息。消息保存在字段message中，脚本改写异常消息时会通过反射一并改写它。
 */
public class ErrorCode {

	private String code;
	private String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
