/*
 * Entry point of the RADIUS server. With a first argument of -v, the program prints its version
 * and exits. Otherwise it points log4j2 at log4j2.xml in the working directory and registers
 * itself with ShutDownService. It then reads the ports from RadiusConfiguration and starts the
 * failed-call processor and the accounting and authentication threads, plus a routing thread when
 * a routing port is set. Any startup exception ends the process with status 1. shutDown stops the
 * accounting and authentication listeners and the failed-call processor, pauses, and exits.
 */
package com.zenratix;

import com.zenratix.accounting.AccountingThread;
import com.zenratix.accounting.RadiusFailedCallProcessorThread;
import com.zenratix.authentication.AuthenticationThread;
import com.zenratix.routing.ExternalRoutingThread;
import com.zenratix.utils.RadiusConfiguration;
import com.zenratix.utils.RadiusConfigurationConstants;

import java.io.File;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shutdown.ShutDownListener;
import shutdown.ShutDownService;

public class RadiusServerApp implements ShutDownListener {

	static Logger logger = LoggerFactory.getLogger(RadiusServerApp.class);
	/**
	 * The thread handles are static so that the shutDown instance method can reach them after main
	 * has built them.
	 */
	static AccountingThread acc;
	static AuthenticationThread aut;
	static ExternalRoutingThread ert;
	static RadiusServerApp rsp;
	public static final String VERSION = "4.1.2";
	public static final String BUILD_VERSION = " build 1.0";
	public static final String APPLICATION_NAME = "RadiusServer";
	static ArrayList accountManagerList;
	private static LoggerContext context;

	public static void main(String[] args) {
		if (args != null && args.length > 0) {
			// Only the first argument is checked, without regard to case. The version is printed
			// before logging is set up.
			if (args[0].equalsIgnoreCase("-v")) {
				System.out.println("iTelBilling RadiusServer Version " + VERSION + " " + BUILD_VERSION);
				System.exit(0);
			}
		}
		
		try {
			// The context is reconfigured from a path relative to the working directory.
			context = (LoggerContext)LogManager.getContext(false);
			File file = new File("log4j2.xml");
			context.setConfigLocation(file.toURI());
            //Disable log4j's own shutdown hook
			System.setProperty("LOG4J_SHUTDOWN_HOOK_ENABLED", "false");
			// The logger is fetched again once the logging configuration has changed.
			logger = LoggerFactory.getLogger(RadiusServerApp.class);
			rsp = new RadiusServerApp();
			ShutDownService.getInstance().addShutDownListener(rsp);
			System.out.println("Starting iTelBilling Radius Server " + VERSION + "  " + BUILD_VERSION + " ..  ");
			// A missing or non-numeric port throws and ends startup with exit status 1.
			int acctPort = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ACCOUNTING_PORT_ID));
			logger.debug("Starting accounting thread at port:{} ", acctPort);
			// Both listening threads are built from parsed ports before any thread starts, so a
			// bad authentication port stops startup before anything runs.
			acc = new AccountingThread(acctPort);
			int authPort = Integer.parseInt(RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.AUTHENTICATION_PORT_ID));
			logger.debug("Starting AuthenticationThread  at port:{} ", authPort);
			aut = new AuthenticationThread(authPort);

			// The failed-call processor starts first, then accounting, then authentication.
			RadiusFailedCallProcessorThread.getInstance().start();
			acc.start();
			aut.start();
			
		
		String routingPortStr = RadiusConfiguration.getInstance().getConfigurationValue(RadiusConfigurationConstants.ROUTING_PORT_ID);
		// Routing is optional. With no routing port, no routing thread starts and ert stays
		// null.
		if (routingPortStr != null) {
			logger.debug("Starting Routing Thread on port :{}", routingPortStr);
			// A non-numeric routing port throws here after the other threads have already started,
			// and the catch below then exits with status 1.
			ert = new ExternalRoutingThread(Integer.parseInt(routingPortStr));
			ert.start();
		}

		System.out.println("iTelBilling RadiusServer " + VERSION + "  " + BUILD_VERSION + " started successfully.");

		}
		catch (Exception e) {
			logger.error("Failed to start radius server.", e);
			System.exit(1);
		}
	}

	

	public void shutDown() {
		// Stop errors are logged without the exception. The one-second pause and exit still
		// follow.
		try {
			acc.stopListening();
			aut.stopListening();
			RadiusFailedCallProcessorThread.getInstance().stopService();

		} catch (Exception ex) {
			logger.error("Error while trying to stop Radius Server");
		}

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		// Exit status 0 is used whatever the stop calls did.
		System.exit(0);
	}

}
