/*
 * Adapts requests from one gateway type, answers its user and number checks, and builds ordered
 * route lists for external routing. doAccountingModification and doAuthenticationModification
 * rewrite fields of the AccountingRequestDTO from the vendor attributes in extraAttributes before
 * later code reads them. The response methods return byte-encoded attributes and set code[0] to 2
 * on success, leaving it unchanged otherwise. getExternalRoutingResponse climbs the client's
 * parent accounts until routes are found, and rotates routes of equal priority through the static
 * lastDestinationGatewayMap, which all instances share across requests. checkCapacity compares a
 * route's capacity with a database count of running calls.
 */
package com.zenratix.vendorspecific;

import callroute.RouteDTO;
import callroute.RouteRepository;

import client.CallingIDRepository;
import client.ClientDTO;
import client.ClientRepository;

import com.zenratix.AccountingAuthenticationUtil;
import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;
import com.solnetro.db.manager.DatabaseManager;

import destination.DestinationDTO;
import destination.DestinationRepository;

import gateway.GatewayDTO;
import gateway.GatewayRepository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SVISpecific {

	static Logger logger = LoggerFactory.getLogger(SVISpecific.class);
	/**
	 * Maps "account;destinationCode;priority" to the route placed first for that key on the last
	 * routing request, so the next request can start with the route after it.
	 */
	static HashMap lastDestinationGatewayMap = new HashMap();

	public void doAccountingModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {

		// Built before the fields below are overwritten, so it holds the original terminating
		// address, remote address and dialed number.
		accDTO.uniqueCheckingStr = accDTO.Identifier + ";" + accDTO.h323_original_setup_time + ';' + accDTO.terminatingIPAddress + ';' + accDTO.remoteAddress + ';' + accDTO.dialedNumberIn + ';'
				+ accDTO.tenorNASPort + ';' + accDTO.acctSessionId;

		String meraH323_gw_address = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
		String xpgk_dst_number_in = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
		String xpgk_dst_number_out = (String) extraAttributes.get("XPGK_DST_NUMBER_OUT");

		// The request's remote address moves to the terminating address, and the remote address
		// takes the gateway attribute even when that attribute is absent and null.
		accDTO.terminatingIPAddress = accDTO.remoteAddress;
		accDTO.remoteAddress = meraH323_gw_address;

		// XPGK_DST_NUMBER_IN sets both numbers first, so a present XPGK_DST_NUMBER_OUT can then
		// override only the outgoing one.
		if (xpgk_dst_number_in != null) {
			accDTO.dialedNumberIn = xpgk_dst_number_in;
			accDTO.dialedNumberOut = xpgk_dst_number_in;
		}

		if (xpgk_dst_number_out != null) {
			accDTO.dialedNumberOut = xpgk_dst_number_out;
		}
	}

	/**
	 * Same address shift as accounting, except that the old remote address is kept when the
	 * gateway attribute is missing and the outgoing number is never touched.
	 */
	public void doAuthenticationModification(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes) {
		accDTO.terminatingIPAddress = accDTO.remoteAddress;
		String remoteAddress = (String) extraAttributes.get("VENDOR_SPECIFIC_H323_GW_ADDRESS");
		if (remoteAddress != null)
			accDTO.remoteAddress = remoteAddress;

		if (extraAttributes.get("XPGK_DST_NUMBER_IN") != null)
			accDTO.dialedNumberIn = (String) extraAttributes.get("XPGK_DST_NUMBER_IN");
	}

	/**
	 * Chooses the branch by XPGK_REQUEST_TYPE, ignoring case; when it is absent or neither "user"
	 * nor "number", the result is an empty array and code is left unchanged.
	 */
	public byte[] getAuthenticationAuthorizationResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {
		String xpgk_request_type = (String) extraAttributes.get("XPGK_REQUEST_TYPE");
		byte[] Attributes = new byte[0];

		if (xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("user")) {

			HashMap param = new HashMap();
			// A caller id of "-1" is replaced by the user name before authentication.
			int authenticationResult = AccountingAuthenticationUtil.authenticateOriginatingClient(accDTO.userName, accDTO.callerIdIn.equals("-1") ? accDTO.userName : accDTO.callerIdIn,
					accDTO.remoteAddress, senderIP, param);

			// Only a result of 1 counts as success; every other value adds return code 7.
			if (authenticationResult == 1) {
				code[0] = 2;
				logger.debug("User authenticated");
				Attributes = AccountingAuthenticationUtil.appendMVTS(true, 7, 103, Attributes, "h323-return-code=0");
			} else {
				logger.debug("User denied");
				Attributes = AccountingAuthenticationUtil.appendMVTS(true, 7, 103, Attributes, "h323-return-code=7");
			}

		} else if (xpgk_request_type != null && xpgk_request_type.equalsIgnoreCase("number")) {

			try {
				HashMap param = new HashMap();
				long actualDuration = 0;
				int authorizationResult = AccountingAuthenticationUtil.authorizeOriginatingClient(accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn.equals("-1") ? accDTO.userName
						: accDTO.callerIdIn, accDTO.Access_Number, accDTO.remoteAddress, senderIP, param);

				logger.debug("Authorization Result:" + authorizationResult);

				// Each listed failure adds only a return code attribute and leaves code unchanged;
				// results not listed, such as 0, add nothing at all.
				switch (authorizationResult) {
				case -1:
					logger.debug("Originating client not found");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=1");
					break;
				case -4:
					logger.debug("insufficient balance");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=12");
					break;
				case -6:
					logger.debug("Account Blocked");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=7");
					break;
				case -7:
					logger.debug("PIN BUSY");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=3");
					break;
				case -3:
					logger.debug("invalid number dialed. Rate not assigned");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=21");
					break;
				case -12:
				case -2:
					logger.debug("balance zero or negative");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=4");
					break;
				case -8:
				case -5:
					logger.debug("Autherization Failed");
					Attributes = AccountingAuthenticationUtil.append(true, 103, Attributes, "h323-return-code=99");
					break;

				case 1:

					code[0] = 2;

					logger.debug("Client Authorized. User Name :" + accDTO.userName);

					// authorizeOriginatingClient is expected to have stored ACTUAL_TIME in param
					// as a Long; if it did not, the cast throws and the catch below logs the
					// exception.
					actualDuration = (Long) param.get("ACTUAL_TIME");

					accDTO.setupTime = accDTO.connectTime = System.currentTimeMillis();
					// The credit time and the zero return code are added in that order.
					Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 102, Attributes, "h323-credit-time=" + actualDuration);
					Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 103, Attributes, "h323-return-code=0");

					break;

				default:
					break;

				} // switch
			} // try
			catch (Exception e) {
				logger.error("Error in Radius Service", e);
			} // Catch
		} // if

		return Attributes;
	}

	/**
	 * Strips the longest calling-ID prefix from the dialed number, then matches destination codes
	 * from longest to shortest and collects routes for the client, or for the nearest ancestor
	 * account that has routes. It emits one attribute for each of up to five routes.
	 */
	@SuppressWarnings("unchecked")
	public byte[] getExternalRoutingResponse(AccountingRequestDTO accDTO, String senderIP, HashMap extraAttributes, byte[] code) {

		byte[] Attributes = new byte[0];

		long orgAccountID = AccountingAuthenticationUtil.getOriginatingClientAccountID(accDTO.userName, accDTO.dialedNumberIn, accDTO.callerIdIn, accDTO.remoteAddress);

		logger.debug("client account ID: " + orgAccountID);

		ArrayList routeList = new ArrayList();
		HashMap routeListMap = new HashMap();
		String dialedNumberWithoutCallingID = accDTO.dialedNumberIn;

		if (orgAccountID != -1) {

			String callingID = null;
			// Picks the longest calling ID that prefixes the number: with IDs "12" and "123" and
			// dialed "1234567", callingID is "123" and the number used is "4567".
			ArrayList<String> allCallingIDList = CallingIDRepository.getInstance().getOrgBothCallingIDList(orgAccountID);
			if (allCallingIDList != null) {
				for (int i = 0; i < allCallingIDList.size(); i++) {
					String temp = allCallingIDList.get(i);
					if (accDTO.dialedNumberIn.startsWith(temp)) {
						if (callingID == null || callingID.length() < temp.length()) {
							callingID = temp;
						}
					}
				}
			}

			if (callingID != null) {
				dialedNumberWithoutCallingID = accDTO.dialedNumberIn.substring(callingID.length());
			}
		}

		logger.debug("dialedNumberWithoutCallingID: " + dialedNumberWithoutCallingID);

		// Walks up parent accounts until one has routes; a missing client ends the walk at -1.
		while (orgAccountID != -1 && !RouteRepository.getInstance().isClientHaveRoute(orgAccountID)) {

			ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);

			if (clientDTO != null)
				orgAccountID = clientDTO.getParentAccountNo();
			else
				orgAccountID = -1;

		}

		long switchID = SharedSecret.getInstance().getSharedSecretID(senderIP);
		DestinationDTO destinationDTO;

		// Repeats the whole destination search once per ancestor account and leaves only through
		// the return at the end.
		while (true) {

			// Tries prefixes from the longest code length down, capped at the number length: with
			// a maximum of 6 and "4567", it tries "4567", "456", "45" and then "4".
			int currentDestinationCodeLength = DestinationRepository.getInstance().getMaxDestinationCodeLength();

			int dialerNumberLength = dialedNumberWithoutCallingID.length();

			if (currentDestinationCodeLength > dialerNumberLength)
				currentDestinationCodeLength = dialerNumberLength;

			for (; currentDestinationCodeLength > 0; currentDestinationCodeLength--) {

				int lengthOfPulledPartOfDialedNumberIn = currentDestinationCodeLength;

				destinationDTO = DestinationRepository.getInstance().getDestination(dialedNumberWithoutCallingID.substring(0, lengthOfPulledPartOfDialedNumberIn));

				if (destinationDTO == null) {
					continue;
				}

				ArrayList tempRouteList = RouteRepository.getInstance().getRouteByClientSwitchID(orgAccountID, switchID, destinationDTO.m_destinationID);

				if (tempRouteList == null) // no route available with this destination
				{
					continue;
				}

				// Treats runs of equal priority as groups, with i at a group's first route. If
				// this key was hit before, the group is rotated so that the route after the last
				// hit leads: [A,B,C] with last hit B becomes [C,A,B], and C is stored. If the last
				// hit is not in the group, the order stays and A is stored.
				for (int i = 0; i < tempRouteList.size(); i++) {
					RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);
					String key = orgAccountID + ";" + destinationDTO.m_destinationCode + ';' + routeDTO.priority;

					RouteDTO lastHit = null;
					lastHit = (RouteDTO) lastDestinationGatewayMap.get(key);

					// Starts at the list end and is cut back to the group's last index by the scan
					// below.
					int firstSamePriorityIndex = i, lastSamePriorityIndex = tempRouteList.size() - 1;

					if (lastHit != null) {
						int lastHitIndex = -1; // initialize to -1

						ArrayList roundRobinList = new ArrayList();

						for (int j = firstSamePriorityIndex; j <= lastSamePriorityIndex; j++) {
							RouteDTO tempRoute = (RouteDTO) tempRouteList.get(j);

							if (lastHit.priority != tempRoute.priority) {
								lastSamePriorityIndex = j - 1; // changing last index to last routeID of same priority
								break;
							}

							if (tempRoute.getRouteID() == lastHit.getRouteID()) {
								lastHitIndex = j;
							}
						}

						for (int k = lastHitIndex + 1; k <= lastSamePriorityIndex; k++) {
							roundRobinList.add(tempRouteList.get(k));
						}

						for (int k = firstSamePriorityIndex; k <= lastHitIndex; k++) {
							roundRobinList.add(tempRouteList.get(k));
						}

						int l = firstSamePriorityIndex;

						for (int k = 0; k < roundRobinList.size() && l < tempRouteList.size(); k++, l++) {
							tempRouteList.set(l, roundRobinList.get(k));
						}

						lastDestinationGatewayMap.put(key, roundRobinList.get(0));
						// Jumps to the group's end so the loop increment moves i to the next
						// priority group.
						i = lastSamePriorityIndex;
					} else {
						// On the first hit for this key, the group's first route is recorded
						// without reordering, and i is advanced to the group's last route.
						lastDestinationGatewayMap.put(key, tempRouteList.get(i));

						for (; i < tempRouteList.size() - 1; i++)
						{
							RouteDTO r1 = (RouteDTO) tempRouteList.get(i); // current route
							RouteDTO r2 = (RouteDTO) tempRouteList.get(i + 1); // next route

							if (r1.priority != r2.priority) {
								break;
							}
						}
					}
				}

				// Appends routes not yet collected, keeping their order, so routes from longer
				// destination codes stay ahead of routes from shorter ones.
				for (int i = 0; i < tempRouteList.size(); i++) {
					RouteDTO routeDTO = (RouteDTO) tempRouteList.get(i);

					if (routeListMap.get(routeDTO) == null) {
						routeListMap.put(routeDTO, routeDTO);
						routeList.add(routeDTO);
					}
				}

				// if the "use longest destination" setting is 1, only the routes of the longest matched pattern are used;
				// otherwise routes of shorter matched patterns are added as well
				String useLongestDest = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.USE_LONGEST_DESTINATION_CODE_ONLY_FOR_ROUTING);

				// A value that is not a number makes parseInt throw out of this method.
				if (useLongestDest != null && Integer.parseInt(useLongestDest) == 1)
					break; // if pattern found then break else continue

			}

			// no route found for this account: retry with its parent account
			if (routeList.size() == 0 && orgAccountID != -1) {

				ClientDTO clientDTO = ClientRepository.getInstance().getClient(orgAccountID);

				if (clientDTO != null)
					orgAccountID = clientDTO.getParentAccountNo();
				else
					orgAccountID = -1;

				// Reruns the search with the parent account. When the account is already -1 and
				// nothing is found, the next check fails and an empty array is returned.
				continue;
			}

			logger.debug("RouteList size: " + routeList.size());

			if (routeList.size() > 0) {
				// Success is signalled only when at least one route was collected.
				code[0] = 2;
			}

			// Uses at most the first five routes. Protocol IDs 1 and 2 give identical text, while
			// routes with any other ID add nothing but still count toward the five.
			for (int i = 0; i < routeList.size() && i < 5; i++) {
				RouteDTO routeDTO = (RouteDTO) routeList.get(i);
				GatewayDTO gatewayDTO = GatewayRepository.getInstance().getGateway(routeDTO.getTerminatingGWID());
				logger.debug(gatewayDTO.m_gatewayIP);

				// Without a prefix the attribute carries "<number>@<gateway IP>:<port>"; with
				// prefix "99" and number "4567" it carries "994567@<gateway IP>:<port>".
				if (routeDTO.getPrefix() == null) {
					if (routeDTO.getRoutingProtocolID() == 1) {
						Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, Attributes, "h323-ivr-in=SquireBilling:" + dialedNumberWithoutCallingID + "@" + gatewayDTO.getGatewayIP() + ':'
								+ routeDTO.getTerminatingPort());
					} else if (routeDTO.getRoutingProtocolID() == 2) {
						Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, Attributes, "h323-ivr-in=SquireBilling:" + dialedNumberWithoutCallingID + "@" + gatewayDTO.getGatewayIP() + ':'
								+ routeDTO.getTerminatingPort());
					}
				} else {
					if (routeDTO.getRoutingProtocolID() == 1) {
						Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, Attributes, "h323-ivr-in=SquireBilling:" + routeDTO.getPrefix() + dialedNumberWithoutCallingID + "@"
								+ gatewayDTO.getGatewayIP() + ':' + routeDTO.getTerminatingPort());
					} else if (routeDTO.getRoutingProtocolID() == 2) {
						Attributes = AccountingAuthenticationUtil.appendMVTS(true, 9, 1, Attributes, "h323-ivr-in=SquireBilling:" + routeDTO.getPrefix() + dialedNumberWithoutCallingID + "@"
								+ gatewayDTO.getGatewayIP() + ':' + routeDTO.getTerminatingPort());
					}
				}
			} // for

			return Attributes;
		}
	}

	/**
	 * Counts vbRunningCall rows whose terminating and NAS addresses equal the gateway and switch
	 * IPs, both converted to numbers. It returns true while the count is below the route capacity:
	 * count 9 with capacity 10 gives true, count 10 gives false.
	 */
	public boolean checkCapacity(RouteDTO dto, GatewayDTO gatewayDTO, String switchIP) {
		int totalCall = 0;
		Connection cn = null;
		ResultSet resultSet = null;
		String sql = null;
		Statement stmt = null;

		try {
			cn = DatabaseManager.getInstance().getConnection();

			stmt = cn.createStatement();

			sql = "select count(*) from vbRunningCall where terIPAddress = " + IPConvert.stringToLong(gatewayDTO.getGatewayIP()) + " and nasIPAddress = "
					+ IPConvert.stringToLong(switchIP);

			resultSet = stmt.executeQuery(sql);

			if (resultSet.next())
				totalCall = resultSet.getInt(1);

			resultSet.close();

			if (totalCall < dto.getCapacity())
				return true;
			else
				return false;

		} // try
		catch (Exception x) {
			logger.error("Couldn't get activeCall" + x, x);
			return true; // if we are unable to determine
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Throwable t) {
			}
			try {
				if (cn != null)
					DatabaseManager.getInstance().freeConnection(cn);
			} catch (Exception t) {
			}
		} // finally

	} // checkCapacity()

} // ending of the class
