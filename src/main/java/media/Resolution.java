/*
 * Immutable width-by-height pair with value equality, where -1 in both fields marks the UNSET
 * resolution.
 */
package media;

import app.util2.AppUtils;

public final class Resolution {
   public static final Resolution UNSET = new Resolution(-1, -1);
   public final int width;
   public final int height;

   static {
      new Resolution(0, 0);
   }

   public Resolution(int width, int height) {
      boolean valid;
      // Each dimension must be -1 or non-negative, so a value of -2 fails the
      // AppUtils.checkArgument call below.
      if ((width == -1 || width >= 0) && (height == -1 || height >= 0)) {
         valid = true;
      } else {
         valid = false;
      }

      AppUtils.checkArgument(valid);
      this.width = width;
      this.height = height;
   }

   public final boolean equals(Object other) {
      boolean result;
      if (other == null) {
         result = false;
      } else if (this == other) {
         result = true;
      } else if (other instanceof Resolution) {
         Resolution that = (Resolution)other;
         if (this.width == that.width && this.height == that.height) {
            result = true;
         } else {
            result = false;
         }
      } else {
         result = false;
      }

      return result;
   }

   public final int hashCode() {
      int w = this.width;
      // Rotates width by 16 bits and XORs in height, so 1920x1080 gives 125829120 ^ 1080 =
      // 125830200.
      return this.height ^ (w >>> 16 | w << 16);
   }

   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.width);
      builder.append("x");
      builder.append(this.height);
      return builder.toString();
   }
}
