package com.selberix.jdbc;

import java.sql.SQLException;

// Makes a Java object from the serialized object that a list item carries.

public interface ObjectFactory {

  // null for a null or exhausted list.
  Object deserialize(Object data) throws SQLException;
}
