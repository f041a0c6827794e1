package app.net;

import java.util.HashMap;

public abstract class HttpUtils {
  /** HttpURLConnection needs no set-up; kept as the loader's hook before the list requests. */
  public static void init() {
  }

  public static int combineFlags(int a, int b, int c, int d) {
    int flags = a | b;
    // Bit 0x80 is always set; combineFlags(1, 2, 0, 0) gives 0x83.
    flags |= 0x80;
    flags |= c;
    flags |= d;
    return flags;
  }

  public static int flagBits(int flags) {
    // Keeps bits 0x100 and 0x80; 0x183 gives 0x180.
    return flags & 0x180;
  }

  public static int extractFlag(int flags) {
    return flags & 0x40;
  }

  public static boolean isTerminal(int code, boolean flag) {
    // Only the low three bits count: 12 & 7 = 4 is always terminal, 3 only when flag is true.
    int c = code & 7;
    if (c == 4) {
      return true;
    }
    return flag && c == 3;
  }

  public static void putPair(int v, HashMap map, String k1, int v2, String k2) {
    map.put(k1, v);
    // If k1 equals k2, v2 replaces v.
    map.put(k2, v2);
  }

  public static void failCast(Object obj) {
    throw new ClassCastException();
  }

  public static void failIfNotNull(Object obj) {
    if (obj != null) {
      throw new ClassCastException();
    }
  }

  public static String methodName(int code) {
    switch (code) {
      case 1:
        return "GET";
      case 2:
        return "PUT";
      case 3:
        return "POST";
      case 4:
        return "DELETE";
      case 5:
        return "HEAD";
      case 6:
        return "OPTIONS";
      default:
        // Codes outside 1 to 6 throw, so every code passed in must lie in that range.
        throw new NullPointerException();
    }
  }

  public static String statusName(int code) {
    if (code == 1) return "OK";
    if (code == 2) return "NETWORK";
    if (code == 3) return "AUTH_REJECTED";
    if (code == 4) return "NOT_LOGGED_IN";
    // Unknown codes return the text "null", not a null reference.
    return "null";
  }
}
