package com.selberix.jdbc;

import java.math.BigDecimal;

// Number text in the one form a list carries it: no exponent, no leading '+', no trailing zeros
// of a fraction, no trailing '.' ("1.50" -> "1.5", "1E3" -> "1000", "-0.0" -> "0").

public final class ListUtil {

  // Text that is no number comes back unchanged.
  public static String canonizeFloatingPointString(String number) {
    try {
      BigDecimal d = new BigDecimal(number.trim());
      return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    } catch (NumberFormatException e) {
      return number;
    }
  }
}
