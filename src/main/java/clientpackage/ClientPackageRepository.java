/*
 * Keeps an in-memory map of client package history rows, keyed by history ID, holding only
 * packages whose status is not 1 and that still have balance or seconds left. It also places each
 * kept package in its client's package list, ordered by activation time. reload reads rows and,
 * for each row, adds a new entry, drops an exhausted one from both the map and the client's list,
 * or refreshes an existing one. Client lookups go through the client repository. reload and the
 * map getter are synchronized on the single instance, so they never run at the same time.
 */
package clientpackage;

import client.ClientDTO;
import client.ClientRepository;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientPackageRepository implements Repository {
	
	Logger logger = LoggerFactory.getLogger(ClientPackageRepository.class);
	 static ClientPackageRepository clientPackageRepository = null;
    private String t_Name = "vbPackageHistory";
    HashMap<Long,ClientPackageDTO> clientPackageDTOByHistoryID = null;
    
    private ClientPackageRepository(){
    	// The map is created before the instance is passed to the repository manager, so it is
    	// ready once the instance is reachable from there.
    	clientPackageDTOByHistoryID = new HashMap<Long,ClientPackageDTO>();
        RepositoryManager.getInstance().addRepository(this);
    }
    
    /**
     * Creates the instance on first use; the null check is repeated inside the synchronized
     * method, so two racing first callers still build only one instance.
     */
    public static ClientPackageRepository getInstance(){
        if (clientPackageRepository == null) {
        	createClientPackageRepository();
        }
        return clientPackageRepository;
    }
    private synchronized static void createClientPackageRepository(){
        if (clientPackageRepository == null) {
        	clientPackageRepository = new ClientPackageRepository();
        }
    }
    @Override
    public String getTableName() {
       return t_Name;
    }
    
    @Override
    public synchronized void reload(boolean reloadAll) {
    	
    	
    	String sql = " SELECT pkgHistoryID, pkgID, pkgClientID, pkgActivationTime, pkgDeActivationTime, pkgUnusedBalance,"
    			+ " pkgLastModificationTime, pkgAutoRenew, pkgCurrentStatus,pkgUnusedSeconds FROM vbPackageHistory";
    	

    	// A full reload keeps rows whose deactivation time is at or after
    	// System.currentTimeMillis(). An incremental reload takes every row changed since
    	// RepositoryManager.lastModifyTime, whatever its deactivation time.
    	if(reloadAll){
    		sql += " where pkgDeActivationTime >="+System.currentTimeMillis();
    	}else{
    		sql += " where pkgLastModificationTime >= "+RepositoryManager.lastModifyTime;
    	}
    	logger.debug(sql);
    	
        Connection cn = null;
        Statement stmt = null;

        try {
        	cn = DatabaseManager.getInstance().getConnection();
        	stmt = cn.createStatement();  
            ResultSet rs  = stmt.executeQuery(sql);
            
            while(rs.next()){
            	
            	// Columns are read by position and must match the SELECT order: 1 history ID, 3
            	// client ID, 6 balance, 9 status, 10 seconds.
            	long pkgHistoryID  = rs.getLong(1);
            	long clientAccountID =    rs.getLong(3);
            	double unusedBalance = rs.getDouble(6);
            	int currentStatus =  rs.getInt(9);
            	int unusedSeconds = rs.getInt(10);
            	
            	ClientPackageDTO clientPackageDTO = clientPackageDTOByHistoryID.get(pkgHistoryID);
            	if(clientPackageDTO == null){
            		
            		// An unseen row is cached only if its status is not 1 and its balance or its
            		// seconds is above zero. For example, status 2 with balance 0.0 and 30 seconds
            		// is added, while status 1 is skipped by the continue and never enters the
            		// map.
            		if(currentStatus != 1
             				&& (unusedBalance > 0 || unusedSeconds >0) 
             				){
              			clientPackageDTO = new ClientPackageDTO();
              			clientPackageDTOByHistoryID.put(pkgHistoryID,clientPackageDTO);
              			// Activation time is set before the sorted insert below because the insert
              			// compares against it; the other fields are filled after the branch.
              			clientPackageDTO.pkgActivationTime = rs.getLong(4);
            			// When the client is unknown, the package stays in the map but joins no
            			// list here; a later reload can attach it through the update branch.
            			ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
            			if(clientDTO != null){

            				ArrayList<ClientPackageDTO> clientPackageDTOList = clientDTO.packageList;
            				if(clientPackageDTOList == null){
            					clientPackageDTOList = new ArrayList<ClientPackageDTO>();
            					clientDTO.packageList = clientPackageDTOList;
            				}
            				// keep the list sorted by activation time
            				int i=clientPackageDTOList.size();
            				// Steps back past every entry with a later activation time, so equal
            				// times keep arrival order. For example, times [10, 20, 30] plus a new
            				// 20 gives i=2 and the list [10, 20, new 20, 30].
            				while(i>0){
            					if(clientPackageDTOList.get(i-1).pkgActivationTime > clientPackageDTO.pkgActivationTime){
            						i--;
            					}else break;
            				}
            				clientPackageDTOList.add(i, clientPackageDTO);
            				logger.debug("adding new package history id:"+pkgHistoryID);
            			}
            			else{
            				logger.debug(" client dto null for package history id:" + pkgHistoryID + " client id:"+ clientAccountID);
            			}
              		}else continue;

            	}else if(currentStatus == 1
        				|| (unusedBalance <=0.0 && unusedSeconds<=0)
        				
        				){ // remove the used-up package
        			
        			// The client is found by the ID stored on the cached package, and continue
        			// skips the field copy below for the removed object.
        			ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientPackageDTO.pkgClientAccountID);
        			if(clientDTO != null){
        				
        				ArrayList<ClientPackageDTO> clientPackageDTOList = clientDTO.packageList;
        				if(clientPackageDTOList != null){
        					clientPackageDTOList.remove(clientPackageDTO);
        				}
        			}
        			
              		clientPackageDTOByHistoryID.remove(pkgHistoryID);
        			continue;
        		}else{ // update the existing package
        			
        			// The scan uses the cached activation time, because fields are refreshed only
        			// after this branch. The package is inserted only if the entry just before its
        			// spot has a different history ID, so one already in place is not added twice.
        			ClientDTO clientDTO = ClientRepository.getInstance().getClient(clientAccountID);
        			if(clientDTO != null){
        				ArrayList<ClientPackageDTO> clientPackageDTOList = clientDTO.packageList;
        				if(clientPackageDTOList != null){
                			int i=clientPackageDTOList.size();
                			while(i>0){
                				if(clientPackageDTOList.get(i-1).pkgActivationTime > clientPackageDTO.pkgActivationTime){
                					i--;
                    				
                				}else break;
                			}
                			// i is 0 when the list is empty or every entry is later, so there is
                			// no earlier neighbour to check and the package goes to the front.
                			if(i<=0){
                				logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
                				clientPackageDTOList.add(i, clientPackageDTO);	
                    			              		}else if(clientPackageDTOList.get(i-1).pkgHistoryID != pkgHistoryID){
                    			                			logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
                    			             				clientPackageDTOList.add(i, clientPackageDTO);
                    			                		
                			}
        				}else{
        					clientPackageDTOList = new ArrayList<ClientPackageDTO>();
        					clientDTO.packageList = clientPackageDTOList;
        					clientPackageDTOList.add(clientPackageDTO);
        					logger.debug("adding package to client package list for  history id:"+pkgHistoryID);
        				}
        			}

        		}
            	// Both new and updated packages get the row's values copied onto the cached
            	// object, which the client's list holds by reference.
            	clientPackageDTO.pkgHistoryID = pkgHistoryID;
            	clientPackageDTO.pkgClientAccountID = clientAccountID;
            	clientPackageDTO.pkgDeActivationTime = rs.getLong(5);
            	clientPackageDTO.packageID = rs.getLong(2);
            	clientPackageDTO.pkgActivationTime = rs.getLong(4);
            	clientPackageDTO.pkgDeActivationTime = rs.getLong(5);
            	clientPackageDTO.pkgUnusedBalance =unusedBalance;
            	clientPackageDTO.pkgAutoRenewable = rs.getInt(8);
            	clientPackageDTO.pkgCurrentStatus = currentStatus; 
            	clientPackageDTO.pkgUnusedSeconds = unusedSeconds;
            }
            rs.close();

        } catch (Exception ee) {
        	// Any exception ends the reload early; rows handled before it stay applied.
        	logger.error("Exception at loading Client Package Repository",ee); 
        } finally {
        	
          // Closing the statement and returning the connection in finally happens even after an
          // exception; errors while closing are ignored.
          if(stmt != null){ try{ stmt.close(); } catch(Exception ee){} }
          if(cn != null){ try{ DatabaseManager.getInstance().freeConnection(cn); } catch(Exception ee){} }
        }
    }
    /**
     * Uses the same backward-scan insertion as reload, so entries with equal activation times keep
     * insertion order.
     */
    private void addSorted(ArrayList<ClientPackageDTO> clientPackageDTOList, ClientPackageDTO clientPackageDTO) {
		int i=clientPackageDTOList.size();
		while(i>0){
			if(clientPackageDTOList.get(i-1).pkgActivationTime > clientPackageDTO.pkgActivationTime){
				i--;
			}else break;
		}
		clientPackageDTOList.add(i, clientPackageDTO);
	}
    /**
     * Returns the cached object itself, so the caller sees field changes made by later reloads.
     */
    public synchronized ClientPackageDTO getClientPackageDTOByHistoryID(long packageHistoryID){
    	return clientPackageDTOByHistoryID.get(packageHistoryID);
    }
}
