/*
 * Handle to an edge identified by source id, destination id and label; it holds no property values
 * and reads or writes them through Db on each call. Equality and hashing use only the three
 * identifying strings, so handles made separately for the same edge compare equal.
 */
package com.zalmefen.github.flip.graph;

import java.util.Map;

public class Edge implements Properties {

	private final String v1;
	private final String v2;
	private final String label;
	private final Db db;

	public Edge(final String v1, final String v2, final String label,
			final Db db) {
		this.v1 = v1;
		this.v2 = v2;
		this.label = label;
		this.db = db;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Edge) {
			final Edge e = (Edge) obj;
			if (v1.equals(e.v1) && v2.equals(e.v2) && label.equals(e.label)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds a new handle without checking that the vertex has rows in V.
	 */
	public Vertex getDestenationVertex() {
		return new Vertex(v2, db);
	}

	@Override
	public Map<String, String> getProperties() {
		return db.getEdgeProperties(v1, v2, label);
	}

	@Override
	public String getProperty(final String key) {
		return db.getEdgeProperty(v1, v2, label, key);
	}

	public Vertex getSourceVertex() {
		return new Vertex(v1, db);
	}

	@Override
	public int hashCode() {
		// Equal edges give equal concatenations, so this agrees with equals; different edges can
		// still collide, such as ("ab", "c") and ("a", "bc") with the same label.
		return (v1 + v2 + label).hashCode();
	}

	@Override
	public void setProperty(final String key, final Object value) {
		// Stores the value's toString result; a null value throws NullPointerException here.
		db.setEdgeProperty(v1, v2, label, key, value.toString());
	}

	@Override
	public String toString() {
		// Runs a database query each time it is called.
		return "(" + v1 + " " + v2 + ") " + getProperties();
	}

}
