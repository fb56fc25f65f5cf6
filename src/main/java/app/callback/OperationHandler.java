/*
 * Abstract callback type whose subclasses react to each Event passed to handle.
 */
package app.callback;

import event.Event;

public abstract class OperationHandler {

	public abstract void handle(Event event);
}
