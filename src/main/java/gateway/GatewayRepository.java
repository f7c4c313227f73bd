/*
 * Caches gateways from vbGtway, indexed by gateway ID and by a key joining IP, port and type with
 * colons, so port 5060 and type 2 give ip + ":5060:2". A full reload clears both maps and reads
 * undeleted rows. An incremental reload applies rows modified since
 * RepositoryManager.lastModifyTime, adding, re-keying or removing entries. Lookup by address falls
 * back through up to four keys, trying ClientDTO.CUSTOMER_TYPE_BOTH in place of the requested type
 * and port 0 in place of the requested port.
 */
package gateway;

import client.ClientDTO;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class GatewayRepository implements Repository 
{
	
	private static final String SEPARATOR = ":";
	static Logger logger = LoggerFactory.getLogger (GatewayRepository.class);
	private  HashMap<String, GatewayDTO> gatewayByIP;
	HashMap <Long, GatewayDTO> gatewayByID;
	
	
	private static GatewayRepository gatewayRepository=null;
	
	String tableName="vbGtway";
	
	
	@Override
	public String getTableName() {
		return tableName;
	}
	private GatewayRepository()
	{
		// A load factor of 1.0 lets each table fill to its full capacity before it resizes.
		gatewayByIP=new HashMap<String, GatewayDTO>(50, 1.0f);
		gatewayByID=new HashMap<Long, GatewayDTO>(50, 1.0f);
		RepositoryManager.getInstance().addRepository(this);
	}
	public static GatewayRepository getInstance()
	{
		if(gatewayRepository==null)
			createGatewayRepository();	
		return gatewayRepository;
	}
	private static synchronized void createGatewayRepository()
	{
		if(gatewayRepository==null)
		{
			gatewayRepository=new GatewayRepository();
		}
	}
	
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		String sql = "select gtGatewayID, gtIsDeleted, gtIPAddress,  gtType, gtAccountID,gtUserName,gtUserPassword,gtPort  from vbGtway ";
		if(reloadAll)
			sql+="  where gtIsDeleted=0 ";
		else
			sql+=" where gtLastModificationTime >"+RepositoryManager.lastModifyTime;
		
		Connection connection=null;
		Statement stmt=null;ResultSet resultSet=null;
		
		try
		{
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			resultSet=stmt.executeQuery(sql);
			// A full reload reads only live rows, so what it does not read is dropped.
			if(reloadAll) {
				gatewayByID.clear();
				gatewayByIP.clear();
			}
			
			while(resultSet.next())
			{
				long gatewayID=resultSet.getLong(1);
				boolean isDeleted=resultSet.getBoolean(2);
				String ipAddress=resultSet.getString(3);
				int port=resultSet.getInt(8);
				int gatewayType=resultSet.getInt(4);
				GatewayDTO row=gatewayByID.get(gatewayID);
				
				
				if(row==null)
				{
					if(isDeleted)
						continue;
					row=new GatewayDTO();
					gatewayByID.put(gatewayID, row);
					// A new row is filed under the address key built from this row's own IP, port
					// and type.
					gatewayByIP.put(ipAddress+SEPARATOR+port+SEPARATOR+gatewayType,row);
				}
				else
				{
					if(isDeleted)
					{
						gatewayByID.remove(gatewayID);
						// The key is rebuilt from the row's stored values, which are the values it
						// was filed under.
						gatewayByIP.remove(row.m_gatewayIP+SEPARATOR+row.m_gatewayPort+SEPARATOR+row.m_gatewayTypeID);
						continue;
					}
					else if(!ipAddress.equalsIgnoreCase(row.m_gatewayIP)||gatewayType!=row.m_gatewayTypeID||row.m_gatewayPort!=port)
					{
						gatewayByIP.remove(row.m_gatewayIP+SEPARATOR+row.m_gatewayPort+SEPARATOR+row.m_gatewayTypeID);
						gatewayByIP.put(ipAddress+SEPARATOR+port+SEPARATOR+gatewayType,row);
					}
				}
				
				// Existing DTOs are updated in place, so references already handed out stay
				// current.
				row.setGatewayID(gatewayID);
				row.setGatewayIP(ipAddress);
				row.setGatewayTypeID(gatewayType);
				row.m_accountID=resultSet.getLong(5);
				row.setGatewayUserName(resultSet.getString(6));
				row.setGatewayUserPassword(resultSet.getString(7));
				row.m_gatewayPort=resultSet.getInt(8);
			
			}
			resultSet.close();
			
		}catch(Exception ex)
		{
			logger.error("Error while getting all Gateway",ex);
		}finally
		{
			try{stmt.close();}catch(Throwable e){}
			try{DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable e){}
		}
	}
	public synchronized GatewayDTO getGateway(String ip,int port,int gatewayType)
	{
		// Up to four keys are tried in order: the exact key; same port with CUSTOMER_TYPE_BOTH;
		// port 0 with the requested type; and port 0 with CUSTOMER_TYPE_BOTH. For a type-1 request
		// on port 5060 where only ip:0 with the both type exists, the first three miss and the
		// fourth matches. The IP part is matched case-sensitively here.
		String key=ip+SEPARATOR+port+SEPARATOR+gatewayType;
		
		GatewayDTO dto= gatewayByIP.get(key);
		
		// Steps two and four are skipped when the requested type already equals
		// CUSTOMER_TYPE_BOTH, since they would repeat the earlier keys.
		if(dto==null && gatewayType!=ClientDTO.CUSTOMER_TYPE_BOTH)//Checking for customer type both
		{
			logger.debug("checking for customer type both");
			key=ip+SEPARATOR+port+SEPARATOR+ClientDTO.CUSTOMER_TYPE_BOTH;
			dto= gatewayByIP.get(key);
		}
		
		if(dto==null)//Checking for Dynamic port setting
		{
			logger.debug("checking for dynamic port settings");
			key=ip+SEPARATOR+0+SEPARATOR+gatewayType;
			dto= gatewayByIP.get(key);
		}
		
		if(dto==null && gatewayType!=ClientDTO.CUSTOMER_TYPE_BOTH)//Checking for Dynamic port setting Customer Type both
		{
			logger.debug("checking for dynamic port settings customer type both");
			key=ip+SEPARATOR+0+SEPARATOR+ClientDTO.CUSTOMER_TYPE_BOTH;
			dto= gatewayByIP.get(key);
		}
		
			
		return dto;
	}
	public synchronized GatewayDTO getGateway(long id)
	{
		// Returns null for an unknown or deleted ID.
		return gatewayByID.get(id);
	}
}
