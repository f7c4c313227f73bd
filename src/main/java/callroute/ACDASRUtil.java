/*
 * Keeps call statistics for each route whose routing type is 2 or 3 and turns them into scores for
 * route selection. Each route has four buckets, each holding successful calls, failed calls and
 * summed duration. updateACDASR adds each call to the current bucket; once 30 minutes have passed
 * since the last rotation, it first moves to the next bucket and clears it, so the totals span
 * about the last four periods. getQualityIndex and getQualityBasedLCR sum all four buckets into
 * ASR and ACD and score them against per-destination settings. The map and the index are read and
 * changed only through synchronized methods of the one shared instance.
 */
package callroute;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACDASRUtil
{
	private static ACDASRUtil acd_asr_util=null;
	static Logger logger=LoggerFactory.getLogger(ACDASRUtil.class);
	/**
	 * Maps a route ID to its four buckets; one bucket index is shared by every route, so all
	 * routes rotate together.
	 */
	private HashMap<Long,ACDASRDTO[]> map=null;
	private final int ARRAY_SIZE=4;
	private int current_index=0;
	/**
	 * Time of the last rotation; it starts at construction, so the first rotation can come no
	 * sooner than 30 minutes after the instance is built.
	 */
	private long last_update_time=0;
	private ACDASRUtil()
	{
		map=new HashMap<Long,ACDASRDTO[]>();
		last_update_time=System.currentTimeMillis();
	}
	private static synchronized void createACDASRUtil()
	{
		if(acd_asr_util==null)
		{
			acd_asr_util=new ACDASRUtil();
		}
	}
	public static ACDASRUtil getInstanceOf()
	{
		if(acd_asr_util==null)
		{
			createACDASRUtil();
		}
		return acd_asr_util;
	}
	public synchronized void updateACDASR(long route_id,boolean isSuccessful,long duration_in_sec)
	{
		logger.debug("******************Updating Quality for route id:"+route_id+" ,isSuccessful="+isSuccessful+" , duration:"+duration_in_sec+"***************************");
		RouteDTO dto=RouteRepository.getInstance().getRouteDTOByID(route_id);
		// only routing types 2 and 3 keep ACD/ASR statistics
		if(dto==null || (dto!=null && dto.routingType!=2 && dto.routingType!=3))
		{
			return;
		}
		// Rotation happens only here, during an update, and advances one slot per update however
		// long the gap has been; 1000*60*30 is 30 minutes in milliseconds.
		if(System.currentTimeMillis()-last_update_time>=(1000*60*30))
		{
			this.initiateNextIndex();
			last_update_time=System.currentTimeMillis();
		}
		ACDASRDTO[] acd_asr_arr=map.get(route_id);
		// A route's first update creates all four buckets with zero counts.
		if(acd_asr_arr==null)
		{
			acd_asr_arr=new ACDASRDTO[ARRAY_SIZE];
			for(int j=0;j<ARRAY_SIZE;j++)
			{
				acd_asr_arr[j]=new ACDASRDTO();
			}
			map.put(route_id,acd_asr_arr);
		}
		ACDASRDTO acd_asr_dto=acd_asr_arr[current_index];
		if(isSuccessful)
		{
			acd_asr_dto.totalCallDuration+=duration_in_sec;
			acd_asr_dto.totalSuccessfulCalls+=1;
		}
		else
		{
			acd_asr_dto.totalFailedCalls+=1;
		}
	}
	// moves to the next slot, clearing it, and drops routes that no longer use quality routing
	private void initiateNextIndex()
	{
		// Runs under the lock held by updateACDASR; the new slot is zeroed for every kept route
		// before any call is counted in it.
		this.current_index=(current_index+1)%ARRAY_SIZE;
		Iterator<Long> itr=map.keySet().iterator();
		while(itr.hasNext())
		{
			long route_id=itr.next();
			RouteDTO route_dto=RouteRepository.getInstance().getRouteDTOByID(route_id);
			if(route_dto==null || (route_dto!=null && route_dto.routingType!=2 && route_dto.routingType!=3))
			{
				// Removing through the iterator keeps the key-set walk valid; a dropped route
				// starts again with empty buckets on its next update.
				itr.remove();
				continue;
			}
			ACDASRDTO[] acd_asr_dto_arr=map.get(route_id);
			ACDASRDTO acd_asr_dto=acd_asr_dto_arr[current_index];
			acd_asr_dto.totalCallDuration=0;
			acd_asr_dto.totalFailedCalls=0;
			acd_asr_dto.totalSuccessfulCalls=0;
		}
	}
	public synchronized double getQualityIndex(long route_id,long destinationID)
	{
		logger.debug("inside [getQualityIndex]");
		double quality_index=0;
		long total_successful_calls=0;
		long total_failed_calls=0;
		long total_duration=0;
		ACDASRDTO[] acd_asr_arr=map.get(route_id);
		if(acd_asr_arr!=null)
		{
			RouteQualityDTO quality_dto=RouteQualityRepository.getInstanceOf().getByDestID(destinationID);
			// Without weights for the destination, the index stays 0.
			if(quality_dto!=null)
			{
				for(ACDASRDTO dto:acd_asr_arr)
				{
					total_successful_calls+=dto.totalSuccessfulCalls;
					total_failed_calls+=dto.totalFailedCalls;
					total_duration+=dto.totalCallDuration;
				}
				// This check also guards both divisions below. Example: 30 successes, 10 failures
				// and 1800 s give ASR 75 and ACD 60, each then multiplied by the destination's
				// rqASR and rqACD weights.
				if(total_successful_calls==0)
				{
					logger.debug("No successful call for the route so returning from function. RotueID="+route_id);
					return 0;
				}
				long total_calls=total_successful_calls+total_failed_calls;
				double asr=(total_successful_calls*100)/total_calls;
				double acd=total_duration/total_successful_calls;
				quality_index=asr*quality_dto.rqASR+acd*quality_dto.rqACD;
				logger.debug("Quality based routing for route ID="+route_id+" ,ASR="+asr+", ACD="+acd+" , and the quality index is:"+quality_index);
			}
		}
		else
		{
			// With no statistics for the route, RouteRepository's quality flags are reset, the
			// current time is recorded as the first invocation, and 0 is returned.
			RouteRepository.checkQuality=false;
			RouteRepository.isFirstTime=true;
			RouteRepository.first_invocation_time=System.currentTimeMillis();
			logger.debug("Found null quality array for route ID="+route_id);
			logger.debug("check quality is:"+RouteRepository.checkQuality);
		}
		return quality_index;
	}
	public synchronized int getQualityBasedLCR(long route_id)
	{
		logger.debug("inside [get quality based LCR]");
		long total_successful_calls=0;
		long total_failed_calls=0;
		long total_duration=0;
		double acd=0;
		double asr=0;
		ACDASRDTO[] acd_asr_arr=map.get(route_id);
		if(acd_asr_arr!=null)
		{
			for(ACDASRDTO dto:acd_asr_arr)
			{
				total_successful_calls+=dto.totalSuccessfulCalls;
				total_failed_calls+=dto.totalFailedCalls;
				total_duration+=dto.totalCallDuration;
			}
			RouteDTO route_dto=RouteRepository.getInstance().getRouteDTOByID(route_id);
			// A route gone from RouteRepository has no LCR settings either.
			RouteLCRDTO lcr_dto=route_dto==null ? null : RouteLCRRepository.getInstance().getByDestinationID(route_dto.m_destinationID);
			if(lcr_dto!=null)
			{
				// Example: ACD 60 and ASR 75, both at or above the cut-offs, return (60+75)*100 =
				// 13500; falling below either cut-off returns 0, the same as missing data.
				if(total_successful_calls==0)
				{
					logger.debug("No successful call for the route so returning from function. RotueID="+route_id);
					return 0;
				}
				long total_calls=total_successful_calls+total_failed_calls;
				acd=total_duration/total_successful_calls;
				asr=(total_successful_calls*100)/total_calls;
				if(acd<lcr_dto.acd || asr<lcr_dto.asr)
				{
					logger.debug("Below cutoff for route id:"+route_id+" , calculated acd="+acd+", acd cut off="+lcr_dto.acd+", calculated asr="+asr+" , asr cutoff="+lcr_dto.asr);
					return 0;
				}
				logger.debug("Above cutoff for route id:"+route_id+" , calculated acd="+acd+", acd cut off="+lcr_dto.acd+", calculated asr="+asr+" , asr cutoff="+lcr_dto.asr);
				return (int)((acd+asr)*100);
			}
			else
			{
				logger.debug("Found null RouteLCRDTO for route id:"+route_id);
				return 0;
			}
		}
		else
		{
			logger.debug("Found null quality array for route ID="+route_id);
			return 0;
		}		
	}
}
