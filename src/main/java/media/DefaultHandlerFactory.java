/*
 * Creates an Android Handler bound to the given Looper and callback, and returns it wrapped in a
 * HandlerWrapper.
 */
package media;

import android.os.Handler;
import android.os.Looper;

public final class DefaultHandlerFactory implements HandlerFactory {
   public final HandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
      return new HandlerWrapper(new Handler(looper, callback));
   }
}
