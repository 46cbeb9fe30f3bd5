/*
 * Registers one script function per HMAC algorithm when the engine applies this feature.
 */
package kd.ai.gai.flow.script.feature.tool.hash.mac;

import java.util.function.Consumer;

import kd.ai.gai.flow.script.LifeScriptEngine;

/**
 * Registers one HmacFuntion per HmacAlgorithm with the engine (listed in features.txt).
 */
class HmacFunctions implements Consumer<LifeScriptEngine> {

    @Override
    public void accept(LifeScriptEngine engine) {
        // Iterating values() means a new enum constant becomes a script function without changes
        // here.
        for (HmacAlgorithm a : HmacAlgorithm.values()) {
            engine.register(new HmacFuntion(a));
        }
    }
}
