/*
 * Applies vbClientPackageNumbers rows to ClientPackageDTO objects held by ClientPackageRepository,
 * filling each package's allowedPhoneNumberMap. The class keeps no cache of its own. A row
 * attaches only if ClientPackageRepository already holds a package for its history ID; otherwise
 * the row is skipped. A negative number ID marks a deletion. addNumberToClientPackage writes a new
 * row and stamps the table's modification time in vbSequencer. The in-memory maps pick up that row
 * only when a later reload reads it.
 */
package clientpackage;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientPackageNumberRepository implements Repository 
{
	Logger logger = LoggerFactory.getLogger(ClientPackageNumberRepository.class);
	
	static ClientPackageNumberRepository clientPackageNumberRepository = null;
	/**
	 * Used only to answer getTableName.
	 */
	private String t_Name="vbClientPackageNumbers";
	
	private ClientPackageNumberRepository()
	{
		logger.debug("loading client package number Repository");
		RepositoryManager.getInstance().addRepository(this);	
	}
	
	public static ClientPackageNumberRepository getInstance()
	{
		if (clientPackageNumberRepository == null)
		{
			createClientPackageNumberRepository();
		}
		return clientPackageNumberRepository;
	}
	
	private synchronized static void createClientPackageNumberRepository()
	{
		if (clientPackageNumberRepository == null)
		{
			clientPackageNumberRepository = new ClientPackageNumberRepository();
		}
	}
	
	@Override
	public String getTableName() 
	{
		return  t_Name;
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
        String sql = " SELECT cpnID, cpnPkgHistoryID, cpnPhoneNumber FROM vbClientPackageNumbers";
        // A full reload keeps only positive IDs, so deletion rows are seen only by incremental
        // reloads.
        if (!reloadAll)
        {
            sql += " where cpnLastModificationTime >=" + RepositoryManager.lastModifyTime;
        }else
        {
            sql += " where cpnID > 0";
        }

        Connection cn = null;
        Statement stmt = null;

        try
        {
            cn = DatabaseManager.getInstance().getConnection();
            stmt = cn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while(rs.next())
            {
                long clientPackageNumberID= rs.getLong(1);
                long clientPackageHistoryID=rs.getLong(2);
                String number= rs.getString(3);
                
                // a negative ID marks a deleted number
                boolean isDeleted = false;
                // An ID of zero counts as not deleted.
                if (clientPackageNumberID<0)
                {
                    isDeleted=true;
                }
                
                // A number whose package history ID is unknown to ClientPackageRepository is
                // dropped. An incremental reload picks it up again only if the row is modified
                // again.
                ClientPackageDTO clientPackageDTO= ClientPackageRepository.getInstance().getClientPackageDTOByHistoryID(clientPackageHistoryID);
                if(clientPackageDTO== null)
                    continue;
                // The map is created on the first non-deleted number. A deletion for a package
                // that has no map needs no work.
                if(clientPackageDTO.allowedPhoneNumberMap== null)
                {
                    if(isDeleted)
                        continue;
                    logger.debug("allowed number map created");
                    clientPackageDTO.allowedPhoneNumberMap=new HashMap<String, String>();
                }
                
                if(isDeleted)
                {
                    clientPackageDTO.allowedPhoneNumberMap.remove(number);
                    continue;
                }
                
                // The map works as a set with each number as both key and value, so repeated rows
                // add nothing.
                if (!clientPackageDTO.allowedPhoneNumberMap.containsKey(number))
                {
                    logger.debug("added to allowed number map:"+number+" for package history id:"+clientPackageHistoryID);
                    clientPackageDTO.allowedPhoneNumberMap.put(number, number);
                }
            }
            rs.close();

        }catch(Exception ee)
        {
            logger.error("Exception at loading Client Package number Repository",ee);
        }finally
        {
            try{if(stmt!=null) stmt.close(); }catch(Exception ee){}
            try{if(cn!=null) DatabaseManager.getInstance().freeConnection(cn); }catch(Exception ee){}
        }

    
		
	}
	
	/**
	 * Writes only to the database and leaves allowedPhoneNumberMap untouched. The row carries the
	 * current time as its modification time, so a later incremental reload will load it.
	 */
	public synchronized void addNumberToClientPackage(long packageHistoryID, String number)
	{
	    
        
        Connection cn = null;
        try
        {
            cn = DatabaseManager.getInstance().getConnection();

            String sql = "insert into vbClientPackageNumbers(cpnID,cpnPkgHistoryID,cpnPhoneNumber,cpnLastModificationTime) values(?,?,?,?)";
            PreparedStatement ps = cn.prepareStatement(sql);
            long currentTime = System.currentTimeMillis();
            
            // The new row ID comes from the database manager's sequence for this table.
            ps.setLong(1, DatabaseManager.getInstance().getNextSequenceId("vbClientPackageNumbers"));
            ps.setLong(2, packageHistoryID);
            ps.setString(3, number);
            ps.setLong(4, currentTime);
            
            ps.executeUpdate();
            ps.close();

            // The same currentTime is written to the sequencer, so the table stamp matches the
            // inserted row's modification time.
            sql = "update vbSequencer set table_LastModificationTime = ? where table_name = ?";
            ps = cn.prepareStatement(sql);

            ps.setLong(1, currentTime);
            ps.setString(2, "vbClientPackageNumbers");

            ps.executeUpdate();
            ps.close();

        }catch(Exception ee)
        {
            // Failures are logged and not rethrown, so the caller cannot tell whether the number
            // was stored.
            logger.error("Exception at adding number to  Client Package number ",ee);
        }finally
        {
            try{if(cn!=null) DatabaseManager.getInstance().freeConnection(cn); }catch(Exception ee){}
        }

	}

}
