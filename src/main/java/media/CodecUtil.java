/*
 * Static helpers for media parsing. One formats an HEVC codec string, and the other throws a
 * ParserException when a check fails.
 */
package media;

import java.util.Locale;

public abstract class CodecUtil {
   public static final byte[] startCode = new byte[]{0, 0, 0, 1};
   public static final String[] profileSpaceLabels = new String[]{"", "A", "B", "C"};

   /**
    * profileSpace indexes profileSpaceLabels, so it must be 0 to 3. For example, space 0, low
    * tier, profile 1, flags 0x6, constraints {0x90,0,0,0,0,0} and level 93 give "hvc1.1.6.L93.90".
    */
   public static String buildHevcCodecString(int profileSpace, boolean highTier, int profileIdc, int compatibilityFlags, int[] constraintBytes, int levelIdc) {
      String[] labels = profileSpaceLabels;
      Object[] args = new Object[]{labels[profileSpace], profileIdc, compatibilityFlags, highTier ? 'H' : 'L', levelIdc};
      int value = Constants.value;
      StringBuilder builder = new StringBuilder(String.format(Locale.US, "hvc1.%s%d.%X.%c%d", args));

      // Trailing zero bytes are left out
      int length;
      for(length = constraintBytes.length; length > 0 && constraintBytes[length - 1] == 0; --length) {
      }

      for(int index = 0; index < length; ++index) {
         builder.append(String.format(".%02X", constraintBytes[index]));
      }

      return builder.toString();
   }

   public static void checkOrThrow(String message, boolean condition) throws ParserException {
      if (!condition) {
         throw new ParserException(message);
      }
   }
}
