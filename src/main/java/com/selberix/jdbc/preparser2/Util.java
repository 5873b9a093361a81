/*
 * Flips the sign of a value given either as text or as a boxed number or char, and returns a new
 * object of the same type.
 */
package com.selberix.jdbc.preparser2;

public class Util {

  /**
   * Text is negated by editing it, without checking that it is numeric: a leading minus is
   * removed, otherwise one is added, so "-2.5" gives "2.5" and "7" gives "-7".
   */
  public static Object negate(Object stringOrNumber) {
      Object val = null;
      // Null passes through unchanged instead of failing.
      if(stringOrNumber == null) 
          return stringOrNumber;
      if(stringOrNumber instanceof String) {
          val = (String)stringOrNumber;
          if(((String) val).startsWith("-")) return ((String) val).substring(1);
          val = "-" + stringOrNumber;
      }
      else if(stringOrNumber instanceof Integer) 
          val = new Integer(-((Integer)stringOrNumber).intValue());
      else if(stringOrNumber instanceof Short) 
          val = new Short((short)(-((Short)stringOrNumber).shortValue()));
      else if(stringOrNumber instanceof Character) 
          val = new Character((char)(-((Character)stringOrNumber).charValue()));
      else if(stringOrNumber instanceof Byte) 
          val = new Byte((byte)(-((Byte)stringOrNumber).byteValue()));
      else if(stringOrNumber instanceof Long) 
          val = new Long(-((Long)stringOrNumber).longValue());
      else if(stringOrNumber instanceof Double) 
          val = new Double(-((Double)stringOrNumber).doubleValue());
      else if(stringOrNumber instanceof Float) 
          val = new Float(-((Float)stringOrNumber).floatValue());
      else {
          // Boolean and any other type not listed above end here.
          throw new IllegalArgumentException("Can not negate type: " + stringOrNumber.getClass().getName());
      }
      return val;
  }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
