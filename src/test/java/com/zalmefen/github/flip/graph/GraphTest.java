/*
 * Checks that adding and then deleting one labelled edge updates the in- and out-edge counts of
 * both vertices, as seen through the returned vertex objects and through fresh lookups by id.
 */
package com.zalmefen.github.flip.graph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphTest {
	@Test
	public void test(){
		Graph g = new Graph("db/graph");
		Vertex v1 = g.addVertex("1");
		Vertex v2 = g.addVertex("2");
		// The edge runs from "1" to "2", so only v1 gains an out-edge and only v2 an in-edge.
		g.addEdge("1", "2", "test");
		
		assertEquals(1, v1.getOutEdges("test").size());
		assertEquals(0, v1.getInEdges("test").size());
		// A fresh lookup by id must match the earlier returned object.
		assertEquals(1, g.getVertex("1").getOutEdges("test").size());
		assertEquals(0, g.getVertex("1").getInEdges("test").size());
		
		assertEquals(0, v2.getOutEdges("test").size());
		assertEquals(1, v2.getInEdges("test").size());
		assertEquals(0, g.getVertex("2").getOutEdges("test").size());
		assertEquals(1, g.getVertex("2").getInEdges("test").size());
		
		// After deletion, every count for "test" is zero on both vertices.
		g.delEdge("1", "2", "test");
		assertEquals(0, v1.getOutEdges("test").size());
		assertEquals(0, v1.getInEdges("test").size());
		assertEquals(0, g.getVertex("1").getOutEdges("test").size());
		assertEquals(0, g.getVertex("1").getInEdges("test").size());
		
		
		assertEquals(0, v2.getOutEdges("test").size());
		assertEquals(0, v2.getInEdges("test").size());
		assertEquals(0, g.getVertex("2").getOutEdges("test").size());
		assertEquals(0, g.getVertex("2").getInEdges("test").size());
	}
}
