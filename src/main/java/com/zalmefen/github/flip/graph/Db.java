/*
 * Stores a property graph in an H2 database as rows of two tables: V holds one row per vertex
 * property (ID, KEY, VAL), and E holds one row per edge property keyed by source, destination,
 * label and key. The constructor creates the tables and indexes if they are absent. Each operation
 * then borrows an instance of the matching Command subclass from the pool, runs it, and returns it
 * in a finally block. Each Command opens its own connection and prepares its statement once, so
 * pooled instances reuse both across calls. A vertex or edge exists only through its rows, which
 * is why addVertex and addEdge write a row with an empty key and value.
 */
package com.zalmefen.github.flip.graph;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.Driver;

class Db {

	/**
	 * Holds idle Command instances by class, so concurrent callers never share one prepared
	 * statement while it is in use.
	 */
	private final ObjectPool objectPool = new ObjectPool();
	private final String url;

	Db(final String path) {
		try {
			// Creating a Driver loads the H2 driver class, which registers it with DriverManager
			// so that jdbc:h2 URLs resolve here and in Command.
			new Driver();
			// The path is appended unchanged: "/tmp/g" gives "jdbc:h2:/tmp/g".
			this.url = "jdbc:h2:" + path;
			// This connection is used only to set up the schema and is closed afterwards; Commands
			// open their own.
			try (final Connection con = DriverManager.getConnection(url)) {
				// The primary key (ID, KEY) allows one value per key per vertex, and the MERGE in
				// SetVertexProperty depends on it to update rather than duplicate.
				con.createStatement()
						.execute(
								"CREATE TABLE IF NOT EXISTS V (ID VARCHAR, KEY VARCHAR, VAL VARCHAR, PRIMARY KEY (ID, KEY))");
				// The key includes LABEL, so the same two vertices can be joined by several edges
				// that differ in label, each with its own properties.
				con.createStatement()
						.execute(
								"CREATE TABLE IF NOT EXISTS E (V1 VARCHAR, V2 VARCHAR, LABEL VARCHAR, KEY VARCHAR, VAL VARCHAR, PRIMARY KEY (V1, V2, LABEL, KEY))");
				// These indexes serve lookups by vertex id, by source (out-edges) and by
				// destination (in-edges).
				con.createStatement()
						.execute("CREATE INDEX IF NOT EXISTS i1 ON V(ID)");
				con.createStatement()
						.execute("CREATE INDEX IF NOT EXISTS i2 ON E(V1)");
				con.createStatement()
						.execute("CREATE INDEX IF NOT EXISTS i3 ON E(V2)");
			}
		} catch (final SQLException e) {
			// Wrapped unchecked, so a bad path or schema failure surfaces as a RuntimeException
			// from the Graph constructor.
			throw new RuntimeException(e);
		}
	}

	// An edge exists as long as it has a row, so an empty property marks it
	void addEdge(final String v1, final String v2, final String label) {
		setEdgeProperty(v1, v2, label, "", "");
	}

	void addVertex(final String id) {
		// The marker row has key "" and value "", so it also shows up as an empty-key entry in
		// getVertexProperties.
		setVertexProperty(id, "", "");
	}

	void delEdge(final String v1, final String v2, final String label) {
		// The finally block returns the command even when execute throws, so the pool keeps it for
		// reuse.
		final DelEdge delEdge = objectPool.get(DelEdge.class);
		try {
			delEdge.execute(v1, v2, label);
		} finally {
			objectPool.put(delEdge);
		}
	}

	void delVertex(final String id) {
		final DelVertex delVertex = objectPool.get(DelVertex.class);
		try {
			// Deletes the vertex's property rows, then every edge row where the id is the source
			// or the destination.
			delVertex.execute(id);
		} finally {
			objectPool.put(delVertex);
		}
	}

	Map<String, String> getEdgeProperties(final String v1, final String v2,
			final String label) {
		final GetEdgeProperties getEdgeProperties = objectPool
				.get(GetEdgeProperties.class);
		try {
			return getEdgeProperties.execute(v1, v2, label);
		} finally {
			objectPool.put(getEdgeProperties);
		}
	}

	String getEdgeProperty(final String v1, final String v2,
			final String label, final String key) {
		final GetEdgeProperty getEdgeProperty = objectPool
				.get(GetEdgeProperty.class);
		try {
			return getEdgeProperty.execute(v1, v2, label, key);
		} finally {
			objectPool.put(getEdgeProperty);
		}
	}

	/**
	 * Edges come from E rows only; a source needs no V row to appear here.
	 */
	List<Edge> getInEdges(final String v, final String label) {
		final GetInEdges getInEdges = objectPool.get(GetInEdges.class);
		try {
			return getInEdges.execute(v, label);
		} finally {
			objectPool.put(getInEdges);
		}
	}

	List<Edge> getOutEdges(final String v, final String label) {
		final GetOutEdges getOutEdges = objectPool.get(GetOutEdges.class);
		try {
			return getOutEdges.execute(v, label);
		} finally {
			objectPool.put(getOutEdges);
		}
	}

	Map<String, String> getVertexProperties(final String id) {
		final GetVertexProperties getVertexProperties = objectPool
				.get(GetVertexProperties.class);
		try {
			return getVertexProperties.execute(id);
		} finally {
			objectPool.put(getVertexProperties);
		}
	}

	String getVertexProperty(final String id, final String key) {
		final GetVertexProperty getVertexProperty = objectPool
				.get(GetVertexProperty.class);
		try {
			return getVertexProperty.execute(id, key);
		} finally {
			objectPool.put(getVertexProperty);
		}
	}

	/**
	 * The vertices are read into a list once, so later additions or deletions are not reflected in
	 * the returned Iterable.
	 */
	Iterable<Vertex> getVertices() {
		final GetVertices getVertices = objectPool.get(GetVertices.class);
		try {
			return getVertices.execute(this);
		} finally {
			objectPool.put(getVertices);
		}
	}

	/**
	 * An empty key with an empty value is the marker that addEdge writes.
	 */
	void setEdgeProperty(final String v1, final String v2, final String label,
			final String key, final String val) {
		final SetEdgeProperty setEdgeProperty = objectPool
				.get(SetEdgeProperty.class);
		try {
			setEdgeProperty.execute(v1, v2, label, key, val);
		} finally {
			objectPool.put(setEdgeProperty);
		}
	}

	void setVertexProperty(final String id, final String key, final String val) {
		final SetVertexProperty setVertexProperty = objectPool
				.get(SetVertexProperty.class);
		try {
			setVertexProperty.execute(id, key, val);
		} finally {
			objectPool.put(setVertexProperty);
		}
	}

	/**
	 * Base for pooled commands: the connection is opened in this constructor, which runs before
	 * the subclass field initializers that call ps, so con is set when statements are prepared.
	 */
	private abstract class Command {
		private final Connection con;

		Command() {
			try {
				con = DriverManager.getConnection(url);
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Turns SQLException into RuntimeException so that subclass field initializers can call
		 * it.
		 */
		PreparedStatement ps(final String sql) {
			try {
				return con.prepareStatement(sql);
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private class DelEdge extends Command {

		/**
		 * Parameters are set afresh on each execute call, so values from earlier calls never leak
		 * through.
		 */
		private final PreparedStatement ps = ps(
				"DELETE FROM E WHERE V1 = ? AND V2 = ? AND LABEL = ?");

		void execute(final String v1, final String v2, final String label) {
			try {
				ps.setString(1, v1);
				ps.setString(2, v2);
				ps.setString(3, label);
				ps.executeUpdate();
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private class DelVertex extends Command {
		private final PreparedStatement delV = ps(
				"DELETE FROM V WHERE ID = ?");
		private final PreparedStatement delE = ps(
				"DELETE FROM E WHERE V1 = ? OR V2 = ?");

		void execute(final String id) {
			try {
				delV.setString(1, id);
				delV.executeUpdate();
				delE.setString(1, id);
				delE.setString(2, id);
				delE.executeUpdate();
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetEdgeProperties extends Command {

		private final PreparedStatement ps = ps(
				"SELECT KEY, VAL FROM E WHERE V1 = ? AND V2 = ? AND LABEL = ?");

		Map<String, String> execute(final String v1, final String v2,
				final String label) {
			try {
				ps.setString(1, v1);
				ps.setString(2, v2);
				ps.setString(3, label);
				// Returns one entry per row, including the "" key from the addEdge marker; an
				// unknown edge gives an empty map.
				final ResultSet rs = ps.executeQuery();
				final Map<String, String> properties = new HashMap<>();
				while (rs.next()) {
					properties.put(rs.getString(1), rs.getString(2));
				}
				return properties;
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetEdgeProperty extends Command {

		private final PreparedStatement ps = ps(
				"SELECT VAL FROM E WHERE V1 = ? AND V2 = ? AND LABEL = ? AND KEY = ?");

		String execute(final String v1, final String v2, final String label,
				final String key) {
			try {
				ps.setString(1, v1);
				ps.setString(2, v2);
				ps.setString(3, label);
				ps.setString(4, key);
				final ResultSet rs = ps.executeQuery();
				// Null covers both a missing edge and a missing key on an existing edge.
				if (!rs.next()) { return null; }
				return rs.getString(1);
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetInEdges extends Command {

		/**
		 * DISTINCT is needed because an edge has one row per property: an edge with the marker
		 * plus two properties would otherwise be returned three times.
		 */
		private final PreparedStatement ps = ps(
				"SELECT DISTINCT V1 FROM E WHERE V2 = ? AND LABEL = ?");

		List<Edge> execute(final String v, final String label) {
			try {
				ps.setString(1, v);
				ps.setString(2, label);
				final ResultSet rs = ps.executeQuery();
				final List<Edge> edges = new ArrayList<>();
				while (rs.next()) {
					// The source comes from the row, while the destination and label are the query
					// arguments.
					edges.add(new Edge(rs.getString(1), v, label, Db.this));
				}
				return edges;
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetOutEdges extends Command {

		/**
		 * DISTINCT for the same reason as in GetInEdges: one result per destination, however many
		 * property rows the edge has.
		 */
		private final PreparedStatement ps = ps(
				"SELECT DISTINCT V2 FROM E WHERE V1 = ? AND LABEL = ?");

		List<Edge> execute(final String v, final String label) {
			try {
				ps.setString(1, v);
				ps.setString(2, label);
				final ResultSet rs = ps.executeQuery();
				final List<Edge> edges = new ArrayList<>();
				while (rs.next()) {
					edges.add(new Edge(v, rs.getString(1), label, Db.this));
				}
				return edges;
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetVertexProperties extends Command {

		private final PreparedStatement ps = ps(
				"SELECT KEY, VAL FROM V WHERE ID = ?");

		Map<String, String> execute(final String id) {
			try {
				ps.setString(1, id);
				final ResultSet rs = ps.executeQuery();
				final Map<String, String> properties = new HashMap<>();
				while (rs.next()) {
					properties.put(rs.getString(1), rs.getString(2));
				}
				return properties;
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetVertexProperty extends Command {

		private final PreparedStatement ps = ps(
				"SELECT VAL FROM V WHERE ID = ? AND KEY = ?");

		String execute(final String id, final String key) {
			try {
				ps.setString(1, id);
				ps.setString(2, key);
				final ResultSet rs = ps.executeQuery();
				// Null when the vertex has no row for that key, including when the vertex does not
				// exist.
				if (!rs.next()) { return null; }
				return rs.getString(1);
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class GetVertices extends Command {

		/**
		 * DISTINCT collapses a vertex's property rows into a single id.
		 */
		private final PreparedStatement ps = ps("SELECT DISTINCT ID FROM V");

		Iterable<Vertex> execute(final Db db) {
			try {
				final ResultSet rs = ps.executeQuery();
				final List<Vertex> vertices = new ArrayList<>();
				while (rs.next()) {
					vertices.add(new Vertex(rs.getString(1), db));
				}
				return vertices;
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Instances are created on demand and, once returned, are kept idle until reused; both methods
	 * are synchronized, so threads can borrow and return concurrently.
	 */
	private class ObjectPool {
		private final ListMultimap<Class<?>, Object> objects = ArrayListMultimap
				.create();

		/**
		 * Reflection takes the first declared constructor, which for these inner classes is the
		 * implicit one taking the enclosing Db.
		 */
		synchronized <T> T get(final Class<T> c) {
			try {
				final List<Object> list = objects.get(c);
				// Commands are inner classes, so their constructor takes the enclosing Db
				if (list.isEmpty()) { return (T) c
						.getDeclaredConstructors()[0]
								.newInstance(Db.this); }
				// Takes the most recently returned instance; removing the last element of the list
				// avoids shifting the rest.
				return (T) list.remove(list.size() - 1);
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}

		synchronized void put(final Object o) {
			// Keyed by runtime class, which matches the Class that get receives because callers
			// pass each command's exact class.
			objects.put(o.getClass(), o);
		}
	}

	private class SetEdgeProperty extends Command {

		/**
		 * MERGE without a KEY clause matches on the primary key (V1, V2, LABEL, KEY): setting
		 * weight to "1" and then "2" on the same edge leaves one row whose VAL is "2".
		 */
		private final PreparedStatement ps = ps(
				"MERGE INTO E VALUES(?,?,?,?,?)");

		void execute(final String v1, final String v2, final String label,
				final String key, final String val) {
			try {
				ps.setString(1, v1);
				ps.setString(2, v2);
				ps.setString(3, label);
				ps.setString(4, key);
				ps.setString(5, val);
				ps.executeUpdate();
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private class SetVertexProperty extends Command {

		/**
		 * Same upsert on (ID, KEY); values follow the column order ID, KEY, VAL.
		 */
		private final PreparedStatement ps = ps("MERGE INTO V VALUES(?,?,?)");

		void execute(final String id, final String key, final String val) {
			try {
				ps.setString(1, id);
				ps.setString(2, key);
				ps.setString(3, val);
				ps.executeUpdate();
			} catch (final SQLException e) {
				throw new RuntimeException(e);
			}
		}

	}

}
