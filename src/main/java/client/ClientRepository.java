/*
 * Caches vbClient rows as ClientDTO objects, indexed both by account ID and by billing password.
 * The single instance is created lazily, and that creation also forces the balance, package and
 * package-number repositories into existence. A full reload reads only non-deleted rows. An
 * incremental reload reads rows changed since RepositoryManager.lastModifyTime and applies
 * deletions and password changes to both maps. Several integer columns pack one setting per byte,
 * and reload unpacks them into DTO flags. reload and both getters synchronize on the instance.
 */
package client;

import clientpackage.ClientPackageNumberRepository;
import clientpackage.ClientPackageRepository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientRepository implements Repository
{
	static Logger logger = LoggerFactory.getLogger(ClientRepository.class);
	
	/**
	 * Both maps point at the same ClientDTO objects, so reload updates a row's fields once and
	 * both views see the change.
	 */
	HashMap<Long, ClientDTO> accountIDMap;
	/**
	 * Keyed by billing password. If two clients share a password, the later put replaces the
	 * earlier entry.
	 */
	HashMap<String, ClientDTO> accountIDByPassword;

	static ClientRepository clientRepository = null;
	String tableName="vbClient";
	private ClientRepository()
	{
		 accountIDMap = new HashMap<Long, ClientDTO>();
		 accountIDByPassword = new HashMap<String, ClientDTO>();
		 
		RepositoryManager.getInstance().addRepository(this);
	}
	public static ClientRepository getInstance()
	{
		if (clientRepository == null)
		{
			createClientRepository();
		}
		return clientRepository;
	}
	private synchronized static void createClientRepository()
	{
		if (clientRepository == null)
		{
			clientRepository = new ClientRepository();
			
			// These calls run once, inside the class lock, after this repository has already been
			// registered with the manager.
			ClientBalanceRepository.getInstance();
			ClientPackageRepository.getInstance();
			ClientPackageNumberRepository.getInstance();
		}
	}
	@Override
	public synchronized void reload(boolean reloadAll)
	{
		String sql = "select clAccountID,clIsDeleted, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID,clBillingPassword,  clStatus, clMaxCalls , clTerRatePlan,clIVRCurrencyAndLanguage, clVideoStatus,clAuthenticationType,clDisableChildIVR,clTopUpRatePlan, clProxyMedia,clANIAsCallBackCallerID,clResPartitionID,clMTRatePlanID,clResellerType,clMinAndBalanceIVR  from vbClient";
		// Deleted rows are left out only on full reload. An incremental reload needs them so that
		// it can evict cached clients.
		if(reloadAll)
		{
			sql+=" where clIsDeleted =0";
		}else
		{
			sql+=" where clLastModificationTime >="+RepositoryManager.lastModifyTime;
		}
		
		Connection connection = null;
		Statement stmt = null;
		long startTime = System.currentTimeMillis();

		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();

			ResultSet resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
				long accountID = resultSet.getLong(1);
				boolean isDeleted = resultSet.getBoolean(2);
				String customerID = resultSet.getString(3);
				String password = resultSet.getString(7);
				int customerType = resultSet.getInt(4);

				// An existing DTO is updated in place, so a ClientDTO already returned to a caller
				// shows the new values.
				ClientDTO row = accountIDMap.get(accountID);
				if (row == null)
				{
					// A deleted row for an account that is not cached has nothing to undo.
					if(isDeleted)
						continue;
					
					row = new ClientDTO();
					accountIDMap.put(accountID, row);
					accountIDByPassword.put(password,row);
				} else
				{
					if(isDeleted)
					{
						accountIDMap.remove(accountID);
						// The password entry is removed using the password read from this row.
						accountIDByPassword.remove(password);
						continue;
					}else 
						if(!password.equals(row.getBillingPassword()))
					{
						accountIDByPassword.remove(row.getBillingPassword());
						accountIDByPassword.put(password,row);
					}
				}
					
					row.setAccountID(accountID);
					row.setCustomerID(customerID);
					row.setCustomerTypeID(customerType);
					row.setParentAccountNo(resultSet.getLong(5));
					row.setRatePlanID(resultSet.getLong(6));
					row.setBillingPassword(password);

					row.setStatusID(resultSet.getInt(8));
					row.setMaxConcurrentCallLimit(resultSet.getInt(9));
					row.setTerRatePlanID(resultSet.getLong(10));
					
					// low byte: IVR language, next byte: IVR currency
					int ivrCurLanVid=resultSet.getInt(11);
					// For example, 513 (0x0201) gives IVR language 1 and IVR currency 2.
					int ivrProp = ivrCurLanVid & 0xFF;
					row.setIVRLanguage((byte)ivrProp);
					
					ivrCurLanVid=ivrCurLanVid>>8;
                    ivrProp = ivrCurLanVid & 0xFF;
                    row.setIVRCurrency((byte)ivrProp);
					
                    // one byte per flag: video, call record, file sharing, chat
                    long videoAndRecordingStatus=resultSet.getInt("clVideoStatus");
                    // Each of these flags is true only when its byte equals exactly 1. For
                    // example, 0x0101 sets video and call recording, and leaves file sharing and
                    // chat off.
                    long tempval= videoAndRecordingStatus & 0xFF;
                    videoAndRecordingStatus=videoAndRecordingStatus >> 8;
                    row.setVideoStatus(tempval==1);
                    tempval= videoAndRecordingStatus & 0xFF;
                    videoAndRecordingStatus=videoAndRecordingStatus >> 8;
					row.callRecord= tempval==1;
					tempval= videoAndRecordingStatus & 0xFF;
                    videoAndRecordingStatus=videoAndRecordingStatus >> 8;
					row.fileSharing= tempval==1; 
					tempval= videoAndRecordingStatus & 0xFF;
					row.chat = tempval==1; 
					// one byte per flag: PIN, caller ID, prefix, IP
					long auth=resultSet.getLong(13);
					// These flags use >0, so any non-zero byte turns one on. For example,
					// 0x01000001 enables PIN and IP authentication, and leaves caller ID and
					// prefix off.
					tempval =auth & 0xFF;
					auth=auth >> 8;
					row.setAuthByPIN(tempval>0);
					tempval =auth & 0xFF;
					auth=auth >> 8;
					row.setAuthByCallerID(tempval>0);
					tempval =auth & 0xFF;
					auth=auth >> 8;
					row.setAuthByPrefix(tempval>0);
					tempval =auth & 0xFF;
					auth=auth >> 8;
					row.setAuthByIP(tempval>0);
					
                    row.setDisableChildIVR(resultSet.getBoolean(14));
                    row.setTopUpRatePlan(resultSet.getInt(15));
                    
                    row.setProxymedia(resultSet.getInt(16));
                    row.m_ANIAsCallBackCallerID=resultSet.getInt(17);

                    row.m_ResPartitionID=resultSet.getLong(18);
                    
                    row.moneyTransferRatePlanID=resultSet.getLong(19);
                    row.m_resellerType=resultSet.getInt(20);
                    
                    // low byte: play minutes IVR, next byte: play balance IVR
                    long minAndBalanceIVR=resultSet.getInt(21);
                    // For example, 0x0100 turns off the minutes prompt and turns on the balance
                    // prompt.
                    tempval= minAndBalanceIVR & 0xFF;
                    minAndBalanceIVR=minAndBalanceIVR >> 8;
                    row.playMinIvr= tempval >0;
                    tempval= minAndBalanceIVR & 0xFF;
                    minAndBalanceIVR=minAndBalanceIVR >> 8;
                    row.playBalanceIVR = tempval >0; 
                    
							
			}
			resultSet.close();

			// Load time is logged only for full reloads.
			if (reloadAll) {
				logger.debug("client Repositroy reloaded time:{}",
						(System.currentTimeMillis() - startTime));
			}

		} catch (Exception e) {
			logger.error("Error while getting client information", e);
		} finally {
			try {
				stmt.close();
			} catch (Throwable ex1) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Throwable exe) {
			}

		}
	}

	/**
	 * Returns null for an account that is unknown or has been removed as deleted.
	 */
	public synchronized ClientDTO getClient(long accountID) {
		return accountIDMap.get(accountID);
	}
	/**
	 * The password must match exactly, and the result is null when no cached client has it.
	 */
	public synchronized ClientDTO getClientByPassword(String password) {
		return accountIDByPassword.get(password);
	}
	@Override
	public String getTableName() {
		return tableName;
	}
	
	

}
