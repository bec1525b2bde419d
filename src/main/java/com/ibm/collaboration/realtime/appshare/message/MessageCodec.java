package com.ibm.collaboration.realtime.appshare.message;

import com.ibm.collaboration.realtime.appshare.spi.MessageFormatException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns messages into XML and back. A message is a "message" element named by its class, and
 * each field an element named by its type ("string", "int", "long", "bytes" in Base64, "list",
 * or a nested "message") with the field's name in its "name" attribute. Characters beyond ASCII
 * are written as character references, so the text is the same in any charset.
 */
public class MessageCodec {
	private static final MessageCodec XML_CODEC = new MessageCodec();

	public static MessageCodec getXmlCodec() {
		return XML_CODEC;
	}

	public String encode(Message message) {
		StringBuilder xml = new StringBuilder(256);
		appendValue(xml, null, message);
		return xml.toString();
	}

	private void appendValue(StringBuilder xml, String name, Object value) {
		String tag = value instanceof Message ? "message" : value instanceof List ? "list" : value instanceof String ? "string"
				: value instanceof Integer ? "int" : value instanceof Long ? "long" : "bytes";
		xml.append('<').append(tag);
		if (name != null) {
			xml.append(" name=\"").append(escape(name)).append('"');
		}
		if (value instanceof Message) {
			xml.append(" class=\"").append(value.getClass().getSimpleName()).append("\">");
			for (Map.Entry<String, Object> field : ((Message) value).getFields().entrySet()) {
				appendValue(xml, field.getKey(), field.getValue());
			}
		} else if (value instanceof List) {
			xml.append('>');
			for (Object item : (List<?>) value) {
				appendValue(xml, null, item);
			}
		} else if (value instanceof byte[]) {
			xml.append('>').append(Base64.getEncoder().encodeToString((byte[]) value));
		} else {
			xml.append('>').append(escape(value.toString()));
		}
		xml.append("</").append(tag).append('>');
	}

	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '<' || c == '>' || c == '&' || c == '"' || c > 126) {
				escaped.append("&#").append((int) c).append(';');
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * @return the message the XML describes
	 * @throws MessageFormatException when the data is not a message in this codec's form
	 */
	public Message decode(byte[] data) throws MessageFormatException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// the default handler prints parse errors; this one only throws them
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
		} catch (Exception e) {
			throw new MessageFormatException("Malformed message XML", e);
		}
		Object value = decodeValue(root);
		if (!(value instanceof Message)) {
			throw new MessageFormatException("Not a message: " + root.getTagName());
		}
		return (Message) value;
	}

	private Object decodeValue(Element element) throws MessageFormatException {
		String text = element.getTextContent();
		try {
			switch (element.getTagName()) {
			case "message":
				Class<?> type = Class.forName(Message.class.getPackageName() + "." + element.getAttribute("class"));
				if (!Message.class.isAssignableFrom(type)) {
					throw new MessageFormatException("Not a message class: " + type.getName());
				}
				Message message = (Message) type.getDeclaredConstructor().newInstance();
				for (Element child : children(element)) {
					message.put(child.getAttribute("name"), decodeValue(child));
				}
				return message;
			case "list":
				List<Object> list = new ArrayList<Object>();
				for (Element child : children(element)) {
					list.add(decodeValue(child));
				}
				return list;
			case "string":
				return text;
			case "int":
				return Integer.valueOf(text);
			case "long":
				return Long.valueOf(text);
			case "bytes":
				return Base64.getDecoder().decode(text);
			default:
				throw new MessageFormatException("Unknown element: " + element.getTagName());
			}
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new MessageFormatException("Malformed " + element.getTagName() + " element", e);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
