/*
 * Keeps one shared, lazily created copy of the vbRadiusConfiguration table in memory, keyed by
 * configurationID. Callers read values through getConfigurationValue, which reloads the whole
 * table from the database when more than REFRESH_INTERVAL milliseconds have passed since the last
 * timed reload. Each reload also copies four numeric settings into static fields of
 * RadiusConfigurationConstants, so those fields change only as a side effect of a reload.
 */
package com.zenratix.utils;

import com.solnetro.db.manager.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusConfiguration {
    static Logger logger = LoggerFactory.getLogger(RadiusConfiguration.class);

    private static RadiusConfiguration m_instance = null;

    /**
     * Compared against the gap in milliseconds between now and lastUpdateTime.
     */
    public static final long REFRESH_INTERVAL=60000;//60 seconds
    /**
     * Entries are only added or overwritten by reloads and never removed, so an ID stays mapped to
     * the last value read for it.
     */
    public HashMap<Long, String> map = new HashMap<Long, String>();
    /**
     * Starts at 0 and the constructor does not set it, so the first getConfigurationValue call
     * after creation reloads again.
     */
    private long lastUpdateTime=0;

    private RadiusConfiguration() {
        reloadConfiguration();
    }

    public String getConfigurationValue(long ID){
        long currentTime = System.currentTimeMillis();
        // Strictly greater: with lastUpdateTime 100000, a call at 160000 gives 100000, which is
        // not greater, so no reload happens; a call at 160001 reloads.
        if(currentTime-REFRESH_INTERVAL>lastUpdateTime){
            lastUpdateTime= currentTime;
            reloadConfiguration();
        }

        // Returns null for an ID that no loaded row supplied.
        return map.get(ID);
    }

    public void forceReload(){
        // Resets the timer first, so the next timed reload comes a full interval after this forced
        // one.
        lastUpdateTime= System.currentTimeMillis();
        reloadConfiguration();
    }

    private void reloadConfiguration(){
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DatabaseManager.getInstance().getConnection();
            stmt = connection.createStatement();
            String sql = "select configurationID, configurationValue from " +
                    "vbRadiusConfiguration  where configurationID>0";
            ResultSet resultSet = stmt.executeQuery(sql);
            while(resultSet.next()){
                long id=resultSet.getLong("configurationID");
                String value=resultSet.getString("configurationValue");
                map.put(id, value);
                // getInt(2) reads the same configurationValue column as an integer, so these four
                // rows are expected to hold numbers. If a read fails, the catch logs it and the
                // remaining rows are not read.
                if(id== RadiusConfigurationConstants.ENABLE_IP_SECURITY_CHECK){
                    RadiusConfigurationConstants.ipSecurityCheckValue=resultSet.getInt(2);
                } else if(id==RadiusConfigurationConstants.ENABLE_PORTABILITY){
                    RadiusConfigurationConstants.portabilityEnabled=resultSet.getInt(2);
                } else if(id==RadiusConfigurationConstants.PROXY_ON_NET_CALLS){
                    RadiusConfigurationConstants.proxyOnNetCalls=resultSet.getInt(2);
                } else if(id==RadiusConfigurationConstants.CONSIDER_TER_RATE_FOR_ROUTING){
                    RadiusConfigurationConstants.considerTerRatePlanForRouting=resultSet.getInt(2);
                }
            }
            resultSet.close();
        } catch (Exception e){
            logger.error("Failed to load configuration", e);
        } finally {
            // Each cleanup step has its own try, so a failure while closing the statement still
            // lets the connection be returned to DatabaseManager.
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                DatabaseManager.getInstance().freeConnection(connection);
            } catch (Exception e) {
            }
        }

    }

    /**
     * The null check runs without a lock; the synchronized creator checks again, so two racing
     * first callers build only one instance.
     */
    public static RadiusConfiguration getInstance(){
        if(m_instance == null)
            createConfigurationInstance();
        return m_instance;
    }

    private static synchronized void createConfigurationInstance()  {
        if (m_instance == null) {
             m_instance = new RadiusConfiguration();
        }
    }
}
