/*
 * Wraps a cached result set so that rows can be changed, inserted and deleted through the JDBC
 * update methods. Each update call checks the column and stores a pending value in a map keyed by
 * column name. The getters return a pending value before falling back to the cached row. insertRow
 * and updateRow turn the map into a prepared INSERT or UPDATE on the table that init found, and
 * deleteRow issues a DELETE. The first result column is kept apart as columns[0] and names the row
 * identifier used in their WHERE clauses. next and the scrolling methods clear the pending map,
 * and moveToInsertRow saves the row number that moveToCurrentRow restores.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The first result column is not one of the visible columns. check(int) accepts 1 to
 * columns.length - 1, and columns[0] is used only to name the identifier column in WHERE clauses.
 */
public final class CacheUpdatableResultSet extends CacheStaticResultSet
{
    /**
     * Pairs a pending value with the extra int its setter needs: a length for the three stream
     * tags, or a scale for OBJECT_WITH_SCALE. setObjectWrapper reads the tag back when binding.
     */
    private static class ObjectWrapper
    {
        final static int ASCII_STREAM       = 0;
        final static int BINARY_STREAM      = 1;
        final static int CHARACTER_STREAM   = 2;
        final static int OBJECT_WITH_SCALE  = 3;

        Object obj;
        int type;
        /**
         * Holds the stream length for stream tags and the scale for OBJECT_WITH_SCALE. It is -1
         * when the caller used an overload without a length.
         */
        int lengthOrScale;

        ObjectWrapper(int type, Object obj, int lengthOrScale) {
            this.obj = obj;
            this.type = type;
            this.lengthOrScale = lengthOrScale;
        }
    }

    /**
     * Created by the first deleteRow and reused by later ones.
     */
    private Statement delete = null;

    /**
     * Holds the SQL text last built by insertRow or updateRow.
     */
    private String statementText;
    /**
     * Holds the prepared statement for the last insert or update. Each new one closes the previous
     * one first, so a replaced statement is not left open.
     */
    private PreparedStatement update;
    /**
     * This is the same array as the statement's updatableRSColumnNames. Index 0 is the
     * row-identifier column, and indexes 1 and above are the updatable columns in result order.
     */
    private String[] columns;
    /**
     * Holds pending values for the current row or the insert row, keyed by column name. A key
     * mapped to null records updateNull; containsKey tells that apart from a column with no entry.
     */
    private HashMap values;
    /**
     * Set by moveToInsertRow and cleared by insertRow or moveToCurrentRow. While it is set,
     * getters throw for columns with no pending value, and the cursor methods refuse to run.
     */
    private boolean onInsertRow = false;
    /**
     * Row number saved by moveToInsertRow. It is 0 when the cursor was after the last row.
     */
    private int moveToCurrentRow;

    CacheUpdatableResultSet(CacheStatement statement) throws SQLException
    {
        super(statement);
        // init creates values and columns, which every getter and update method dereferences. It
        // must run before any of them.
        this.init();
    }

    public synchronized String getString(int column) throws SQLException {
        // check rejects a closed set or an index outside 1 to columns.length - 1. The lookup then
        // uses the exact name in columns[column]; for example, after updateString(2, "x"),
        // getString(2) returns "x" without reading the cached row.
        check(column);
        if (values.containsKey(columns[column]))
            return (String)values.get(columns[column]);
        else
        {
            // On the insert row there is no cached row to fall back on, so reading a column that
            // was not yet updated is an error.
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getString(column);
        }
    }

    public synchronized boolean getBoolean(int column) throws SQLException {
        check(column);
        // The pending value is cast to the wrapper type its update method stored. For example,
        // updateInt followed by getBoolean on the same column raises ClassCastException.
        if (values.containsKey(columns[column]))
            return ((Boolean)values.get(columns[column])).booleanValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getBoolean(column);
        }
    }

    public synchronized byte getByte(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return ((Byte)values.get(columns[column])).byteValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getByte(column);
        }
    }

    public synchronized short getShort(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return ((Short)values.get(columns[column])).shortValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getShort(column);
        }
    }

    public synchronized int getInt(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return ((Integer)values.get(columns[column])).intValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getInt(column);
        }
    }

    public synchronized long getLong(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return ((Long)values.get(columns[column])).longValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getLong(column);
        }
    }

    public synchronized float getFloat(int column) throws SQLException {
        // Reads through getDouble and narrows the result, so the pending value is read as a
        // Number.
        return (float)getDouble(column);
    }

    public synchronized double getDouble(int column) throws SQLException {
        check(column);
        // Casting to Number lets any boxed numeric value or BigDecimal be read. For example,
        // updateInt(3, 7) then getDouble(3) gives 7.0, and getFloat(3) gives 7.0f.
        if (values.containsKey(columns[column]))
            return ((Number)values.get(columns[column])).doubleValue();
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getDouble(column);
        }
    }

    public synchronized java.math.BigDecimal getBigDecimal(
            int column, int scale) throws SQLException {
        check(column);
        // A pending value is returned as stored, cast to BigDecimal.
        if (values.containsKey(columns[column]))
            return (BigDecimal)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getBigDecimal(column);
        }
    }

    public synchronized byte[] getBytes(int column) throws SQLException {
        check(column);
        // The map holds the array passed to updateBytes, so the caller gets that same array back.
        if (values.containsKey(columns[column]))
            return (byte[])values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getBytes(column);
        }
    }

    public synchronized java.sql.Date getDate(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return (Date)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getDate(column);
        }
    }

    public synchronized java.sql.Time getTime(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return (Time)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getTime(column);
        }
    }

    public synchronized java.sql.Timestamp getTimestamp(int column) throws SQLException {
        check(column);
        if (values.containsKey(columns[column]))
            return (Timestamp)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getTimestamp(column);
        }
    }

    public synchronized InputStream getAsciiStream(int column) throws SQLException {
        check(column);
        // unwrapStream removes the ObjectWrapper stored by updateAsciiStream and returns the
        // caller's stream object. A value stored unwrapped, for example by updateObject, is
        // returned as is and then cast.
        if (values.containsKey(columns[column]))
            return (InputStream)unwrapStream(values.get(columns[column]));
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getAsciiStream(column);
        }
    }

    public synchronized java.io.InputStream getBinaryStream(
            int column) throws SQLException {
        check(column);
        // This also serves values from the updateBlob stream overloads, which route through
        // updateBinaryStream and are stored wrapped.
        if (values.containsKey(columns[column]))
            return (InputStream)unwrapStream(values.get(columns[column]));
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getBinaryStream(column);
        }
    }

    public synchronized java.sql.Date getDate(int column, Calendar cal) throws SQLException {
        check(column);
        // The Calendar is used only when reading from the cached row. A pending Date is returned
        // unchanged.
        if (values.containsKey(columns[column]))
            return (Date)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getDate(column, cal);
        }
    }

    public synchronized java.sql.Time getTime(int column, Calendar cal) throws SQLException {
        check(column);
        // As with getDate, the Calendar applies only to the fallback read.
        if (values.containsKey(columns[column]))
            return (Time)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getTime(column, cal);
        }
    }

    public synchronized java.sql.Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        check(column);
        // A pending Timestamp is returned unchanged; the Calendar reaches only the superclass
        // read.
        if (values.containsKey(columns[column]))
            return (Timestamp)values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getTimestamp(column, cal);
        }
    }

    public synchronized java.sql.Blob getBlob(int column) throws SQLException {
        check(column);
        // updateBlob with a Blob argument stores it directly, so the same object comes back here.
        if (this.values.containsKey(columns[column]))
            return (Blob)values.get(columns[column]);
        else {
            if (this.onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getBlob(column);
        }
    }

    public synchronized java.sql.Clob getClob(int column) throws SQLException {
        check(column);
        if (this.values.containsKey(columns[column]))
            return (Clob)values.get(columns[column]);
        else {
            if (this.onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getClob(column);
        }
    }

    public synchronized Object getObject(int column) throws SQLException {
        check(column);
        // The map entry is returned without conversion.
        if (values.containsKey(columns[column]))
            return values.get(columns[column]);
        else
        {
            if (onInsertRow)
                throw new SQLException("Undefined: on insert row but updateXXX was not yet called");
            else
                return super.getObject(column);
        }
    }

    public void updateNull(int column) throws SQLException {
        check(column);
        // Delegating with columns[column] stores the key in the exact spelling the getters look
        // up. A String call may use a different case.
        updateNull(columns[column]);
    }

    public void updateBoolean(
            int column, boolean _boolean) throws SQLException {
        check(column);
        updateBoolean(columns[column], _boolean);
    }

    public void updateByte(int column, byte _byte) throws SQLException {
        check(column);
        updateByte(columns[column], _byte);
    }

    public void updateShort(int column, short _short) throws SQLException {
        check(column);
        updateShort(columns[column], _short);
    }

    public void updateInt(int column, int _int) throws SQLException {
        check(column);
        updateInt(columns[column], _int);
    }

    public void updateLong(int column, long _long) throws SQLException {
        check(column);
        updateLong(columns[column], _long);
    }

    public void updateFloat(int column, float _float) throws SQLException {
        check(column);
        updateFloat(columns[column], _float);
    }

    public void updateDouble(int column, double _double) throws SQLException {
        check(column);
        updateDouble(columns[column], _double);
    }

    public void updateBigDecimal(int column,  java.math.BigDecimal bigDecimal) throws SQLException {
        check(column);
        updateBigDecimal(columns[column], bigDecimal);
    }

    public void updateString(int column, String string) throws SQLException {
        check(column);
        updateString(columns[column], string);
    }

    public void updateBytes(int column, byte[] bytes) throws SQLException {
        check(column);
        updateBytes(columns[column], bytes);
    }

    public void updateDate(int column, java.sql.Date date) throws SQLException {
        check(column);
        updateDate(columns[column], date);
    }

    public void updateTime(int column, java.sql.Time time) throws SQLException {
        check(column);
        updateTime(columns[column], time);
    }

    public void updateTimestamp(int column, java.sql.Timestamp timestamp) throws SQLException {
        check(column);
        updateTimestamp(columns[column], timestamp);
    }

    public void updateAsciiStream(int column, java.io.InputStream asciiStream, int len) throws SQLException {
        check(column);
        updateAsciiStream(columns[column], asciiStream, len);
    }

    public void updateBinaryStream(
            int column, java.io.InputStream binaryStream, int len) throws SQLException {
        check(column);
        updateBinaryStream(columns[column], binaryStream, len);
    }

    public void updateCharacterStream(
            int column,
            java.io.Reader reader,
            int len) throws SQLException {
        check(column);
        updateCharacterStream(columns[column], reader, len);
    }

    public void updateObject(int column,
                             Object object,
                             int scale) throws SQLException
    {
        check(column);
        updateObject(columns[column], object, scale);
    }

    public void updateObject(int column, Object object) throws SQLException {
        check(column);
        updateObject(columns[column], object);
    }

    public void updateNull(String column) throws SQLException {
        check(column);
        // Storing null makes containsKey true. getString and getObject then return null, and
        // insertRow and updateRow bind it through setObject with a null value.
        values.put(column, null);
    }

    public void updateBoolean(String column, boolean _boolean) throws SQLException {
        check(column);
        // Boolean constants are stored so that getBoolean can cast and unbox them.
        values.put(column, _boolean ? Boolean.TRUE : Boolean.FALSE);
    }

    public void updateByte(String column, byte _byte) throws SQLException {
        check(column);
        // Boxing lets getByte unbox the value and lets getDouble read it as a Number.
        values.put(column, new Byte(_byte));
    }

    public void updateShort(String column, short _short) throws SQLException {
        check(column);
        values.put(column, new Short(_short));
    }

    public void updateInt(String column, int _int) throws SQLException {
        check(column);
        values.put(column, new Integer(_int));
    }

    public void updateLong(String column, long _long) throws SQLException {
        check(column);
        values.put(column, new Long(_long));
    }

    public void updateFloat(String column, float _float) throws SQLException {
        check(column);
        // A Float is stored. getFloat reads it through getDouble's Number cast, so no
        // Float-specific getter path is needed.
        values.put(column, new Float(_float));
    }

    public void updateDouble(String column, double _double) throws SQLException {
        check(column);
        values.put(column, new Double(_double));
    }

    public void updateBigDecimal(String column,  java.math.BigDecimal bigDecimal) throws SQLException {
        check(column);
        values.put(column, bigDecimal);
    }

    public void updateString(String column, String string) throws SQLException {
        check(column);
        // The key keeps the caller's spelling after the case-insensitive check. updateRow writes
        // that spelling into its SET clause.
        values.put(column, string);
    }

    public void updateBytes(String column, byte[] bytes) throws SQLException {
        check(column);
        values.put(column, bytes);
    }

    public void updateDate(String column, java.sql.Date date) throws SQLException {
        check(column);
        values.put(column, date);
    }

    public void updateTime(String column, java.sql.Time time) throws SQLException {
        check(column);
        values.put(column, time);
    }

    public void updateTimestamp(String column, java.sql.Timestamp timestamp) throws SQLException {
        check(column);
        values.put(column, timestamp);
    }

    public void updateAsciiStream(String column, java.io.InputStream asciiStream, int len) throws SQLException {
        check(column);
        // Wrapped so that insertRow and updateRow can call setAsciiStream with the length. Because
        // the map holds the wrapper, not the stream, getAsciiStream unwraps it to return this stream.
        values.put(column, new ObjectWrapper(ObjectWrapper.ASCII_STREAM, asciiStream, len));
    }

    public void updateBinaryStream(
            String column, java.io.InputStream binaryStream, int len) throws SQLException {
        check(column);
        // Same wrapping as the ASCII case but with the BINARY_STREAM tag, so setBinaryStream
        // receives the length.
        values.put(column, new ObjectWrapper(ObjectWrapper.BINARY_STREAM, binaryStream, len));
    }

    public void updateCharacterStream(
            String column, java.io.Reader reader, int len) throws SQLException {
        check(column);
        // The Reader is stored with its length and is later bound through setCharacterStream.
        values.put(column, new ObjectWrapper(ObjectWrapper.CHARACTER_STREAM, reader, len));
    }

    public void updateObject(String column, Object object, int scale) throws SQLException
    {
        check(column);
        // The scale stays with the object. setObjectWrapper applies it only when the target column
        // type is DECIMAL or NUMERIC.
        values.put(column, new ObjectWrapper(ObjectWrapper.OBJECT_WITH_SCALE, object, scale));
    }

    public void updateObject(String column, Object object) throws SQLException
    {
        check(column);
        // Stored unwrapped and later bound with plain setObject.
        values.put(column, object);
    }

    public void updateBlob(int i, java.sql.Blob blob) throws SQLException
    {
        check(i);
        updateBlob(columns[i], blob);
    }

    public void updateBlob(String column, java.sql.Blob blob) throws SQLException
    {
        check(column);
        // The Blob is stored as is and bound by setObject in insertRow or updateRow.
        values.put(column, blob);
    }

    public void updateClob(int i, java.sql.Clob clob) throws SQLException
    {
        check(i);
        updateClob(columns[i], clob);
    }

    public void updateClob(String column, java.sql.Clob clob) throws SQLException
    {
        check(column);
        values.put(column, clob);
    }

    public synchronized void insertRow() throws SQLException {
        // insertRow is valid only after moveToInsertRow.
        if(!onInsertRow)
            throw new SQLException("The cursor is currently not positioned on the insert row");

        // The target is the schema-qualified table name that init stored on the statement.
        statementText = "INSERT INTO "+statement.updatableRSTableName+" (";

        // The column list skips index 0, the row identifier. For example, columns {ID, A, B, C}
        // build "INSERT INTO S.T (A, B, C) VALUES (?,?,?)".
        for(int i = 1; i < columns.length-1; i++)
            statementText += columns[i] + ", ";
        statementText += columns[columns.length-1] + ") VALUES (";

        // The loop writes columns.length - 2 placeholders and the closing "?)" adds one more,
        // giving one placeholder per named column.
        for(int i = 1; i < columns.length-1; i++)
            statementText += "?,";
        statementText += "?)";

        if (update != null)
            update.close();
        update = statement.connection.prepareStatement(statementText);

        // Parameter i lines up with columns[i] because both the column list and the placeholders
        // start at index 1.
        for(int i = 1; i < columns.length; i++)
            if (values.containsKey(pendingKey(columns[i])))
            {
                Object o = values.get(pendingKey(columns[i]));
                if (o instanceof CacheUpdatableResultSet.ObjectWrapper)
                {
                    // Wrapped values go to the setter that takes their length or scale.
                    setObjectWrapper(update, i, (ObjectWrapper)o);
                }
                else
                    update.setObject(i, o);
            }
            else
            {
                // A column with no pending value is bound as SQL NULL using the statement's column
                // type. If the column is declared non-nullable, the call throws before executing;
                // the prepared statement and pending values are kept, so the caller can supply the
                // value and call again.
                if (statement.getColumnNullable(i)==ResultSetMetaData.columnNoNulls)
                    throw new SQLException("Not all non-nullable columns in the insert row have value");
                else
                    update.setNull(i, statement.getColumnType(i));
            }

        update.executeUpdate();
        // moveToInsertRow never changed currentRow, so leaving the insert row here puts the cursor
        // back on the row it came from. The pending values are dropped.
        onInsertRow = false;
        values.clear();
    }

    public synchronized void updateRow() throws SQLException {
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");
        // An empty map would produce an UPDATE with no assignments, so it is refused.
        if (values.size()==0)
            throw new SQLException("No values to update specified");

        statementText = "UPDATE "+statement.updatableRSTableName+" SET ";

        // The first key is written without a leading comma, and the rest are joined with ", ".
        Iterator it = values.keySet().iterator();
        {
            if (it.hasNext())
            {
                Object o = it.next();
                statementText += (String)o+" = ?";
            }
            while (it.hasNext())
            {
                Object o = it.next();
                statementText += ", "+(String)o+" = ?";
            }
        }
        // The row is chosen by the identifier column and the rowID read when the cursor reached
        // this row.
        statementText += " WHERE "+columns[0]+" = ?";
        if (update != null)
            update.close();
        update = statement.connection.prepareStatement(statementText);
        int count = 1;
        // The second pass over the unchanged HashMap yields keys in the same order as the first.
        // For example, keys A and B give "SET A = ? , B = ? WHERE ID = ?", binding A at 1, B at 2
        // and rowID at 3.
        it = values.keySet().iterator();
        while(it.hasNext())
        {
            Object o = it.next();
            Object val = values.get(o);
            if (val instanceof ObjectWrapper)
                setObjectWrapper(update, count, (ObjectWrapper)val);
            else
                update.setObject(count, val);
            count++;
        }
        // count is now the number of keys plus one, which is the position of the WHERE
        // placeholder.
        update.setInt(count, rowID);

        // Pending values are not cleared after the update. Getters on this row keep returning them
        // until a move or cancelRowUpdates clears the map.
        update.executeUpdate();
    }

    public synchronized void deleteRow() throws SQLException {
        // There is no current row on the insert row or past the end, so there is no rowID to
        // delete by.
        if(onInsertRow || isAfterLast)
            throw new SQLException("Invalid cursor position");
        if (delete == null)
            delete = statement.connection.createStatement();

        // rowID is concatenated into the SQL text rather than bound as a parameter.
        delete.executeUpdate("DELETE FROM "+statement.updatableRSTableName+
                            " WHERE "+columns[0]+" = "+rowID);

        // The cursor state is reset afterwards: the row counter goes to 0, the after-last flag is
        // cleared, and currentColumn is set past the last column, the same value init uses.
        currentRow = 0;
        closed = false;
        isAfterLast = false;
        currentColumn = statement.columns.size()+1;
    }

    /**
     * Does nothing: cached values and pending updates are left as they are.
     */
    public void refreshRow() throws SQLException {
    }

    /**
     * Drops pending values for the current row. On the insert row it throws instead, so insert-row
     * values cannot be discarded this way.
     */
    public synchronized void cancelRowUpdates() throws SQLException {
        if (onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
    }

    /**
     * Pending values already in the map are not cleared here, so they become values of the insert
     * row.
     */
    public synchronized void moveToInsertRow() throws SQLException {
        onInsertRow = true;
        // After the last row there is no row to return to, so 0 is saved.
        if (isAfterLast)
            moveToCurrentRow = 0;
        else
            moveToCurrentRow = currentRow;
    }

    public synchronized void moveToCurrentRow() throws SQLException {
        // The saved row is restored only when the cursor is actually on the insert row. Otherwise
        // currentRow is untouched, and the pending map is never cleared here.
        if(onInsertRow)
            currentRow = moveToCurrentRow;
        onInsertRow = false;
    }

    public synchronized boolean next() throws SQLException {
        if (closed)
            throw new SQLException("ResultSet closed", "S1000", 460);

        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        // Moving off the row drops any updates that updateRow did not write.
        values.clear();

        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
        {
            // This applies the row limit. With getMaxRows() of 10, the call after the tenth row
            // returns false without reading; 0 means no limit.
            if (statement.getMaxRows() != 0 && currentRow == statement.getMaxRows())
                return false;

            // Skip the columns of the current row that were not read yet
            currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size()+1);
            // If the skip did not reach past the last column, or the wire is at its end, more data
            // is needed. When the fetch is done, the cursor goes after the last row; otherwise
            // fetchMoreData refills the input and the skip is retried.
            if (currentColumn != statement.columns.size()+1
                || statement.input.wire.isEnd())
            {
                if (statement.fetchDone)
                {
                    isAfterLast = true;
                    return false;
                }
                else
                {
                    fetchMoreData();
                    currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size()+1);
                }
            }

            // The position is saved before currentColumn returns to 1, so the new row's first
            // column is read next.
            statement.input.wire.saveCurrentRowPosition();
            currentColumn = 1;
            currentRow++;
            // rowID is read for the new row so that updateRow and deleteRow target it.
            rowID = getRowID();
            return true;
        }
        else
        {
            // Scrollable types leave movement to the superclass and refresh rowID on success. When
            // the call returns false, the old rowID stays.
            boolean result = super.next();
            if(result)
                rowID = getRowID();
            return result;
        }
    }

    public synchronized boolean isBeforeFirst() throws SQLException {
        // Each position query rejects forward-only sets and the insert row before asking the
        // superclass.
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");
        return super.isBeforeFirst();
    }

    public synchronized boolean isAfterLast() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");
        return super.isAfterLast();
    }

    public synchronized boolean isFirst() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");
        return super.isFirst();
    }

    public synchronized boolean isLast() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");
        return super.isLast();
    }

    public synchronized void beforeFirst() throws SQLException {
        // Each scrolling move below follows the same order: reject forward-only sets, reject the
        // insert row, drop pending values, then delegate.
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        super.beforeFirst();
    }

    public synchronized void afterLast() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        super.afterLast();
    }

    public synchronized boolean first() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        return super.first();
    }

    public synchronized boolean last() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        return super.last();
    }

    public synchronized boolean absolute(int i) throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        return super.absolute(i);
    }

    public synchronized boolean relative(int j) throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        return super.relative(j);
    }

    public synchronized boolean previous() throws SQLException {
        if (statement.resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw new SQLException("Result set not scrollable");
        if(onInsertRow)
            throw new SQLException("The cursor is currently positioned on the insert row");

        values.clear();
        return super.previous();
    }

    public synchronized int getType() throws SQLException
    {
        // Returns the type requested on the statement, which also selects the forward-only branch
        // of next.
        return statement.resultSetType;
    }

    // This feature is not supported by Cache.
    public boolean rowUpdated() throws SQLException {return false;}

    /**
     * Like rowUpdated, this returns a constant false.
     */
    public boolean rowInserted() throws SQLException {return false;}

    public boolean rowDeleted() throws SQLException {return false;}

    private synchronized void init() throws SQLException
    {
        int numColumns = statement.columns.size();
        // With no columns there is no row-identifier column, so the set cannot be made updatable.
        if (numColumns <= 0)
            throw new SQLException("Invalid result set");

        // The table and column names are cached on the statement. A later result set from the same
        // statement reuses them and does not remove another column.
        if (statement.updatableRSTableName == null)
        {
            int column;
            // The first column's table, schema and name are read before
            // statement.columns.remove(0) drops the row-identifier column from the statement's
            // list.
            statement.updatableRSTableName = statement.getColumnTableName(1);
            String tableSchemaName = statement.getColumnSchemaName(1);
            statement.updatableRSColumnNames = new String[numColumns];
            statement.updatableRSColumnNames[0] = statement.getColumnName(1);
            statement.columns.remove(0);
            // Every remaining column must come from the same table as the first, because the
            // INSERT, UPDATE and DELETE statements each name one table.
            for (column = 1; column < numColumns; column++)
            {
                if (!statement.updatableRSTableName.equals(statement.getColumnTableName(column)))
                    throw new SQLException("Positioned updates are only supported when"+
                            "the query references a single table");

                statement.updatableRSColumnNames[column] = statement.getColumnName(column);
            }
            // For example, schema "S" and table "T" give "S.T".
            statement.updatableRSTableName = tableSchemaName + "." + statement.updatableRSTableName;
        }
        this.values = new HashMap();
        // currentColumn starts past the last column, so the first forward-only next has nothing to
        // skip.
        this.currentColumn = statement.columns.size() + 1;
        this.columns = statement.updatableRSColumnNames;
    }

    synchronized boolean staticFetch(int count, int startRowNum) throws SQLException
    {
        // After a successful superclass fetch, rowID is refreshed so that the scrollable path
        // holds the identifier of the row now positioned on.
        boolean result = super.staticFetch(count, startRowNum);

        if (result)
            rowID = getRowID();

        return result;
    }

    private void setObjectWrapper(PreparedStatement update, int number, ObjectWrapper objectWrapper) throws SQLException
    {
        // Dispatches on the tag to the setter that takes the stored length. Anything else is
        // treated as OBJECT_WITH_SCALE.
        if (objectWrapper.type == ObjectWrapper.ASCII_STREAM)
            update.setAsciiStream(number, (InputStream)objectWrapper.obj, objectWrapper.lengthOrScale);
        else if (objectWrapper.type == ObjectWrapper.BINARY_STREAM)
            update.setBinaryStream(number, (InputStream) objectWrapper.obj, objectWrapper.lengthOrScale);
        else if (objectWrapper.type == ObjectWrapper.CHARACTER_STREAM)
            update.setCharacterStream(number, (Reader)objectWrapper.obj, objectWrapper.lengthOrScale);
        else
        {
            // The column type is looked up by the parameter number. DECIMAL and NUMERIC get the
            // scale through the four-argument setObject; other types get the object without it.
            int sqlType = statement.getColumnType(number);
            if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC)
            	update.setObject(number, objectWrapper.obj, sqlType, objectWrapper.lengthOrScale);
            else
                update.setObject(number, objectWrapper.obj);
        }
    }

    private void check(int column) throws SQLException {
        if (closed)
            throw new SQLException("ResultSet closed", "S1000", 460);
        // Index 0 is rejected because it is the row identifier. For example, columns of length 4
        // allow indexes 1, 2 and 3.
        if(column <= 0 || column >= columns.length)
            throw new SQLException("Invalid column number", "S1002", 463);
    }

    /**
     * Matching ignores case, but the String update methods store the caller's spelling as the key.
     * The getters look up columns[i] exactly, so a value stored under another spelling is not
     * found by them; insertRow matches keys ignoring case.
     */
    private void check(String _str) throws SQLException {
        if (closed)
            throw new SQLException("ResultSet closed", "S1000", 460);

        for(int i = 1; i < columns.length; i++)
            if(columns[i].equalsIgnoreCase(_str))
                return;
        throw new SQLException("Invalid column name: "+_str, "S1002", 463);
    }

    /**
     * Returns the stored key that matches name ignoring case. For example, with key "name" stored
     * and columns[i] equal to "NAME", it returns "name". With no match it returns name unchanged,
     * so containsKey reports false. If several spellings are stored, the one met first in HashMap
     * order wins.
     */
    private String pendingKey(String name) {
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            if (key.equalsIgnoreCase(name))
                return key;
        }
        return name;
    }

    private static Object unwrapStream(Object o) {
        // Values that were never wrapped pass through unchanged.
        return (o instanceof ObjectWrapper) ? ((ObjectWrapper)o).obj : o;
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        // Lengths above Integer.MAX_VALUE cannot reach the int setters, so the stream's
        // available() count replaces them. Smaller values, including -1, are cast unchanged.
        if (length > Integer.MAX_VALUE)
        {
            length = getInputStreamLength(x, length);
        }//end if

        updateAsciiStream(columnIndex, x, (int)length);
    }//end updateAsciiStream(int, InputStream, long)

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
        if (length > Integer.MAX_VALUE)
        {
            length = getInputStreamLength(x, length);
        }//end if

        updateBinaryStream(columnIndex, x, (int)length);
    }//end updateBinaryStream(int, InputStream, long)

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
        // A Reader has no available() count, so over-long character lengths are rejected outright.
        if (length > Integer.MAX_VALUE)
        {
            throw new SQLException("Stream too long: "+length);
        }//end if

        updateCharacterStream(columnIndex, x, (int)length);
    }//end updateCharacterStream(int, Reader, long)

    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException
    {
        if (length > Integer.MAX_VALUE)
        {
            length = getInputStreamLength(x, length);
        }//end if

        updateAsciiStream(columnName, x, (int)length);
    }//end updateAsciiStream(String, InputStream, long)

    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException
    {
        if (length > Integer.MAX_VALUE)
        {
            length = getInputStreamLength(x, length);
        }//end if

        updateBinaryStream(columnName, x, (int)length);
    }//end updateBinaryStream(String, InputStream, long)

    public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException
    {
        if (length > Integer.MAX_VALUE)
        {
            throw new SQLException("Stream too long: "+length);
        }//end if

        updateCharacterStream(columnName, x, (int)length);
    }//end updateCharacterStream(String, Reader, long)

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
    {
        // A Blob supplied as a stream is stored as a wrapped binary stream and bound with
        // setBinaryStream.
        updateBinaryStream(columnIndex, inputStream, length);
    }//end updateBlob(int, InputStream, long)

    public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException
    {
        updateBinaryStream(columnName, inputStream, length);
    }//end updateBlob(String, InputStream, long)

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
    {
        // A Clob supplied as a Reader is stored as a wrapped character stream.
        updateCharacterStream(columnIndex, reader, length);
    }//end updateClob(int, Reader, long)

    public void updateClob(String columnName, Reader reader, long length) throws SQLException
    {
        updateCharacterStream(columnName, reader, length);
    }//end updateClob(String, Reader, long)

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
        // -1 passes through the long overload unchanged and becomes the wrapper's length, then the
        // length given to the setter.
        updateAsciiStream(columnIndex, x, -1);
    }//end updateAsciiStream(int, InputStream)

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
        updateBinaryStream(columnIndex, x, -1);
    }//end updateBinaryStream(int, InputStream)

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
        updateCharacterStream(columnIndex, x, -1);
    }//end updateCharacterStream(int, Reader)

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException
    {
        updateAsciiStream(columnName, x, -1);
    }//end updateAsciiStream(String, InputStream)

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException
    {
        updateBinaryStream(columnName, x, -1);
    }//end updateBinaryStream(String, InputStream)

    public void updateCharacterStream(String columnName, Reader x) throws SQLException
    {
        updateCharacterStream(columnName, x, -1);
    }//end updateCharacterStream(String, Reader)

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
    {
        // Routes through the no-length binary overload, so the stored length is -1.
        updateBinaryStream(columnIndex, inputStream);
    }//end updateBlob(int, InputStream)

    public void updateBlob(String columnName, InputStream inputStream) throws SQLException
    {
        updateBinaryStream(columnName, inputStream);
    }//end updateBlob(String, InputStream)

    public void updateClob(int columnIndex, Reader reader) throws SQLException
    {
        // Routes through the no-length character overload, so the stored length is -1.
        updateCharacterStream(columnIndex, reader);
    }//end updateClob(int, Reader)

    public void updateClob(String columnName, Reader reader) throws SQLException
    {
        updateCharacterStream(columnName, reader);
    }//end updateClob(String, Reader)

    private static int getInputStreamLength(InputStream x, long length) throws SQLException
    {
        int newLength = 0;
        try
        {
            // available() gives an estimate of the bytes readable without blocking. If it throws,
            // newLength stays 0.
            newLength = x.available();
        }
        catch (Exception e)
        {
        }

        // A count of 0 raises the error with the original length. Any other count is returned,
        // even if it is smaller than the declared length.
        if (newLength == 0 || newLength > Integer.MAX_VALUE)
            throw new SQLException("Stream too long: "+length);

        return newLength;
    }
}
