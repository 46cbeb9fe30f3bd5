/*
 * Creates empty DOM documents and serializes them to strings through a new identity Transformer on
 * each call; checked parser and transformer exceptions are rethrown through D.e.
 */
package kd.ai.gai.flow.script.misc;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kd.ai.gai.flow.dt.D;

import org.w3c.dom.Document;

/**
 * XML帮助类：新建空文档，文档转文本。文本不带XML声明（&lt;?xml ...?&gt;），pretty为true时换行并缩进（2个空格）。
 */
public final class Xml {

	private Xml() {
	}

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw D.e(e);
		}
	}

	public static String toString(Document doc) {
		return toString(doc, false);
	}

	public static String toString(Document doc, boolean pretty) {
		try {
			// The factory and transformer are created on every call, so no transformer instance is
			// shared between calls.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if (pretty) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// INDENT alone does not fix the indent width; this transformer-specific output
				// property sets it to two spaces.
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			// Without pretty, the text has no added line breaks; in both modes the XML declaration
			// is omitted.
			return w.toString();
		} catch (TransformerException e) {
			throw D.e(e);
		}
	}
}
