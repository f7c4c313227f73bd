/*
 * Drains a queue of failed-call accounting requests on its own thread and writes each one as a row
 * in a per-period failed-call table; a second method writes authentication-failure records to a
 * parallel table family. For each request the code resolves any unknown originating and
 * terminating client accounts. It picks the longest calling-ID prefix matching each side's dialed
 * number and strips it. It then fills a 23- or 24-column prepared insert, getting destination
 * codes either from the bill generator or leaving them null for PIN-to-PIN calls. When an insert
 * fails it creates that period's table and retries once if the table was new; otherwise it logs
 * the failure as a duplicate.
 */
package com.zenratix.accounting;

import billing.BillDTO;
import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.zenratix.utils.RadiusFailedCallsQueue;
import com.solnetro.db.manager.DBManagerFailed;
import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pin.PinRepository;

public class RadiusFailedCallProcessorThread extends Thread {
	static Logger logger = LoggerFactory.getLogger(RadiusFailedCallProcessorThread.class);
	
	/**
	 * Thirty days in milliseconds (2,592,000,000), used to pick the table suffix: a disconnectTime
	 * of 2,600,000,000 gives 2,600,000,000 / 2,592,000,000 = 1, so the row goes to vbFailedCDR_1.
	 */
	final static long MILLIS_IN_MONTH = 30L*24*60*60*1000L;

	/**
	 * Volatile so that a stopService call from another thread is seen by the run loop's next
	 * check.
	 */
	volatile boolean running = true;
	int portToListen;
	/**
	 * Shared instance, created lazily by getInstance and stored here.
	 */
	public static RadiusFailedCallProcessorThread failedCallProcessor = null;
	
	public RadiusFailedCallProcessorThread()
	{
		super("FailedCallProcessor");
	}
	
	/**
	 * Checks without locking first, and falls into the synchronized createInstance only while the
	 * field is still null.
	 */
	public static RadiusFailedCallProcessorThread getInstance() {
		if (failedCallProcessor == null) {
			createInstance();
		}
		return failedCallProcessor;
	}

	private static synchronized RadiusFailedCallProcessorThread createInstance() {
		// Checked again under the class lock so that two threads racing past the first check still
		// create a single instance.
		if (failedCallProcessor == null) {
			failedCallProcessor = new RadiusFailedCallProcessorThread();
		}
		return failedCallProcessor;
	}
	
	@Override
	public void run() {
		// Each pass takes one request from the queue and inserts it. Any Throwable is logged and
		// the loop carries on, so one bad request does not end the thread.
		while(running) {
			try {
				logger.debug("Failed Call queue size:"+RadiusFailedCallsQueue.getInstance().countItems());
				AccountingRequestDTO accReq = RadiusFailedCallsQueue.getInstance().pop();
				insertFailedCDR(accReq);
			} catch (Throwable io) {
				logger.error("Error in worker thread ", io);
			}			
		}
	}
	
	/**
	 * Only clears the flag. The loop ends the next time it checks the flag, after the current pop
	 * and insert have returned.
	 */
	public void stopService() {
		this.running = false;
	}

	
	/**
	 * Writes one failed-call record. Exceptions inside are caught and logged, so callers normally
	 * see a return rather than a throw. It mutates accReq, stripping the matched prefixes from
	 * dialedNumberIn and dialedNumberOut.
	 */
	public void insertFailedCDR(AccountingRequestDTO accReq) throws Exception
	{
		// Requests with no called number (null, empty or "-1") are dropped with only a debug log;
		// no row is written.
		if(accReq.dialedNumberIn == null || accReq.dialedNumberIn.equals("-1") || accReq.dialedNumberIn.length() == 0){
			logger.debug("Found call without Called_Station_Id:"+accReq.dialedNumberIn);
			return;
		}			

		logger.debug("Called_Station_Id_In:"+accReq.dialedNumberIn);
		logger.debug("Called_Station_Id_Out:"+accReq.dialedNumberOut);

		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		
		String extension = (accReq.disconnectTime/MILLIS_IN_MONTH)+"";
		// Used only in the outer catch, to tell a duplicate uniqueStr apart from other insert
		// errors.
		String failedUniqueCheckSql = "select cdrID from vbFailedCDR_"+extension+" where uniqueStr = ?";
		String insertFailedSql = "insert into vbFailedCDR_"+extension+"(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID, orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime, disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode, uniqueStr,acctSessionID,orgPort,terPort,callType) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try{
			// Connection comes from the failed-CDR pool and is returned to that pool in finally.
			cn = DBManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			stmt = cn.createStatement();
			
			long orgClientAccountID  = accReq.orgClientAccountID ;
			long terClientAccountID	= accReq.terClientAccountID;
			String incomingCallingID = null;
			String outgoingCallingID = null;
			
			// -1 marks an unknown terminating account, which is resolved from terminating IP,
			// port, dialed number and route flag. The longest calling ID that prefixes
			// dialedNumberOut wins: with the list ["9", "99"] and "991234", "99" is chosen and the
			// number becomes "1234".
			if(terClientAccountID == -1) {
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminatingIPAddress, accReq.terminatingPort, accReq.dialedNumberOut, accReq.forwardedCallByRoute);
				if(terClientAccountID != -1) {
					ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);

					if(allCallingIDList != null){
						for(int i=0; i<allCallingIDList.size(); i++){
							String callingID = allCallingIDList.get(i);

							if(accReq.dialedNumberOut.startsWith(callingID)){
								if(outgoingCallingID == null || outgoingCallingID.length() < callingID.length()){
									outgoingCallingID = callingID;
								}
							}
						}

					}

				}
			}else {
				// When the request already names the terminating account, its terPrefix is used as
				// the outgoing calling ID without checking the account's list.
				outgoingCallingID = accReq.terPrefix;

			}

			if(outgoingCallingID != null){
				accReq.dialedNumberOut = accReq.dialedNumberOut.substring(outgoingCallingID.length());
			}

			// Unlike the terminating side, the originating prefix match below also runs when the
			// account ID came with the request, not only after it is resolved.
			if(orgClientAccountID == -1){
				orgClientAccountID  = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.userName, accReq.dialedNumberIn, accReq.callerIdIn, accReq.remoteAddress, accReq.orgPort);
			}
			if(orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);

				if(allCallingIDList != null){
					for(int i=0; i<allCallingIDList.size(); i++){
						String callingID = allCallingIDList.get(i);

						if(accReq.dialedNumberIn.startsWith(callingID)){
							if(incomingCallingID == null || incomingCallingID.length() < callingID.length()){

								incomingCallingID = callingID;
							}
						}
					}

					if(incomingCallingID != null){
						accReq.dialedNumberIn = accReq.dialedNumberIn.substring(incomingCallingID.length());
					}
				}
			}

			// The record ID is drawn from the vbStop_Accounting_Request sequence through the main
			// DatabaseManager, not the failed-CDR pool.
			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId( "vbStop_Accounting_Request" );
			ps.setLong( 1, stopAccountingRequestID );
			// Addresses are stored as numbers through IPConvert.
			ps.setLong( 2, IPConvert.stringToLong( accReq.remoteAddress ) );
			ps.setLong( 3, IPConvert.stringToLong( accReq.switchIpAddress ) );
			ps.setLong( 4, IPConvert.stringToLong( accReq.terminatingIPAddress ) );
			ps.setString( 5, accReq.userName );
			ps.setString( 6, accReq.callerIdIn );
			ps.setLong( 7, orgClientAccountID );
			ps.setLong( 8, terClientAccountID );
			ps.setString( 9, incomingCallingID );
			ps.setString( 10, outgoingCallingID );
			ps.setString( 11, accReq.dialedNumberIn );
			ps.setString( 12, accReq.Access_Number );
			ps.setLong( 13, accReq.setupTime );
			ps.setLong( 14, accReq.disconnectTime );
			
			// A missing or non-numeric setting leaves this at 0, which turns off the PIN-to-PIN
			// branch below.
			int freePintoPinCall = 0;
			try {
				freePintoPinCall = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.PIN_TO_PIN_CALL_FREE));
			}catch(Exception ex){}
			
			ClientDTO clientDTO = ClientRepository.getInstance().getClient(terClientAccountID);
			// A call is treated as free PIN-to-PIN when three things hold: the terminating account
			// is an originating-type customer, that account has a PIN, and the setting is 1.
			// Billing is then skipped and both destination codes are stored as null.
			if(clientDTO != null && clientDTO.getCustomerTypeID() == ClientDTO.CUSTOMER_TYPE_ORIGINATING && PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null && freePintoPinCall == 1) {
				ps.setString( 15, null );
				ps.setString( 16, null );
				ps.setString( 17, accReq.Src_Codec );
				ps.setString( 18, accReq.Dst_Codec );

				int disconnectCause = 0;

				// The cause is read as hexadecimal, so "10" is stored as 16. An empty or
				// unparsable value stays 0.
				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try{
						disconnectCause = Integer.parseInt(accReq.disconnectCause,16);
					}catch(NumberFormatException nfe){}
				}
				
				ps.setInt( 19, disconnectCause );
				ps.setString( 20, accReq.uniqueCheckingStr); 
				ps.setString( 21, accReq.acctSessionId); 
				ps.setInt( 22, accReq.orgPort );
				ps.setInt( 23, accReq.terminatingPort );
				ps.setInt( 24, accReq.callType );


				// On failure the period's table is created if absent. Only a newly created table
				// leads to one retry, followed by a check table statement; otherwise the failure
				// is logged as a duplicate uniqueStr. An error in the retry goes to the outer
				// catch.
				try{
					ps.execute();	
				}catch(Exception ex){
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
					
					if(createdNewTable){
						logger.error("Error While Inserting Failed CDR",ex);

						ps.execute();

						String failedCDRCheck = "check table vbFailedCDR_"+extension;
						stmt.execute(failedCDRCheck);
					}else{
						logger.error("Duplicate Accounting Request for Failed unique Str:"+accReq.uniqueCheckingStr);
					}
				}
				
				// Returns so the billed insert below does not also run for this request.
				return;
			}
			
			BillGenerator bg = new BillGenerator();
			// Rates are looked up by terDestCode when the request carries one, else by the dialed
			// number after its prefix was stripped.
			String terNumberToCheckRate = accReq.dialedNumberOut;
			if(accReq.terDestCode !=null && accReq.terDestCode.length() > 0) {
				terNumberToCheckRate = accReq.terDestCode;
				logger.debug("ter number to check rate:"+terNumberToCheckRate);
			}
			BillDTO billdto = new BillDTO(); 

			// Fills billdto in place; its origin and terminating destination codes become columns
			// 15 and 16.
			bg.getBillInformation( orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, accReq.dialedNumberIn,terNumberToCheckRate,  accReq.accessNumberSellingRateId, accReq.switchIpAddress,
					accReq.connectTime, accReq.disconnectTime, false, billdto );

			ps.setString( 15, billdto.getOrgDestCode() );
			ps.setString( 16, billdto.getTerDestCode() );
			ps.setString( 17, accReq.Src_Codec );
			ps.setString( 18, accReq.Dst_Codec );

			int disconnectCause = 0;

			if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
				try{
					disconnectCause = Integer.parseInt(accReq.disconnectCause,16);
				}catch(NumberFormatException nfe){}
			}

			ps.setInt( 19, disconnectCause );
			ps.setString( 20, accReq.uniqueCheckingStr); 
			ps.setString( 21, accReq.acctSessionId); 
			ps.setInt( 22, accReq.orgPort );
			ps.setInt( 23, accReq.terminatingPort );
			ps.setInt( 24, accReq.callType );
			
			// Same create-and-retry-once rule as the PIN-to-PIN branch, but without the check
			// table step.
			try{
				ps.execute();	
			}catch(Exception ex){
				boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbFailedCDR", extension, stmt);
				if(createdNewTable){
					logger.error("Error While Inserting Failed CDR",ex);
					ps.execute();
				}else{
					logger.error("Duplicate Accouting Request for Failed unique Str:"+accReq.uniqueCheckingStr);
				}
			}
		}catch(Exception e){
			// Looks up uniqueStr only to choose the log message. Either way, the row is not
			// inserted again. Without a connection, or when the lookup fails, the error is logged.
			boolean isDuplicate = false;
			try (PreparedStatement uniquePS = cn.prepareStatement(failedUniqueCheckSql)) {
				uniquePS.setString( 1, accReq.uniqueCheckingStr);

				ResultSet unique = uniquePS.executeQuery();

				if(unique.next()){					
					isDuplicate = true;
				}
				unique.close();
			}catch(Exception lookupError){}

			if(!isDuplicate){
				logger.error("Error while Inserting Failed CDR",e);
			}else{
				logger.error("Got Duplicate Failed CDR Accounting Packet");
			}
		}finally {
			// Each close swallows its own failure so that the connection is still handed back to
			// the pool.
			if(stmt!=null) try {
				stmt.close();
			}catch(Exception e) {}
			if(ps!=null) try {
				ps.close();
			}catch(Exception e) {}
			if(cn!=null) try {
				DBManagerFailed.getInstance().freeConnection(cn);
			}catch(Throwable x){}
		}
	}
	


	/**
	 * Writes an authentication-failure record to vbAuthFailedCDR_<period>, which has no callType
	 * column. There is no called-number guard here, and the account IDs carried in accReq are
	 * ignored.
	 */
	public void insertAuthFailedCDR(AccountingRequestDTO accReq) throws Exception
	{
		logger.debug("Called_Station_Id_In:"+accReq.dialedNumberIn);
		logger.debug("Called_Station_Id_Out:"+accReq.dialedNumberOut);

		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		
		
		String extension = (accReq.disconnectTime/MILLIS_IN_MONTH)+"";
		String insertFailedSql = "insert into vbAuthFailedCDR_"+extension+"(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID, orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime, disconnectTime, orgDestCode, terDestCode, orgCodec, terCodec, disconnectCauseCode, uniqueStr,acctSessionID,orgPort,terPort) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		try{
			cn = DBManagerFailed.getInstance().getConnection();
			ps = cn.prepareStatement(insertFailedSql);
			stmt = cn.createStatement();

			long orgClientAccountID  = -1;
			long terClientAccountID = -1;
			String incomingCallingID = null;
			String outgoingCallingID = null;

			// Both accounts are always resolved afresh. A terminating prefix is stripped only when
			// the account resolves and one of its calling IDs matches.
			terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminatingIPAddress, accReq.terminatingPort, accReq.dialedNumberOut, accReq.forwardedCallByRoute);
			if(terClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID);

				if(allCallingIDList != null){
					for(int i=0; i<allCallingIDList.size(); i++){
						String callingID = allCallingIDList.get(i);

						if(accReq.dialedNumberOut.startsWith(callingID)){
							if(outgoingCallingID == null || outgoingCallingID.length() < callingID.length()){
								outgoingCallingID = callingID;
							}
						}
					}

					if(outgoingCallingID != null){
						accReq.dialedNumberOut = accReq.dialedNumberOut.substring(outgoingCallingID.length());
					}

				}

			}

			orgClientAccountID  = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.userName, accReq.dialedNumberIn, accReq.callerIdIn, accReq.remoteAddress, accReq.orgPort);
			if(orgClientAccountID != -1) {
				ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID);

				if(allCallingIDList != null){
					for(int i=0; i<allCallingIDList.size(); i++){
						String callingID = allCallingIDList.get(i);

						if(accReq.dialedNumberIn.startsWith(callingID)){
							if(incomingCallingID == null || incomingCallingID.length() < callingID.length()){
								incomingCallingID = callingID;
							}
						}
					}

					if(incomingCallingID != null){
						accReq.dialedNumberIn = accReq.dialedNumberIn.substring(incomingCallingID.length());
					}
				}
			}

			long stopAccountingRequestID = DatabaseManager.getInstance().getNextSequenceId( "vbStop_Accounting_Request" );
			ps.setLong( 1, stopAccountingRequestID );
			ps.setLong( 2, IPConvert.stringToLong( accReq.remoteAddress ) );
			ps.setLong( 3, IPConvert.stringToLong( accReq.switchIpAddress ) );
			ps.setLong( 4, IPConvert.stringToLong( accReq.terminatingIPAddress ) );
			ps.setString( 5, accReq.userName );
			ps.setString( 6, accReq.callerIdIn );
			ps.setLong( 7, orgClientAccountID );
			ps.setLong( 8, terClientAccountID );
			ps.setString( 9, incomingCallingID );
			ps.setString( 10, outgoingCallingID );
			ps.setString( 11, accReq.dialedNumberIn );
			ps.setString( 12, accReq.Access_Number );
			ps.setLong( 13, accReq.setupTime );
			ps.setLong( 14, accReq.disconnectTime );
			
			// Here the only condition for skipping billing is that the terminating account has a
			// PIN. The customer type and the free-call setting are not checked.
			if(PinRepository.getInstance().getPinByAccountID(terClientAccountID) != null ) {
				
				ps.setString( 15, null );
				ps.setString( 16, null );
				ps.setString( 17, accReq.Src_Codec );
				ps.setString( 18, accReq.Dst_Codec );

				int disconnectCause = 0;

				if(accReq.disconnectCause != null && accReq.disconnectCause.length() != 0){
					try{
						disconnectCause = Integer.parseInt(accReq.disconnectCause,16);
					}catch(NumberFormatException nfe){}
				}

				ps.setInt( 19, disconnectCause );
				ps.setString( 20, accReq.uniqueCheckingStr); 
				ps.setString( 21, accReq.acctSessionId); 
				ps.setInt( 22, accReq.orgPort );
				ps.setInt( 23, accReq.terminatingPort );

				try{
					ps.execute();	
				}catch(Exception ex){
					// Retries once only when the table was just created, and logs anything else as
					// a duplicate.
					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);

					if(createdNewTable){
						logger.error("Error While Inserting Auth Failed CDR",ex);

						ps.execute();
					}else{
						logger.error("Duplicate Accouting Request for Auth Failed unique Str:"+accReq.uniqueCheckingStr);
					}
				}
				
			}else{ 

				BillGenerator bg = new BillGenerator();

				BillDTO billdto = new BillDTO(); 

				// Passes terDestCode as the rate number as it stands, even when null or empty,
				// with no fallback to the dialed number.
				bg.getBillInformation( orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, accReq.dialedNumberIn,accReq.terDestCode,  accReq.accessNumberSellingRateId, accReq.switchIpAddress,
						accReq.connectTime, accReq.disconnectTime, false, billdto );

				ps.setString( 15, billdto.getOrgDestCode() );
				ps.setString( 16, billdto.getTerDestCode() );
				ps.setString( 17, accReq.Src_Codec );
				ps.setString( 18, accReq.Dst_Codec );

				int disconnectCause = 0;

				if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
					try{
						disconnectCause = Integer.parseInt(accReq.disconnectCause,16);
					}catch(NumberFormatException nfe){}
				}

				ps.setInt( 19, disconnectCause );
				ps.setString( 20, accReq.uniqueCheckingStr);
				ps.setString( 21, accReq.acctSessionId); 
				ps.setInt( 22, accReq.orgPort );
				ps.setInt( 23, accReq.terminatingPort );

				// On failure the error is logged, the table is created if absent and the insert
				// retried only if the table is new. The error is then logged a second time, with
				// no duplicate message.
				try{
					ps.execute();	
				}catch(Exception ex){
					logger.error("Error While Inserting Auth Failed CDR",ex);

					boolean createdNewTable = CDRTableUtil.createTableIfDontExists("vbAuthFailedCDR", extension, stmt);
					if(createdNewTable) {
						ps.execute();		
					}
					logger.error("Error While Inserting Auth Failed CDR",ex);
				}
			}
		}catch(Exception e){
			// Any failure, including one from a retry, is logged here without a uniqueStr lookup.
			logger.error("Error while Inserting Auth failed CDR",e);
		}finally {
			if(stmt!=null) try {
				stmt.close();
			}catch(Exception e) {}
			if(ps!=null) try {
				ps.close();
			}catch(Exception e) {}
			if(cn!=null) try {
				DBManagerFailed.getInstance().freeConnection(cn);
			}catch(Throwable x){}
		}

	}
}
