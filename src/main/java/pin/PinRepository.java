/*
 * Caches live PINs in two maps, keyed by lower-cased PIN number and by account ID, plus a Trie of
 * PIN numbers used for suffix search. Creating the instance runs a full reload, registers with
 * RepositoryManager, then initialises CallerIDRepository. Later delta reloads patch entries in
 * place. Reloads and lookups share the instance lock. getPinByPinNO falls back to
 * CallerIDRepository when a number is not a PIN.
 */
package pin;

import client.CallerIDRepository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class PinRepository implements Repository{

	static Logger logger = LoggerFactory.getLogger(PinRepository.class);
	/**
	 * Both maps point to the same PinDTO objects. reload matches incoming rows by account ID, so
	 * each account maps to at most one PIN.
	 */
	HashMap<String,PinDTO> pinByPinNO;
	HashMap<Long,PinDTO> pinByAccountID;

	/**
	 * Marked volatile so getInstance's unlocked null check sees a fully published instance.
	 */
	static volatile PinRepository pinRepository=null;
	private String tableName= "vbPin"; 
	Trie tree;

	private PinRepository(){
		// The full reload must run first. It creates the maps and trie that a delta reload would
		// find null.
		reload(true);
		RepositoryManager.getInstance().addRepository(this,false);
	}
	/**
	 * Sizes both maps at the live row count plus 10%, so 1000 rows give a capacity of 1100.
	 * Failures are ignored and leave the maps unchanged.
	 */
	private void setInitialMapSize(){
		String countSQl="select count(*) as total from vbPin where pinIsDeleted=0";
		Connection connection = null;
		Statement stmt = null; 
		ResultSet resultSet= null;
		try{

			connection= DatabaseManager.getInstance().getConnection();
			stmt= connection.createStatement();
			resultSet = stmt.executeQuery(countSQl);
			int size=0;
			while(resultSet.next()){
				size = resultSet.getInt("total");
			}
			size = (int) (size*1.1);
			resultSet.close();
			pinByAccountID = new HashMap<Long,PinDTO>(size);
			pinByPinNO = new HashMap<String,PinDTO>(size);
		}
		catch(Exception e){

		}finally{
			try{
				stmt.close();
			}catch(Throwable e){

			}
			
			try{
				DatabaseManager.getInstance().freeConnection(connection);
			}catch(Throwable e){

			}
		}
	}
	
	public static PinRepository getInstance(){

		if(pinRepository==null){
			createPinRepository();
		}
		return pinRepository;
	}

	private static synchronized void createPinRepository(){

		if(pinRepository==null){
			pinRepository = new PinRepository();
			CallerIDRepository.getInstance();
		}

	}
	/**
	 * Runs under the lock the lookups take. Delta reloads rely on the maps and trie from an
	 * earlier full reload.
	 */
	public synchronized void reload(boolean reloadAll) {
		String sql="select pinExpirationTime,pinIsDeleted, pinNO, pinSerialNo,  pinAccountID, pinFirstUseTime, pinBatchID, pinActivationTime,pinLastRegistrationTime,pinLastRegSwitchID,onlineStatus,note,pinLastModificationTime,pinLastLocation from vbPin ";
		if(reloadAll)
			sql +=" where pinIsDeleted=0";
		else
			sql +=" where pinLastModificationTime >="+RepositoryManager.lastModifyTime;

		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		long startTime=System.currentTimeMillis();
		try{
			connection= DatabaseManager.getInstance().getConnection();
			stmt= connection.createStatement();

			// A full reload replaces the maps and trie with fresh ones sized like
			// setInitialMapSize. Lookups wait on the lock, so they never see the new maps half
			// filled.
			if(reloadAll){
				String countSQl="select count(*) as total from vbPin where pinIsDeleted=0";
				resultSet = stmt.executeQuery(countSQl);
				int size=0;
				while(resultSet.next()){
					size = resultSet.getInt("total");
				}
				size = (int) (size*1.1);
				resultSet.close();

				pinByAccountID = new HashMap<Long,PinDTO>(size);
				pinByPinNO = new HashMap<String,PinDTO>(size);
				tree= new Trie();
			}


			resultSet = stmt.executeQuery(sql);

			while(resultSet.next()){
				boolean isDeleted= resultSet.getBoolean(2);
				String pinNoInDB=  resultSet.getString(3);
				// PINs are stored lower-cased, which is why the lookups lower-case their input.
				String pinNo = pinNoInDB.toLowerCase();
				
				String pinSerialNo =  resultSet.getString(4);
				long accountID= resultSet.getLong(5);
				long pinActivationTime= resultSet.getLong(8);
				
				// Rows are matched by account ID rather than PIN number, so a PIN whose number
				// changed is still found.
				PinDTO dto= pinByAccountID.get(accountID);
				
				if(dto==null){	//new entry
					if(isDeleted)
						continue;

					dto= new PinDTO();
					pinByPinNO.put(pinNo, dto);
					pinByAccountID.put(accountID, dto);
					tree.insert(pinNo);
					
				}else{	//old entry
					
					if(isDeleted){	//if deleted, delete pin from map
						// Removal uses the stored values, so the old lower-cased number is what
						// leaves the map and the trie.
						pinByAccountID.remove(dto.pinAccountID);
						pinByPinNO.remove(dto.pinNO);
						tree.del(dto.pinNO);
						continue;
					}
					else{
						// On renumbering, the old key and trie entry are swapped for the new ones
						// before the fields are copied.
						if(!pinNo.equalsIgnoreCase(dto.pinNO)){
							pinByPinNO.remove(dto.pinNO);
							pinByPinNO.put(pinNo, dto);
							tree.del(dto.pinNO);
							tree.insert(pinNo);
						}
					}
				}//else-end
				
				//modification time unchanged, the pin in map is already up to date
				if(dto.pinLastModificationTime==resultSet.getLong(13)){
					continue;
				}
				
				synchronized(this){
						// Columns are read by position, so this block must follow the SELECT
						// order: 1 expiration, 6 first use, 7 batch, 9 to 14 the registration,
						// status, note, modification and location columns.
						dto.pinNO = pinNo;
						dto.pinSerialNO = pinSerialNo;
						dto.pinAccountID = accountID ;
						dto.pinBatchID = resultSet.getLong(7);
						dto.pinActivationTime = pinActivationTime;
						dto.pinFirstUseTime = resultSet.getLong(6);

						dto.pinExpirationTime =resultSet.getLong(1);
						dto.pinLastRegistrationTime = resultSet.getLong(9);
						dto.lastRegSwitchID = resultSet.getInt(10);
						dto.onlineStatus = resultSet.getString(11);
						dto.note = resultSet.getString(12);						
						dto.pinLastModificationTime= resultSet.getLong(13);
						dto.pinLastLocation=resultSet.getString(14);
					
				}
			}
			resultSet.close();
			
			if(reloadAll)
			    logger.debug("pin Repositroy reloaded time:"+(System.currentTimeMillis()-startTime));
		}catch(Exception ex){
			// If a full reload fails after the count, the new maps and trie keep only the rows
			// read before the error.
			logger.error("Error while getting pin ", ex);
		}finally{
			try {
				if (stmt != null)
					stmt.close();
			} catch (Throwable e) {
			}

			try {
				if (connection != null)
					DatabaseManager.getInstance().freeConnection(connection);
			} catch (Throwable e) {
			}
		}
	}


	/**
	 * Tries the exact string first, then its lower-cased form. Returns -1 when neither is known.
	 */
	public synchronized long getAccountID(String pinNO) {
		PinDTO pinDTO = pinByPinNO.get(pinNO);
		if(pinDTO==null){
			String toLowerCase = pinNO.toLowerCase();
			pinDTO= pinByPinNO.get(toLowerCase);
			if (pinDTO==null)
				return -1;
			return pinDTO.pinAccountID;
		}
		return pinDTO.pinAccountID;
	}

	/**
	 * Lower-cases the suffix but passes fromPinNo to Trie.find unchanged.
	 */
	public synchronized String getPinBySuffix(String pinNo,String fromPinNo){
		String pinInLowercase = pinNo.toLowerCase();
		return tree.find(pinInLowercase, fromPinNo);
	}
	public synchronized PinDTO getPinByAccountID(long accountID) {
		
		return pinByAccountID.get(accountID);
	}

	/**
	 * When the lower-cased number is not a PIN, the original string is looked up in
	 * CallerIDRepository. Only an account ID above 0 is then used to fetch that account's PIN.
	 */
	public synchronized PinDTO getPinByPinNO(String pinNO) {	    
		String pinInLowercase = pinNO.toLowerCase();
		PinDTO pinDTO = pinByPinNO.get(pinInLowercase);
		if(pinDTO==null){
			
			long accountID = CallerIDRepository.getInstance().getAccountID(pinNO);
			
			if(accountID > 0){
				pinDTO = pinByAccountID.get(accountID);
			}
		}
		
		return pinDTO;
	}

	public String getTableName(){
		return tableName;
	}

}
