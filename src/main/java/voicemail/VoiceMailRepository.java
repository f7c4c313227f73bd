package voicemail;

import client.ClientDTO;
import client.ClientRepository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

/**
 * Singleton cache of voicemail settings keyed by account ID, filled by reload and registered with
 * RepositoryManager when it is constructed.
 */
public class VoiceMailRepository implements Repository{
	private static Logger logger = LoggerFactory.getLogger(VoiceMailRepository.class);
	/**
	 * Reload updates entries in place and never removes them, so a row gone from the table keeps
	 * its last cached values.
	 */
	private HashMap<Long, VoiceMailDTO> vmuserByID = null;
	private String t_name = "vbVmUser";
	private VoiceMailRepository(){
		vmuserByID = new HashMap<Long, VoiceMailDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	static volatile VoiceMailRepository vmuserRepository = null;
	/**
	 * Double-checked lazy creation: the unsynchronized null check skips the lock once the instance
	 * exists, and the volatile field makes the new instance visible to other threads.
	 */
	public static VoiceMailRepository getInstance(){
		if(vmuserRepository == null){
			createVmuserRepository();
		}	
		return vmuserRepository;
	}
	private static synchronized void createVmuserRepository(){
		if(vmuserRepository == null){
			vmuserRepository = new VoiceMailRepository();
		}
	}	
	public synchronized VoiceMailDTO getVmuser(long accountID){
		return vmuserByID.get(accountID);
	}
	/**
	 * A full reload reads every row; otherwise only rows modified at or after
	 * RepositoryManager.lastModifyTime are read. Failures are logged rather than thrown, so the
	 * map keeps whatever rows were applied before the error.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		Connection connection = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try
		{
			sql = "SELECT vuID, vuAccountID, vuStatus, vuPassword, vuAutoDeleteOldMail,vuWhenToForwardToVoiceMail from " + t_name;
			if(!reloadAll){
				sql += " where vuLastModificationTime>=" + RepositoryManager.lastModifyTime;
			}
			connection = DatabaseManager.getInstance().getConnection();			
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next())
			{
				long accountID = rs.getLong("vuAccountID");
				long condition;
				long forwardConditions;
				// A new entry is created only for accounts ClientRepository already knows; rows
				// for unknown accounts are skipped, and a later reload can add them.
				VoiceMailDTO dto = vmuserByID.get(accountID);
				if(dto == null)
				{
					ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
					if(clientDTO == null){
						continue;
					}
					dto = new VoiceMailDTO();
					vmuserByID.put(accountID, dto);
				}
				dto.accountID = rs.getLong("vuAccountID");
				dto.status = rs.getInt("vuStatus");
				dto.voiceMailPassword = rs.getString("vuPassword");
				dto.vuAutoDeleteOldMail = rs.getBoolean("vuAutoDeleteOldMail");
				
				// forwarding conditions are packed one per byte, lowest byte first
				forwardConditions = rs.getLong(6);
				
				// Each flag is true when its byte is nonzero; for example 0x000100 gives
				// unreachable false, unanswered true and busy false. Bytes above the third are
				// ignored.
				condition = forwardConditions & 0xFF;
				forwardConditions >>= 8;
				dto.voiceMailWhenUnreachable = condition > 0;
				
				condition = forwardConditions & 0xFF;
				forwardConditions >>= 8;
				dto.voiceMailWhenUnAnswered = condition > 0;

				condition = forwardConditions & 0xFF;
				forwardConditions >>= 8;
				dto.voiceMailWhenBusy = condition > 0;

			}
			rs.close();
		}
		catch(Exception e)
		{
			logger.error("repository exception!", e);
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
			}
			catch(Exception e)
			{
				logger.error("error in resultset close", e);
			}
			try
			{
				if(stmt != null) stmt.close();
			}
			catch(Exception e)
			{		
				logger.error("error in statement close", e);	
			}
			try
			{
				// The connection is handed back to DatabaseManager through freeConnection instead
				// of being closed here.
				if(connection != null) DatabaseManager.getInstance().freeConnection(connection);
			}
			catch(Exception e)
			{		
				logger.error("error in connection close", e);	
			}
		}
	}
	
	@Override
	public String getTableName() {
		return t_name;
	}
	
	public synchronized boolean voiceMailExists(long pinAccountID){
		VoiceMailDTO dto = vmuserByID.get(pinAccountID);
		// A cached entry whose status is 0 counts the same as having no voicemail.
		if(dto == null || dto.status == 0){
			return false;
		}
		return true;
	}

}
