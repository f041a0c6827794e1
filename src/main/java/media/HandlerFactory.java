/*
 * Holds a shared DefaultHandlerFactory as the DEFAULT constant and declares no methods.
 */
package media;

public interface HandlerFactory {
   DefaultHandlerFactory DEFAULT = new DefaultHandlerFactory();
}
