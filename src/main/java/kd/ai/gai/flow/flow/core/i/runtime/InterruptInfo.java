/*
 * Serializable record of one interruption: a generated id, the ResumePoint to continue from and a
 * map of extra data. fastjson rebuilds it through the private annotated constructor, while runtime
 * code creates new ones through the package-private constructor.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.beans.Transient;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class InterruptInfo implements Serializable {

    // 通过UUID生成
    private final String id;

    // 中断的恢复点
    private final ResumePoint resumePoint;

    // 中断附带的数据
    private final Map<String, Object> interruptData;

    /**
     * Keeps the stored id instead of generating one, so a serialize and parse round trip preserves
     * equality.
     */
    @JSONCreator
    private InterruptInfo(
            @JSONField(name = "id") String id,
            @JSONField(name = "resumePoint") ResumePoint resumePoint,
            @JSONField(name = "interruptData") Map<String, Object> interruptData) {
        this.id = id;
        this.resumePoint = resumePoint;
        this.interruptData = interruptData;
    }

    InterruptInfo(ResumePoint resumePoint) {
        // A UUID string without its four dashes, so always 32 hex characters.
        this.id = UUID.randomUUID().toString().replace("-", "");
        this.resumePoint = resumePoint;
        this.interruptData = new HashMap<>(1);
    }

    public Map<String, Object> getInterruptData() {
        return interruptData;
    }

    public void addInterruptData(String key, Object interruptData) {
        this.interruptData.put(key, interruptData);
    }

    @Transient
    @JSONField(serialize = false)
    public <T> T getInterruptDataByKey(String key, Class<T> clazz) {
        return safeCast(this.interruptData.get(key), clazz);
    }

    public static <T> T safeCast(Object obj, Class<T> clazz) {
        return clazz.isInstance(obj) ? clazz.cast(obj) : null;
    }

    public ResumePoint getResumePoint() {
        return resumePoint;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash depend only on id, so two infos with the same resume point but
        // different ids are distinct.
        if (this == obj) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        InterruptInfo that = (InterruptInfo) obj;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

}
