/*
 * Caches tax percentages per rate plan ID from the vbRatePlan table, loading a plan on its first
 * getTaxPercentage lookup and letting reload refresh only plans already cached. A plan the
 * single-row query does not find is cached as the dummy_tax marker, so later lookups return 0
 * without querying. Deleting a plan in reload also removes it from DestinationRatePlanRepository.
 * Methods touching the map lock the one shared instance.
 */
package rateplan;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import repository.Repository;
import repository.RepositoryManager;

public class RatePlanRepository implements Repository {
	
	static Logger logger=LoggerFactory.getLogger(RatePlanRepository.class);
	/**
	 * Maps rate plan ID to tax percentage, or to dummy_tax when looked up but not found; an absent
	 * ID has never loaded successfully.
	 */
	HashMap <Long, Double> taxMapByID;	
	private static RatePlanRepository ratePlanRepository=null;
	String tableName="vbRatePlan";
	Double dummy_tax;
	
	private RatePlanRepository() {
		
		taxMapByID =new HashMap<Long, Double>();	
		dummy_tax = -1.0;
		RepositoryManager.getInstance().addRepository(this, false);
	}
	
	/**
	 * The unlocked null check skips locking once the instance exists; createRatePlanRepository
	 * checks again under the class lock so only one is built.
	 */
	public static RatePlanRepository getInstance() {
		if(ratePlanRepository==null)
			createRatePlanRepository();
		
		return ratePlanRepository;
	}
	
	private synchronized static void createRatePlanRepository()
	{
		if(ratePlanRepository==null)
		{
			ratePlanRepository = new RatePlanRepository();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql=null;
	
		Connection connection=null;
		Statement stmt=null;
		
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			// Deleted rows are read too, since only modification time filters them, so a deletion
			// can evict its cached entry.
			sql="select rpTaxPercentage, rpID, rpIsDeleted from vbRatePlan where rpLastModificationTime >= " + RepositoryManager.lastModifyTime;
			
			ResultSet resultSet = stmt.executeQuery(sql);
			while(resultSet.next())
			{
				double tax = resultSet.getDouble(1);
				Long rate_plan_id = resultSet.getLong(2);				
				if(!taxMapByID.containsKey(rate_plan_id))
				{
					// only rate plans already cached are refreshed
					continue;
				}
				boolean isDeleted = resultSet.getBoolean(3);
				if(isDeleted)
				{
					taxMapByID.remove(rate_plan_id);
					DestinationRatePlanRepository.getInstance().removeRatePlan(rate_plan_id);					 
				}
				else{
					// A plan cached as the marker is overwritten here, e.g. plan 7 missing at
					// first lookup and later created gets its real tax on the next reload.
					taxMapByID.put(rate_plan_id, tax);
				}
				
			}
			resultSet.close();
		
		}
		catch(Exception ex)
		{
			logger.error("Error while getting all destination", ex);
		}
		finally
		{
			// Separate catches let a failed statement close still return the connection to
			// DatabaseManager.
			try
			{
				if(stmt!=null)
					stmt.close();
			}catch (Exception e) {}
			try
			{
				if(connection!=null)
					DatabaseManager.getInstance().freeConnection(connection);
			}catch (Exception e) {}
			
		}
	
		
	}
	

	public synchronized void loadSingleRatePlan(long rate_plan_id) {
		
		// Deleted plans match no row here, so they are cached as the marker.
		String sql="select rpTaxPercentage, rpID, rpIsDeleted from vbRatePlan where rpID="+rate_plan_id +" and rpIsDeleted=0 " ;

		Connection connection=null;
		Statement stmt=null;
	
		try
		{
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
	
			ResultSet resultSet = stmt.executeQuery(sql);
			if(resultSet.next())
			{
				
				double tax = resultSet.getDouble(1);
				long rate_plan = resultSet.getLong(2);					
				taxMapByID.put(rate_plan, tax);
		
			}else {
				// cache a marker so missing rate plans are not queried again
				taxMapByID.put(rate_plan_id, dummy_tax);
			}
			resultSet.close();
		
		}
		catch(Exception ex)
		{
			logger.error("Error while getting all destination", ex);
		}
		finally
		{
			try
			{
				if(stmt!=null)
					stmt.close();
			}catch (Exception e) {}
			try
			{
				if(connection!=null)
					DatabaseManager.getInstance().freeConnection(connection); 
			}catch (Exception e) {}
			
		}
		
	}
	
	public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param ) 
	{
		return DestinationRatePlanRepository.getInstance().getRateID(ratePlanID,dialedNumber, param);
		
	}
	
	/**
	 * Example: uncached ID 7 with a 15.0 row loads and returns 15.0; an ID without a live row is
	 * cached as -1.0 and returns 0 from then on.
	 */
	public synchronized double getTaxPercentage(long rate_plan_id) {
		
		Double taxPercentage = taxMapByID.get(rate_plan_id);
		if(taxPercentage!=null) {
			
			if(taxPercentage.equals(dummy_tax)) {
				return 0;
			}else {
				return taxPercentage;
			}	
			
			
		}else {
			loadSingleRatePlan(rate_plan_id);
			taxPercentage = taxMapByID.get(rate_plan_id);
			// No entry when the query failed; the next call tries again.
			if(taxPercentage == null || taxPercentage.equals(dummy_tax)) {
				return 0;
			}else {
				return taxPercentage;
			}
		}
	}
	
	
	@Override
	public String getTableName() {
		return tableName;
	}


}
