/*
 * Builds an XML DOM from a nested map for output. The single top-level key names the root element,
 * and assignChild then walks its value recursively through appendParam. Inside maps, keys starting
 * with "-" become attributes, "#text" becomes a text node and other keys become child elements;
 * any value that is not a map becomes element text. Under an element key, collections and arrays
 * give one repeated sibling element per item; under an attribute key, their items are joined with
 * commas. The root is returned wrapped in XmlObject so scripts can read, serialize or extend it.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.misc.StringUtil;
import kd.ai.gai.flow.script.misc.Xml;
import kd.bos.dataentity.resource.ResManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 描述：JSON转XML,包含属性标签:<p>
 *      仅用于JSON转XML输出。入参须为仅有一个键值对的Map，键作为根节点名；
 *      以“-”开头的键作为属性，“#text”作为文本内容，其余键作为子节点。
 *
 */
public class Json2XmlWithAttribute implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object obj = args[0];
        if (obj == null){
            return null;
        }
        if (obj instanceof Map){
            Map<String,Object> map = (Map<String,Object>)obj;
            // An XML document has one root, so an empty map is rejected here as well as a map with
            // several entries.
            if (map.size() == 1){
                return createXml(map);
            } else {
              throw new IscBizException(ResManager.loadKDString("因生成的Xml必须有一个根节点，Json2XmlWithAttribute函数传入的Map格式参数必须有且仅有一个键值对",
                    "Json2XmlWithAttribute_0","ai-gai-flow")) ;
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("Json2XmlWithAttribute函数入参仅支持Map格式，当前传入的数据类型：%1$s，数据：%2$s",
                "Json2XmlWithAttribute_1","ai-gai-flow"), obj.getClass(),obj));
    }

    private Object createXml(Map<String,Object> map) {
        // Safe to take the first entry because the caller has just checked that the map has
        // exactly one.
        Map.Entry<String, Object> entry = map.entrySet().iterator().next();
        String rootName = entry.getKey();
        Object value = entry.getValue();
        Document doc = Xml.newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        assignChild(root,value);
        return new XmlObject(root);
    }

    /**
     * 如果value是map，赋给Element
     * 否则，作为字符串赋给Element.textContent
     * @param param 元素
     * @param value 值
     */
    private void assignChild(Element param, Object value) {
        // Example: for root "a" with value {"-id": 1, "#text": "x", "b": [1, 2]} iterated in that
        // order, the result is <a id="1">x<b>1</b><b>2</b></a>.
        if (value instanceof Map){
            for (Map.Entry<String, Object> e: ((Map<String, Object>)value).entrySet()) {
               appendParam(param,e);
            }
        } else {
            // A non-map value, including a nested list reached through appendNode, is written
            // whole as text via D.s.
            param.setTextContent(D.s(value));
        }
    }

    /**
     * 将Map的项添加为属性、文本内容或子节点
     * @param op 元素
     * @param e 项
     */
    private void appendParam(Element op, Map.Entry<String, Object> e) {
        Object value = e.getValue();
        // Null values add nothing: no attribute, no text and no empty element.
        if (value == null){
            return;
        }
        String name = e.getKey();
        if (name.startsWith("-")) {
            // The leading "-" is stripped, so "-id" becomes attribute "id".
            addAttribute(op, name.substring(1), value);
        } else if ("#text".equals(name)) {
            // Appended as a text node, so children added before it are kept.
            op.appendChild(op.getOwnerDocument().createTextNode(D.s(value)));
        } else {
            addNode(op, name, value);
        }
    }

    /**
     * 在op中添加属性
     */
    private void addAttribute(Element op, String name, Object value) {
        if (value instanceof Collection) {
            // Collection items are joined through StringUtil.join with "," into one attribute
            // value.
            op.setAttribute(name, StringUtil.join((Collection) value, ","));
        } else if (value.getClass().isArray()) {
            op.setAttribute(name, handleArray(value));
        } else {
            op.setAttribute(name, D.s(value));
        }
    }

    /**
     * 数组对象的项用逗号分隔
     */
    private String handleArray(Object value) {
        // Reflection lets primitive arrays such as int[]{1, 2} work too, giving "1,2"; a null item
        // is appended as "null".
        int length = Array.getLength(value);
        StringBuilder sb = new StringBuilder(length * 8);
        for (int i = 0; i < length; i++) {
            Object item = Array.get(value, i);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * 在op中添加节点
     */
    private void addNode(Element op, String name, Object value) {
        // Each item becomes its own sibling element with the same name, so an empty collection or
        // array adds no element at all.
        if (value instanceof Collection) {
            Collection collection = (Collection) value;
            for (Object item : collection) {
                appendNode(op, name, item);
            }
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                Object item = Array.get(value, i);
                appendNode(op, name, item);
            }
        } else {
            appendNode(op, name, value);
        }
    }

    private void appendNode(Element op, String name, Object value) {
        Element param = op.getOwnerDocument().createElement(name);
        op.appendChild(param);
        // Recursion here lets items that are maps carry their own attributes, text and children.
        assignChild(param, value);
    }

    @Override
    public String name() {
        return "Json2XmlWithAttribute";
    }
}
