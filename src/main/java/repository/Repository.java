/*
 * getTableName must equal a vbSequencer table_name exactly for refreshes to reach the cache.
 */
package repository;

/**
 * A cache of one table. RepositoryManager calls reload(false) when the table is stamped in
 * vbSequencer.
 */
public interface Repository {

	void reload(boolean reloadAll);

	String getTableName();
}
