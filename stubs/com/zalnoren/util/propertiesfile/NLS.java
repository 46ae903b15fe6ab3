package com.zalnoren.util.propertiesfile;

/**
 * Stand-in for the maker's NLS: puts String.valueOf of each argument in place of {0}, {1}, and
 * so on. Apostrophes are plain text here, unlike in java.text.MessageFormat.
 */
public class NLS {
  public static String fmt(String msg, Object arg) {
    return fmt(msg, new Object[] { arg });
  }

  public static String fmt(String msg, Object arg0, Object arg1) {
    return fmt(msg, new Object[] { arg0, arg1 });
  }

  public static String fmt(String msg, Object[] args) {
    StringBuffer sb = new StringBuffer(msg.length() + 16);
    int from = 0;
    for (int open = msg.indexOf('{'); open >= 0; open = msg.indexOf('{', open + 1)) {
      int close = msg.indexOf('}', open);
      if (close < 0) {
        break;
      }
      int index;
      try {
        index = Integer.parseInt(msg.substring(open + 1, close));
      } catch (NumberFormatException nfe) {
        continue;
      }
      if (index < 0 || index >= args.length) {
        continue;
      }
      sb.append(msg, from, open).append(String.valueOf(args[index]));
      from = close + 1;
      open = close;
    }
    return sb.append(msg, from, msg.length()).toString();
  }
}
