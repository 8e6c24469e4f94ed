/*
 * Static helpers around dd-plist. load parses a file and turns the NSObject tree into plain Java
 * objects with toJava. store and toXml turn Java objects into NSObjects with fromJavaObject, then
 * write them to a file or render them as XML text. Dictionaries and arrays are converted
 * recursively, so nested values also come back as Maps and Lists.
 */
package com.garrelia.library.data.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.dd.plist.XMLPropertyListWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes property lists through dd-plist. Dictionaries become Maps, arrays ArrayLists,
 * and the other values Strings, Integers or Longs, Doubles, Booleans, Dates and byte arrays.
 */
public class Plist {

	/**
	 * The map as an XML property list. Nested Maps, Lists and arrays, Strings, numbers,
	 * Booleans, Dates and byte arrays are written as their plist types; null values are left out.
	 */
	public static String toXml(Map<String, ?> map) {
		return NSObject.fromJavaObject(map).toXMLPropertyList();
	}

	/**
	 * Reads an XML, binary or ASCII property list. A missing or unreadable file throws
	 * IOException, a file that is no property list XmlParseException.
	 */
	public static Object load(File file) throws XmlParseException, IOException {
		NSObject root;
		try {
			root = PropertyListParser.parse(file);
		} catch (IOException e) {
			// Passed on unchanged, so only failures other than IO become XmlParseException.
			throw e;
		} catch (Exception e) {
			throw new XmlParseException("No property list: " + file, e);
		}
		// A parse that gives no root counts as no property list.
		if (root == null) {
			throw new XmlParseException("No property list: " + file, null);
		}
		return toJava(root);
	}

	/**
	 * Writes the object, as toXml converts it, as an XML property list.
	 */
	public static void store(Object root, File file) throws IOException {
		XMLPropertyListWriter.write(NSObject.fromJavaObject(root), file);
	}

	private static Object toJava(NSObject object) {
		if (object instanceof NSDictionary) {
			// LinkedHashMap keeps the keys in the order the dictionary yields them.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
				map.put(entry.getKey(), toJava(entry.getValue()));
			}
			return map;
		}
		if (object instanceof NSArray) {
			List<Object> list = new ArrayList<Object>();
			// Each element goes through toJava again, so dictionaries and arrays become Maps and
			// Lists at any depth.
			for (NSObject element : ((NSArray) object).getArray()) {
				list.add(toJava(element));
			}
			return list;
		}
		// Leaves such as strings, numbers, booleans, dates and data use dd-plist's own conversion.
		return object.toJavaObject();
	}
}
