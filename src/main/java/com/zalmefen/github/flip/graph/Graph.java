/*
 * Opens a graph at a database path and hands out Vertex and Edge handles bound to its Db. Adding
 * writes marker rows and returns a handle, while getVertex only builds a handle without reading
 * the database.
 */
package com.zalmefen.github.flip.graph;

import java.util.UUID;

public class Graph {

	private final Db db;

	public Graph(final String path) {
		db = new Db(path);
	}

	public Edge addEdge(final String v1, final String v2, final String label) {
		db.addEdge(v1, v2, label);
		return new Edge(v1, v2, label, db);
	}

	public Edge addEdge(final Vertex v1, final Vertex v2, final String label) {
		return addEdge(v1.getId(), v2.getId(), label);
	}

	public Vertex addVertex() {
		// Uses a random UUID string as the id.
		return addVertex(UUID.randomUUID().toString());
	}

	public Vertex addVertex(final String id) {
		db.addVertex(id);
		return new Vertex(id, db);
	}

	public void delEdge(final String v1, final String v2, final String label) {
		db.delEdge(v1, v2, label);
	}

	public void delVertex(final String id) {
		db.delVertex(id);
	}

	public Vertex getVertex(final String id) {
		// A handle for an unknown id reads back an empty property map and no edges.
		return new Vertex(id, db);
	}

	public Iterable<Vertex> getVertices() {
		return db.getVertices();
	}

}
