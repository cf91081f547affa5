package com.evvato.update.repository.event;

/**
 * The Interface RepositoryEvent.
 */
public interface RepositoryEvent { }
