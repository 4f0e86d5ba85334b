/*
 * Holds the SQL text and a 1-based table of argument types and values for one statement, and lends
 * instances out of a shared pool keyed by capacity. A caller obtains a statement sized for its
 * argument count and records each argument with the bind methods. bindTo then replays the recorded
 * types and values, in index order, onto the delegate of a SQLite binder. recycle puts the
 * statement back into the pool, and all pool access is synchronized on the pool map.
 */
package app.db;

import app.db3.SqliteBinder;
import app.sql.SqlBinder;
import app.sql.SqlSource;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SqlStatement implements SqlSource, SqlBinder{
	// Recycled statements, keyed by their capacity
	public static final TreeMap<Integer, SqlStatement> pool = new TreeMap<>();
	public final int capacity;

	public SqlStatement(int capacity) {
		this.capacity = capacity;
		// Each array has capacity + 1 slots because indexes are 1-based, with bindTo walking from
		// 1 to paramCount, so slot 0 is never read.
		types = new int[capacity + 1];
		longs = new long[capacity + 1];
		doubles = new double[capacity + 1];
		strings = new String[capacity + 1];
		blobs = new byte[capacity + 1][];
	}

	public static SqlStatement obtain(String sql, int count) {
		synchronized (pool) {
			// Reuse the smallest pooled statement that can hold the arguments
			Map.Entry<Integer, SqlStatement> e = pool.ceilingEntry(count);
			if (e != null) {
				pool.remove(e.getKey());
				SqlStatement stmt = e.getValue();
				// With pooled capacities 4 and 8 and a count of 5, the statement with capacity 8
				// is reused. paramCount becomes 5, so bindTo stops at index 5. Types left from an
				// earlier use are not cleared, so every index up to count must be bound again.
				stmt.sql = sql;
				stmt.paramCount = count;
				return stmt;
			}
		}
		SqlStatement stmt = new SqlStatement(count);
		stmt.sql = sql;
		stmt.paramCount = count;
		return stmt;
	}

	@Override
	public void bindTo(SqlBinder binder) {
		// The binder is cast to SqliteBinder, so any other SqlBinder implementation throws
		// ClassCastException here.
		for (int i = 1; i <= paramCount; i++) {
			// A slot that was never bound still holds type 0 in a fresh statement, matches no
			// case, and is skipped.
			switch (types[i]) {
			case TYPE_NULL:
				((SqliteBinder) binder).delegate.bindNull(i);
				break;
			case TYPE_LONG:
				((SqliteBinder) binder).delegate.bindLong(i, longs[i]);
				break;
			case TYPE_DOUBLE:
				((SqliteBinder) binder).delegate.bindDouble(i, doubles[i]);
				break;
			case TYPE_STRING:
				((SqliteBinder) binder).delegate.bindString(i, strings[i]);
				break;
			case TYPE_BLOB:
				((SqliteBinder) binder).delegate.bindBlob(i, blobs[i]);
				break;
			}
		}
	}

	public void recycle() {
		synchronized (pool) {
			// A put with a capacity already in the pool replaces that entry, so the pool keeps at
			// most one statement per capacity.
			pool.put(capacity, this);
			// Trim the pool down to 10 entries, dropping the largest ones
			if (pool.size() > 15) {
				int remove = pool.size() - 10;
				for (Iterator<Integer> it = pool.descendingKeySet().iterator(); remove-- > 0;) {
					it.next();
					it.remove();
				}
			}
		}
	}

	public int paramCount;
	public volatile String sql;
	public final int[] types;
	public final long[] longs;
	public final double[] doubles;
	public final String[] strings;
	public final byte[][] blobs;

	static final int TYPE_LONG = 2;
	static final int TYPE_NULL = 1;
	static final int TYPE_DOUBLE = 3;
	static final int TYPE_STRING = 4;
	static final int TYPE_BLOB = 5;

	@Override
	public void close() {
	}

	public void bindLong(int index, long value) {
		types[index] = TYPE_LONG;
		longs[index] = value;
	}

	public void bindNull(int index) {
		types[index] = TYPE_NULL;
	}

	@Override
	public String getSql() {
		return sql;
	}

	public void bindString(int index, String value) {
		types[index] = TYPE_STRING;
		strings[index] = value;
	}

}
