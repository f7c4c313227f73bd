/*
 * Loads prefix translation rules (client ID, incoming prefix, replacement prefix) from
 * vbRoutingTranslation and indexes each rule twice: by client ID, and by a short key taken from
 * the incoming prefix. reload clears both maps and refills them. Lookups return the stored lists,
 * or null when nothing matches.
 */
package callroute;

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

public class PrefixTranslationRepository implements Repository
{
	static Logger logger=LoggerFactory.getLogger(PrefixTranslationRepository.class);
	/**
	 * Both maps share the same DTO objects, so each rule sits in one list of each map.
	 */
	private HashMap<Long, ArrayList<PrefixTranslationDTO>> translationListByAccountID;
	private HashMap<String,ArrayList<PrefixTranslationDTO>> translationListByPrefix;
	static PrefixTranslationRepository prefixTranslationRepository = null;

	private String tableName = "vbRoutingTranslation";

	private PrefixTranslationRepository()
	{

		translationListByAccountID=new HashMap<Long, ArrayList<PrefixTranslationDTO>>();
		translationListByPrefix=new HashMap<String, ArrayList<PrefixTranslationDTO>>();
		RepositoryManager.getInstance().addRepository( this );
	}
	public static PrefixTranslationRepository getInstance()
	{
		if(prefixTranslationRepository == null)
		{
			PrefixTranslationRepository.createPrefixTranslationRepository();
		}
		return prefixTranslationRepository;
	}
	private synchronized static void createPrefixTranslationRepository()
	{
		if(prefixTranslationRepository == null)
		{
			prefixTranslationRepository = new PrefixTranslationRepository();
		}
	}
	@Override
	public synchronized void reload(boolean reloadAll)
	{
		String sql = "select rtClientID,rtIncommingPrefix, rtReplacementPrefix  from vbRoutingTranslation ";
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);

			// Clearing after the query runs keeps the old rules if connecting or querying fails.
			translationListByAccountID.clear();
			translationListByPrefix.clear();

			while (resultSet.next())
			{
				PrefixTranslationDTO row = new PrefixTranslationDTO();
				row.setAccountID(resultSet.getLong(1));
				row.setIncomingPrefix(resultSet.getString(2));
				row.setReplacementPrefix(resultSet.getString(3));
				String prefix=row.getIncomingPrefix();
				// The key is the first character when the incoming prefix has two or more
				// characters, otherwise the whole prefix: "880" is filed under "8" and "9" under
				// "9". A null incoming prefix throws here; the catch logs it, and the maps keep
				// only the earlier rows.
				if(row.getIncomingPrefix().length()>=2) {
					prefix=row.getIncomingPrefix().substring(0, 1);
				}
				ArrayList<PrefixTranslationDTO> translationList = translationListByAccountID.get(row.getAccountID());
				
				if (translationList == null)
				{
					translationList = new ArrayList<>();
					translationListByAccountID.put(row.getAccountID() , translationList);
				}
				translationList.add(row);
				
				ArrayList<PrefixTranslationDTO> list = translationListByPrefix.get(prefix);
				if(list==null)
				{
					list=new ArrayList<>();
					translationListByPrefix.put(prefix,list);
				}
				list.add(row);
			}
			resultSet.close();
		}
		catch (Exception ex)
		{
			logger.error("Error while getting caller ID", ex);
		}
		finally
		{
			// stmt is still null if getConnection threw; the catch-all blocks absorb that and any
			// error from freeing the connection.
			try
			{
				stmt.close();
			}
			catch (Throwable e)
			{}
			try
			{
				DatabaseManager.getInstance().freeConnection(connection);
			}
			catch (Throwable e)
			{}
		}

	}
	/**
	 * Keys are built in reload as at most one character, so a longer argument such as "880" finds
	 * nothing.
	 */
	public synchronized ArrayList<PrefixTranslationDTO> getTranslationByPrefix(String prefix)
	{
		return this.translationListByPrefix.get(prefix);
	}
	
	public synchronized ArrayList<PrefixTranslationDTO> getTranslationByAccountID(long accountID)
	{
		return this.translationListByAccountID.get(accountID);
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

}
