/*
 * Indexes the client gateway categories from vbClientGtwayType either by gateway IP or by account
 * ID. Each row is resolved through GatewayRepository: if its gateway ID is known there, the row is
 * filed under that gateway's IP; otherwise it is filed under its account ID. The outcome therefore
 * depends on GatewayRepository having been loaded before this reload, since an unloaded gateway
 * sends its row to the account index. Each reload rebuilds both maps from every row, whatever
 * reloadAll is.
 */
package gateway;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class ClientGatewayCategoryRepository implements Repository
{
	private HashMap <String,ClientGatewayDTO>clientGtwayTypeDtoByGatewayIP;
	private HashMap<Long,ClientGatewayDTO> clientGtwayTypeDtoByClientID;
	static Logger logger = LoggerFactory.getLogger (ClientGatewayCategoryRepository.class);
	static ClientGatewayCategoryRepository clientGatewayCategoryRepository=null;
	
	String tableName="vbClientGtwayType";
	
	@Override
	public String getTableName() {
	return tableName;
	}
	private ClientGatewayCategoryRepository()
	{
		clientGtwayTypeDtoByGatewayIP=new HashMap<String, ClientGatewayDTO>();
		clientGtwayTypeDtoByClientID=new HashMap<Long, ClientGatewayDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	public static ClientGatewayCategoryRepository getInstance()
	{
		if(clientGatewayCategoryRepository==null)
			createClientGatewayCategoryRepository();	
		return clientGatewayCategoryRepository;
	}
	
	private static synchronized void createClientGatewayCategoryRepository()
	{
		if(clientGatewayCategoryRepository==null)
		{
			clientGatewayCategoryRepository=new ClientGatewayCategoryRepository();
		}
	}
	
	
	@Override
	public synchronized void reload(boolean reloadAll) 
	{
		Connection connection=null;
		Statement stmt=null;
		try
		{
			// Both maps are cleared before a connection is taken, so a failing query leaves them
			// empty rather than holding the old contents.
			clientGtwayTypeDtoByGatewayIP.clear();
			clientGtwayTypeDtoByClientID.clear();
			final String sql = "select cgtID,cgtGatewayID,cgtAccountID,cgtType from vbClientGtwayType";
			connection=DatabaseManager.getInstance().getConnection();
			stmt=connection.createStatement();
			ResultSet resultSet=stmt.executeQuery(sql);
			
			while(resultSet.next())
			{
				ClientGatewayDTO dto=new ClientGatewayDTO();
				dto.m_clientGtwayTypeID=resultSet.getLong(1);
				dto.m_gatewayID=resultSet.getLong(2);
				dto.m_accountID=resultSet.getLong(3);
				dto.m_gatewayType=resultSet.getShort(4);
				// Rows whose type is -1 are left out of both maps.
				if(dto.m_gatewayType==-1)
					continue;
				// This call takes the GatewayRepository lock while this repository's lock is held.
				GatewayDTO gatewayDTO=GatewayRepository.getInstance().getGateway(dto.m_gatewayID);
				if(gatewayDTO==null)
				{
					clientGtwayTypeDtoByClientID.put(dto.m_accountID, dto);
					continue;
				}
				// The key is the bare IP, not GatewayRepository's ip:port:type key. When two
				// gateways share an IP, the row read later replaces the earlier one.
				clientGtwayTypeDtoByGatewayIP.put(gatewayDTO.m_gatewayIP, dto);
			}
			resultSet.close();
		}catch(Exception ex)
		{
			logger.error("Error while getting client gateway type",ex);
		}finally
		{
			try{stmt.close();}catch(Throwable e){}
			try{DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable e){}
		}
	}
	/**
	 * Returns null when no row was filed under this IP.
	 */
	public synchronized ClientGatewayDTO getClientGtwayTypeDTOByGatewayIP(String ip)
	{
		return clientGtwayTypeDtoByGatewayIP.get(ip);
	}
	/**
	 * Only rows whose gateway ID was unknown to GatewayRepository are found here; null otherwise.
	 */
	public synchronized ClientGatewayDTO getClientGtwayTypeDTOByAccountID(long accountID)
	{
		return clientGtwayTypeDtoByClientID.get(accountID);
	}
}
