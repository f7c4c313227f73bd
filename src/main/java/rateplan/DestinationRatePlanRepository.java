/*
 * Caches, per rate plan and destination, the dated rate entries read from the
 * vbDestinationRatePlan table, and answers which rate applies to a dialed number right now. A plan
 * is loaded in full the first time getRateID or getDestRateMapByRatePlanID asks for it. reload
 * applies only rows modified since RepositoryManager.lastModifyTime, and only to plans already
 * cached. Rate IDs not yet known to RateRepository are gathered during each scan and loaded there
 * in one batch afterwards. When a lookup finds that a newer entry has taken effect, the older
 * entries are dropped from the cache and queued on ExpiredRateMarkerThread to be marked expired in
 * the database. All public methods are synchronized on the single instance, which guards the
 * shared map.
 */
package rateplan;

import com.solnetro.db.manager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rate.RateDTO;
import rate.RateRepository;

import repository.Repository;
import repository.RepositoryManager;

public class DestinationRatePlanRepository implements Repository {
	static Logger logger = LoggerFactory.getLogger(DestinationRatePlanRepository.class);
	/**
	 * Maps rate plan ID to destination ID to that destination's entries, each list kept in
	 * ascending effective-date order as entries are inserted. A plan absent from this map has not
	 * been loaded yet.
	 */
	final HashMap<Long, HashMap<Long, ArrayList<DestinationRatePlanDTO>>> ratePlanByID;
	/**
	 * Shared empty sentinel stored for a plan whose load found no usable rows, so lookups see an
	 * empty map instead of loading the plan again. When rows for such a plan arrive, it is
	 * replaced, never filled.
	 */
	HashMap<Long,ArrayList<DestinationRatePlanDTO>> dummy_rateplan_map;
	/**
	 * Volatile so the null check in getInstance sees a fully built instance; creation is locked in
	 * createDestinationRatePlanRepository with a second check.
	 */
	private static volatile DestinationRatePlanRepository destinationRatePlanRepository=null;

	String tableName = "vbDestinationRatePlan";

	private DestinationRatePlanRepository() {

		ratePlanByID = new HashMap<Long, HashMap<Long, ArrayList<DestinationRatePlanDTO>>>(512, 1);
		dummy_rateplan_map = new  HashMap<Long,ArrayList<DestinationRatePlanDTO>>(0);
		RepositoryManager.getInstance().addRepository(this,false);
	}

	public static DestinationRatePlanRepository getInstance()
	{
		if(destinationRatePlanRepository==null)
			createDestinationRatePlanRepository();
		return destinationRatePlanRepository;
	}
	private static synchronized void createDestinationRatePlanRepository(){
		if(destinationRatePlanRepository==null)
			destinationRatePlanRepository = new DestinationRatePlanRepository();	
		
	}
	/**
	 * Rows whose plan is not in ratePlanByID are skipped, since that plan will be read in full
	 * when first used. Rows flagged deleted or with status 3 remove the entry with the matching
	 * drpID; other rows update the existing entry or add a new one. Failures are logged and keep
	 * whatever rows were applied so far.
	 */
	@Override
	public synchronized void reload(boolean reloadAll) {
		
		String sql = "select drpDtDestID, drpID, drpRPID,  drpCallRateID,drpDestRateStatus, drpEffectiveDate,drpIsDeleted from  " + tableName
				+ " where  drpLastModificationTime >=" + RepositoryManager.lastModifyTime;

		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);
			// Comma-separated rate IDs missing from RateRepository, deduplicated through rateIDMap
			// and loaded in one call after the scan.
			String ids = "";
			HashMap<Long, Long> rateIDMap = new HashMap<Long, Long>();
			boolean addComma = false;
			while (resultSet.next()) {
				long drpID = resultSet.getLong(2);
				long destinationID = resultSet.getLong(1);
				long effectiveDate = resultSet.getLong(6);
				int rateStatus = resultSet.getInt(5);
				// status 3 marks an expired rate, treated like a deleted one
				boolean isDeleted = resultSet.getBoolean("drpIsDeleted") || (rateStatus == 3);

				HashMap<Long, ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(resultSet.getLong(3)); 
				if (destinationMap == null) {
					continue;
				}

				// The sentinel is swapped for a fresh map so the shared empty map is never filled.
				if (destinationMap == dummy_rateplan_map) {
					destinationMap = new HashMap<Long, ArrayList<DestinationRatePlanDTO>>();
					ratePlanByID.put(resultSet.getLong(3), destinationMap);
				}

				ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destinationID);
				DestinationRatePlanDTO rateInfo=null;

				if(rateInfoList!=null) {
					boolean alreadyExists = false;

					// Scans for the row's drpID. A delete removes the match and stops; an update
					// leaves rateInfo pointing at the match so its fields are overwritten below.
					for (int i=0;i<rateInfoList.size();i++) {
						rateInfo = rateInfoList.get(i);
						if(isDeleted) {        	            
							if(rateInfo.drpID!=drpID)  continue;
							logger.debug("removing destination rate plan :{}",drpID);
							rateInfoList.remove(rateInfo);
						} else {
							if(rateInfo.drpID!=drpID) continue;
							else alreadyExists=true;
						}

						break;
					}

					if(!alreadyExists && !isDeleted) {
						logger.debug("adding new rate infor for id:{}",drpID);
						rateInfo = new  DestinationRatePlanDTO();
						rateInfo.drpID = drpID;            	            	
						if(rateInfoList.isEmpty()) {
							rateInfoList.add(rateInfo);
						} else {
							// keep the list sorted by effective date
							int index=rateInfoList.size()-1;
							// Walks back past entries with a later date and inserts after the
							// first one that is not later. E.g. dates [100, 300] with a new 200
							// stop at index 0 and insert at 1, giving [100, 200, 300].
							while (index>=0 && rateInfoList.get(index).effectiveDate > effectiveDate) {                                
								index--;
								logger.debug("current index is:{}",index);
							}
							rateInfoList.add(index+1, rateInfo);	                              
						}
					}
				} else {			    	
					// A deleted row for a destination with no cached entries has nothing to
					// remove.
					if (isDeleted) continue;                    
					rateInfoList = new ArrayList<DestinationRatePlanDTO>();
					rateInfo = new  DestinationRatePlanDTO();
					rateInfo.drpID = drpID;
					rateInfoList.add(rateInfo);     
				}

				// Deleted rows were already removed or ignored; only live entries get their fields
				// set.
				if(isDeleted) continue;

				rateInfo.effectiveDate = effectiveDate;
				long rateID = resultSet.getLong(4);
				rateInfo.rateID = rateID;	

				// Uses the real rate ID before any blocking is applied, so a blocked entry's rate
				// is still fetched if it is missing.
				RateDTO rateDTO = RateRepository.getInstance().getRate(rateID);
				if (rateDTO == null) {
					if (!rateIDMap.containsKey(rateID)) {
						rateIDMap.put(rateID, rateID);

						if (addComma) {
							ids += ",";
						}

						ids += rateID;
						addComma = true;
					}
				}

				// status 2 marks a blocked destination
				if(rateStatus==2) rateID=-1;		

				// Status 2 leaves -1 here, which getRateID treats as a blocked destination.
				rateInfo.rateID = rateID;
				// Needed for newly created lists; for an existing list it stores the same object
				// again.
				destinationMap.put(destinationID, rateInfoList);

			}
			resultSet.close();

			if (!ids.isEmpty()) {
				RateRepository.getInstance().loadListCallRate(ids);
			}
			rateIDMap.clear();

		} catch (Exception ex) {
			logger.error("Error while getting all destination rate Plan", ex);
		} finally {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads every live row of one plan in ascending effective-date order into a fresh or existing
	 * destination map, skipping destinations unknown to DestinationRepository. The first query
	 * only sizes a new map by the number of distinct destinations.
	 */
	public synchronized void loadSingleDestinationRatePlan(long rate_plan_id) {
		String sql = " select count( distinct(drpDtDestID)) from " + tableName + " where drpID>0 and drpDestRateStatus!=3 "
				+ " and drpRPID=" + rate_plan_id;

		Connection connection = null;
		Statement stmt = null;
		HashMap<Long, ArrayList<DestinationRatePlanDTO>> destinationMap=null;
		try {
			connection = DatabaseManager.getInstance().getConnection();
			stmt = connection.createStatement();
			ResultSet resultSet = stmt.executeQuery(sql);

			// Falls back to 1 if the count query returns no row.
			int destCount=1;
			if (resultSet.next()) {
				destCount = resultSet.getInt(1);
			}
			resultSet.close();

			logger.debug("total dest in this rate plan {}",destCount);

			StringBuilder ids = new StringBuilder();
			HashMap<Long, Long> rateIDMap = new HashMap<Long, Long>();
			boolean addComma = false;
			sql = "select drpDtDestID,drpID , drpRPID,  drpCallRateID, drpDestRateStatus, drpEffectiveDate,drpIsDeleted from  " + tableName
					+ " where drpIsDeleted=0 and drpDestRateStatus!=3 "
					+ " and drpRPID=" + rate_plan_id+" order by drpEffectiveDate asc";
			resultSet = stmt.executeQuery(sql);
			DestinationRepository dr = DestinationRepository.getInstance();
			while (resultSet.next()) {
				long destinationID = resultSet.getLong(1);
				DestinationDTO destDTO = dr.getDestination(destinationID);
				long effectiveDate = resultSet.getLong(6);
				
				if(destDTO==null) continue;
				destinationMap = ratePlanByID.get(resultSet.getLong(3));
				long ratePlanID = resultSet.getLong(3);
				long rateID = resultSet.getLong(4);
				int rateStatus=resultSet.getInt(5);
				// Creates the map on the first row, or replaces the sentinel, sizing it by
				// destCount.
				if (destinationMap == null || destinationMap==dummy_rateplan_map) {
					destinationMap = new HashMap<Long, ArrayList<DestinationRatePlanDTO>>(destCount);
					ratePlanByID.put(ratePlanID, destinationMap);
				}

				long drpID = resultSet.getLong(2);
				ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destinationID);

				DestinationRatePlanDTO rateInfo=null;
				if(rateInfoList!=null) {
					boolean alreadyExists = false;
					for (DestinationRatePlanDTO rateInfoDTO : rateInfoList) {
						if(rateInfoDTO.drpID!=drpID)  continue;
						else alreadyExists=true;
						break;
					}

					if(!alreadyExists) {
						rateInfo = new  DestinationRatePlanDTO();
						rateInfo.drpID = drpID;
						if(rateInfoList.isEmpty()) {
							rateInfoList.add(rateInfo);
						} else {
						
							int index=rateInfoList.size()-1;
							while (index>0 && rateInfoList.get(index).effectiveDate > effectiveDate) {
								index--;
							}
							rateInfoList.add(index+1, rateInfo);
						}
					}
				} else {
					rateInfoList = new ArrayList<DestinationRatePlanDTO>();
					rateInfo = new  DestinationRatePlanDTO();
					rateInfo.drpID = drpID;
					rateInfoList.add(rateInfo);    
				}

				rateInfo.effectiveDate = effectiveDate;
				rateInfo.drpID = drpID;
				// Missing rates are batched here the same way as in reload.
				RateDTO rateDTO = RateRepository.getInstance().getRate(rateID);
				if(rateDTO==null) {
					if(!rateIDMap.containsKey(rateID)) {
						rateIDMap.put(rateID, rateID);
						if(addComma) {
							ids.append(",");
						}
						ids.append(rateID);
						addComma=true;
					}
				}
				if (rateStatus == 2) rateID = -1;

				rateInfo.rateID = rateID;			

				destinationMap.put(destinationID, rateInfoList);

			}
			resultSet.close();
			if(ids.length()>0) RateRepository.getInstance().loadListCallRate(ids.toString());
			rateIDMap.clear();

			// remember rate plans without destinations so they are not reloaded each time
			if(destinationMap==null)ratePlanByID.put(rate_plan_id, dummy_rateplan_map);
		} catch (Exception ex) {
			logger.error("Error while getting all destination rate Plan", ex);
			// A partly loaded plan is dropped, so the next lookup loads it again.
			ratePlanByID.remove(rate_plan_id);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}

			try {
				if (connection != null) {
					DatabaseManager.getInstance().freeConnection(connection);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Drops a cached plan so that its next lookup loads it again from the table.
	 */
	public synchronized void removeRatePlan(long ratePlanID) {
		synchronized (ratePlanByID) {
			ratePlanByID.remove(ratePlanID);
		}
	}

	/**
	 * Returns the rate ID for the longest destination-code prefix of dialedNumber that has an
	 * entry in force, meaning the latest effective date not after the current time. Returns -1
	 * both when nothing matches and for a blocked destination. On a normal match it writes the
	 * matched code into param under DESTINATION_CODE. The plan is loaded on first use.
	 */
	public synchronized long getRateID(long ratePlanID, String dialedNumber, HashMap param) {
		long rateID = -1;
		long currentTime=System.currentTimeMillis();
		HashMap<Long, ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(ratePlanID);
		if (destinationMap == null) {
			loadSingleDestinationRatePlan(ratePlanID);
			destinationMap = ratePlanByID.get(ratePlanID);
		}

		// An empty map, including the sentinel, means the plan has no rates, so -1 is returned.
		if ((destinationMap != null) && !destinationMap.isEmpty()) {
			int i = DestinationRepository.getInstance().getMaxDestinationCodeLength();
			String destCode = null;
			DestinationDTO destDTO = null;

			// Tries prefixes from the longest possible down to one digit; e.g. a maximum code
			// length of 6 with dialed 12345 tries 12345, 1234, 123, 12, 1. A destination with no
			// entry, or with only future entries, falls through to the next shorter prefix.
			int startPoint = i;

			if (startPoint > dialedNumber.length()) {
				//the longest destination code is longer than the dialed number
				startPoint = dialedNumber.length();
			} 

			// longest prefix match of the dialed number against destination codes
			for (i = startPoint; i > 0; i--) {
				destCode = dialedNumber.substring(0, i);

				destDTO = DestinationRepository.getInstance().getDestination(destCode);
				if (destDTO != null) {
					logger.debug("checking rate for code:{}",destDTO.m_destinationCode);
					ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destDTO.m_destinationID);
					if (rateInfoList != null) {
						logger.debug("Rate Info list size:{} for code:{}",rateInfoList.size(),destDTO.m_destinationCode);
						long effectiveDate = -1l;
						DestinationRatePlanDTO rateInfoSelected =null;
						int selectedIndex=-1;
						for (int j=0;j<rateInfoList.size();j++) {
							DestinationRatePlanDTO rateInfo = rateInfoList.get(j);
							logger.debug("rate info id:{}",rateInfo.drpID);
							// Strict comparison keeps the first of several entries that share the
							// latest date.
							if (   ( effectiveDate<rateInfo.effectiveDate)
									&& (rateInfo.effectiveDate <= currentTime ) ) {
								effectiveDate = rateInfo.effectiveDate;
								rateInfoSelected=rateInfo;
								selectedIndex=j;
							}							
						}
						
						if(rateInfoSelected!=null) {
							logger.debug("found rate info:{}",rateInfoSelected.drpID);
							rateID=rateInfoSelected.rateID;
							// A blocked destination ends the search at once, without trying
							// shorter prefixes and without pruning older entries.
							if(rateID==-1) {
								logger.debug("Destiantion code:{} is blocked",destCode);
								return rateID;
							}							 
							
							if(param!=null) {
								param.put("DESTINATION_CODE", destCode);	
							}
							 
							// drop rates superseded by the selected one and mark them expired
							for (int k=0;k<selectedIndex;k++) {
								logger.debug("removing expired rates as new effective rates found");
								// Always takes index 0, because each removal shifts the list; with
								// ascending order, entries before selectedIndex are the older
								// ones. E.g. dates [100, 200, 300] at time 250 select index 1, and
								// a single pass removes 100 and queues its drpID.
								DestinationRatePlanDTO rateInfo = rateInfoList.get(0);							
								if(rateInfo.effectiveDate<effectiveDate) {
									rateInfoList.remove(0);
									logger.debug("Sending to expire rate id:{}",rateInfo.drpID);
									ExpiredRateMarkerThread.getInstance().destinationRatePlanIDQueue.offer(rateInfo.drpID);
								}	
								else break;
							}					
							return rateID;
						}

					}
				}
			}

		}
		return rateID;
	}
	/**
	 * Maps each destination of the plan to the rate ID in force now, with blocked ones included as
	 * -1. Older entries are not pruned. Returns an empty map if the plan has no rates.
	 */
	public synchronized HashMap<Long,Long> getDestRateMapByRatePlanID(long ratePlanID){
		HashMap<Long, ArrayList<DestinationRatePlanDTO>> destinationMap = ratePlanByID.get(ratePlanID);
		HashMap<Long, Long> resultMap = new HashMap<Long, Long>(); 
		long currentTime = System.currentTimeMillis();
		
		if (destinationMap == null) {
			loadSingleDestinationRatePlan(ratePlanID);
			destinationMap = ratePlanByID.get(ratePlanID);
		}
		
		if(destinationMap==null || destinationMap.isEmpty()) return resultMap;
		
		Set<Long> keys = destinationMap.keySet();
		
		for(Long destinationID : keys) {	
			ArrayList<DestinationRatePlanDTO> rateInfoList = destinationMap.get(destinationID);			
			if(rateInfoList!=null) {
				long effectiveDate = -1l;
				DestinationRatePlanDTO rateInfoSelected =null;
				for (DestinationRatePlanDTO rateInfo: rateInfoList) {      
					
					if (   ( effectiveDate<rateInfo.effectiveDate) 
							&& (rateInfo.effectiveDate <= currentTime) ) {
						effectiveDate = rateInfo.effectiveDate;
						rateInfoSelected=rateInfo;						
					}
				}
				
				if(rateInfoSelected!=null) {
					resultMap.put(destinationID, rateInfoSelected.rateID);
				}
			}
		}
		return resultMap;		
	}

	@Override
	public String getTableName() {
		return tableName;
	}

}
