/*
 * Turns an XML response into a map from element name to its occurrences in start-tag order. Each
 * occurrence is a map of its attributes plus its trimmed text under DATA. A SAX handler keeps two
 * parallel stacks, one attribute map and one text buffer per open element, pushed on start and
 * popped together on end.
 */
package nl.obvorix.framework.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import nl.obvorix.framework.net.IUrlResponseParser;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses any XML answer into a map of element name to the list of its occurrences, in document
 * order. Each occurrence is a map of its attributes, with its text under "_data".
 */
public class GenericXmlParser implements IUrlResponseParser {

	public static final String DATA = "_data";

	@Override
	public Object parse(HttpResponse response, InputStream in, long bytesToDownload) throws IOException {
		final HashMap<String, Vector<HashMap<String, String>>> result = new HashMap<String, Vector<HashMap<String, String>>>();
		final Stack<StringBuilder> texts = new Stack<StringBuilder>();
		final Stack<HashMap<String, String>> elements = new Stack<HashMap<String, String>>();

		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					HashMap<String, String> element = new HashMap<String, String>();
					for (int i = 0; i < attributes.getLength(); i++) {
						element.put(attributes.getQName(i), attributes.getValue(i));
					}
					Vector<HashMap<String, String>> occurrences = result.get(qName);
					if (occurrences == null) {
						occurrences = new Vector<HashMap<String, String>>();
						result.put(qName, occurrences);
					}
					occurrences.add(element);
					elements.push(element);
					texts.push(new StringBuilder());
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// Text goes only to the innermost open element, so <a>hi<b>yo</b></a> gives a
					// the text "hi" and b the text "yo".
					texts.peek().append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					// An attribute named _data is overwritten here by the element's text.
					elements.pop().put(DATA, texts.pop().toString().trim());
				}
			});
		} catch (Exception e) {
			// Any parser failure, including malformed XML, reaches the caller as an IOException
			// with the cause attached.
			throw new IOException("Could not parse the XML answer", e);
		}
		return result;
	}
}
