package app.net;

import bind.Bindable;
import callback.ResponseCallback;
import codec.BodyCollector;
import codec.Codec;
import codec.Codecs;
import media.Constants;
import common.Logger;
import http.HttpClient;
import http.HttpResult;
import method.HttpMethods;

import java.util.HashMap;

public abstract class HttpUtils {
  public static HttpResult executePost(HttpClient client, byte[] data, int flags, int mode) {
    Codec codec = Codecs.defaultCodec;
    BodyCollector collector = new BodyCollector();
    client.sendPost(data, flags, mode, new ResponseCallback(13, collector));
    // The body is read from the collector as soon as sendPost returns.
    return new HttpResult(collector.toBytes());
  }

  public static int methodCode(String m) {
    // Matching is case-insensitive; a name with no match returns 0.
    int[] codes = HttpMethods.listAll(6);
    int i = 0;
    while (i < codes.length) {
      int c = codes[i];
      String name = methodName(c);
      if (name.equalsIgnoreCase(m)) {
        return c;
      }
      i++;
    }
    return 0;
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

  public static void checkIndices(int i0, int i1, int i2, int i3, int i4) {
    Constants.x(i0);
    Constants.x(i1);
    Constants.x(i2);
    Constants.x(i3);
    Constants.x(i4);
  }

  public static void putPair(int v, HashMap map, String k1, int ignored, String k2) {
    map.put(k1, v);
    // k2 receives the fourth argument; if k1 equals k2, this value replaces v.
    map.put(k2, ignored);
  }

  public static void failCast(Object obj) {
    throw new ClassCastException();
  }

  public static void logWithNumber(String msg, int num, String suffix) {
    Logger.write(suffix, msg + num);
  }

  public static void logConcat(String prefix, String msg, String suffix) {
    Logger.write(suffix, prefix + msg);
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

  public static void swapListener(Bindable oldListener, Bindable newListener) {
    // Same instance, including both null, is a no-op.
    if (oldListener == newListener) return;
    if (newListener != null) {
      newListener.release(null);
    }
    if (oldListener != null) {
      oldListener.acquire(null);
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
