/*
 * Base for the flow model's elements, giving each one an ID, a title, its owning flow and a lazily
 * created attribute map, and exposing them through a read-only script Context. Elements built with
 * a flow register themselves with it during construction; the flow itself uses the constructor
 * without one and owns itself. Equality and hashing depend on the concrete class, the owning flow
 * and the ID.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.flow.flow.core.ProcessElement;
import kd.ai.gai.flow.script.context.Context;

/**
 * 流程模型中所有元素的抽象父类。
 *
 */
public abstract class AbstractElement implements ProcessElement, Context {

    private String id;
    private String title;
    private FlowImpl flow;
    private Map<String, Object> attributes;

    AbstractElement(FlowImpl flow, String id, String title) {
        this.id = id;
        this.title = title;
        this.flow = flow;
        // Registration runs inside this constructor, so the flow receives the element before any
        // subclass field is initialized.
        flow.register(this);
    }

    AbstractElement(String id, String title) {
        this.id = id;
        this.title = title;
        // Only usable by FlowImpl itself; any other subclass would fail this cast with
        // ClassCastException.
        this.flow = (FlowImpl) this;
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final FlowImpl getFlow() {
        return flow;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public Object get(String property) {
        // A non-null attribute shadows the built-in properties, so an attribute named id is
        // returned instead of the real ID.
        Object value = getAttribute(property);
        if (value != null) {
            return value;
        }
        if ("id".equals(property)) {
            return this.getId();
        }
        if ("title".equals(property)) {
            return this.getTitle();
        }
        if ("flow".equals(property)) {
            return this.getFlow();
        }
        return null;
    }

    @Override
    public boolean set(String property, Object value) {
        // Writes through the Context are always refused, so scripts cannot change an element this
        // way.
        return false;
    }

    @Override
    public boolean contains(String property) {
        // Returns true for id, title and flow even when their values are null, unlike get.
        if (getAttribute(property) != null) {
            return true;
        }
        if ("id".equals(property)) {
            return true;
        }
        if ("title".equals(property)) {
            return true;
        }
        if ("flow".equals(property)) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void setAttribute(String name, Object value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(name, value);
    }

    @Override
    public synchronized Object getAttribute(String name) {
        if (attributes == null) {
            return null;
        }
        return attributes.get(name);
    }

    @Override
    public synchronized Map<String, Object> getAttributes() {
        // Returns a copy made under the lock, so callers can iterate or change it without
        // affecting this element.
        HashMap<String, Object> attributes = new HashMap<>();
        if (this.attributes != null) {
            attributes.putAll(this.attributes);
        }
        return attributes;
    }

    public final String toString() {
        return this.title == null || this.title.length() == 0 ? this.id : this.title;
    }

    /**
     * 编译流程元素。
     */
    abstract void compile();

    @Override
    public int hashCode() {
        int prime = 31;
        int result = prime + flow.hashCode();
        result = prime * result + this.id.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means elements of different subclasses with the same flow and ID
        // are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractElement other = (AbstractElement) obj;
        if (!this.flow.equals(other.flow)) {
            return false;
        }
        if (!this.id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
