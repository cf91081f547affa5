package com.evvato.update.repository.event;

/**
 * The listener interface for receiving repository events.
 *
 * @param <EVENT_TYPE> the type of repository event handled
 */
@SuppressWarnings("javadoc")
public interface RepositoryListener<EVENT_TYPE extends RepositoryEvent> {
	/**
	 * Handles one repository event of the listener's declared event type.
	 */
	void onEvent(EVENT_TYPE event);
}
