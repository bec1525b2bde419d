package com.ibm.collaboration.realtime.appshare.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Properties whose values carry their type: "int:5000" loads as an Integer, "boolean:true" as a
 * Boolean and "string:0042" as the String "0042". A value with no such prefix stays as it is.
 */
public class TypedProperties extends Properties {
	private static final long serialVersionUID = 1L;

	public synchronized void load(InputStream in) throws IOException {
		super.load(in);
		for (Map.Entry<Object, Object> entry : entrySet()) {
			String value = (String) entry.getValue();
			String text = value.substring(value.indexOf(':') + 1);
			if (value.startsWith("int:")) {
				entry.setValue(Integer.valueOf(text.trim()));
			} else if (value.startsWith("boolean:")) {
				entry.setValue(Boolean.valueOf(text.trim()));
			} else if (value.startsWith("string:")) {
				entry.setValue(text);
			}
		}
	}
}
