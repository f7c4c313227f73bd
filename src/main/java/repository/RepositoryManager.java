/*
 * Keeps caches in step with their tables through a daemon thread that starts on the first
 * getInstance call. Registration can come from any thread, so the list is locked and copied before
 * each pass, and reloads run outside the lock.
 */
package repository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the registered caches. A daemon thread polls vbSequencer and reloads, with reload(false),
 * the caches whose table was stamped at or after lastModifyTime.
 */
public class RepositoryManager extends Thread {

	static Logger logger = LoggerFactory.getLogger(RepositoryManager.class);

	/**
	 * Milliseconds slept before each pass, so a stamped table is reloaded about five seconds later
	 * plus the time the pass takes.
	 */
	public static final long POLL_INTERVAL = 5000;

	// Epoch milliseconds of the start of the last refresh pass; the caches read rows changed since.
	public static long lastModifyTime = System.currentTimeMillis();

	private static RepositoryManager repositoryManager = null;

	private final ArrayList<Repository> repositories = new ArrayList<Repository>();

	private RepositoryManager() {
		setName("RepositoryManager");
		setDaemon(true);
	}

	/**
	 * synchronized so that concurrent first calls still create and start only one thread.
	 */
	public static synchronized RepositoryManager getInstance() {
		if (repositoryManager == null) {
			repositoryManager = new RepositoryManager();
			repositoryManager.start();
		}
		return repositoryManager;
	}

	/**
	 * Loads the repository at once in the caller's thread, then registers it for refreshes.
	 */
	public void addRepository(Repository repository) {
		// If this first load throws, the exception reaches the caller and the repository is not
		// registered.
		repository.reload(true);
		addRepository(repository, false);
	}

	/**
	 * Registers the repository; it is loaded only when loadNow is true.
	 */
	public void addRepository(Repository repository, boolean loadNow) {
		if (loadNow) {
			repository.reload(true);
		}
		// Guarded because the polling thread copies the list while callers add to it.
		synchronized (repositories) {
			repositories.add(repository);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(POLL_INTERVAL);
				refresh();
			} catch (InterruptedException e) {
				// Only the sleep throws InterruptedException here, and it ends the thread for
				// good.
				return;
			} catch (Exception e) {
				// Other failures, such as a failed query, are logged and polling goes on;
				// lastModifyTime then stays where it was, so the next pass reads the same window
				// again.
				logger.error("Exception while refreshing repositories", e);
			}
		}
	}

	/**
	 * One refresh pass: reloads the caches of the tables stamped since lastModifyTime, then moves
	 * lastModifyTime to the start of this pass.
	 */
	public void refresh() throws Exception {
		// Taken before the query, so a stamp written during this pass still falls in the next
		// window. With >=, a stamp equal to passStart is read by both passes: a pass at 6000 reads
		// from 1000, and the next pass reads from 6000.
		long passStart = System.currentTimeMillis();
		HashSet<String> changedTables = new HashSet<String>();
		Connection connection = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = connection
					.prepareStatement("select table_name from vbSequencer where table_LastModificationTime >= ?");
			ps.setLong(1, lastModifyTime);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				changedTables.add(rs.getString(1));
			}
			ps.close();
		} finally {
			// The connection is returned even when the query throws, and lastModifyTime is then
			// left unchanged.
			DatabaseManager.getInstance().freeConnection(connection);
		}

		ArrayList<Repository> list;
		synchronized (repositories) {
			list = new ArrayList<Repository>(repositories);
		}
		for (Repository repository : list) {
			// Only exact table-name matches reload, and several caches of one table all reload.
			if (!changedTables.contains(repository.getTableName())) {
				continue;
			}
			try {
				repository.reload(false);
			} catch (Exception e) {
				// A failed reload is logged and the others still run; lastModifyTime advances
				// anyway, so that table waits for its next stamp.
				logger.error("Failed to reload {}", repository.getTableName(), e);
			}
		}
		lastModifyTime = passStart;
	}
}
