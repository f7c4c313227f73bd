/*
 * Caches the rows of vbSharedSecret, which hold an ID, an IP, a shared secret, a NAS type and a
 * port. They are kept in three maps: by row ID, by IP, and by "ip:port". The single instance loads
 * the table when built. Each synchronized getter first calls checkForReload, which rebuilds every
 * map once more than REFRESH_INTERVAL has passed since the last load. IP lookups that miss fall
 * back to the entry for DEFAULT_IP. When even that entry is absent, they return null or -1.
 */
package com.zenratix;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSecret {
	/**
	 * That is 300000 ms.
	 */
	public static final long REFRESH_INTERVAL = 1000 * 60 * 5; // 5 min refresh
	public static final String DEFAULT_IP = "0.0.0.0";

	public static final int QUINTUM_TERMINATION = 1;
	public static final int QUINTUM_ORIGINATION = 2;
	public static final int GNUGK = 3;
	public static final int CISCO_TERMINATION = 4;
	public static final int SVI = 5;
	public static final int MVTS = 6;
	public static final int SER = 7;
	public static final int ITELSWITCH_PLUS = 8;
	public static final int SIPSP = 9;
	public static final int CISCO_ORIGINATION = 10;
	public static final int CISCO_SWITCH = 11;
	public static final int QUINTUM_CMS = 12;
	public static final int NEXTONE = 13;
	public static final int DIALOGIC_IMG = 14;
	public static final int SMS_SERVER = 15;
	public static final int MICROTIK = 16;

	static Logger logger = LoggerFactory.getLogger(SharedSecret.class);
	HashMap<String, SharedSecretDTO> dtoBySwitchIP;
	HashMap<Long, SharedSecretDTO> dtoByID;
	HashMap<String, SharedSecretDTO> dtoBySwitchIPAndPort;
	static SharedSecret sharedSecret = null;
	/**
	 * Time of the last load attempt in milliseconds, used by checkForReload.
	 */
	private long loadingTime;

	private SharedSecret() {
		// Loading in the constructor ensures the maps are non-null before any getter runs.
		forceReload();
	}

	public static SharedSecret getInstance() {
		if (sharedSecret == null)
			createSharedSecret();
		return sharedSecret;
	}

	private static synchronized void createSharedSecret() {
		if (sharedSecret == null)
			sharedSecret = new SharedSecret();
	}

	private void reload() {
		// Fresh maps are assigned before the query runs, so a load that fails midway leaves only
		// the rows read so far.
		dtoBySwitchIP = new HashMap();
		dtoBySwitchIPAndPort = new HashMap<>();
		dtoByID = new HashMap();
		Connection connection = null;
		Statement stmt = null;
		String query = "select id, ip, sharedSecret, NASTypeID,nasPort from vbSharedSecret";
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet r = stmt.executeQuery(query);
			while (r.next()) {
				long id = r.getLong("id");
				String sharedSecret = r.getString("sharedSecret");
				String ip = r.getString("ip");
				int nasType = r.getInt("NASTypeID");
				// Column 5 is nasPort.
				int port = r.getInt(5);
				String ipAndPort = ip + ":" + port;
				SharedSecretDTO dto = new SharedSecretDTO();
				dto.sharedSecretID = id;
				dto.switchIP = ip;
				dto.nasTypeID = nasType;
				dto.sharedSecret = sharedSecret;
				dto.switchPort = port;
				dtoByID.put(id, dto);
				dtoBySwitchIP.put(ip, dto);
				dtoBySwitchIPAndPort.put(ipAndPort, dto);
			}
			r.close();
		} catch (Exception ex) {
			logger.error("Error while loading shared secret", ex);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Throwable t) {
			}
			try {
				if (connection != null)
					DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}

	public synchronized String getSharedSecretIP(long id) {
		checkForReload();
		SharedSecretDTO dto = dtoByID.get(id);
		if (dto == null)
			return null;
		return dto.switchIP;
	}

	public synchronized SharedSecretDTO getSharedSecretDTO(String ip, int port) {
		checkForReload();
		String key = ip + ":" + port;
		SharedSecretDTO dto = dtoBySwitchIPAndPort.get(key);
		if (dto == null) {
			key = DEFAULT_IP + ":" + 0;
			logger.debug("getting dto for default key:{}", key);
			dto = dtoBySwitchIPAndPort.get(key);
		}
		return dto;
	}

	public synchronized SharedSecretDTO getSharedSecretDTOByID(long id) {
		checkForReload();
		return dtoByID.get(id);
	}

	/**
	 * Falls back to the DEFAULT_IP row, and returns null if that row is absent too.
	 */
	public synchronized String getSharedSecret(String ip) {
		checkForReload();
		SharedSecretDTO dto = dtoBySwitchIP.get(ip);
		if (dto == null) {
			dto = dtoBySwitchIP.get(DEFAULT_IP);
		}
		if (dto == null)
			return null;
		return dto.sharedSecret;
	}

	/**
	 * Returns -1 when neither the IP nor the default row is cached.
	 */
	public synchronized long getSharedSecretID(String ip) {
		checkForReload();
		SharedSecretDTO dto = dtoBySwitchIP.get(ip);
		if (dto == null) {
			dto = dtoBySwitchIP.get(DEFAULT_IP);
		}
		if (dto == null)
			return -1;
		return dto.sharedSecretID;
	}
	
	public synchronized int getNASTypeID(String ip) {
		checkForReload();
		SharedSecretDTO dto = dtoBySwitchIP.get(ip);
		if(dto == null) {
			dto = dtoBySwitchIP.get(DEFAULT_IP);
		}
		if(dto == null) return -1;
		return dto.nasTypeID;
	}
	
	private void checkForReload() {
		long currentTime = System.currentTimeMillis();
		// The comparison is strict. After a load at t=0, a call at 300000 ms keeps the cache and a
		// call at 300001 ms reloads.
		if (currentTime - loadingTime > REFRESH_INTERVAL) {
			// The time is recorded before reloading, so a failed load is not retried until the
			// next interval passes.
			loadingTime = currentTime;
			reload();
		}
	}

	public synchronized void forceReload() {
		// Resets the interval, so the next automatic reload comes a full interval after this call.
		loadingTime = System.currentTimeMillis();
		reload();
	}
}
