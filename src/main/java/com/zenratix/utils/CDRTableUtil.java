/*
 * Creates CDR tables named "base_extension" and adds indexes to them, running all SQL through a
 * Statement supplied by the caller. A new table is copied from its base table with CREATE TABLE
 * ... LIKE. If that copy fails and the base is one of three known names, the base table is first
 * created from the built-in DDL below and the copy is tried again. The built-in DDL and some of
 * the checks use MySQL syntax and MySQL error text.
 */
package com.zenratix.utils;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDRTableUtil {
	
	private  static Logger logger = LoggerFactory.getLogger(CDRTableUtil.class);
	
	
	/**
	 * Full DDL for the successful-call base table, used only when copying from vbSuccessfulCDR
	 * fails.
	 */
	static String successfulCDRSQL = "CREATE TABLE vbSuccessfulCDR( cdrID int(11) NOT NULL,"+
			  "orgIPAddress bigint(20) DEFAULT NULL,"+
			  "nasIPAddress bigint(20) DEFAULT NULL,"+
			  "terIPAddress bigint(20) DEFAULT NULL,"+
			  "userName varchar(50) DEFAULT NULL,"+
			  "callingStationID varchar(50) DEFAULT NULL,"+
			  "orgClientAccountID int(11) DEFAULT NULL,"+
			  "terClientAccountID int(11) DEFAULT NULL,"+
			  "incomingCallingID varchar(15) DEFAULT NULL,"+
			  "outgoingCallingID varchar(15) DEFAULT NULL,"+
			  "calledStationID varchar(50) DEFAULT NULL,"+
			  "accessNumber varchar(50) DEFAULT NULL,"+
			  "setupTime bigint(20) DEFAULT NULL,"+
			  "connectTime bigint(20) DEFAULT NULL,"+
			  "disconnectTime bigint(20) DEFAULT NULL,"+
			  "sessionTime int(11) DEFAULT NULL,"+
			  "orgDestCode varchar(20) DEFAULT NULL,"+
			  "orgRateID int(11) DEFAULT NULL,"+
			  "orgBilledDuration int(11) DEFAULT NULL,"+
			  "orgBilledAmount decimal(20,4) DEFAULT NULL,"+
			  "terDestCode varchar(20) DEFAULT NULL,"+
			  "terRateID int(11) DEFAULT NULL,"+
			  "terBilledDuration int(11) DEFAULT NULL,"+
			  "terBilledAmount decimal(20,4) DEFAULT NULL,"+
			  "orgCodec varchar(50) DEFAULT NULL,"+
			  "terCodec varchar(50) DEFAULT NULL,"+
			  "disconnectCauseCode smallint(6) DEFAULT NULL,"+
			  "delayTime int(11) DEFAULT NULL,"+
			  "uniqueStr varchar(200) DEFAULT NULL,"+
			  "orgPort smallint(5) unsigned DEFAULT NULL,"+
			  "terPort smallint(5) unsigned DEFAULT NULL,"+
			  "packageID int(11) DEFAULT '-1',"+
			  "acctSessionID varchar(200) DEFAULT NULL,"+
			  "callType tinyint(4) DEFAULT '0',"+
			  "originalSrcIP decimal(18,0) DEFAULT NULL,"+
			  "overheadBillDuration int,"+
			  "overheadBillAmount double,"+
			  "seltaRaDetails varchar(500),"+
			  "PRIMARY KEY (cdrID),"+
			 " UNIQUE KEY uniqueStr (uniqueStr),"+
			  "KEY nasIPAddress_index (nasIPAddress),"+
			  "KEY userName_index (userName),"+
			  "KEY orgClientAccountID_index (orgClientAccountID),"+
			 " KEY terClientAccountID_index (terClientAccountID),"+
			  "KEY calledStationID_index (calledStationID),"+
			  "KEY disconnectTime_index (disconnectTime),"+
			  "KEY terDestCode_index (terDestCode),"+
			  "KEY orgDestCode_index (orgDestCode))"+
			"ENGINE=MyISAM DEFAULT CHARSET=latin1 MAX_ROWS=1000000000";
	
	
	/**
	 * Fallback DDL for the reseller base table, used the same way as the DDL above.
	 */
	static String resellerCDRSQL  = "CREATE TABLE vbResellerCDR ("+
			  "ResellerCDRID decimal(18,0) NOT NULL,"+
			  "CDRID decimal(18,0) NOT NULL,"+
			  "resellerAccountID decimal(18,0) DEFAULT NULL,"+
			  "childAccountID decimal(18,0) DEFAULT NULL,"+
			  "h323_connect_time decimal(18,0) DEFAULT NULL,"+
			  "h323_disconnect_time decimal(18,0) DEFAULT NULL,"+
			  "destCode varchar(50) DEFAULT NULL,"+
			  "orgBilledDuration decimal(10,0) DEFAULT NULL,"+
			  "orgBilledAmount decimal(20,4) DEFAULT NULL,"+
			  "orgRateID decimal(18,0) DEFAULT NULL,"+
			  "overheadBillDuration int(11) DEFAULT NULL,"+
			  "overheadBillAmount double DEFAULT NULL,"+
			  "seltaRaDetails varchar(200) DEFAULT NULL,"+
			  "PRIMARY KEY (ResellerCDRID),"+
			  "KEY cdr_reseller_accid_index (resellerAccountID),"+
			  "KEY cdr_reseller_disctime_index (h323_disconnect_time),"+
			  "KEY cdr_reseller_dest_index (destCode),"+
			  "KEY cdr_reseller_cdrid (CDRID)"+
			  ") ENGINE=MyISAM";
	
	/**
	 * Fallback DDL for the failed-call base table.
	 */
	static String failedCDRSQL = " CREATE TABLE vbFailedCDR("+
			  "cdrID decimal(18,0) NOT NULL, orgIPAddress decimal(18,0) DEFAULT NULL,nasIPAddress decimal(18,0) DEFAULT NULL, terIPAddress decimal(18,0) DEFAULT NULL,"+
			  "userName varchar(50) DEFAULT NULL,callingStationID varchar(50) DEFAULT NULL,orgClientAccountID decimal(18,0) DEFAULT NULL,terClientAccountID decimal(18,0) DEFAULT NULL,"+
			  "incomingCallingID varchar(15) DEFAULT NULL,outgoingCallingID varchar(15) DEFAULT NULL,calledStationID varchar(50) DEFAULT NULL,accessNumber varchar(50) DEFAULT NULL,"+
			  "setupTime decimal(18,0) DEFAULT NULL,disconnectTime decimal(18,0) DEFAULT NULL,orgDestCode varchar(20) DEFAULT NULL,terDestCode varchar(20) DEFAULT NULL,"+
			  "orgCodec varchar(50) DEFAULT NULL,terCodec varchar(50) DEFAULT NULL,disconnectCauseCode decimal(10,0) DEFAULT NULL,uniqueStr varchar(200) DEFAULT NULL,"+
			  "orgPort int(11) DEFAULT NULL,terPort int(11) DEFAULT NULL,acctSessionID varchar(200) DEFAULT NULL,callType tinyint(4) DEFAULT '0',"+
			  "originalSrcIP decimal(18,0) DEFAULT NULL,originalSrcPort int(11) DEFAULT NULL,PRIMARY KEY (cdrID),UNIQUE KEY uniqueStr (uniqueStr),"+
			  "KEY nasIPAddress_index (nasIPAddress),KEY orgClientAccountID_index (orgClientAccountID),"+
			  "KEY terClientAccountID_index (terClientAccountID),KEY calledStationID_index (calledStationID),"+
			  "KEY disconnectTime_index (disconnectTime),KEY terDestCode_index (terDestCode),KEY orgDestCode_index (orgDestCode)"+
			") ENGINE=MyISAM ";
	
	/**
	 * Returns false when the probe query succeeds, meaning the table already exists, and also when
	 * every creation attempt fails. Returns true when a table was created, and also when the probe
	 * failed for any reason other than a missing table.
	 */
	public static boolean createTableIfDontExists(String p_baseTableName,String extension,Statement stmt){
		// For example, base "vbSuccessfulCDR" with extension "A" targets the table
		// "vbSuccessfulCDR_A".
		String tableToBeCreated = p_baseTableName+"_"+extension;
		boolean createdNewTable = false;
		String sql =null;
		try{
			  // This query is only a probe for whether the table exists; its count result is never
			  // read.
			  sql = "select count(*) from "+tableToBeCreated; 
			  stmt.execute(sql);
		}catch(Exception ex){
			// Only an error whose text contains "doesn't exist" leads to creation, so this check
			// depends on the database's message wording.
			if(!ex.toString().contains("doesn't exist")){
				createdNewTable = true;
				return createdNewTable;
			}
			try{
				logger.debug("Creating Table with new extension");
				// CREATE TABLE ... LIKE copies the base table's columns and indexes, so the base
				// table must already exist.
				sql = "create table "+tableToBeCreated +" like  "+p_baseTableName;
				try{
					stmt.execute(sql);
					
					createdNewTable = true;
					
				}catch(Exception ee){
					
					logger.error("Exception at creating table from base table",ee);
					logger.debug("now creating table from default sql");
					String baseTableSQL ="";
					// The fallback DDL is matched on the exact base name. Any other name leaves
					// baseTableSQL empty, nothing is created, and the method returns false.
					if(p_baseTableName.equals("vbSuccessfulCDR")){
						baseTableSQL = successfulCDRSQL;
					}else if(p_baseTableName.equals("vbResellerCDR")){
						baseTableSQL = resellerCDRSQL;
					}else if(p_baseTableName.equals("vbFailedCDR")){
						baseTableSQL = failedCDRSQL;
					}
					
					if(baseTableSQL.trim().length()>0){
						try{
						      // The missing base table is created first. The LIKE statement still
						      // held in sql is then run again to make the extension table.
						      stmt.executeUpdate(baseTableSQL);
						   
						      logger.debug("base table created");
						      stmt.execute(sql);
						      createdNewTable = true;
						}catch(Exception e2){
							logger.error("exception creating table from base sql",e2);
						}		
					}
					
				}
			}catch(Exception ex1){
				logger.error("Exception in createNewCDRTable() method : ",ex1);
				if(ex1.toString().contains("Base table or view not found")){
					createdNewTable = true;
				}
			}
		}
		return createdNewTable;
	}
	
	

	
	
	/**
	 * Picks index statements by the table name's prefix, so suffixed tables such as
	 * "vbFailedCDR_A" match. A name matching none of the three prefixes queues nothing.
	 */
	static void createTableIndex(String tableName,Statement stmt){
		
		try{
			String sql="";
			
		
			if(tableName.startsWith("vbSuccessfulCDR")){
				 // The primary and unique keys are added with ALTER TABLE; the other indexes are
				 // created one at a time with the same names the base DDL uses.
				 sql = "ALTER TABLE "+tableName+" ADD (PRIMARY KEY (cdrID),UNIQUE (uniqueStr))";
				 stmt.addBatch(sql);
			     sql = "create index nasIPAddress_index on "+tableName+"(nasIPAddress)";
				 stmt.addBatch(sql);
			     sql = "create index userName_index on "+tableName+"(userName)";
				 stmt.addBatch(sql);
				 sql = "create index orgClientAccountID_index on "+tableName+"(orgClientAccountID)";
				 stmt.addBatch(sql);
				 sql = "create index terClientAccountID_index on "+tableName+"(terClientAccountID)";
				 stmt.addBatch(sql);
				 sql = "create index disconnectTime_index on "+tableName+"(disconnectTime)";
				 stmt.addBatch(sql);
				 sql = "create index terDestCode_index on "+tableName+"(terDestCode)";
				 stmt.addBatch(sql);
				 sql = "create index orgDestCode_index on "+tableName+"(orgDestCode)";
				 stmt.addBatch(sql);
			}else if(tableName.startsWith("vbFailedCDR")){
				 sql = "ALTER TABLE "+tableName+" ADD (PRIMARY KEY (cdrID),UNIQUE (uniqueStr))";
				 stmt.addBatch(sql);
				
				 sql = "create index orgClientAccountID_index on "+tableName+"(orgClientAccountID)";
				 stmt.addBatch(sql);
				 sql = "create index terClientAccountID_index on "+tableName+"(terClientAccountID)";
				 stmt.addBatch(sql);
				 sql = "create index disconnectTime_index on "+tableName+"(disconnectTime)";
				 stmt.addBatch(sql);
				 sql = "create index terDestCode_index on "+tableName+"(terDestCode)";
				 stmt.addBatch(sql);
				 sql = "create index orgDestCode_index on "+tableName+"(orgDestCode)";
				 stmt.addBatch(sql);
			}else if(tableName.startsWith("vbResellerCDR")){
				 sql = "create index cdr_reseller_accid_index on "+tableName+"(resellerAccountID)";
				 stmt.addBatch(sql);
				 sql = "create index cdr_reseller_disctime_index on "+tableName+"(h323_disconnect_time)";
				 stmt.addBatch(sql);
				 sql = "create index cdr_reseller_dest_index on "+tableName+"(destCode)";
				 stmt.addBatch(sql);
				 sql = "create index cdr_reseller_cdrid on "+tableName+"(CDRID)";
				 stmt.addBatch(sql);
			}
				

			// Statements run in the order they were queued. clearBatch runs only after a
			// successful executeBatch; an exception skips it and is logged at debug level only.
			stmt.executeBatch();
			stmt.clearBatch();
			
			
		}catch(Exception ee){
			logger.debug("Exception at creating  index and constraint:",ee);
			
		}
	}

}
