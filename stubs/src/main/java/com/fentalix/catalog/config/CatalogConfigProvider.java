package com.fentalix.catalog.config;

import com.fentalix.repository.api.OsgiRepository;

/**
 * Stand-in for the host platform's catalog configuration: the catalog repository and its id.
 */
public class CatalogConfigProvider {
    private final String repositoryId;
    private final OsgiRepository repository;

    /**
     * @param repositoryId The id of the catalog repository
     * @param repository   The catalog repository
     */
    public CatalogConfigProvider(String repositoryId, OsgiRepository repository) {
        this.repositoryId = repositoryId;
        this.repository = repository;
    }

    /**
     * @return The id of the catalog repository
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * @return The catalog repository
     */
    public OsgiRepository getRepository() {
        return repository;
    }
}
