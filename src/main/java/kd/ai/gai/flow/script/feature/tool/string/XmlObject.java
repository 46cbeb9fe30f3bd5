/*
 * Wraps a DOM Element so scripts can treat it both as a property context and as a callable
 * "appendChild" function. get reads attributes by name, plus "#"-prefixed properties for text,
 * child elements, children of one tag, the tag name and the document root, and "to_text" for
 * serialized XML. set writes attributes or text, or appends child elements built from a map or a
 * collection of maps, and contains reports which of these properties are present. Lookups return
 * new wrappers over the same DOM nodes, so a change made through any wrapper shows in the shared
 * document.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.misc.Xml;
import kd.bos.dataentity.resource.ResManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Xml元素在脚本中的对象封装，支持属性读写及追加子节点
 */
class XmlObject implements Context, NativeFunction {
    private static final String TEXT_CONTENT = "#text";
    private static final String CHILDREN_PREFIX = "#children:";
    /**
     * All reads and writes go straight to this shared DOM node; the wrapper keeps no copy of it.
     */
    private Element el;

    XmlObject(Element el){
        this.el = el;
    }

    /**
     * Only direct Element children are wrapped; text and comment nodes are skipped.
     */
    private List<XmlObject> getChildren() {
        NodeList nodes = el.getChildNodes();
        ArrayList<XmlObject> list = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element){
                list.add(new XmlObject((Element)node));
            }
        }
        return list;
    }

    @Override
    public boolean set(String property, Object value) {
        // Null is written as an empty string, so setting null on "#text" clears the text and
        // setting it on an attribute leaves the attribute empty.
        if (value == null){
            value = "";
        }
        if (value instanceof Map) {
            // A map appends a new child named by the property, with the map's entries as
            // attributes; for example, set("item", {"id": 1}) appends <item id="1"/>.
            addElement(property,(Map<?,?>) value);
        } else if ((value instanceof Collection)) {
            appendElements(property, (Collection<?>) value);
        } else if (TEXT_CONTENT.equals(property)) {
            // setTextContent replaces every child node, child elements included.
            el.setTextContent(value.toString());
        } else {
            setAttribute(el, property, value.toString());
        }
        return true;
    }

    /**
     * 将集合添加为同名的节点
     */
    private void appendElements(String property,Collection<?> c){
        for (Object o : c) {
            if (o instanceof Map){
                addElement(property,(Map<?,?>)o);
            } else {
                // Maps earlier in the collection have already been appended when this throws, so
                // the tree keeps a partial result.
                throw new IllegalArgumentException("The elements of collection must be Maps!");
            }
        }
    }

    @Override
    public String name() {
        return "appendChild";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String name = args[0].toString();
        // The attribute map is optional; a second argument that is not a Map throws
        // ClassCastException.
        Map<?,?> attrs = args.length == 1 ? null : (Map<?,?>) args[1];
        if (attrs == null){
            attrs = Collections.EMPTY_MAP;
        }
        Element c = addElement(name, attrs);
        // Returning a wrapper of the new child lets scripts keep appending beneath it.
        return new XmlObject(c);
    }

    private Element addElement(String property, Map<?,?> map) {
        Element c = el.getOwnerDocument().createElement(property);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            // Null-valued entries are skipped, so they create no attribute.
            if (value == null){
                continue;
            }
            String attrName = e.getKey().toString();
            String text = e.getValue().toString();
            setAttribute(c,attrName,text);
        }
        el.appendChild(c);
        return c;
    }

    private static void setAttribute(Element c, String a, String text) {
        c.setAttribute(a,text);
    }

    @Override
    public Object get(String property) {
        // An empty property name throws StringIndexOutOfBoundsException here.
        if (property.charAt(0) == '#') {
            if (TEXT_CONTENT.equals(property)){
                return el.getTextContent();
            }
            if ("#children".equals(property)){
                return getChildren();
            }
            if (property.startsWith(CHILDREN_PREFIX)){
                String name = property.substring(CHILDREN_PREFIX.length());
                // "#children:item" returns the direct child elements named "item", in document
                // order.
                return getChildren(name);
            }
            if ("#name".equals(property)){
                return el.getNodeName();
            }
            if ("#document".equals(property)){
                return getDocumentElement();
            }
            // Any other "#" name is rejected here, while contains returns false for it.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("非法属性：%s",
                    "XmlObject_0", "ai-gai-flow"),property));
        }
        if (property.equals("to_text")) {
            return toString();
        }
        // A missing attribute comes back as an empty string from DOM getAttribute, not null.
        return el.getAttribute(property);
    }

    private Object getChildren(String name) {
        NodeList nodes = el.getChildNodes();
        ArrayList<XmlObject> list = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && node.getNodeName().equals(name)) {
                list.add(new XmlObject((Element) node));
            }
        }
        return list;
    }

    private Object getDocumentElement() {
        Element doc = el.getOwnerDocument().getDocumentElement();
        return new XmlObject(doc);
    }

    Element getElement() {
        return el;
    }

    @Override
    public boolean contains(String property) {
        // Mirrors get, but "#text" counts only when the text is non-empty.
        if (property.charAt(0) == '#') {
            if (property.equals("#text")) {
                return isNotEmpty(el.getTextContent());
            }
            if (property.equals("#children")) {
                return true;
            }
            if (property.startsWith(CHILDREN_PREFIX)) {
                return true;
            }
            if (property.equals("#name")) {
                return true;
            }
            if (property.equals("#document")) {
                return true;
            }
            return false;
        }
        if (property.equals("to_text")) {
            return true;
        }
        // An attribute whose value is an empty string reports false, the same as a missing one.
        return isNotEmpty(el.getAttribute(property));
    }

    private boolean isNotEmpty(String text){
        if (text == null){
            return false;
        }
        return text.length() > 0;
    }

    @Override
    public String toString() {
        // Serializes the whole owner document through Xml.toString, not just this element, even
        // when the wrapper holds a nested child.
        return Xml.toString(el.getOwnerDocument());
    }

    public String pretty() {
        return Xml.toString(el.getOwnerDocument(),true);
    }
}
