/*
 * Declares the storage operations for accounting requests: successful and failed stop records,
 * reseller and port-based call records, and deducting a terminating client's balance. It also
 * supplies a static factory that picks the implementation. When the key processor's system type
 * matches the key constant, the factory returns a direct AccountingDAOImplementation. Otherwise it
 * loads the class named in ImplConstants.accountingDao once, caches it in a static field, and
 * builds a new instance of that class on every call.
 */
package com.zenratix.accounting;

import client.ClientDTO;

import com.zenratix.utils.RadiusConfigurationConstants;

import java.sql.Statement;
import java.util.Hashtable;

import org.apache.log4j.Classloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.ImplConstants;
import util.KeyProcessor;

public abstract class AccountingDAO {

	static Logger logger = LoggerFactory.getLogger(AccountingDAO.class);
	/**
	 * Shared by all callers and null until a load succeeds, so a failed load is retried on the
	 * next getInstance call.
	 */
	static Class accountingDAOClass;

	public abstract boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO accountingRequest, String senderIP)
			throws Exception;

	public abstract boolean insertSuccessfulStopAccountingRequest(AccountingRequestDTO accountingRequest,
			String senderIP, Hashtable<Long, Double> rates) throws Exception;

	/**
	 * Works on a Statement the caller supplies, so the caller owns that statement and its
	 * connection.
	 */
	public abstract boolean insertResellerCDR(AccountingRequestDTO accountingRequest, String senderIP, Statement st,
			String dialedNumber, long clientAccountId, String pkgName, String clientName, ClientDTO resellerObj,
			Hashtable<Long, Double> rates);

	public abstract void insertFailedStopAccountingRequest(AccountingRequestDTO accountingRequest, String senderIP)
			throws Exception;

	public abstract void insertPortBasedCDR(AccountingRequestDTO accountingRequest) throws Exception;

	public abstract void updateTerClientBalance(long clientAccountId, double amountToDeduct, Statement st)
			throws Exception;

	public static AccountingDAO getInstance() {
		try {
			if (KeyProcessor.systemType == RadiusConfigurationConstants.SYSTEM_TYPE_KEY) {
				return new AccountingDAOImplementation();
			}

			if (accountingDAOClass == null) {
				getClassReference();
			}
			// Any failure here returns null instead of throwing, including a class that is still
			// null after a failed load. Callers must check the result for null.
			return (AccountingDAO) accountingDAOClass.newInstance();
		} catch (Exception e) {
			logger.error("Exception at getting class references");
			return null;
		}

	}

	// Loads the implementation class; a failure is logged and leaves it null, so the next call
	// tries again
	protected synchronized static void getClassReference() {

		try {
			ClassLoader classLoader = new Classloader("RadiusServer", "4.1.2");
			accountingDAOClass = classLoader.loadClass(ImplConstants.accountingDao);
		} catch (Exception e) {
			logger.error("Could not load {}", ImplConstants.accountingDao, e);
		}
	}


}
