/*
 * Shared constants; the private constructor prevents creating instances.
 */
package kd.ai.gai.flow.script.misc;

import java.util.Collections;
import java.util.List;

/**
 * 共用的常量。
 */
public final class Consts {
	public static final List<?> EMPTY_LIST = Collections.emptyList();

	private Consts() {
	}
}
