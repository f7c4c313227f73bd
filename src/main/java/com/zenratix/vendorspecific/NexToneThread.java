/*
 * Pairs answer-side stop records with originate-side stop records and records each matched call
 * through AccountingDAO. One background thread loops forever, pausing 250 ms between passes. Each
 * pass reads answer rows disconnected within the last six hours and looks for an originate row
 * with the same NAS address and session ID. A match fills in the request ID and terminating
 * address, is stored as a successful or failed stop, and is then batch-deleted along with rows
 * older than a day. getInstance creates and starts the single thread on first use.
 */
package com.zenratix.vendorspecific;

import com.zenratix.SharedSecret;
import com.zenratix.accounting.AccountingDAO;
import com.zenratix.accounting.AccountingRequestDTO;
import com.zenratix.utils.IPConvert;
import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexToneThread extends Thread
{
	static Logger logger = LoggerFactory.getLogger(NexToneThread.class);
	/**
	 * Holds the one started thread; stays null until the first getInstance call.
	 */
	private static NexToneThread m_nexToneThread = null;

	private NexToneThread()
	{
	}

	/**
	 * The unlocked null check skips locking once the thread exists, and createNexToneThread checks
	 * again under the class lock so only one thread is ever started.
	 */
	public static NexToneThread getInstance()
	{
		if (m_nexToneThread == null)
		{
			createNexToneThread();
		}
		return m_nexToneThread;
	}

	private static synchronized void createNexToneThread()
	{
		if (m_nexToneThread == null)
		{
			m_nexToneThread = new NexToneThread();
			// The thread is started before it is published, so a caller never receives a thread
			// that is not yet running.
			m_nexToneThread.start();
		}
	}

	@Override
	public void run()
	{
		// Never exits: any failure is logged by the outer catch and the loop runs again.
		while (true)
		{
			try
			{
				// All rows are gathered before matching begins, so the result set is closed before
				// the per-record lookups reuse the same connection.
				ArrayList<AccountingRequestDTO> data = new ArrayList<AccountingRequestDTO>();
				AccountingRequestDTO dto = null;

				// answer records disconnected within the last six hours
				String sql = "select * from vbStopAnswerRequest where disconnectTime > " + (System.currentTimeMillis() - 21600000L);
				Connection connection = null;
				Statement stmt = null;
				try
				{
					connection = DatabaseManager.getInstance().getConnection();
					stmt = connection.createStatement();
					ResultSet rs = stmt.executeQuery(sql);

					while (rs.next())
					{
						dto = new AccountingRequestDTO();

						dto.routeID = rs.getLong("requestID");
						dto.remoteAddress = IPConvert.longToString(rs.getLong("orgIPAddress"));
						dto.switchIpAddress = IPConvert.longToString(rs.getLong("nasIPAddress"));
						dto.userName = rs.getString("userName");
						dto.callerIdIn = rs.getString("callingStationID");
						dto.dialedNumberIn = rs.getString("calledStationIDIn");
						dto.dialedNumberOut = rs.getString("calledStationIDOut");
						dto.Access_Number = rs.getString("accessNumber");
						dto.setupTime = rs.getLong("setupTime");
						dto.connectTime = rs.getLong("connectTime");
						dto.disconnectTime = rs.getLong("disconnectTime");
						dto.sessionTime = rs.getLong("sessionTime");
						dto.acctSessionId = rs.getString("sessionID");
						dto.Src_Codec = rs.getString("orgCodec");
						dto.Dst_Codec = rs.getString("terCodec");
						// The cause code is kept as hex text, so cause 16 is stored as "10".
						dto.disconnectCause = Integer.toHexString(rs.getInt("disconnectCauseCode"));
						dto.delayTime = rs.getLong("delayTime");
						data.add(dto);
					}
					rs.close();

					for (int i = 0; i < data.size(); i++)
					{
						dto = data.get(i);

						// The NAS type decides below whether terIPAddress fills
						// terminatingIPAddress or overwrites remoteAddress.
						int nasID = SharedSecret.getInstance().getNASTypeID(dto.switchIpAddress);
						String senderIP = null;
						String query = "select requestID, terIPAddress from vbStopOriginateRequest where nasIPAddress = ? and sessionID = ?";
						PreparedStatement ps = connection.prepareStatement(query);
						try
						{
							ps.setLong(1, IPConvert.stringToLong(dto.switchIpAddress));
							ps.setString(2, String.valueOf(dto.acctSessionId));
							ResultSet r = ps.executeQuery();
							// Only the first matching originate row is used. Unmatched answer rows
							// stay in the table and are tried again on each pass until they fall
							// outside the six-hour window.
							if (r.next())
							{
								// A non-null senderIP is what marks the record as matched for the
								// step after the lookup.
								senderIP = dto.switchIpAddress;
								dto.accountingRequestID = r.getLong("requestID");

								// the terminating address goes to a different field depending on the NAS type
								if (nasID == SharedSecret.NEXTONE)
								{
									dto.terminatingIPAddress = IPConvert.longToString(r.getLong("terIPAddress"));
								}
								else if (nasID == SharedSecret.DIALOGIC_IMG)
								{
									dto.remoteAddress = IPConvert.longToString(r.getLong("terIPAddress"));
								}
							}
							r.close();
						}
						finally
						{
							ps.close();
						}

						if (senderIP != null)
						{
							// Built by plain concatenation of switch address, dialed number, user
							// name and disconnect time, with no separators between them.
							dto.uniqueCheckingStr = "" + dto.switchIpAddress + dto.dialedNumberIn + dto.userName + dto.disconnectTime;
							AccountingDAO accountingDAO = AccountingDAO.getInstance();
							// A disconnect time equal to or earlier than the connect time is
							// recorded as a failed stop.
							if (dto.disconnectTime > dto.connectTime)
							{
								accountingDAO.insertSuccessfulStopAccountingRequest(dto, senderIP);
							}
							else
							{
								accountingDAO.insertFailedStopAccountingRequest(dto, senderIP);
							}

							// remove the matched pair and anything older than one day
							String deleteAnswer = "delete from vbStopAnswerRequest where requestID = " + dto.routeID + " or connectTime <" + (System.currentTimeMillis() - 86400000L);
							// Besides removing the matched pair, each delete also purges rows
							// whose connectTime is more than 86,400,000 ms (24 hours) old.
							String deleteOriginate = "delete from vbStopOriginateRequest where requestID = " + dto.accountingRequestID + " or connectTime <" + (System.currentTimeMillis() - 86400000L);
							stmt.addBatch(deleteAnswer);
							stmt.addBatch(deleteOriginate);
							stmt.executeBatch();
						}
					}
				}
				catch (Exception ex)
				{
					// An exception here ends the rest of this pass; records not yet handled are
					// picked up again on the next pass.
					logger.error("Error in NexTone/IMG pass", ex);
				}
				finally
				{
					if (stmt != null)
					{
						try
						{
							stmt.close();
						}
						catch (Exception ex)
						{
						}
					}

					if (connection != null)
					{
						try
						{
							// The connection goes back to DatabaseManager rather than being
							// closed.
							DatabaseManager.getInstance().freeConnection(connection);
						}
						catch (Exception ex)
						{
						}
					}
				}
				Thread.sleep(250);
			}
			catch (Exception ex)
			{
				logger.error("Error in NexTone/IMG Thread", ex);
			}
		}
	}
}
