package com.zalmefen.github.flip.graph;

import java.util.Map;

/**
 * Values are stored and returned as strings.
 */
public interface Properties {

	public abstract Map<String, String> getProperties();

	public abstract String getProperty(String key);

	public abstract void setProperty(String key, Object value);

}
