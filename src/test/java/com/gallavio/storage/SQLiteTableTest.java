/*
 * Runs SQLiteTable on Robolectric's SQLite with a four-column schema: a long key, a name, a date
 * that the tests show to be unique, and a size. The helpers build rows by column index through
 * createNewRow and leave the key unset for insert to assign. Results are read through QueryResult
 * enumerations and closed by the helpers. open and close are reference-counted, so setUp opens
 * once and tearDown closes until the count reaches zero, whatever a test left open. Observers
 * registered on the table receive each insert, update, delete, bulk operation and reset. A second
 * table in its own database file can ATTACH the first to run one SQL join over both.
 */
package com.gallavio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.gallavio.client.controller.TableEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTableTest {

    /**
     * Indexes follow the column order given to TableSchema, which all field access goes through.
     */
    private static final int ID = 0, NAME = 1, ORDER_DATE = 2, SIZE = 3;

    private SQLiteTable table;

    private SQLiteTable newTable(String name) {
        // ID is passed as the key column's index, and the trailing array names order_date, the
        // column the violation tests find unique.
        TableSchema schema = new TableSchema(new String[] { "id", "name", "order_date", "size" },
                new int[] { TableSchema.TYPE_LONG, TableSchema.TYPE_STRING, TableSchema.TYPE_LONG,
                        TableSchema.TYPE_LONG }, ID, new String[] { "order_date" });
        return new SQLiteTable(RuntimeEnvironment.getApplication(), name, schema);
    }

    /**
     * The key is left unset, so insert assigns one and stores it on this tuple.
     */
    private Tuple row(String name, long orderDate, long size) {
        Tuple t = table.createNewRow();
        t.setField(NAME, name);
        t.setField(ORDER_DATE, orderDate);
        t.setField(SIZE, size);
        return t;
    }

    /**
     * Drains the result, checks that nextElement past the end returns null rather than throwing,
     * and closes it.
     */
    private Vector<String> names(QueryResult qr) {
        Vector<String> res = new Vector<String>();
        while (qr.hasMoreElements()) {
            res.add(qr.nextElement().getStringField(NAME));
        }
        assertNull(qr.nextElement());
        qr.close();
        return res;
    }

    /**
     * Reads the row count without iterating, then closes.
     */
    private int count(QueryResult qr) {
        int n = qr.getCount();
        qr.close();
        return n;
    }

    @Before
    public void setUp() throws IOException {
        table = newTable("metadata");
        table.open();
    }

    @After
    public void tearDown() {
        // Each open adds a reference, so tests that opened again still end fully closed.
        while (table.getReferencesCount() > 0) {
            table.close();
        }
    }

    @Test
    public void insertUpdateDeleteAndQuery() throws IOException {
        Tuple a = row("a.jpg", 100, 10);
        table.insert(a);
        table.insert(row("b.jpg", 200, 20));
        table.insert(row("c.png", 300, 30));
        // insert sets the generated key on the tuple, and the first row here gets 1.
        assertEquals(Long.valueOf(1), a.getKey());

        // A partial row updates only the fields set on it
        Tuple upd = table.createNewRow(a.getKey());
        upd.setField(NAME, "a2.jpg");
        table.update(upd);

        QueryFilter f = table.createQueryFilter();
        f.setValueFilter(NAME, true, 6, "%.jpg");
        f.setValueFilter(ORDER_DATE, true, 5, 200L);
        // false sorts by order_date descending, putting b.jpg (200) before a2.jpg (100), and -1
        // sets no limit.
        assertEquals("[b.jpg, a2.jpg]", names(table.query(f, ORDER_DATE, false, -1)).toString());
        // A null filter keeps all rows, and a limit of 1 with descending order returns only the
        // newest, c.png (300).
        assertEquals("[c.png]", names(table.query(null, ORDER_DATE, false, 1)).toString());

        f = table.createQueryFilter();
        f.setValueFilter(SIZE, true, 1, 20);
        f.setValueFilter(NAME, false, 0, "b.jpg");
        // Combined, these two filters still admit all three rows.
        assertEquals(3, count(table.query(f)));

        // A projection keeps the table's column indexes and the key
        f = table.createQueryFilter(a.getKey());
        f.setProjection(new String[] { "name" });
        QueryResult qr = table.query(f);
        Tuple read = qr.nextElement();
        qr.close();
        // The projected column keeps its table index, 1, which getColIndexOrThrow finds by name.
        // Columns not projected read as undefined.
        assertEquals("a2.jpg", read.getStringField(read.getColIndexOrThrow("name")));
        assertEquals(a.getKey(), read.getKey());
        assertTrue(read.isUndefined(SIZE));

        table.delete(a.getKey());
        // A filter from an empty key list matches no rows, not all of them.
        assertEquals(0, count(table.query(table.createQueryFilter(new Vector<Long>()))));
        assertEquals("[b.jpg, c.png]", names(table.query(null, ORDER_DATE, true, -1)).toString());
        try {
            // Deleting, or updating, a key that no longer exists throws IOException instead of
            // doing nothing.
            table.delete(a.getKey());
            fail("no row with that key");
        } catch (IOException expected) {
        }
        try {
            table.update(upd);
            fail("no row with that key");
        } catch (IOException expected) {
        }
    }

    @Test
    public void uniqueViolationNamesItsColumn() throws IOException {
        Tuple first = row("a", 100, 1);
        table.insert(first);
        Tuple dup = row("b", 100, 2);
        try {
            table.insert(dup);
            fail("order_date is unique");
        } catch (Table.ConstraintViolationException e) {
            // The exception carries the index of the column that clashed, here ORDER_DATE (2).
            assertEquals(ORDER_DATE, e.getFieldIdx());
        }
        // A failed insert leaves no key on the tuple, so the same tuple can be fixed and inserted
        // again.
        assertNull(dup.getKey());
        dup.setField(ORDER_DATE, 101L);
        table.insert(dup);
        Tuple upd = table.createNewRow(dup.getKey());
        upd.setField(ORDER_DATE, 100L);
        try {
            // An update that moves a row onto an existing order_date fails the same way.
            table.update(upd);
            fail("order_date is unique");
        } catch (Table.ConstraintViolationException e) {
            assertEquals(ORDER_DATE, e.getFieldIdx());
        }
    }

    @Test
    public void bulkOperationsReportHowManySucceeded() throws IOException {
        Tuple keep = row("keep", 50, 1);
        table.insert(keep);
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        ops.add(table.new BulkOperation(0, row("a", 100, 1)));
        ops.add(table.new BulkOperation(2, keep));
        ops.add(table.new BulkOperation(0, row("b", 100, 2)));
        ops.add(table.new BulkOperation(0, row("c", 300, 3)));
        try {
            // The operations run in order and stop at the first failure. Those already applied
            // stay, which leaves only a in the table.
            table.bulkOperations(ops);
            fail("the third operation violates order_date");
        } catch (Table.BulkOperationException e) {
            // getNumSuccess counts the operations applied before the failing one, and
            // getRootException is the underlying violation.
            assertEquals(2, e.getNumSuccess());
            assertEquals(ORDER_DATE, ((Table.ConstraintViolationException) e.getRootException()).getFieldIdx());
        }
        assertEquals("[a]", names(table.query()).toString());

        // b is given a free date (200), and only the last two operations are sent again, since the
        // first two were already applied.
        ops.get(2).getTuple().setField(ORDER_DATE, 200L);
        table.bulkOperations(new Vector<Table.BulkOperation>(ops.subList(2, 4)));
        assertEquals("[a, b, c]", names(table.query(null, ORDER_DATE, true, -1)).toString());
    }

    @Test
    public void observersHearEveryChange() throws IOException {
        final StringBuffer events = new StringBuffer();
        // Appends each event so the whole sequence can be compared as one string.
        table.registerObserver(new TableEventListener() {
            public void itemAdded(Tuple item) {
                events.append("added ").append(item.getKey()).append(';');
            }
            public void itemUpdated(Tuple item) {
                events.append("updated ").append(item.getStringField(NAME)).append(';');
            }
            public void itemRemoved(Long id) {
                events.append("removed ").append(id).append(';');
            }
            public void tableReset() {
                events.append("reset;");
            }
        });
        Tuple a = row("a", 1, 1);
        table.insert(a);
        Tuple upd = table.createNewRow(a.getKey());
        upd.setField(NAME, "a2");
        table.update(upd);
        table.delete(a.getKey());
        Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>();
        ops.add(table.new BulkOperation(0, row("b", 2, 1)));
        table.bulkOperations(ops);
        table.reset();
        // The bulk insert fires itemAdded like a plain insert. The key 2 after deleting 1 shows
        // keys are not reused, and reset empties the table.
        assertEquals("added 1;updated a2;removed 1;added 2;reset;", events.toString());
        assertEquals(0, count(table.query()));
    }

    @Test
    public void openIsCountedWritesPersistAndOtherTablesAttach() throws IOException {
        // A second open makes the count 2, so the close below leaves the table open.
        table.open();
        table.insert(row("a", 1, 1));
        table.close();
        assertEquals(1, table.getReferencesCount());
        // Both results are taken while the table is still open.
        QueryResult qr = table.query();
        Cursor rows = table.rawQuery(null, null, null, null, null, null, null, null, null, false);
        table.close();
        assertEquals(0, table.getReferencesCount());
        // Results stay readable once the table is closed
        assertEquals("[a]", names(qr).toString());
        assertTrue(rows.moveToFirst());
        rows.close();
        try {
            // Querying after the last close throws IOException.
            table.query();
            fail("the table is closed");
        } catch (IOException expected) {
        }

        SQLiteTable other = newTable("other");
        other.open();
        other.insert(row("x", 1, 1));
        // getDbPath gives the first table's database file, which ATTACH makes visible under the
        // alias for a join.
        other.execSQL("ATTACH \"" + table.getDbPath() + "\" AS attached_metadata;");
        Cursor c = other.rawQuery(new String[] { "other.name", "m.name" }, null, null, null,
                "other JOIN attached_metadata.metadata AS m ON other.order_date = m.order_date",
                null, null, null, null, true);
        assertTrue(c.moveToNext());
        assertEquals("x", c.getString(0));
        assertEquals("a", c.getString(1));
        assertFalse(c.moveToNext());
        c.close();
        // Detached before close, so the other table's connection no longer holds the first
        // database.
        other.execSQL("DETACH attached_metadata;");
        other.close();
    }
}
