/*
 * These tests drive Graph, Vertex and Edge the way a caller would, building a fresh Graph under a
 * temporary folder in every test. They cover reopening a stored graph, listing vertices, directed
 * labelled edges, deleting vertices and edges, and reading and overwriting properties.
 */
package com.zalmefen.github.flip.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the library, through Graph as a caller uses it, each on its own database.
 */
public class GraphJobsTest {

	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so path() never sees
	 * data from another test.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies the iterable in its own order, so results can be counted and compared with List.of.
	 */
	private static List<Vertex> list(final Iterable<Vertex> vertices) {
		final List<Vertex> list = new ArrayList<>();
		vertices.forEach(list::add);
		return list;
	}

	/**
	 * Base name without an extension; the first test checks that the store then exists as this
	 * name plus ".h2.db".
	 */
	private String path() {
		return new File(tmp.getRoot(), "g").getPath();
	}

	@Test
	public void openAgainKeepsVerticesEdgesAndProperties() {
		final Graph g = new Graph(path());
		g.addVertex("a").setProperty("k", "v");
		g.addEdge("a", "b", "l").setProperty("w", 1);
		assertTrue(new File(path() + ".h2.db").isFile());

		// A second Graph on the same path, with the first never closed, must read what the first
		// wrote.
		final Graph again = new Graph(path());
		assertEquals(List.of(again.getVertex("a")), list(again.getVertices()));
		assertEquals("v", again.getVertex("a").getProperty("k"));
		// Edge text is "(source destination)" followed by its property map, which also holds an
		// empty key with an empty value.
		assertEquals("[(a b) {=, w=1}]",
				again.getVertex("a").getOutEdges("l").toString());
	}

	@Test
	public void verticesAreListedOnceEach() {
		final Graph g = new Graph(path());
		final Vertex a = g.addVertex("a");
		a.setProperty("k", "v");
		final Vertex random = g.addVertex();
		// Round-tripping through UUID checks that a vertex added without an id gets a canonical
		// UUID string.
		assertEquals(random.getId(), UUID.fromString(random.getId()).toString());
		final List<Vertex> vertices = list(g.getVertices());
		assertEquals(2, vertices.size());
		assertTrue(vertices.contains(a) && vertices.contains(random));
		assertEquals(a, g.getVertex("a"));
	}

	@Test
	public void edgesAreDirectedLabelledAndOnePerOtherEnd() {
		final Graph g = new Graph(path());
		final Vertex a = g.addVertex("a");
		final Vertex b = g.addVertex("b");
		final Edge e = g.addEdge(a, b, "l");
		e.setProperty("w", 1);
		// An edge with another label must not show up in getOutEdges("l").
		g.addEdge("a", "c", "other");
		assertEquals(List.of(e), a.getOutEdges("l"));
		assertEquals(List.of(e), b.getInEdges("l"));
		assertEquals(a, e.getSourceVertex());
		assertEquals(b, e.getDestenationVertex());

		// A handle handed out earlier reads what is changed through another one.
		g.getVertex("a").setProperty("k", "v");
		assertEquals("v", a.getProperty("k"));
		g.addEdge("a", "c", "l");
		assertEquals(2, a.getOutEdges("l").size());
	}

	@Test
	public void delVertexRemovesItsPropertiesAndEveryEdgeAtIt() {
		final Graph g = new Graph(path());
		final Vertex a = g.addVertex("a");
		a.setProperty("k", "v");
		final Vertex b = g.addVertex("b");
		g.addEdge("a", "b", "l");
		g.addEdge("b", "a", "l");
		// A self-loop, so deletion has to handle an edge that has "a" at both ends.
		g.addEdge("a", "a", "l");
		// Does not touch "a", so it must survive the delete.
		final Edge kept = g.addEdge("b", "c", "l");
		g.delVertex("a");
		assertEquals(Map.of(), a.getProperties());
		assertEquals(List.of(b), list(g.getVertices()));
		assertEquals(List.of(), a.getOutEdges("l"));
		assertEquals(List.of(), a.getInEdges("l"));
		assertEquals(List.of(kept), b.getOutEdges("l"));
		assertEquals(List.of(), b.getInEdges("l"));
	}

	@Test
	public void vertexPropertiesOverwriteAndStoreToString() {
		final Graph g = new Graph(path());
		final Vertex a = g.addVertex("a");
		a.setProperty("n", 1);
		// The integer 1 reads back as the string "1", so values are stored as their text.
		assertEquals("1", a.getProperty("n"));
		a.setProperty("n", "two");
		assertEquals("two", a.getProperty("n"));
		assertNull(a.getProperty("missing"));
		assertEquals(Map.of("", "", "n", "two"), a.getProperties());
		assertEquals("a {=, n=two}", a.toString());
	}

	@Test
	public void edgePropertiesOverwriteAndGoWithTheEdge() {
		final Graph g = new Graph(path());
		final Edge e = g.addEdge("a", "b", "l");
		e.setProperty("w", 1);
		e.setProperty("w", 2.5);
		assertEquals("2.5", e.getProperty("w"));
		assertNull(e.getProperty("missing"));
		assertEquals("(a b) {=, w=2.5}", e.toString());
		// Deleting by source, destination and label also empties the properties read through the
		// earlier handle e.
		g.delEdge("a", "b", "l");
		assertEquals(Map.of(), e.getProperties());
	}

}
