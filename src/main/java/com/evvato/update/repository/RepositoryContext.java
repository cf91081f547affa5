package com.evvato.update.repository;

import java.util.List;

import org.eclipse.aether.repository.RemoteRepository;

/**
 * Gives the local repository path and the remote repositories to use.
 */
@SuppressWarnings("javadoc")
public interface RepositoryContext {

	/**
	 * Local repository path.
	 *
	 * @return the string
	 */
	public String getLocalRepositoryPath();

	/**
	 * Remote repositories.
	 *
	 * @return the list
	 */
	public List<RemoteRepository> getRemoteRepositories();

}
