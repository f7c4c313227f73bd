/*
 * Runs as a background daemon that takes destination rate plan IDs from a queue and marks those
 * rows expired in vbDestinationRatePlan. Each wake-up drains what has queued into one batched
 * update, then stamps the table's change time in vbSequencer.
 */
package rateplan;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpiredRateMarkerThread extends Thread {

	private static ExpiredRateMarkerThread instance;
	boolean running = false;

	static Logger logger = LoggerFactory.getLogger(ExpiredRateMarkerThread.class);
	/**
	 * Filled by DestinationRatePlanRepository.getRateID with the IDs of superseded entries.
	 */
	public LinkedBlockingQueue<Long> destinationRatePlanIDQueue;
	Long destinationRatePlanID = null ;

	/**
	 * The thread starts as soon as it is constructed; getInstance keeps one shared instance.
	 */
	public ExpiredRateMarkerThread() {
		destinationRatePlanIDQueue = new LinkedBlockingQueue<Long>();
		this.setDaemon(true);
		this.start();
	}
	
	public static ExpiredRateMarkerThread getInstance()
	{
		if(instance==null) createInstance();
		return instance;
	}
	private static synchronized ExpiredRateMarkerThread createInstance()
	{
		if(instance==null) 
					instance = new ExpiredRateMarkerThread(); 
		return instance;		
	}
	

	@Override
	public void run() {
		this.running = true;
		logger.debug("rate expire thread started");
				
		while (this.running) {
			try {
				// Blocks until at least one ID arrives.
				destinationRatePlanID = destinationRatePlanIDQueue.take();
				
				String ids = "" + destinationRatePlanID;

				// collect whatever else is queued into one update
				int size = destinationRatePlanIDQueue.size();
				// Takes only the count seen at this moment, which bounds the batch; IDs that
				// arrive later wait for the next pass.
				for (int i = 0; i < size; i++) {
					destinationRatePlanID = destinationRatePlanIDQueue.take();
					ids += "," + destinationRatePlanID;
				}
				updateRateStatus(ids);
			} catch (Exception ee) {
				// The error is logged and the loop goes on, so the IDs of a failed batch are not
				// retried.
				logger.error("Exception at updating rate as expired for destination rate plan id :{}",destinationRatePlanID,ee);
			}
		}
	}

	/**
	 * Sets status 3, which reload treats as deleted, and stamps drpLastModificationTime so a later
	 * incremental reload can pick these rows up.
	 */
	private void updateRateStatus(String ids) {
		Connection cn = null;
		Statement stmt = null;
		try {
			cn = DatabaseManager.getInstance().getConnection();
			stmt = cn.createStatement();
			long currentTime=System.currentTimeMillis();
			String sql = "update vbDestinationRatePlan set drpDestRateStatus=3 ,"
					+ "drpLastModificationTime="+currentTime
					+ " where drpID in (" + ids + ")";
			logger.debug(sql);
			stmt.executeUpdate(sql);
			
			sql = "update vbSequencer set table_LastModificationTime ="+currentTime + " "
					+ "where table_name ='vbDestinationRatePlan'";
			stmt.executeUpdate(sql);

		} catch (Exception ee) {
			logger.error("Exception at updating rate status to db:", ee);
		}
		finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (cn != null) {
				try {
					DatabaseManager.getInstance().freeConnection(cn);
				} catch (Exception e) {
				}
			}
		}
	}
}
