/*
 * Handle to a vertex by id that queries Db on every call; equality and hashing use only the id.
 */
package com.zalmefen.github.flip.graph;

import java.util.List;
import java.util.Map;

public class Vertex implements Properties {

	private final String id;
	private final Db db;

	public Vertex(final String id, final Db db) {
		this.id = id;
		this.db = db;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Vertex) {
			final Vertex v = (Vertex) obj;
			return id.equals(v.id);
		}
		return false;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns one Edge per distinct source joined to this vertex under the given label.
	 */
	public List<Edge> getInEdges(final String label) {
		return db.getInEdges(id, label);
	}

	public List<Edge> getOutEdges(final String label) {
		return db.getOutEdges(id, label);
	}

	@Override
	public Map<String, String> getProperties() {
		return db.getVertexProperties(id);
	}

	@Override
	public String getProperty(final String key) {
		return db.getVertexProperty(id, key);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public void setProperty(final String key, final Object value) {
		// The value is stored as its toString result, so getProperty returns a String and not the
		// original object.
		db.setVertexProperty(id, key, value.toString());
	}

	@Override
	public String toString() {
		// Triggers a property query each time it is called.
		return id + " " + getProperties();
	}

}
