/*
 * Property access shared by vertices and edges, mapping string keys to string values.
 */
package com.zalmefen.github.flip.graph;

import java.util.Map;

public interface Properties {

	Map<String, String> getProperties();

	String getProperty(String key);

	void setProperty(String key, Object value);

}
