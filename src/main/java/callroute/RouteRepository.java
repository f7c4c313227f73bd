/*
 * Keeps an in-memory cache of call routes read from the route table and, for each call request,
 * builds an ordered list of candidate routes. reload fills three maps that it keeps in step:
 * routes by ID, routes grouped under an originating account, switch and destination key in
 * priority order, and a count of routes per originating account. removeRoute takes a route out of
 * all three maps together. getLowCostRouteByClientSwitchID reads one grouped list, drops routes
 * that fail the portability, time-slot, rate or loss-less checks, prices each remaining route
 * through the rate plan repositories and inserts it by priority and rate. reload and the lookups
 * synchronize on the single instance because they share the maps, the param scratch map and the
 * route DTOs themselves.
 */
package callroute;

import billing.BillGenerator;

import client.ClientDTO;
import client.ClientMultiRatePlanRepository;
import client.ClientRepository;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.solnetro.db.manager.DatabaseManager;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rate.RateDTO;
import rate.RateRepository;
import rate.SlotDTO;
import rate.SlottedRateRepository;

import rateplan.RatePlanRepository;

import repository.Repository;
import repository.RepositoryManager;

/**
 * A single instance, created lazily; the constructor registers it with RepositoryManager.
 */
public class RouteRepository implements Repository {
	static Logger logger = LoggerFactory.getLogger(RouteRepository.class);

	/**
	 * Each key is built as account;switch;destination, e.g. account 12, switch 3, destination 45
	 * gives "12;3;45". Each list is kept in ascending priority order, and a list that becomes
	 * empty is removed from the map.
	 */
	HashMap<String, ArrayList<RouteDTO> > routeByClientSwitchDest;	//key is clientID;switchID;destID
	/**
	 * Counts cached routes per originating account. An entry is removed when its count reaches
	 * zero, so a present entry always means at least one route.
	 */
	HashMap<Long, Integer> routePresenceByClient;	//key is clientID
	/**
	 * reload and removeRoute add and remove entries here together with the grouped lists, so a DTO
	 * found here also sits in the list for its current key.
	 */
	HashMap<Long, RouteDTO> routeByRouteID;			//RouteID
	static RouteRepository routeRepository = null;
	private long loadingTime;
	String tableName= "vbRoute"; //TableName
	/**
	 * Together with isFirstTime and checkQuality, this drives quality-based routing. That routing
	 * stays in round-robin mode until ROUND_ROBIN_TIME (300000 ms, five minutes) has passed since
	 * this value was set. After that, checkQuality is switched on for the rest of the run.
	 */
	public static long first_invocation_time = System.currentTimeMillis();
	private static final int ROUND_ROBIN_TIME = 300000;
	public static boolean isFirstTime = true;
	/**
	 * Scratch map that RatePlanRepository.getRateID fills, read back here for DESTINATION_CODE. It
	 * is cleared before each lookup and shared across requests under the instance lock.
	 */
	HashMap<String, String> param = new HashMap<String, String>();
	
	public static boolean checkQuality = false;
	
	private RouteRepository() {
		routeByClientSwitchDest = new HashMap<String, ArrayList<RouteDTO>>(512);
		routePresenceByClient = new HashMap<Long, Integer>(1024);
		routeByRouteID = new HashMap<Long, RouteDTO>();
		RepositoryManager.getInstance().addRepository(this);
	}
	
	/**
	 * The null check runs without the lock, and createRouteRepository checks again under the lock,
	 * so at most one instance is built.
	 */
	public static RouteRepository getInstance() {
		if(routeRepository == null) {
			createRouteRepository();
		}
		return routeRepository;
	}

	/**
	 * Also forces the random caller ID and portability repositories to be created along with this
	 * one.
	 */
	private static synchronized void createRouteRepository() {
		if(routeRepository == null) {
			routeRepository = new RouteRepository();
			RandomCallerIDRepository.getInstance();
			PortabilityRouteRepository.getInstance();
		}
	}

	@Override
	public synchronized void reload(boolean reloadAll) {
		String sql = "select rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, rtTerminatingGWID," +
				"rtRouteProtocol, rtRoutePrefix, rtStripDigits,rtStatus,rtIsDeleted,rtIsTimeBased,rtStopRetry," +
				"rtTranslationStatus,rtGatewayType,lcrEnabled,llrEnabled,rtRouteType,rtIsProxyEnabled,rtTranslations," +
				"rtOrgPrefixes  from " + tableName + " ";
		if (!reloadAll) {
			sql += " where  rtLastModificationTime >=" +RepositoryManager.lastModifyTime;
		} else {
			sql += " where  rtIsDeleted= 0 order by rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority";
		}
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// terminatingClient keeps its value across rows; each branch below assigns it before use.
		long accountID, destID, routeID, terminatingClient = -1, terminatingGwID;
		int switchIPId;
		int priority;
		int routeGatewayType;

		try {
			connection = DatabaseManager.getInstance().getConnection();

			stmt = connection.createStatement();
			resultSet = stmt.executeQuery(sql);
			while (resultSet.next()) {
			    routeID = resultSet.getLong(1);
				accountID = resultSet.getLong(2);
				switchIPId = resultSet.getInt(3);
				destID = resultSet.getLong(4);

		        boolean isDeleted = resultSet.getBoolean(12);
	            int routeStatus = resultSet.getInt(11);

	            terminatingGwID = resultSet.getLong(7);
	            priority = resultSet.getInt(5);
				routeGatewayType = resultSet.getInt(16);
				String key = null;
				// Whether the route ID is already cached picks the branch: an unknown ID is
				// validated and inserted, a known one is updated or removed.
				RouteDTO dto = routeByRouteID.get(routeID);
				

					if(dto == null) {

						// A deleted row for a route that was never cached needs no action.
						if(isDeleted) 
							continue;
						
						// For a gateway route, the terminating account comes from the gateway.
						// Otherwise column 7 already holds the account ID. The row is skipped if
						// the gateway, its account or the client is missing, or if the client is
						// blocked.
						if (routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_GATEWAY) {
							GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(terminatingGwID);
							if (gatewayDTO == null) {
								logger.debug("GatewayDTO not found for ID:" + terminatingGwID);
								continue;
							}
							terminatingClient = gatewayDTO.getAccountID();
						if (terminatingClient == -1) {
							logger.debug("Terminating Client not found for ID:"+terminatingGwID);
							continue;
						}
					} else {
						terminatingClient = terminatingGwID;
					}
						ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terminatingClient);
					if (terClientDTO == null) {
						logger.debug("Client DTO not found for terminating client ID:" + terminatingClient);
						continue;
					}
					if (terClientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
						logger.debug("Found routing entry for blocked terminating client. ID:"+terminatingClient);
						continue;
					}

						dto = new RouteDTO();
						dto.m_accountID = accountID;
						dto.m_switchIPID = switchIPId;
					dto.m_destinationID = destID;
					dto.priority = priority;
						dto.m_routeID = routeID;

						// The account's route count starts at 1 for its first route and goes up by
						// one for each further route.
						Integer countObj= routePresenceByClient.get(accountID);
					int routeCount=1;
					if (countObj!=null) {
						routeCount = countObj+1;
					}
						routePresenceByClient.put(accountID, routeCount);

												// DTO was not found so it has to be added. If the route is deleted then don't add it
					routeByRouteID.put(dto.m_routeID, dto);

					key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;
				
						ArrayList<RouteDTO>list = routeByClientSwitchDest.computeIfAbsent(key, k -> new ArrayList<RouteDTO>());

					// Incremental rows arrive in no set order, so addSorted puts each one after
					// the routes of equal or lower priority.
					if(!reloadAll) {
						addSorted(list, dto);
					} else {
							//Because we have sorted the query
							//order by clientID,switchID,DestID,routingPriority
						list.add(dto);
					}
				} else {

					// From here on, the route is already cached.
					if(isDeleted) {
						//Remove it from local cache also as it is deleted
						removeRoute(dto);
						continue;
					}
					
					// The same checks as on insert, but a failure here removes the cached route,
					// so a route whose configuration became invalid is no longer offered.
					if (routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_GATEWAY) {
						GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(terminatingGwID);
						if (gatewayDTO == null) {
							logger.debug("GatewayDTO not found for ID:" + terminatingGwID);
							removeRoute(dto);// remove the route as there is route with invalid configuration.
							continue;
						}
						terminatingClient = gatewayDTO.getAccountID();
						if (terminatingClient == -1) {
							logger.debug("Terminating Client not found for ID:"+terminatingGwID);
							removeRoute(dto);// remove the route as there is route with invalid configuration.
							continue;
						}
					} else {
						terminatingClient = terminatingGwID;
					}
					
					ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terminatingClient);
					if (terClientDTO == null) {
						logger.debug("Client DTO not found for terminating client ID:" + terminatingClient);
						removeRoute(dto);// remove the route as there is route with invalid configuration.
						continue;
					}
					if (terClientDTO.getStatusID() == ClientDTO.STATUS_BLOCKED) {
						logger.debug("Found routing entry for blocked terminating client. ID:"+terminatingClient);
						removeRoute(dto);// remove the route as there is route with invalid configuration.
						continue;
					}

						// With the key unchanged, only a priority change can move the route. It is
						// removed and re-inserted so the list stays in order; with the same
						// priority, nothing moves.
						if(dto.m_accountID == accountID && dto.m_switchIPID == switchIPId && dto.m_destinationID == destID) {
						//simple case we only have to update the priority
						if(dto.priority != priority) {
								key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;

							ArrayList<RouteDTO>list  = routeByClientSwitchDest.get(key);
								// This is assuming there is always a sorted list for every dto object added to routeByRouteID
							if(list != null) {
								list.remove(dto);
								dto.priority = priority;
								addSorted(list, dto);
							}
						}
					} else {
						//the key for routeByClientSwitchDest has changed
						//may be the client ID has changed, switchID or destID

						if(dto.m_accountID != accountID) {
							//lets change a counter of total account
							Integer countObj= routePresenceByClient.get(dto.getAccountID());
							// The route moved to another account: the old account's count drops by
							// one (its entry goes at zero) and the new account's count rises by
							// one.
							int routeCount=0;
							if (countObj!=null) {
								routeCount = countObj-1;
							}
								if(routeCount <=0) {
									routePresenceByClient.remove(dto.getAccountID());
								}
								else {
									routePresenceByClient.put(dto.getAccountID(), routeCount);
							}

								countObj = routePresenceByClient.get(accountID);
							routeCount=1;
								if(countObj!=null) {
									routeCount = countObj+1;
							}
								routePresenceByClient.put(accountID, routeCount);
						}
							// The old key still comes from the DTO's stored fields, because the
							// setters below run only after the route has been moved.
							key = Long.toString(dto.m_accountID) + ';' + dto.m_switchIPID + ';' + dto.m_destinationID;

							ArrayList<RouteDTO>list = routeByClientSwitchDest.get(key);
							if(list != null) {
							//just remove it from here
							list.remove(dto);
							if(list.isEmpty())
								routeByClientSwitchDest.remove(key);
						}
						
							// The new key comes from the row values. priority is set before
							// addSorted so the route lands in its correct place.
							key = Long.toString(accountID) + ';' + switchIPId + ';' + destID;

						//add it to the new list
							list = routeByClientSwitchDest.computeIfAbsent(key, k -> new ArrayList<RouteDTO>());
							dto.priority = priority;
							addSorted(list, dto);
					}
				}

                // Every field is overwritten from the row for both new and updated routes. This
                // must come after the key handling above, which needs the old key fields.
                dto.setRouteID(routeID);
                dto.setAccountID(accountID);
                dto.setSwitchIPID(switchIPId);
                dto.setDestinationID(destID);
                dto.priority = resultSet.getInt(5);
                dto.setCapacity(resultSet.getInt(6));
                dto.setTerminatingGWID(terminatingGwID);
                if (routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_GATEWAY) // a route to a gateway goes out on the gateway's port
                    dto.setTerminatingPort(GatewayRepository.getInstance().getGateway(terminatingGwID).m_gatewayPort);
                dto.setRoutingProtocolID(resultSet.getInt(8));
                dto.setPrefix(resultSet.getString(9));
                dto.m_stripDigits = resultSet.getInt(10);
                dto.setRouteStatus(routeStatus);
                dto.isTimeBased = resultSet.getInt(13);
                dto.stopRetry = resultSet.getInt(14);
                dto.callerIDtranslationEnable = resultSet.getInt(15);
				dto.routeGatewayType = resultSet.getInt(16);
				dto.lcrEnabled = resultSet.getBoolean(17);
				dto.llrEnabled = resultSet.getBoolean(18);
				dto.routingType = resultSet.getShort(19);
				dto.rtpProxyEnabled = resultSet.getInt(20);
				
				// Column 21 holds comma-separated in->out pairs, e.g. "880->0,44->0044" gives
				// {880=0, 44=0044}. A piece that does not split into exactly two parts is ignored.
				// An existing map is cleared and reused so an update leaves no stale pairs.
				String callerTranslations = resultSet.getString(21);
				if(dto.callerIDReplacementPrefixByIncomingPrefix != null) {
					dto.callerIDReplacementPrefixByIncomingPrefix.clear();
				} else {
					dto.callerIDReplacementPrefixByIncomingPrefix = new HashMap<>();
				}
				
				if(callerTranslations != null && !callerTranslations.trim().isEmpty()) {
					String[] callerTranslation = callerTranslations.split(",");
					for(int i = 0; i < callerTranslation.length; i++) {
						String[] inout = callerTranslation[i].split("->");
						if(inout.length == 2) {
							dto.callerIDReplacementPrefixByIncomingPrefix.put(inout[0],inout[1]);
						}
					}
				}
				// Column 22 is a comma-separated prefix list, stored with each prefix as both key
				// and value, e.g. "12,34" gives {12=12, 34=34}. Pieces are not trimmed.
				String orgPrefixes = resultSet.getString(22);
				if(dto.orgPrefixMap != null) {
					dto.orgPrefixMap.clear();
				} else {
					dto.orgPrefixMap = new HashMap<>();
				}
				if(orgPrefixes != null && !orgPrefixes.trim().isEmpty()) {
					String[] prefixes = orgPrefixes.split(",");
					for(int i = 0; i < prefixes.length; i++) {
						dto.orgPrefixMap.put(prefixes[i], prefixes[i]);
					}
				}
			}
			resultSet.close();
		} catch (Exception ex) {
			// Any exception logs and ends the load. Rows applied before the failure stay in the
			// cache.
			logger.error("Error while getting route ", ex);
		} finally {
			// Under JDBC, closing the statement also closes its result set, which covers the error
			// path where resultSet.close was not reached.
			try{stmt.close();}catch(Throwable h){}
			try{DatabaseManager.getInstance().freeConnection(connection);}catch(Throwable h){}
		}
	}
	
	/**
	 * Looks the route up by ID and removes it using the key fields stored in the cached DTO, so it
	 * must run before those fields are overwritten. An unknown ID does nothing.
	 */
	private void removeRoute(RouteDTO dto) {
        RouteDTO oldDTO = routeByRouteID.remove(dto.m_routeID);
		if (oldDTO != null) {
			Integer countObj= routePresenceByClient.get(oldDTO.getAccountID());
			int routeCount=0;
			if (countObj!=null) {
				routeCount = countObj-1;
			}
			if (routeCount<=0) {
				routePresenceByClient.remove(oldDTO.getAccountID());
			}
			else {
				routePresenceByClient.put(oldDTO.getAccountID(), routeCount);
			}
			String key = Long.toString(oldDTO.m_accountID) + ';' + oldDTO.m_switchIPID + ';' + oldDTO.m_destinationID;
			ArrayList<RouteDTO> list = routeByClientSwitchDest.get(key);
			if (list != null) {
				list.remove(oldDTO);
				if (list.isEmpty()) {
					routeByClientSwitchDest.remove(key);
				}
			}
		}
	}

	private void sortList(ArrayList<RouteDTO> list) {
		if (list.size()<=1) {
			return;
			}
		for (int i=0; i<list.size(); i++) {
			for (int j=i+1; j<list.size(); j++) {
				if ((list.get(j)).priority < (list.get(i)).priority) {
					RouteDTO dto = list.get(i);
					list.set(i,list.get(j));
					list.set(j,dto);
				}
			}
		}
	}

	/**
	 * Returns null when no list exists for the key, or when every route was dropped and at least
	 * one drop came from portability, time slot or a missing terminating rate. If only loss-less
	 * checks dropped routes, the result is an empty list. The two caller maps act as a rate cache
	 * across calls. Accepting a route with stopRetry 1 writes STOP_RETRY=1.0 into the rate map and
	 * ends the scan.
	 */
	public synchronized ArrayList<RouteDTO> getLowCostRouteByClientSwitchID(RouteRequestDTO requestDTO,
			HashMap<String, Double> rateByDialedNoAndRatePlan, HashMap<String, String> terDestCodeDialedNoAndRatePlan) {

		String key = Long.toString(requestDTO.orgAccountID) + ';' + requestDTO.switchID + ';' + requestDTO.destinationID;
		logger.debug("checking with key:" + key);
		ArrayList<RouteDTO> routeDTOList = routeByClientSwitchDest.get(key);
		if (routeDTOList == null)
			return null;

		// If the setting is missing or not a number, useMultiRate stays 0 and prefix-based rate
		// plans are not used.
		int useMultiRate = 0;
		try {
			useMultiRate = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ALLOW_MULTI_RATE_PLAN));
		} catch (Exception ex) {
		}
		String switchIP = SharedSecret.getInstance().getSharedSecretIP(requestDTO.switchID);
		ArrayList<RouteDTO> routeList = new ArrayList<>();
		boolean returnNullForRetry = false;
		String dialedNumberAfterStrip = null;
		logger.debug("found route list size :{}", routeDTOList.size());
		for (int i = 0; i < routeDTOList.size(); i++) {
			RouteDTO dto = routeDTOList.get(i);

			// DTOs are shared between requests, so the rate fields left by the previous lookup are
			// cleared first.
			resetRouteDTO(dto);
			if (shouldSkipRoute(requestDTO, dto)) {
				returnNullForRetry = true;
				continue;
			}
			
			param.clear();
			dialedNumberAfterStrip = getDialedNumberAfterStrip(requestDTO, dto);
			dto.terDestCodeByRate = dialedNumberAfterStrip;
			double callRate = getCallRateForDialedNumber(rateByDialedNoAndRatePlan, terDestCodeDialedNoAndRatePlan,
					useMultiRate, dialedNumberAfterStrip, dto, switchIP);

			// With considerTerRatePlanForRouting set to 1, a route whose terminating plan has no
			// rate for the number cannot be priced and is dropped.
			if (dto.terRateID == -1 && RadiusConfigurationConstants.considerTerRatePlanForRouting == 1) {
				logger.debug("Skipping this Route as there is no Rate for the destination in this route:{}",
						dto.m_routeID);
				returnNullForRetry = true;
				continue; // go to next route
			}
			logger.debug("Found ter rate: {} for dialed number: {}", callRate, dialedNumberAfterStrip);

			// Percentage routing chooses one route from the run of equal-priority routes and moves
			// i to the end of that run, so the other routes in the run are not offered. Example:
			// percentages 30, 50 and 20 with probability 65 give running totals 30 and then 80, so
			// the second route is chosen.
			if (dto.routingType == 1) { // percentage based routing
				RouteDTO oldDTO = dto;
				int end_index = getLastIndexOfCurrentPriority(dto.priority, i, routeDTOList);
				dto = getPotentialPercentageRoute(i, end_index, routeDTOList, requestDTO.probability);
				i = end_index;
				// When the first route of the run is chosen, the rate computed above is reused.
				// Any other choice is priced again, because its rate fields were cleared during
				// the scan.
				if (dto != null && dto != oldDTO) {
					param.clear();
					callRate = getCallRateForDialedNumber(rateByDialedNoAndRatePlan,
							terDestCodeDialedNoAndRatePlan, useMultiRate, dialedNumberAfterStrip, dto, switchIP);
					if (dto.terRateID == -1 && RadiusConfigurationConstants.considerTerRatePlanForRouting == 1) {
						logger.debug("Skipping this Route as there is not Rate for the destination in this route:{}",
								dto.m_routeID);
						returnNullForRetry = true;
						continue; // go to next route
					}
				}
			} else {
				if (shouldSkipLossLessRouting(requestDTO, dto, callRate)) {
					continue;
				}
				// Routes without LCR, other than type 3, get rate 0. addSortedRouteToList then
				// keeps them in priority-list order, after priced routes of the same priority.
				if (!dto.lcrEnabled && dto.routingType != 3) { // 3: quality based LCR
					callRate = 0;
					logger.debug("After loss-less check, changed rate");
				}

			}

			assert dto != null;
			callRate = applyQualityBasedRouting(dto, callRate);

			dto.terRate = callRate;
			addSortedRouteToList(routeList, dto);
			if (dto.stopRetry == 1) {
				rateByDialedNoAndRatePlan.put("STOP_RETRY", 1.0);
				break;
			}
		}
		// Routes dropped only by loss-less checks do not set the flag, so an empty list can still
		// be returned.
		if (returnNullForRetry) {
			if (routeList.isEmpty()) {
				return null;
			}
		}
		return routeList;
	}
	
	/**
	 * Resolves the terminating rate plan; with no plan the rate is 0 and terRateID stays -1. The
	 * cache key is dialedNumber;planID, e.g. "8801711;42". On a miss, the rate ID and destination
	 * code are looked up, and the rate is raised by tax, e.g. 0.05 with 15% tax gives 0.0575. The
	 * rate is then stored in the rate map, and "destCode;rateID" in the companion map. A miss with
	 * no rate caches nothing. On a hit, both fields are restored from the companion map.
	 */
	private double getCallRateForDialedNumber(HashMap<String, Double> rateByDialedNoAndRatePlan,
			HashMap<String, String> terDestCodeDialedNoAndRatePlan, int useMultiRate, String dialedNumberAfterStrip,
			RouteDTO dto, String switchIP) {

		long callRateID;
		long terClientID = getTerClientID(dto);

		long terRatePlanID = getTerminatingRatePlanID(terClientID, useMultiRate, dto, switchIP);

		if (terRatePlanID == -1) {
			return 0.0;
		}
		logger.debug("ter Rate plan ID:{}", terRatePlanID);
		double callRate = 0;

		String keyValue = dialedNumberAfterStrip + ";" + terRatePlanID;
		Double callRateValue = rateByDialedNoAndRatePlan.get(keyValue);
		if (callRateValue == null) {
			callRateID = RatePlanRepository.getInstance().getRateID(terRatePlanID, dialedNumberAfterStrip, param);
			dto.terRateID = callRateID;
			if (callRateID != -1) {
				dto.terDestCodeByRate = param.get("DESTINATION_CODE");
				RateDTO callRateDTO = RateRepository.getInstance().getRate(callRateID);
				callRate = determineCallRate(callRateDTO, callRateID);
				if (callRateDTO.taxPercentage > 0) {
					callRate = callRate * (1 + (callRateDTO.taxPercentage / 100.0));
				}
				callRateValue = callRate;

				rateByDialedNoAndRatePlan.put(keyValue, callRateValue);
				String terDestCodeWithRateID = dto.terDestCodeByRate + ";" + callRateID;
				terDestCodeDialedNoAndRatePlan.put(keyValue, terDestCodeWithRateID);
			} else {
				callRate = 0;
			}
		} else {
			callRate = callRateValue;
			updateDTOFromCache(terDestCodeDialedNoAndRatePlan, dto, keyValue);
		}
		return callRate;
	}

	/**
	 * isSlotted 2 uses the flat rate. Any other value uses the first slot that matches the current
	 * time under BillGenerator.checkForMatchingInterval. The rate is 0 if there is no slot list or
	 * no slot matches.
	 */
	private double determineCallRate(RateDTO callRateDTO, long callRateID) {
		double rate = 0.0;
		if (callRateDTO.getIsSlotted() == 2) {
			rate = callRateDTO.m_flatRate;
		} else {
			ArrayList<SlotDTO> slotList = SlottedRateRepository.getInstance().getSlottedDTOListByRateID(callRateID);
			if (slotList != null) {
				BillGenerator billgenerator = new BillGenerator();
				long currentTime = System.currentTimeMillis();
				for (int ii = 0; ii < slotList.size(); ii++) {
					SlotDTO slotDTO = slotList.get(ii);
					if (billgenerator.checkForMatchingInterval(slotDTO.m_slotDay,
							slotDTO.m_slotStartHour, slotDTO.m_slotStartMin, slotDTO.m_slotEndHour, slotDTO.m_slotEndMin,
							currentTime, currentTime)) {
						rate = slotDTO.m_slotRate;
						break;
					}
				}
			}
		}
		return rate;
	}

	/**
	 * The stored value has the form destCode;rateID, e.g. "88017;905" sets the code to 88017 and
	 * terRateID to 905. A value without ';' after its first character sets only the code and
	 * leaves terRateID unchanged.
	 */
	private void updateDTOFromCache(HashMap<String, String> terDestCodeDialedNoAndRatePlan, RouteDTO dto,
			String keyValue) {
		String terDestCodeWithRateID = terDestCodeDialedNoAndRatePlan.get(keyValue);
		int indexOfSemicolon = terDestCodeWithRateID.indexOf(";");
		if (indexOfSemicolon > 0) {
			dto.terDestCodeByRate = terDestCodeWithRateID.substring(0, indexOfSemicolon);
			dto.terRateID = Long.parseLong(terDestCodeWithRateID.substring(indexOfSemicolon + 1));
		} else {
			dto.terDestCodeByRate = terDestCodeWithRateID;
		}
	}

	/**
	 * Only types 2 and 3 are affected. The first call after 300000 ms clears isFirstTime and turns
	 * checkQuality on for good. Until then, type 2 routes get rate 0 so they keep list order
	 * (round robin), while type 3 routes keep their LCR rate. These flags are static and shared by
	 * every thread.
	 */
	private double applyQualityBasedRouting(RouteDTO dto, double callRate) {
		// 2: quality based round robin, 3: quality based LCR
		if (dto.routingType == 2
				|| dto.routingType == 3) {
			if (isFirstTime && (System.currentTimeMillis() - first_invocation_time) > ROUND_ROBIN_TIME) {
				isFirstTime = false;
				checkQuality = true;
				first_invocation_time = System.currentTimeMillis();
				logger.debug("Activating quality based routing after 30 mins");
			} else {
				if (!checkQuality) {// quality checking is not active yet....lets do round robin
					if (dto.routingType == 2) {
						callRate = 0;
					}
					logger.debug("returning round robin route as 30 min is not up yet");
				}
			}
			if (checkQuality) { // its time for quality based
				callRate = rateAfterQualityChecking(dto, callRate);
			}
		}
		return callRate;
	}

	/**
	 * For type 2, the rate becomes 100 divided by the quality index, e.g. quality 25 gives 4.0, so
	 * better quality sorts earlier; a quality of 0 or less gives rate 0. For type 3, the rate is
	 * kept unless the LCR quality is exactly 0, which sets it to 0.
	 */
	private double rateAfterQualityChecking(RouteDTO dto, double callRate) {
		if (dto.routingType == 2) {
			double quality = ACDASRUtil.getInstanceOf().getQualityIndex(dto.m_routeID, dto.m_destinationID);
			if (quality > 0) {
				callRate = (100 / quality);
			} else
				callRate = 0;
			logger.debug("at quality based after change:" + callRate);
			logger.debug("found quality index:" + quality + " for route ID:" + dto.m_routeID);
		} else if (dto.routingType == 3) {
			double quality = ACDASRUtil.getInstanceOf().getQualityBasedLCR(dto.m_routeID);
			if (quality == 0)
				callRate = 0;
		}
		return callRate;
	}

	/**
	 * A route is skipped only when the request and the route both allow loss-less routing, the
	 * terminating rate is known (above 0), and it exceeds the originating rate, e.g. origin 0.04
	 * against terminating 0.05.
	 */
	private boolean shouldSkipLossLessRouting(RouteRequestDTO requestDTO, RouteDTO dto, double callRate) {
		if (requestDTO.enableLossLessRouting && dto.llrEnabled) {
			if (callRate > 0 && requestDTO.orgCallRate < callRate) {
				logger.debug("org Call rate is lower than ter Call Rate...Skiping the route:" + dto.m_routeID);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Starts from the client's terminating plan, or -1 when the client is unknown. With multi-rate
	 * on, a plan matched on the route prefix and switch IP replaces it whenever that lookup
	 * returns anything other than -1.
	 */
	private long getTerminatingRatePlanID(long terClientID, int useMultiRate, RouteDTO dto, String switchIP) {
		long terRatePlanID = -1;

		ClientDTO terClientDTO = ClientRepository.getInstance().getClient(terClientID);
		if (terClientDTO != null) {
			terRatePlanID = terClientDTO.getTerRatePlanID();
		} else {
			logger.debug("Ter client null for id:" + terClientID);
		}

		if (useMultiRate == 1) {
			long prefixBasedRatePlanID = ClientMultiRatePlanRepository.getInstance()
					.getPrefixOrSwitchIPBasedRatePlanID(terClientID, dto.m_prefix, switchIP);
			if (prefixBasedRatePlanID != -1) {
				terRatePlanID = prefixBasedRatePlanID;
			}
		}
		return terRatePlanID;
	}

	/**
	 * Drops the first m_stripDigits characters, e.g. "0088017" with 2 gives "88017". The dialed
	 * number must have at least that many characters, or substring throws.
	 */
	private String getDialedNumberAfterStrip(RouteRequestDTO requestDTO, RouteDTO dto) {
		String dialedNumberAfterStrip = requestDTO.dialedNumber; // get again after stripping of digits
		if (dto.m_stripDigits > 0) {
			dialedNumberAfterStrip = requestDTO.dialedNumber.substring(dto.m_stripDigits);
		}
		return dialedNumberAfterStrip;
	}

	/**
	 * Resolves the terminating account the same way reload does: a gateway route uses the
	 * gateway's account, any other route uses the stored ID directly.
	 */
	private long getTerClientID(RouteDTO dto) {
		long terClientID = -1;
		if (dto.routeGatewayType == RouteDTO.ROUTE_GATEWAY_TYPE_GATEWAY) {
			GatewayDTO gateway = GatewayRepository.getInstance().getGateway(dto.m_terminatingGWID);
			if (gateway != null) { // a removed gateway leaves the client unknown
				terClientID = gateway.m_accountID;
			}
		} else {
			terClientID = dto.getTerminatingGWID();
		}
		return terClientID;
	}

	/**
	 * Portable numbers may only use routes with portability enabled. Time-based routes must have a
	 * slot matching the current time.
	 */
	private boolean shouldSkipRoute(RouteRequestDTO requestDTO, RouteDTO dto) {
		if (requestDTO.isPortableNumber) {
			if (dto.enabledPortability != 1) {
				logger.debug("Portable number but route is not portable. RouteID: {}", dto.m_routeID);
				return true;
			}
		}

		if (dto.isTimeBased == 1) {
			if (isTimeMatched(dto.m_routeID) == false) {
				logger.debug("Time does not match for RouteID: {}", dto.m_routeID);
				return true;
			}
		}

		return false;
	}

	private void resetRouteDTO(RouteDTO dto) {
		dto.terRateID = -1;
		dto.terDestCodeByRate = null;
		dto.terRate = 0; // the same DTO is shared by many lookups, so per-request values are cleared first
	}

	/**
	 * Uses the JVM's current local time. Slot day 0 matches any day, and start and end are
	 * compared as minutes within one day, both inclusive. Example: 09:30 is minute 570, which
	 * matches a 09:00-17:00 slot (540-1020). A route with no slot list never matches.
	 */
	private boolean isTimeMatched(long mRouteID) {
		RouteSlotDTO dto;
		ArrayList<RouteSlotDTO> list = TimeBasedRouteRepository.getInstance().getTimeSlotDTOListByRouteID(mRouteID);
		if (list != null) // If route time is set
		{
			Calendar callStartTimeCalender = Calendar.getInstance();
			int callStartDay = callStartTimeCalender.get(Calendar.DAY_OF_WEEK);
			int callStartHour = callStartTimeCalender.get(Calendar.HOUR_OF_DAY);
			int callStartMinute = callStartTimeCalender.get(Calendar.MINUTE);
			int callStartMinuteFull = callStartHour * 60 + callStartMinute;

			for (int i = 0; i < list.size(); i++) {
				dto = list.get(i);

				if (callStartDay == dto.m_slotDay || dto.m_slotDay == 0) {
					int slotStartMinuteFull = dto.m_slotStartHour * 60 + dto.m_slotStartMin;
					if (callStartMinuteFull >= slotStartMinuteFull) {
						int slotEndMinuteFull = dto.m_slotEndHour * 60 + dto.m_slotEndMin;
						if (callStartMinuteFull <= slotEndMinuteFull) {
							logger.debug("Time Matched");
							return true;
						}
					}
				}
			}
		}

		return false;
	}	

	/**
	 * Returns the list held in the map itself, or null for an unknown key.
	 */
	public synchronized ArrayList<RouteDTO> getRouteByClientSwitchID(long orgClientAccountID, long switchID, long destinationID) {
		String key = Long.toString(orgClientAccountID) + ';' + switchID + ';' + destinationID;

		return routeByClientSwitchDest.get(key);

	}

	/**
	 * Presence relies on the per-account counts kept by reload and removeRoute.
	 */
	public synchronized boolean isClientHaveRoute(long orgAccountID) {
		Integer countobj = routePresenceByClient.get(orgAccountID);
		if(countobj != null && countobj > 0) {
			logger.debug("total route for account id:" + orgAccountID + " is:" + countobj.intValue());
			return true;
		}
		return false;
	}

	public synchronized RouteDTO getRouteDTOByID(long routeID) {
		return routeByRouteID.get(routeID);
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	/**
	 * Scans back from the end past entries with a strictly higher priority, so a new route goes
	 * after any equal ones. Example: priorities [1,2,2,5] with a new 2 insert at index 3.
	 */
	public void addSorted(ArrayList<RouteDTO> list, RouteDTO dto) {
	    int i;
	    for (i = list.size(); i > 0 && list.get(i - 1).priority > dto.priority; i--)
	      ;
	    list.add(i, dto);
	}
	
	/**
	 * Moves back only past entries of the same priority whose rate is 0 or higher than the new
	 * one, and only when the new rate is not 0. Example: [B 0.03, A 0.05, C 0] plus D 0.04 gives
	 * [B, D, A, C]. The order across priorities comes from the input order.
	 */
	public void addSortedRouteToList(ArrayList<RouteDTO> list, RouteDTO dto) {
 	    int i;
	    for (i = list.size(); i > 0 && list.get(i - 1).priority == dto.priority && dto.terRate != 0.0 && (list.get(i - 1).terRate == 0.0 || list.get(i - 1).terRate > dto.terRate); i--);
		list.add(i, dto);
	}
	
	public void OldaddSortedRouteToList(ArrayList<RouteDTO> list, RouteDTO dto) {
	    int i;
	    for (i = list.size(); i > 0; i--)
	    {
	    	if(list.get(i - 1).priority > dto.priority) {
	    		continue;
	    	} else if(list.get(i - 1).priority == dto.priority) {
	    		if(dto.terRate == 0.0) {
	    			if(list.get(i - 1).terRate == 0.0) {
	    				continue;
	    			} else {
	    				break;
	    			}
	    		} else {
	    			if(list.get(i - 1).terRate == 0.0 || list.get(i - 1).terRate > dto.terRate) {
		    			continue;
	    			} else if (list.get(i - 1).terRate == dto.terRate) {
	    				if(dto.m_quality_index > list.get(i - 1).m_quality_index)
		    				continue;
	    			}
	    		}	
	    	}
	    	break;		
		}
		list.add(i, dto);
	}

	/**
	 * Returns the index of the last consecutive route sharing current_priority. It clears the rate
	 * fields of each route it scans, because the main loop skips over them without calling
	 * resetRouteDTO.
	 */
	private int getLastIndexOfCurrentPriority(long current_priority, int start_index, ArrayList<RouteDTO> list) {
		int end_index = start_index;
		int size = list.size();
		logger.debug("[getLastIndexOfCurrentPriority] list size=" + size);
		for (int i = start_index + 1; i < size; i++) {
			RouteDTO dto = list.get(i);
			dto.terRateID = -1;
			dto.terDestCodeByRate = null;
			if (dto.priority == current_priority) {
				end_index = i;
			} else {
				break;
			}
		}
		return end_index;

	}

	/**
	 * Stores each route's configured percentage in m_quality_index and returns the first route
	 * whose running total reaches probability. The last route in the run is returned when the
	 * total falls short. A failed lookup leaves the route's previous value.
	 */
	private RouteDTO getPotentialPercentageRoute(int start_index, int end_index, ArrayList<RouteDTO> list,
			int probability) {
		int totalPercentage = 0;
		logger.debug("Value of rand:" + probability);
		for (int i = start_index; i <= end_index; i++) {
			RouteDTO dto = list.get(i);

			try {				
				dto.m_quality_index = RoutePercentageRepository.getInstance().getPercentageByRouteID(dto.m_routeID).intValue();
			}
			catch (Exception ex) {
				logger.debug("PotentialPercentageRoute ",ex);
			}
			logger.debug("Route Id:" + dto.m_routeID + " percentage:" + dto.m_quality_index +
					"  priority:" + dto.priority + " ,route status:" + dto.m_routeStatus);
			totalPercentage += dto.m_quality_index;
			if (probability <= totalPercentage || i == end_index)
				return dto;
		}
		logger.debug("returning null");
		return null;
	}

	private long getRateIDforDialedNumber(RouteDTO dto, String dialedNumberAfterStrip, int useMultiRate, long terClientID
			,String switchIP, HashMap<String, Double> rateByDialedNoAndRatePlan, HashMap<String, String> terDestCodeDialedNoAndRatePlan) {
		long callRateID = -1;
		long terRatePlanID = getTerminatingRatePlanID(terClientID, useMultiRate, dto, switchIP);

		double callRate = 0;
		if (terRatePlanID != -1) {
			logger.debug("ter Rate plan ID:" + terRatePlanID);

			String keyValue = dialedNumberAfterStrip + ";" + terRatePlanID;
			Double callRateValue = rateByDialedNoAndRatePlan.get(keyValue);
			if (callRateValue == null) {
				callRateID = RatePlanRepository.getInstance().getRateID(terRatePlanID, dialedNumberAfterStrip, param);
				dto.terRateID = callRateID;
				if (callRateID != -1) {
					dto.terDestCodeByRate = param.get("DESTINATION_CODE");
					RateDTO callRateDTO = RateRepository.getInstance().getRate(callRateID);
					callRate = determineCallRate(callRateDTO, callRateID);
					if (callRateDTO.taxPercentage > 0.0) {
						callRate = callRate * (1 + (callRateDTO.taxPercentage / 100.0));
					}
					callRateValue = callRate;
					rateByDialedNoAndRatePlan.put(keyValue, callRateValue);
					String terDestCodeWithRateID =  dto.terDestCodeByRate + ";" + callRateID;
					terDestCodeDialedNoAndRatePlan.put(keyValue, terDestCodeWithRateID);
				}
			} else {
				String terDestCodeWithRateID = terDestCodeDialedNoAndRatePlan.get(keyValue);

				int indexOfSemicolon = terDestCodeWithRateID.indexOf(";");
				if (indexOfSemicolon > 0) {
					dto.terDestCodeByRate = terDestCodeWithRateID.substring(0, indexOfSemicolon);
					dto.terRateID = Long.parseLong(terDestCodeWithRateID.substring(indexOfSemicolon + 1));
					callRateID = dto.terRateID;
				} else
					dto.terDestCodeByRate = terDestCodeWithRateID;
			}
		}
		return callRateID;
	}

}
