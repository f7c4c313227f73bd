/*
 * Keeps the vbRunningCall table in step with accounting traffic, one row per running call.
 * addActiveCall or insertToActiveCall writes the originating side of a call,
 * updateTerInfoToActiveCall fills in the terminating side, updateActiveCall refreshes
 * acctUpdateTime, and removeActiveCall deletes the row. Two in-memory key sets, one by session id
 * and sender and one by dialed number, decide whether a repeated start is a new call or only a
 * refresh. The single instance's own thread repeatedly deletes rows whose acctUpdateTime has gone
 * stale and drops their keys. getTotalRunningCalls counts rows for a client or, for a reseller,
 * for its whole account tree.
 */
package com.zenratix.activecall;

import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.accounting.RateAndLeaseDetailsDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.solnetro.db.manager.DBManagerFailed;
import com.solnetro.db.manager.DatabaseManager;

import destination.DestinationDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinRepository;

import rateplan.RatePlanRepository;

/**
 * Only one instance is built, through getInstance; the constructor starts its thread, whose run
 * method is the purge loop.
 */
public class ActiveCall extends Thread {

	/**
	 * Used as a set: key and value are both acctSessionId + ';' + senderIP, for NAS types not
	 * tracked by dialed number. It is concurrent because the purge thread removes keys while
	 * request handlers add them.
	 */
	Map acctSessionIDMap = new ConcurrentHashMap();
	/**
	 * Used as a set of full incoming dialed numbers for the NAS types that addActiveCall tracks by
	 * dialed number. The purge rebuilds each key as incomingCallingID followed by calledStationID.
	 */
	Map acctDialedNumberMap = new ConcurrentHashMap();
	
	/**
	 * Fills in the terminating side of a row that addActiveCall or insertToActiveCall created,
	 * matched by acctSessionId. Every call rewrites acctUpdateTime, so it also keeps the row from
	 * the purge.
	 */
	public void updateTerInfoToActiveCall(AccountingRequestDTO dto, String senderIP) {
		String query = "update  vbRunningCall set  terIPAddress=? , terClientAccountID=?, outgoingCallingID=?,connectTime=?,acctUpdateTime=?, terDestCode=?, terRateID=?,orgCodec=?, terCodec=? ,routeID=?  where acctSessionId=?";
		Connection connection = null;
		PreparedStatement ps = null;
		Connection failedConnection = null;
		PreparedStatement failedStmt = null;
		Statement stmt = null;
		try {
			// callingID starts as the terminating prefix already in the DTO, and a list entry
			// below replaces it only when that entry is longer.
			long terClientAccountID = dto.terClientAccountID;
			String callingID = dto.terPrefix;
			String calledStationIDOut = dto.dialedNumberOut;
			String terDestCode = null;
			long terRateID = -1;
			// With no terminating account in the DTO, the account is looked up and the longest
			// matching terminating prefix is chosen. Example: dialedNumberOut 99188012345 with
			// prefixes 99 and 991 and no prefix in the DTO gives callingID 991 and
			// calledStationIDOut 88012345.
			if(terClientAccountID == -1){
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(dto.terminatingIPAddress, dto.terminatingPort
						, dto.dialedNumberOut, dto.forwardedCallByRoute);
				if(terClientAccountID != -1){
					ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);
					if(allCallingIDList != null){
						for(String temp: allCallingIDList){
							if(dto.dialedNumberOut.startsWith(temp)){
								if((callingID == null) || (callingID.length() < temp.length())){
									callingID = temp;
								}
							}
						}
						if(callingID != null){
							calledStationIDOut = dto.dialedNumberOut.substring(callingID.length());
						}
					}
				}
			}
			else{
				if(callingID != null){
					calledStationIDOut = dto.dialedNumberOut.substring(callingID.length());
				}
			}
			// The terminating rate is looked up on the number with its prefix removed, and
			// getRateID puts DESTINATION_CODE into the map it is given.
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			if(clientDTO != null && clientDTO.getTerRatePlanID() != -1){
				HashMap<String, String> map = new HashMap<String, String>();
				terRateID =  RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(),calledStationIDOut, map);
				terDestCode = map.get("DESTINATION_CODE");
			}
			// With no client, no terminating rate plan or no code from the plan, the destination
			// code is derived from the stripped number alone.
			if(terDestCode == null){
				terDestCode = BillGenerator.getDestinationCodeFromDialNumber(calledStationIDOut);
			}

			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(query);
			stmt = connection.createStatement();
			// field advances once per setter, so the setter order must match the placeholders in
			// query; acctSessionId is set last because it feeds the where clause.
			int field = 1;
			ps.setLong(field++,  IPConvert.stringToLong(dto.terminatingIPAddress));
			ps.setLong(field++,  terClientAccountID);
			ps.setString(field++,  callingID);
			ps.setLong(field++,  dto.connectTime);
			ps.setLong(field++,  System.currentTimeMillis());
			ps.setString(field++,  terDestCode);
			// Unlike addActiveCall, a missing rate is stored here as -1 rather than NULL.
			ps.setLong(field++,  terRateID);
			ps.setString(field++,  dto.Src_Codec);
			ps.setString(field++,  dto.Dst_Codec);
			ps.setLong(field++,  dto.routeID);
			ps.setString(field++,  dto.acctSessionId);
			ps.executeUpdate();
			// The media IP row goes through the second connection manager but takes its id from
			// the main sequence. The running-call update has already been issued, so a failure
			// here is only logged.
			if(!dto.mediaIP.isEmpty()) {
				failedConnection = DBManagerFailed.getInstance().getConnection();
				String mediaSQL = "insert into vbSuccessfulMediaIP( smID ,acctSessionID, smMediaIP) values (?,?,?)";
				failedStmt = failedConnection.prepareStatement(mediaSQL);
				failedStmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulMediaIP"));
				failedStmt.setString(2, dto.acctSessionId);
				failedStmt.setString(3, dto.mediaIP);
				failedStmt.execute();
			}
		} catch (Exception ex) {
			logger.error("Failed to add in  Active Call table.", ex);
		}
		finally {
			// ps is still null if getting the connection failed; the resulting exception is
			// swallowed, as are the exceptions from each close below.
			try {
				ps.close();
			} catch (Exception ex) {
			}
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
				
			} catch (Exception ex) {
			}
			if(failedStmt!=null) {
				try {
					failedStmt.close();
				} catch (Exception ex) {}
				
			}
			if(failedConnection!=null) {
				try {
					DBManagerFailed.getInstance().freeConnection(failedConnection);
				} catch (Exception ex) {}
				
			}
		}
	
	}
	
	/**
	 * Clears every key and every row, so each later start is treated as a new call.
	 */
	public void deleteAllActiveCall() {
		// The key sets are cleared before the delete runs, so they end up empty even when the
		// delete fails.
		acctSessionIDMap.clear();
		acctDialedNumberMap.clear();
		String query = "delete from vbRunningCall";

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(query);
		} catch (Exception ex) {
			logger.error("Failed to clear Active Call table while deleteAllActiveCall called.", ex);
		}
		finally {
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each pass sleeps first and then reloads the interval. UPDATE_INTERVAL starts at 0, so the
	 * first purge runs at once. Configuration value 5 is in seconds: 60 gives 60000 ms, which
	 * deletes every row not refreshed in the last minute, and drops the keys of those rows. If the
	 * value fails to parse, the earlier interval stays, or a minute when there is none yet.
	 */
	public void run() {
		while (true) {
			Connection connection = null;
			Statement stmt = null;
			try {
				// Because the sleep comes before the interval is read, a changed configuration
				// value takes effect only after the current sleep ends.
				Thread.sleep(UPDATE_INTERVAL);
				UPDATE_INTERVAL = 1000
						* Long.parseLong(RadiusConfiguration.getInstance()
								.getConfigurationValue(RadiusConfigurationConstants.ACTIVE_CALL_REMOVE_INTERVAL_ID));
				// Rows whose acctUpdateTime is older than one interval are both selected and
				// deleted with this same cut-off.
				long purgeTime = System.currentTimeMillis() - UPDATE_INTERVAL;
				String query = "delete from vbRunningCall where acctUpdateTime <"
						+ purgeTime;
				connection = DatabaseManager.getInstance().getConnection();
				stmt = connection.createStatement();
				// A start for a purged call is inserted again, not taken for a refresh.
				try (PreparedStatement ps = connection.prepareStatement("select acctSessionId, nasIPAddress, incomingCallingID, calledStationID from vbRunningCall where acctUpdateTime < ?")) {
					ps.setLong(1, purgeTime);
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						// nasIPAddress was stored as the numeric form of senderIP, so converting
						// it back rebuilds the acctSessionId;senderIP key.
						acctSessionIDMap.remove(rs.getString(1) + ';' + IPConvert.longToString(rs.getLong(2)));
						// Example: incomingCallingID 0088 and calledStationID 012345 rebuild the
						// key 0088012345. A null prefix counts as empty.
						acctDialedNumberMap.remove((rs.getString(3) == null ? "" : rs.getString(3)) + rs.getString(4));
					}
				}
				// The delete runs after the keys are dropped. A row refreshed in between keeps its
				// row but loses its key, and addActiveCall, which first deletes by acctSessionId,
				// then writes it again on its next start.
				stmt.executeUpdate(query);
			} catch (Exception ex) {
				logger.error("Failed to clear Active Call ", ex);
				if (UPDATE_INTERVAL == 0) {
					UPDATE_INTERVAL = 60000;
				}
			}
			finally {
				try {
					// stmt is still null when the failure came before createStatement, and the
					// exception from closing it is swallowed.
					stmt.close();
				} catch (Exception ex) {
				}
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}

	}

	/**
	 * Empties vbRunningCall before the purge thread starts, so the table and the still-empty key
	 * sets begin in agreement.
	 */
	private ActiveCall() {
		String query = "delete from vbRunningCall";
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(query);
			// start is reached only after the delete succeeds; if the delete throws, the purge
			// thread is not started.
			start();
		} catch (Exception ex) {
			logger.error("Failed to clear Active Call table while starting Radius Server.", ex);
		}
		finally {
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * The unsynchronized check avoids locking once the instance exists, and createActiveCall
	 * checks again under the class lock so concurrent first callers build only one instance.
	 */
	public static ActiveCall getInstance() {
		if (activeCall == null) {
			createActiveCall();
		}

		return activeCall;
	}

	private static synchronized void createActiveCall() {
		if (activeCall == null) {
			activeCall = new ActiveCall();
		}

	}

	/**
	 * Records a call start. A key already in the matching set marks a repeat, which only refreshes
	 * acctUpdateTime through updateActiveCall; otherwise the key is added and a full row is
	 * written. A null or empty dialedNumberIn adds no key and writes no row.
	 */
	public void addActiveCall(AccountingRequestDTO dto, String senderIP) {
		if(dto.dialedNumberIn == null || dto.dialedNumberIn.isEmpty()){
			return;
		}
		int nasType = SharedSecret.getInstance().getNASTypeID(senderIP);
		// these NAS types are tracked by dialed number, all others by session id and sender
		if(nasType == SharedSecret.QUINTUM_TERMINATION || nasType == SharedSecret.QUINTUM_ORIGINATION || nasType == SharedSecret.CISCO_TERMINATION || nasType == SharedSecret.CISCO_ORIGINATION){
			String key = dto.dialedNumberIn;
			if(acctDialedNumberMap.get(key) != null){
				updateActiveCall(dto);
				return;
			}
			// The key is stored before the insert runs and stays in the set even if the insert
			// later fails.
			acctDialedNumberMap.put(key,key);
		}
		else{
			String key = dto.acctSessionId + ';' + senderIP;
			if(acctSessionIDMap.get(key) != null){
				updateActiveCall(dto);
				return;
			}
			acctSessionIDMap.put(key,key);			
		}		
		String query = "insert into vbRunningCall (ID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID, orgClientAccountID"
				+ ", terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, setupTime, connectTime, acctUpdateTime, orgDestCode, orgRateID"
				+ ", terDestCode, terRateID, orgCodec, terCodec, acctSessionId,routeID) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Connection connection = null;
		PreparedStatement ps = null;
		Connection failedConnection = null;
		PreparedStatement failedStmt = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(query);
			stmt = connection.createStatement();
			long orgClientAccountID = dto.orgClientAccountID;
			long terClientAccountID = dto.terClientAccountID;
			// callingID first holds the longest originating prefix of dialedNumberIn. That prefix
			// is removed from the number stored as calledStationID and kept as incomingCallingID,
			// and then callingID is reset.
			String callingID = null;
			String orgDestCode = null;
			String terDestCode = null;
			long orgRateID = -1;
			long terRateID = -1;
			String dialedNumber = dto.dialedNumberIn;
			// Account ids that the DTO leaves at -1 are resolved here; each stays -1 when no
			// account matches, and the prefix search for that side is then skipped.
			if(terClientAccountID == -1){
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(dto.terminatingIPAddress, dto.terminatingPort,
						dto.dialedNumberOut, dto.forwardedCallByRoute);
			}
			if(orgClientAccountID == -1){
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(dto.userName, dto.dialedNumberIn, dto.callerIdIn, dto.remoteAddress ,dto.orgPort);
			}
			int freePintoPinCall = 0;
			try {
				freePintoPinCall = Integer
						.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.PIN_TO_PIN_CALL_FREE));
			} catch (Exception ex) {
			}
			PinRepository.getInstance().getPinByAccountID(terClientAccountID);
			if (orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(
						orgClientAccountID);
				if (allCallingIDList != null) {
					for (String temp : allCallingIDList) {
						if (dto.dialedNumberIn.startsWith(temp)
								&& ((callingID == null) || (callingID.length() < temp.length()))) {
							callingID = temp;
						}
					}
				}
			}

			// Example: dialedNumberIn 0088012345 with originating prefix 0088 stores
			// calledStationID 012345 and incomingCallingID 0088.
			if (dto.dialedNumberIn != null && callingID != null) {
				dialedNumber = dto.dialedNumberIn.substring(callingID.length());
			}
			// The originating prefix is written to incomingCallingID. From here callingID holds
			// only the terminating prefix, while outgoingCallingID is written as NULL until
			// updateTerInfoToActiveCall sets it.
			String incomingCallingID = callingID;
			callingID = null;
			if (terClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(
						terClientAccountID);
				if (allCallingIDList != null) {
					for (String temp : allCallingIDList) {
						if (dto.dialedNumberOut.startsWith(temp)
								&& ((callingID == null) || (callingID.length() < temp.length()))) {
							callingID = temp;
						}
					}
					if (callingID != null) {
						// Unlike the originating number, the stripped terminating number is
						// written back into the caller's DTO, so dto.dialedNumberOut no longer
						// carries its prefix after this call.
						dto.dialedNumberOut = dto.dialedNumberOut.substring(callingID.length());
					}

				}
			}
			String[] destinationCode = new String[2];
			long[] rateID = new long[2];
			rateID[1] = rateID[0] = -1;
			// index 0 = orgDestCode, index 1 = terDestCode
			getDestinationCodeFromClientRate(orgClientAccountID, terClientAccountID, dialedNumber, dto.dialedNumberOut, destinationCode, rateID, stmt);
			orgDestCode = destinationCode[0];
			orgRateID = rateID[0];
			terRateID = rateID[1];
			terDestCode = destinationCode[1];
			// Both fallbacks use the stripped incoming number, so a missing terminating code is
			// also derived from the originating side's number.
			if (destinationCode[0] == null || destinationCode[1] == null) {
				logger.debug("org dest code:{} ter dest code:{}", destinationCode[0], destinationCode[1]);

				String destCode = BillGenerator.getDestinationCodeFromDialNumber(dialedNumber);
				if(destinationCode[0] == null) {
					orgDestCode = destCode;
				}
				if(destinationCode[1] == null) {
					terDestCode = destCode;
				}
			}
			// Removing any row with this acctSessionId first stops a start whose key was dropped,
			// for example by the purge, from adding a second row for the same session.
			String sql = "delete from vbRunningCall where acctSessionId = ?";
			try (PreparedStatement deletePs = connection.prepareStatement(sql)) {
				deletePs.setString(1, dto.acctSessionId);
				deletePs.executeUpdate();
			}
			// The parameter indexes follow the column list in query, and the ID comes from the
			// main sequence.
			ps.setLong(1,  DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"));
			ps.setLong(2,  IPConvert.stringToLong(dto.remoteAddress));
			ps.setLong(3,  IPConvert.stringToLong(senderIP));
			ps.setLong(4,  IPConvert.stringToLong(dto.terminatingIPAddress));
			ps.setString(5,  dto.userName);
			ps.setString(6,  dto.callerIdIn);
			ps.setLong(7,  orgClientAccountID);
			ps.setLong(8,  terClientAccountID);
			ps.setString(9,  incomingCallingID);
			ps.setString(10, null);
			ps.setString(11,dialedNumber);
			ps.setLong(12, dto.setupTime);
			ps.setLong(13, dto.connectTime);
			ps.setLong(14, System.currentTimeMillis());
			ps.setString(15, orgDestCode);
			// A rate id of -1 means that no rate was found and is stored as NULL; parameter 18
			// follows the same rule.
			if(orgRateID == -1){
				ps.setString(16, null);
			}
			else{
				ps.setLong(16, orgRateID); 
			}
			ps.setString(17, terDestCode);
			if(terRateID == -1){
				ps.setString(18, null);
			}
			else{
				ps.setLong(18, terRateID);
			}
			ps.setString(19, dto.Src_Codec);
			ps.setString(20, dto.Dst_Codec);
			ps.setString(21, dto.acctSessionId);
			ps.setLong(22, dto.routeID);
			ps.execute();
			// This runs after the main insert, so a failure here leaves the running-call row in
			// place and is only logged.
			if(!dto.mediaIP.isEmpty()) {
				failedConnection = DBManagerFailed.getInstance().getConnection();
				String mediaSQL = "insert into vbSuccessfulMediaIP( smID ,acctSessionID, smMediaIP) values (?,?,?)";
				failedStmt = failedConnection.prepareStatement(mediaSQL);
				failedStmt.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulMediaIP"));
				failedStmt.setString(2, dto.acctSessionId);
				failedStmt.setString(3, dto.mediaIP);
				failedStmt.execute();
			}
		} catch (Exception ex) {
			logger.error("Failed to add in  Active Call table.", ex);
		}
		finally {
			try {
				ps.close();
			} catch (Exception ex) {
			}
			try {
				stmt.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
			if(failedStmt!=null) {
				try {
					failedStmt.close();
				} catch (Exception ex) {}
				
			}
			if(failedConnection!=null) {
				try {
					DBManagerFailed.getInstance().freeConnection(failedConnection);
				} catch (Exception ex) {}
				
			}
		}
	}
	
	/**
	 * Writes a row with only the originating side and adds no key to either set. A later
	 * addActiveCall for the same call therefore inserts a full row, which replaces this one
	 * through its delete by acctSessionId. The terminating columns and acctUpdateTime are not
	 * written here.
	 */
	public void insertToActiveCall(AccountingRequestDTO dto, String senderIP) {
		if(dto.dialedNumberIn == null || dto.dialedNumberIn.isEmpty()){
			return;
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			long orgClientAccountID = dto.orgClientAccountID;
			String callingID = null;
			String orgDestCode = null;
			long orgRateID = -1;
			String dialedNumber = dto.dialedNumberIn;
			
			// The first rate-and-lease entry supplies the rate id and the destination code and
			// overrides the DTO's originating account; any later entries are ignored.
			if (dto.rateAndLeaseDTOList != null && !dto.rateAndLeaseDTOList.isEmpty()) {
				RateAndLeaseDetailsDTO leaseDTO = dto.rateAndLeaseDTOList.get(0);
				orgRateID = leaseDTO.m_rateID;
				orgDestCode = leaseDTO.m_DestCode;
				orgClientAccountID = leaseDTO.m_accountID;
			}
			
			// The prefix is searched under the account as it stands after that possible override.
			if (orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(
						orgClientAccountID);
				if (allCallingIDList != null) {
					for (String temp : allCallingIDList) {
						if (dto.dialedNumberIn.startsWith(temp)
								&& ((callingID == null) || (callingID.length() < temp.length()))) {
							callingID = temp;
						}
					}
				}
			}
			if (callingID != null) {
				dialedNumber = dto.dialedNumberIn.substring(callingID.length());
			}
			
			connection = DatabaseManager.getInstance().getConnection();
			String query = "insert into vbRunningCall (ID, orgIPAddress, nasIPAddress, userName"
					+ ",callingStationID, orgClientAccountID, incomingCallingID"
					+ ",calledStationID, setupTime,orgDestCode, orgRateID"
					+ ",acctSessionId,routeID"
					+ ") values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			ps = connection.prepareStatement(query);
			ps.setLong(1,  DatabaseManager.getInstance().getNextSequenceId("vbRunningCall"));
			ps.setLong(2,  IPConvert.stringToLong(dto.remoteAddress));
			ps.setLong(3,  IPConvert.stringToLong(senderIP));
			ps.setString(4,  dto.userName);
			ps.setString(5,  dto.callerIdIn);
			ps.setLong(6,  orgClientAccountID);
			ps.setString(7,  callingID);
			ps.setString(8,dialedNumber);
			ps.setLong(9, dto.setupTime);
			ps.setString(10, orgDestCode);
			if(orgRateID == -1){
				ps.setString(11, null);
			}
			else{
				ps.setLong(11, orgRateID); 
			}
			ps.setString(12, dto.acctSessionId);
			ps.setLong(13, dto.routeID);
			ps.execute();
		} catch (Exception ex) {
			logger.error("Failed to add in  Active Call table.", ex);
		}
		finally {
			try {
				ps.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Sets routeID on every row that has this acctSessionId; when no row matches, nothing changes
	 * and nothing is logged.
	 */
	public void updateRouteID(long routeID, String sessionID) {
		String query = "update vbRunningCall set routeID = ?  where  acctSessionId =? ";
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(query);
			ps.setLong(1, routeID);
			ps.setString(2, sessionID);
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("Failed to update  route ID in active  Call table.", ex);
		}
		finally {
			try {
				ps.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Refreshes acctUpdateTime so the purge keeps the row. Nothing is refreshed while the
	 * terminating address is null or the text -1, or while the incoming number is empty, so such
	 * rows age out after one interval unless something else refreshes them.
	 */
	public void updateActiveCall(AccountingRequestDTO dto) {
		if(dto.terminatingIPAddress == null || dto.terminatingIPAddress.equals("-1")){
			return;
		}
		
		
		if(dto.dialedNumberIn == null || dto.dialedNumberIn.isEmpty()){
			return;
		}

		String query = "update vbRunningCall set acctUpdateTime = ?  where  acctSessionId =? ";
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			ps = connection.prepareStatement(query);
			ps.setLong(1, System.currentTimeMillis());
			ps.setString(2, dto.acctSessionId);
			ps.executeUpdate();
		} catch (Exception ex) {
			logger.error("Failed to update  Active Call table.", ex);
		}
		finally {
			try {
				ps.close();
			} catch (Exception ex) {
			}
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Deletes the row of an ended call by acctSessionId. A null or empty dialedNumberIn returns
	 * with no key dropped and no row deleted.
	 */
	public void removeActiveCall(AccountingRequestDTO dto, String senderIP) {
		if(dto.dialedNumberIn == null || dto.dialedNumberIn.isEmpty()){
			return;
		}
		
		// The session key is dropped for every NAS type except 1, 2, 4 and 10, which addActiveCall
		// tracks by dialed number. For those the dialed-number key is dropped instead, and rows
		// whose calledStationID equals the incoming number are deleted as well.
		int nasType = SharedSecret.getInstance().getNASTypeID(senderIP);
		boolean byDialedNumber = nasType == SharedSecret.QUINTUM_TERMINATION || nasType == SharedSecret.QUINTUM_ORIGINATION || nasType == SharedSecret.CISCO_TERMINATION || nasType == SharedSecret.CISCO_ORIGINATION;
		if(!byDialedNumber){
			String key = dto.acctSessionId + ';' + senderIP;
			acctSessionIDMap.remove(key);				
		}
		
		String query = "delete from vbRunningCall where acctSessionId = ?";
		boolean matchDialedNumber = false;
		
		if(byDialedNumber){
			String key = dto.dialedNumberIn;
			acctDialedNumberMap.remove(key);
			// With this OR the delete also reaches rows whose stored calledStationID equals the
			// full incoming number, whatever their session id.
			query = query + " or calledStationID = ?";
			matchDialedNumber = true;
		}
		
		Connection connection = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			PreparedStatement ps = connection.prepareStatement(query);
			ps.setString(1, dto.acctSessionId);
			if (matchDialedNumber) {
				ps.setString(2, dto.dialedNumberIn);
			}
			ps.executeUpdate();
			ps.close();
		} catch (Exception ex) {
			logger.error("Failed to clear Active Call with Acct_Session_Id={}", dto.acctSessionId, ex);
		}
		finally {
			try {
				DatabaseManager.getInstance().freeConnection(connection);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Fills index 0 from the originating client's rate plan, using the incoming number, and index
	 * 1 from the terminating client's plan, using the outgoing number. Both codes are reset to
	 * null, but each rateID entry keeps the caller's value when no plan applies. An empty incoming
	 * number returns before either lookup.
	 */
	public void getDestinationCodeFromClientRate(long orgClientAccountID, long terClientAccountID,String incomingDialedNumber,String outgoingDialedNumber
			,String[] destinationCode,long[] rateID, Statement stmt) throws Exception {
		destinationCode[1] = destinationCode[0] = null;
		if (incomingDialedNumber == null || incomingDialedNumber.isEmpty()) {
			return;
		}
		
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgClientAccountID);

		// A rate plan id of -1 means the client has no plan for this side, and the code for that
		// side stays null.
		if(clientDTO != null && clientDTO.getRatePlanID() != -1){
			HashMap destMap = new HashMap();
			rateID[0] =  RatePlanRepository.getInstance().getRateID(clientDTO.getRatePlanID(),incomingDialedNumber, destMap);
			destinationCode[0] = (String) destMap.get("DESTINATION_CODE");
		}

		if(destinationCode[1] == null){
			clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);

			if(clientDTO != null && clientDTO.getTerRatePlanID() != -1){
				HashMap destMap = new HashMap();
				rateID[1] =  RatePlanRepository.getInstance().getRateID(clientDTO.getTerRatePlanID(),outgoingDialedNumber, destMap);
				destinationCode[1] = (String) destMap.get("DESTINATION_CODE");
				logger.debug("ter destination code from rate:{}",destinationCode[1]);
			}

		}

	}
	
	/**
	 * Builds a parenthesised, comma-separated list of destination ids: ids 3 and 7 give (3,7), and
	 * an empty list gives (). The capacity is only a starting size, because the buffer grows as
	 * needed.
	 */
	private StringBuffer getDestinationBuffer(ArrayList<DestinationDTO> destList) {
		StringBuffer destInStr = new StringBuffer(destList.size() * 5);

		Iterator<DestinationDTO> it = destList.iterator();
		boolean first = true;

		destInStr.append('(');
		while (it.hasNext()) {
			DestinationDTO dto = it.next();
			if (first) {
				first = false;
			}
			else {
				destInStr.append(',');
			}
			destInStr.append(dto.m_destinationID);
		}
		destInStr.append(')');

		return destInStr;
	}

	/**
	 * Counts running calls for a client. The originating and both types count rows whose
	 * orgClientAccountID is the client itself. Resellers count rows whose originating account is
	 * the client or has it as an ancestor, and any other type gets 0. On a database error the
	 * count reached so far is returned.
	 */
	public static int getTotalRunningCalls(ClientDTO clientDTO) {
		int totalRunningCall = 0;
		int customerTypeID = clientDTO.getCustomerTypeID();
		long clientAccountID = clientDTO.getAccountID();
		if (customerTypeID == ClientDTO.CUSTOMER_TYPE_ORIGINATING || customerTypeID == ClientDTO.CUSTOMER_TYPE_BOTH) {
			String query = "select count(*) from vbRunningCall where orgClientAccountID = ?";
			Connection connection = null;
			PreparedStatement ps = null;
			try {
				connection = DatabaseManager.getInstance().getConnection();
				ps = connection.prepareStatement(query);
				ps.setLong(1, clientAccountID);
				ResultSet r = ps.executeQuery();
				if (r.next()) {
					totalRunningCall = r.getInt(1);
				}
				r.close();
			} catch (Exception ex) {
				logger.error("Failed to get total Running Call for Client:{}", clientAccountID, ex);
			}
			finally {
				try {
					ps.close();
				} catch (Exception ex) {
				}
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}
		else if (customerTypeID == ClientDTO.CUSTOMER_TYPE_RESELLER) {
			String query = "select orgClientAccountID from vbRunningCall";
			Connection connection = null;
			Statement stmt = null;
			try {
				connection = DatabaseManager.getInstance().getConnection();
				stmt = connection.createStatement();
				ResultSet r = stmt.executeQuery(query);
				while (r.next()) {
					// walk up the parent chain to see whether the call belongs under this client
					long accountID = r.getLong("orgClientAccountID");
					// Example: for a row with account 30, whose parent is 20 and whose grandparent
					// is the reseller 10, the walk visits 30, 20 and 10 and counts the row. The
					// walk stops without counting on -1 or on an account the repository does not
					// know.
					while (accountID != -1) {
						if (accountID == clientAccountID) {
							totalRunningCall++;
							break;
						}
						ClientDTO tempClientDTO = ClientRepository.getInstance().getClient(accountID);
						if (tempClientDTO == null) {
							break;
						}
						accountID = tempClientDTO.getParentAccountNo();
					}
				}
				r.close();
			} catch (Exception ex) {
				logger.error("Failed to get total Running Call for Client:{}", clientAccountID, ex);
			}
			finally {
				try {
					stmt.close();
				} catch (Exception ex) {
				}
				try {
					DatabaseManager.getInstance().freeConnection(connection);
				} catch (Exception ex) {
				}
			}
		}
		return totalRunningCall;
	}

	static Logger logger = LoggerFactory.getLogger(ActiveCall.class);
	/**
	 * Set once by createActiveCall and returned by getInstance.
	 */
	private static ActiveCall activeCall;

	/**
	 * Purge interval in milliseconds, starting at 0. Within this class only run assigns it, and as
	 * a static field it is shared rather than tied to the instance.
	 */
	public static long UPDATE_INTERVAL;
}
