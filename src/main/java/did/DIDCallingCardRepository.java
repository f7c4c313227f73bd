/*
 * Loads every DID calling card from vbDIDCallingCard into maps by ID and by number, then attaches
 * the allowed IPs from vbDIDCallingCardAllowedIP to the matching cards. reload ignores reloadAll
 * and reads the whole table, building fresh DTOs each time. The instance is created lazily through
 * getInstance and registers with RepositoryManager.
 */
package did;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class DIDCallingCardRepository implements Repository{
	
	Logger logger = LoggerFactory.getLogger(DIDCallingCardRepository.class);
	
	/**
	 * Shared instance set once by createDIDCallingCardRepository.
	 */
	static DIDCallingCardRepository dIDCallingCardRepository = null;
	
	
	HashMap<Long,DIDCallingCardDTO> dIDCallingCardByID = new HashMap<Long,DIDCallingCardDTO>();
	/**
	 * If two cards share a number, the row read last wins in this map.
	 */
	HashMap<String,DIDCallingCardDTO> dIDCallingCardByNumber= new HashMap<String,DIDCallingCardDTO>();
	
	
	/**
	 * The constructor is public, so each direct construction also registers its own instance with
	 * RepositoryManager.
	 */
	public DIDCallingCardRepository() {
		RepositoryManager.getInstance().addRepository(this);
	}
	
	@Override
	public String getTableName() {
		return "vbDIDCallingCard";
	}

	public static DIDCallingCardRepository getInstance()
	{
		if(dIDCallingCardRepository==null)
		{
			createDIDCallingCardRepository();
		}
		return dIDCallingCardRepository;
	}
	
    private static synchronized void createDIDCallingCardRepository()
    {
		if (dIDCallingCardRepository == null) 
		{
			dIDCallingCardRepository = new DIDCallingCardRepository();
		}
    }

	@Override
	public synchronized void reload(boolean reloadAll) {
		Statement stmt = null;
		Connection con=null;
		try {
			con = DatabaseManager.getInstance().getConnection();
			stmt = con.createStatement();		
			
			// The getters below read by position, so the order of these columns must match them,
			// from 1 to 14.
			String sql = "select dccID, dccNumber, dccMinutesIVR, dccBalanceIVR,dccDIDBuyingID,dccANIAutoRegister,dccPINAndDestIVR,dccDIDType,"
					+ "dccDIDSellingID,dccDIDWelcomeFileName,dccCallBackFirstLegRatePlan,dccDIDLanguage,dccAddedBy,dccResellerAccountID  from vbDIDCallingCard";
			                                  
			ResultSet rs = stmt.executeQuery(sql);
			// The maps are emptied once the query has run, so a failed connection or query keeps
			// the cards already loaded.
			dIDCallingCardByID.clear();
			dIDCallingCardByNumber.clear();
			// An exception while reading rows leaves the maps holding only the rows read so far.
			while (rs.next()) {
				DIDCallingCardDTO dIDCallingCardDTO = new DIDCallingCardDTO();
				dIDCallingCardDTO.setDIDCallingCardID(rs.getLong(1));
				dIDCallingCardDTO.setDIDCallingCardNumber(rs.getString(2));
				dIDCallingCardDTO.setMinutesIVR(rs.getBoolean(3));
				dIDCallingCardDTO.setBalanceIVR(rs.getBoolean(4));
				dIDCallingCardDTO.buyingRateID = rs.getLong(5);
				dIDCallingCardDTO.setANIAutoRegistration(rs.getBoolean(6));
				dIDCallingCardDTO.setPinAndDestinationIVR(rs.getBoolean(7));
				dIDCallingCardDTO.setDidType(rs.getInt(8));
				dIDCallingCardDTO.sellingRateID =  rs.getLong(9);
				dIDCallingCardDTO.welcomeFileName = rs.getString(10);
				dIDCallingCardDTO.callbackFirstlegRatePlanID = rs.getLong(11);
				// The language column is read as a single byte.
				dIDCallingCardDTO.m_language = rs.getByte(12);	
				dIDCallingCardDTO.addedBy = rs.getLong(13);
				dIDCallingCardDTO.resellerAccountID = rs.getLong(14);
				
				dIDCallingCardByNumber.put(dIDCallingCardDTO.getDIDCallingCardNumber(), dIDCallingCardDTO);
				dIDCallingCardByID.put(dIDCallingCardDTO.getDIDCallingCardID(), dIDCallingCardDTO);
			}
			rs.close();
				
			sql = "select dccaNumberID, dccaIP from vbDIDCallingCardAllowedIP";
			// This runs on the same statement after the first result set is closed. IP rows whose
			// card ID was not loaded are ignored, and a card with several rows gets several IPs.
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				long didCallingCardID = rs.getLong(1);
				DIDCallingCardDTO dIDCallingCardDTO = dIDCallingCardByID.get(didCallingCardID);
				if(dIDCallingCardDTO!=null){
					dIDCallingCardDTO.getDIDAllowedIPs().add(rs.getString(2));
				}
			}
		} catch (Exception ex) {
			logger.error("Exception in DID Calling Card Repository while getting values from database",ex);
		}
		finally {
			try { if (stmt != null) stmt.close();} catch (Throwable e) { }
			// freeConnection is called even when no connection was obtained; any throwable there
			// is swallowed.
			try { DatabaseManager.getInstance().freeConnection(con);} catch (Throwable e) { }
		}
		
	}
	
	public synchronized DIDCallingCardDTO getDIDCallingCardDTO(String didNumber){
		return dIDCallingCardByNumber.get(didNumber);
	}
	

}
