package com.selberix.codegenerator.java;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClassMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class description from the server's class dictionary, for the comment of a generated class.
 */
public class Description {
  private Database mDB;
  private CacheClassMetadata mClass;

  public Description(Database db, CacheClassMetadata cc) {
    mDB = db;
    mClass = cc;
  }

  /**
   * Null when the class has no description or is not in the dictionary.
   */
  public String getDescription() throws CacheException {
    PreparedStatement st = null;
    try {
      // the database's statements come from its JDBC connection
      Statement probe = mDB.createStatement();
      Connection con = probe.getConnection();
      probe.close();
      st = con.prepareStatement("SELECT Description FROM %Dictionary.CompiledClass WHERE ID = ?");
      st.setString(1, mClass.getName());
      ResultSet rs = st.executeQuery();
      String result = rs.next() ? rs.getString(1) : null;
      rs.close();
      if (result != null && result.equals(""))
        result = null;
      return result;
    }
    catch (SQLException e) {
      throw new CacheException(e.getMessage());
    }
    finally {
      try {
        if (st != null)
          st.close();
      }
      catch (SQLException e) {
        throw new CacheException(e.getMessage());
      }
    }
  }
}
