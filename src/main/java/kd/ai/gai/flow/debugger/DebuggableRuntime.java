/*
 * Exposes a debug session's id, its resource and its script context.
 */
package kd.ai.gai.flow.debugger;

import kd.ai.gai.flow.script.context.Context;

public interface DebuggableRuntime {

	String getId();

	DebuggableResource getResource();

	Context getContext();

}
