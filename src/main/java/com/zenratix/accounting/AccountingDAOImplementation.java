/*
 * Turns a stop-accounting request into CDR rows and balance debits. A connected call goes through
 * insertSuccessfulStopAccountingRequest, which resolves the accounts and strips the calling-ID
 * prefixes. It then rates the call with BillGenerator, inserts the CDR through execute, debits the
 * originating client and walks the reseller chain through insertResellerCDR. A failed call is only
 * queued. All writes for one call share one pooled connection through the Statement passed down,
 * and each CDR table is split into 30-day periods named by the same extension. The rates table
 * collects the amount charged to each account.
 */
package com.zenratix.accounting;

import billing.BillDTO;
import billing.BillGenerator;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.solnetro.db.manager.DatabaseManager;
import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.utils.CDRTableUtil;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.zenratix.utils.RadiusFailedCallsQueue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the rated CDRs of finished calls and debits the balances. One is built per request, so it
 * keeps no per-call state in fields.
 */
public class AccountingDAOImplementation extends AccountingDAO {

	static Logger logger = LoggerFactory.getLogger(AccountingDAOImplementation.class);

	/**
	 * The L on 30 makes the product a long; as an int, 2,592,000,000 would overflow.
	 */
	final static long MILLIS_IN_MONTH = 30L*24*60*60*1000L;

	public AccountingDAOImplementation() {
	}

	@Override
	public boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO accountingRequest, String senderIP) throws Exception {
		// A fresh table is passed, so the per-account amounts are gathered and then dropped.
		return insertSuccessfulStopAccountingRequest(accountingRequest, senderIP, new Hashtable<Long, Double>());
	}

	/**
	 * Resolves the accounts and calling-ID prefixes the way the failed-call processor does, rates
	 * the call, writes it into vbSuccessfulCDR_<30-day period> and charges the originating client,
	 * its resellers and, when configuration 52 is 1, the terminating client. A request already
	 * written (same uniqueStr) charges nothing.
	 */
	@Override
	public boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO accReq, String senderIP, Hashtable<Long, Double> rates) throws Exception {
		// A missing called number, or the "-1" placeholder, means nothing is written or charged,
		// and false is returned.
		if(accReq.dialedNumberIn == null || accReq.dialedNumberIn.equals("-1") || accReq.dialedNumberIn.length() == 0){
			logger.debug("Found call without Called_Station_Id:"+accReq.dialedNumberIn);
			return false;
		}
		// The period is the count of whole 30-day spans since the epoch at disconnect time. For
		// example, disconnectTime 1,600,000,000,000 gives 617 and the table vbSuccessfulCDR_617.
		// insertResellerCDR derives the same extension to find this row.
		String extension = (accReq.disconnectTime/MILLIS_IN_MONTH)+"";
		String insertSql = "insert into vbSuccessfulCDR_"+extension+"(cdrID, orgIPAddress, nasIPAddress, terIPAddress, userName, callingStationID, orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, calledStationID, accessNumber, setupTime, connectTime, disconnectTime, sessionTime, orgDestCode, terDestCode, orgRateID, terRateID, orgBilledDuration, terBilledDuration, orgBilledAmount, terBilledAmount, orgCodec, terCodec, disconnectCauseCode, delayTime, uniqueStr, orgPort, terPort, packageID, acctSessionID, callType, originalSrcIP, overheadBillDuration, overheadBillAmount, seltaRaDetails) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		Connection cn = null;
		Statement stmt = null;
		PreparedStatement ps = null;
		try{
			// One connection serves the whole call: stmt is handed to the helpers, which reach the
			// same connection through st.getConnection().
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			ps = cn.prepareStatement(insertSql);

			long orgClientAccountID = accReq.orgClientAccountID;
			long terClientAccountID = accReq.terClientAccountID;
			String outgoingCallingID = accReq.terPrefix;
			// -1 means the request did not name the terminating account. It is then resolved from
			// the terminating IP, port and number, and only in that case is the outgoing calling
			// ID looked up; otherwise the request's terPrefix is used as it is.
			if(terClientAccountID == -1){
				terClientAccountID = AccountingAuthenticationUtil.getTerminatingClientAccountID(accReq.terminatingIPAddress, accReq.terminatingPort, accReq.dialedNumberOut, accReq.forwardedCallByRoute);
				outgoingCallingID = longestCallingID(CallingIDRepository.getInstance().getTerBothCallingIDList(terClientAccountID), accReq.dialedNumberOut);
			}
			if(outgoingCallingID != null){
				// Only the prefix's length is cut, so a terPrefix taken from the request is
				// assumed to lead dialedNumberOut. Example: outgoing ID "0099" and number
				// "0099441234" leave "441234". accReq itself is changed, so the CDR keeps the
				// stripped number.
				accReq.dialedNumberOut = accReq.dialedNumberOut.substring(outgoingCallingID.length());
			}
			if(orgClientAccountID == -1){
				orgClientAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accReq.userName, accReq.dialedNumberIn, accReq.callerIdIn, accReq.remoteAddress, accReq.orgPort);
			}
			// Unlike the outgoing side, the incoming calling ID is always looked up, whether or
			// not the originating account came with the request.
			String incomingCallingID = longestCallingID(CallingIDRepository.getInstance().getOrgBothCallingIDList(orgClientAccountID), accReq.dialedNumberIn);
			if(incomingCallingID != null){
				// The stripped dialedNumberIn is what gets rated, stored and handed to each
				// reseller below.
				accReq.dialedNumberIn = accReq.dialedNumberIn.substring(incomingCallingID.length());
			}

			String terNumberToCheckRate = accReq.dialedNumberOut;
			// When the request carries a terminating destination code, the terminating rate is
			// looked up by that code instead of the number.
			if(accReq.terDestCode != null && accReq.terDestCode.length() > 0){
				terNumberToCheckRate = accReq.terDestCode;
			}
			BillDTO billdto = new BillDTO();
			new BillGenerator().getBillInformation(orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID, accReq.dialedNumberIn, terNumberToCheckRate, accReq.accessNumberSellingRateId, senderIP,
					accReq.connectTime, accReq.disconnectTime, false, billdto);

			int disconnectCause = 0;
			if(accReq.disconnectCause != null && !accReq.disconnectCause.isEmpty()){
				try{
					// The cause arrives as hex text: "10" gives 16 and "1F" gives 31; empty or
					// unparsable text leaves 0.
					disconnectCause = Integer.parseInt(accReq.disconnectCause,16);
				}catch(NumberFormatException nfe){}
			}

			// The id is drawn before the insert, so a duplicate request still uses up one id.
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbSuccessfulCDR"));
			ps.setLong(2, IPConvert.stringToLong(accReq.remoteAddress));
			ps.setLong(3, IPConvert.stringToLong(senderIP));
			ps.setLong(4, IPConvert.stringToLong(accReq.terminatingIPAddress));
			ps.setString(5, accReq.userName);
			ps.setString(6, accReq.callerIdIn);
			ps.setLong(7, orgClientAccountID);
			ps.setLong(8, terClientAccountID);
			ps.setString(9, incomingCallingID);
			ps.setString(10, outgoingCallingID);
			ps.setString(11, accReq.dialedNumberIn);
			ps.setString(12, accReq.Access_Number);
			ps.setLong(13, accReq.setupTime);
			ps.setLong(14, accReq.connectTime);
			ps.setLong(15, accReq.disconnectTime);
			ps.setLong(16, accReq.sessionTime);
			ps.setString(17, billdto.getOrgDestCode());
			ps.setString(18, billdto.getTerDestCode());
			ps.setLong(19, billdto.getOrgRateID());
			ps.setLong(20, billdto.getTerRateID());
			ps.setInt(21, billdto.getOrgBillDuration());
			ps.setInt(22, billdto.getTerBillDuration());
			ps.setDouble(23, billdto.getOrgBillAmount());
			ps.setDouble(24, billdto.getTerBillAmount());
			ps.setString(25, accReq.Src_Codec);
			ps.setString(26, accReq.Dst_Codec);
			ps.setInt(27, disconnectCause);
			ps.setLong(28, accReq.delayTime);
			ps.setString(29, accReq.uniqueCheckingStr);
			ps.setInt(30, accReq.orgPort);
			ps.setInt(31, accReq.terminatingPort);
			ps.setLong(32, accReq.clientPackageID);
			ps.setString(33, accReq.acctSessionId);
			ps.setInt(34, accReq.callType);
			ps.setLong(35, accReq.originalSrcIP);
			ps.setInt(36, accReq.overheadDuration);
			ps.setDouble(37, accReq.overheadBillingAmount);
			ps.setString(38, accReq.seltaRaDesc);
			// False here means the row was taken as a duplicate, so no one is charged.
			if(!execute(ps, "vbSuccessfulCDR", extension, stmt, accReq.uniqueCheckingStr)){
				return false;
			}

			// The same debit helper charges the originating client its rated amount.
			updateTerClientBalance(orgClientAccountID, billdto.getOrgBillAmount(), stmt);
			// Records each account's charge for the caller; resellers add theirs in
			// insertResellerCDR.
			rates.put(orgClientAccountID, billdto.getOrgBillAmount());

			// Each reseller up the chain is charged at its own rate, with the account below it as
			// the child.
			long childAccountID = orgClientAccountID;
			ClientDTO child = ClientRepository.getInstance().getClient(orgClientAccountID);
			// The walk stops at an account whose parent is -1, or whose parent the repository does
			// not return.
			while(child != null && child.getParentAccountNo() != -1){
				ClientDTO reseller = ClientRepository.getInstance().getClient(child.getParentAccountNo());
				if(reseller == null){
					break;
				}
				// The result is not checked, so the walk goes on up the chain even if one
				// reseller's CDR is not written. The child's customer ID goes in as clientName,
				// and null as pkgName.
				insertResellerCDR(accReq, senderIP, stmt, accReq.dialedNumberIn, childAccountID, null, child.getCustomerID(), reseller, rates);
				childAccountID = reseller.getAccountID();
				child = reseller;
			}

			// Comparing with "1".equals treats a missing setting as off.
			if("1".equals(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.UPDATE_TER_CLIENT_BALANCE))){
				updateTerClientBalance(terClientAccountID, billdto.getTerBillAmount(), stmt);
			}
			return true;
		}finally{
			// Statements are closed and the connection returned on every exit, including the early
			// false returns and exceptions.
			if(stmt != null) try { stmt.close(); } catch(Exception e) {}
			if(ps != null) try { ps.close(); } catch(Exception e) {}
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	/**
	 * Rates the call with the reseller's own rate plan, writes it into vbResellerCDR_<period>
	 * against the successful CDR of the same uniqueStr, and charges the reseller.
	 */
	@Override
	public boolean insertResellerCDR(AccountingRequestDTO accReq, String senderIP, Statement st, String dialedNumber, long clientAccountId, String pkgName, String clientName, ClientDTO resellerObj, Hashtable<Long, Double> rates) {
		// Same period as the successful CDR, so the lookup below searches the table that call just
		// wrote.
		String extension = (accReq.disconnectTime/MILLIS_IN_MONTH)+"";
		PreparedStatement ps = null;
		try{
			Connection cn = st.getConnection();
			long cdrID = -1;
			ps = cn.prepareStatement("select cdrID from vbSuccessfulCDR_"+extension+" where uniqueStr = ?");
			ps.setString(1, accReq.uniqueCheckingStr);
			ResultSet rs = ps.executeQuery();
			// With no matching successful CDR, cdrID stays -1, and the reseller row is still
			// written with it.
			if(rs.next()){
				cdrID = rs.getLong(1);
			}
			rs.close();
			ps.close();

			BillDTO billdto = new BillDTO();
			// Rated as if the reseller originated the call: its own account, no terminating
			// account or calling IDs, and -1 for the access number rate.
			new BillGenerator().getBillInformation(resellerObj.getAccountID(), -1, null, null, dialedNumber, null, -1, senderIP,
					accReq.connectTime, accReq.disconnectTime, false, billdto);

			ps = cn.prepareStatement("insert into vbResellerCDR_"+extension+"(ResellerCDRID, CDRID, resellerAccountID, childAccountID, h323_connect_time, h323_disconnect_time, destCode, orgBilledDuration, orgBilledAmount, orgRateID, overheadBillDuration, overheadBillAmount, seltaRaDetails) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbResellerCDR"));
			ps.setLong(2, cdrID);
			ps.setLong(3, resellerObj.getAccountID());
			ps.setLong(4, clientAccountId);
			ps.setLong(5, accReq.connectTime);
			ps.setLong(6, accReq.disconnectTime);
			ps.setString(7, billdto.getOrgDestCode());
			ps.setInt(8, billdto.getOrgBillDuration());
			ps.setDouble(9, billdto.getOrgBillAmount());
			ps.setLong(10, billdto.getOrgRateID());
			ps.setInt(11, accReq.overheadDuration);
			ps.setDouble(12, accReq.overheadBillingAmount);
			ps.setString(13, accReq.seltaRaDesc);
			// A duplicate reseller row returns false before the rates entry and the debit, so a
			// repeated request does not charge the reseller twice.
			if(!execute(ps, "vbResellerCDR", extension, st, accReq.uniqueCheckingStr)){
				return false;
			}
			rates.put(resellerObj.getAccountID(), billdto.getOrgBillAmount());
			updateTerClientBalance(resellerObj.getAccountID(), billdto.getOrgBillAmount(), st);
			return true;
		}catch(Exception e){
			logger.error("Error while inserting reseller CDR for client:"+clientAccountId, e);
			return false;
		}finally{
			// Only this method's statements are closed; st and its connection belong to the
			// caller.
			if(ps != null) try { ps.close(); } catch(Exception e) {}
		}
	}

	@Override
	public void insertFailedStopAccountingRequest(AccountingRequestDTO accountingRequest, String senderIP) throws Exception {
		// The sender is stored on the request itself, since push receives only the request.
		accountingRequest.switchIpAddress = senderIP;
		RadiusFailedCallsQueue.getInstance().push(accountingRequest);
	}

	/**
	 * A call on a port of the NAS has no remote address; the NAS is the one in NAS-IP-Address.
	 */
	@Override
	public void insertPortBasedCDR(AccountingRequestDTO accountingRequest) throws Exception {
		String nasIP = accountingRequest.terminatingIPAddress;
		// A disconnect later than the connect means the call was answered; equal times, such as
		// both 0, take the failed path.
		if(accountingRequest.disconnectTime > accountingRequest.connectTime){
			insertSuccessfulStopAccountingRequest(accountingRequest, nasIP);
		}else{
			insertFailedStopAccountingRequest(accountingRequest, nasIP);
		}
	}

	/**
	 * Debits the account's balance and stamps vbClientBalance in vbSequencer, so the balance cache
	 * reloads it.
	 */
	@Override
	public void updateTerClientBalance(long clientAccountId, double amountToDeduct, Statement st) throws Exception {
		// One timestamp is written to both rows, so the balance row and the sequencer stamp agree.
		long currentTime = System.currentTimeMillis();
		// Uses the caller's connection and leaves it open.
		Connection cn = st.getConnection();
		// amountToDeduct is subtracted as given, so a negative amount raises the balance. An
		// account with no vbClientBalance row updates nothing and raises no error.
		try(PreparedStatement ps = cn.prepareStatement("update vbClientBalance set cbBalance = cbBalance - ?, cbLastModificationTime = ? where cbAccountID = ?")){
			ps.setDouble(1, amountToDeduct);
			ps.setLong(2, currentTime);
			ps.setLong(3, clientAccountId);
			ps.executeUpdate();
		}
		try(PreparedStatement ps = cn.prepareStatement("update vbSequencer set table_LastModificationTime = ? where table_name = ?")){
			ps.setLong(1, currentTime);
			ps.setString(2, "vbClientBalance");
			ps.executeUpdate();
		}
	}

	/**
	 * Runs the insert. When it fails, the period's table is created and the insert retried once;
	 * when the table was there already, the row is taken to be a duplicate and false returned.
	 */
	private boolean execute(PreparedStatement ps, String baseTableName, String extension, Statement stmt, String uniqueStr) throws Exception {
		try{
			ps.execute();
		}catch(Exception ex){
			if(!CDRTableUtil.createTableIfDontExists(baseTableName, extension, stmt)){
				logger.error("Duplicate Accounting Request in "+baseTableName+" for unique Str:"+uniqueStr);
				return false;
			}
			// A second failure is not caught and reaches the caller.
			ps.execute();
		}
		return true;
	}

	/**
	 * The longest calling ID of the list that the number starts with, or null.
	 */
	private static String longestCallingID(ArrayList<String> callingIDList, String number) {
		String callingID = null;
		// A null list gives null, the same as no match.
		if(callingIDList != null){
			for(int i=0; i<callingIDList.size(); i++){
				String temp = callingIDList.get(i);
				// Keeps the longest match: with "88" and "8801" listed, "880171" gives "8801". An
				// empty entry matches every number but loses to any longer one.
				if(number.startsWith(temp) && (callingID == null || callingID.length() < temp.length())){
					callingID = temp;
				}
			}
		}
		return callingID;
	}
}
