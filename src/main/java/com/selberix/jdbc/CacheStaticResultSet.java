package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A static (TYPE_SCROLL_INSENSITIVE) version of CacheResultSet. Rows are fetched
 * from a static server cursor by their absolute position.
 * @see CacheResultSet
 **/
public class CacheStaticResultSet extends CacheResultSet {

  /* lastRow is the number of the last row, -1 while it is not known */
  int lastRow = -1;
  /* lastFetchedRow indicates last fetched Row number */
  int lastFetchedRow = 0;

  /**
   * Constructor.
   * @param statement Statement which contains the link to ResultSet
   * @exception SQLException If the constructor of CacheResultSet throws.
   */
  CacheStaticResultSet(CacheStatement statement) throws SQLException {
    super(statement);
  }

  /**
   * The method manages the cursor position and keep track of 1st and last result set row.
   * @exception SQLException If the fetch fails
   */
  public synchronized boolean next() throws SQLException {
    // Row 0 means before the first row; the first next() fetches a block of fetchSize rows
    // starting at row 1.
    if (currentRow == 0) {
      return staticFetch(1, statement.fetchSize);
    } else if (isAfterLast || (lastRow != - 1 && currentRow > lastRow)) {
      return false;
    } else if (currentRow == lastRow) {
      isAfterLast = true;
      return false;
    } else if (currentRow == lastFetchedRow) {
      if (statement.fetchDone) {
        isAfterLast = true;
        return false;
      } else {
        return staticFetch(currentRow + 1, statement.fetchSize);
      }
    } else {
      // Otherwise rows are still buffered. When advance returns column count + 1, the cursor steps
      // onto the next buffered row and saves its position; any other result means the buffer ran
      // out.
      currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size() + 1);
      if (currentColumn == statement.columns.size() + 1) {
        currentColumn = 1;
        statement.input.wire.saveCurrentRowPosition();
        currentRow ++;
        return true;
      } else if (statement.fetchDone) {
        isAfterLast = true;
        return false;
      } else {
        return staticFetch(currentRow + 1, statement.fetchSize);
      }
    }
  }

  /**
   * This method returns <tt>true</tt> if the cursor is before the 1st row in the 
   * ResultSet.
   * @exception SQLException
   */
  public synchronized boolean isBeforeFirst() throws SQLException {
		return currentRow == 0;
  }
	
  /**
   * This method returns <tt>true</tt> if the cursor is after the last row in the 
   * ResultSet.
   * @exception SQLException
	 */
  public synchronized boolean isAfterLast() throws SQLException {
		return isAfterLast;
  }
	
  /**
   * This method returns <tt>true</tt> if the cursor is on the 1st row in the 
   * ResultSet.
   * @exception SQLException
	 */
  public synchronized boolean isFirst() throws SQLException {
		return currentRow == 1;
  }
	
  /**
   * This method returns <tt>true</tt> if the cursor is on the last row in the 
   * ResultSet.
   * @exception SQLException
	 */
  public synchronized boolean isLast() throws SQLException {
		return !isAfterLast && lastRow == currentRow;
  }
	
  /**
   * This method move the cursor before the first row in the ResultSet.
   * @exception SQLException
   */
  public synchronized void beforeFirst() throws SQLException {
    // fetchDone lives on the shared statement, so it is reset under the statement's lock; every
    // repositioning starts a new fetch sequence.
    synchronized (statement) {
      statement.fetchDone = false;
    }
    currentRow = 0;
    lastFetchedRow = 0;
    isAfterLast = false;
  }
	
  /**
   * This method move the cursor after the last row in the ResultSet.
   * @exception SQLException
   */
  public synchronized void afterLast() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false;
    }
    // last() then next() leaves currentRow == lastRow, so next() sets isAfterLast; this also fixes
    // lastRow.
    if (!isAfterLast) {
      /* this movement force data to be fully fetched */
      last();
      next();
    }
  }
	
  /**
   * This method move the cursor on the first row in the ResultSet.
   * @exception SQLException
   */
  public synchronized boolean first() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false;
    }
    return staticFetch(1, statement.fetchSize);
  }
	
  /**
   * This method move the cursor on the last row in the ResultSet.
   * @exception SQLException
   */
  public synchronized boolean last() throws SQLException {
    isAfterLast = false;
    synchronized (statement) {
      statement.fetchDone = false;
    }
    // fromRow 0 with a count of 1 asks for the last row only; lastRow is kept for later bounds
    // checks.
    if (!staticFetch(0, 1)) {
      return false;
    } else {
      lastRow = currentRow;
      return true;
    }
  }
	
  /**
   * This method move the cursor on the specified row in the ResultSet.
   * @param row The row number to move the cursor on
   * @exception SQLException If the fetch fails
   */
  public synchronized boolean absolute(int row) throws SQLException {
    isAfterLast = false;
    synchronized (statement) {
      statement.fetchDone = false;
    }
    if (row == 0) {
      throw new SQLException("Invalid cursor position");
    } else if (row == 1 ) {
      return first();
    } else if (row == -1) {
      return last();
    } else {
      // Negative and large positions need the row total, so last() runs once; it moves the cursor,
      // hence the restore.
      if (lastRow == -1) {
        /* leave the cursor value before the move, couse last movements resets
        it*/
        int oldCurrentRow = currentRow;
        /* force all rows to be fetched */
        last();
        currentRow = oldCurrentRow;
      }
      if (row < 0) {
        // Example: lastRow 10 and row -3 give row 8; row -11 gives 0, which leaves the cursor
        // before the first row.
        if (lastRow + row + 1 <= 0) {
          currentRow = 0;
          return false;
        } else {
          return staticFetch(lastRow + row + 1, statement.fetchSize);
        }
      } else if (row > lastRow) {
        isAfterLast = true;
        return false;
      } else {
        return staticFetch(row, statement.fetchSize);
      }
    }
  }
	
  /**
   *	The method moves the cursor the specified number of rows from the current one.
   * @param rows Offset from the current row to moving to
   * @exception SQLException If the fetch fails
   */
  public synchronized boolean relative(int rows) throws SQLException {
    // A relative move needs a current row; from before-first or after-last it throws.
    if (isAfterLast || currentRow == 0) {
      throw new SQLException("Invalid cursor position");
    } else {
      synchronized (statement) {
        statement.fetchDone = false;
      }
      isAfterLast = false;
      if (rows == 0) {
        return true;
      } else if (rows + currentRow <= 0) {
        currentRow = 0;
        return false;
      } else {
        if (lastRow == -1) {
          /* leave the cursor value before the move, couse last movements resets
          it*/
          int oldCurrentRow = currentRow;
          /* force all rows to be fetched */
          last();
          currentRow = oldCurrentRow;
        }
        // Example: currentRow 4, rows 7, lastRow 10 gives 11 > 10, so the cursor goes after the
        // last row.
        if (rows + currentRow > lastRow) {
          isAfterLast = true;
          return false;
        } else {
          /* position is absolute too! */
          return staticFetch(rows+currentRow, statement.fetchSize);
        }
      }
    }
  }
	
  public synchronized boolean previous() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false;
    }
    // From after the last row, previous() lands on lastRow.
    if (isAfterLast) {
      isAfterLast = false;
      return staticFetch(lastRow, statement.fetchSize);
    } else if (currentRow <= 1) {
      currentRow = 0;
      return false;
    } else {
      return staticFetch(currentRow - 1, statement.fetchSize);
    }
  }
	
  /**
   * This method sets only the FETCH_FORWARD direction.
   */
  public void setFetchDirection(int direction) throws SQLException {
    // Only FETCH_FORWARD is accepted, even though the cursor scrolls; other directions raise
    // IM001.
    if (direction != ResultSet.FETCH_FORWARD)
      throw new SQLException("Not supported","IM001");
  }
	
  /**
   *	This method returns only the FETCH_FORWARD direction.
   */
  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }
	
  /**
   * @return The type ResultSet.TYPE_SCROLL_INSENSITIVE of the ResultSet.
   */
  public int getType() throws SQLException {
    return ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  /**
   * @return Number of the current row, 0 if the cursor is after last row.
   */
  public synchronized int getRow() throws SQLException {
    // Reports 0 after the last row even though currentRow still holds a number.
    return isAfterLast ? 0 : currentRow;
  }

  /**
   * Fetches a number of rows starting with fromRow. Adjusts cursor position for ResultSet.
   * If fromRow is 0, the last row is fetched and becomes the current row.
   * @param fromRow Row nuber at which to startFetching
   * @param rowCount Number of rows to fetch
   * @return true if fetch succeded, false otherwise
   * @exception SQLException If the fetch fails
   */
  synchronized boolean staticFetch(int fromRow, int rowCount) throws SQLException {
    // A row count of 0 would ask for no rows; 10 is used instead.
    if (rowCount == 0) {
      rowCount = 10;
    }
    isAfterLast = false;
    statement.fetchDone = false;
    // Request and reply are handled under the connection's messageCount lock so they are not
    // interleaved with other statements on the same connection.
    synchronized (statement.connection.messageCount) {
      statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_STATIC_CURSOR);
      statement.output.wire.set(fromRow);
      statement.output.wire.set(rowCount);
      statement.output.send(statement.connection.messageCount.getCount());
      int header = statement.input.readHeader(statement.serverCursorNumber, 0, 100);
      int start = statement.input.wire.getInt();
      int actual = statement.input.wire.getInt();
      if (actual == 0) {
        // An empty reply leaves lastFetchedRow at the current row.
        lastFetchedRow = this.currentRow;
      } else {
        // Example: start 21 and actual 10 give lastFetchedRow 30.
        lastFetchedRow = start + actual -1;
      }
      // A readHeader result of 100 is handled like a fetch from row 0: the data is complete and
      // lastRow is fixed.
      if (fromRow == 0 || header == 100) {
        statement.fetchDone = true;
        lastRow = lastFetchedRow;
      }
      if (fromRow > 0) {
        this.currentRow = fromRow;
      } else {
        // fromRow 0 puts the cursor on the last row.
        this.currentRow = lastRow;
      }
      if (actual == 0) {
        return false;
      } else {
        // The column resets to 1 and the row position is saved so column reads begin at the new
        // row.
        currentColumn = 1;
        statement.input.wire.saveCurrentRowPosition();
        return true;
      }
    }
  }
}
