/*
 * Uploads the activities stored as pending to the CRM and records each outcome in the sync
 * database. sendPendingActivities checks credentials once, loads the pending list for an account
 * and hands it to sendChunk. sendChunk sends the items in chunks of three with a ten-second pause
 * between chunks, or all at once in manual mode. sendActivity chooses the path by auth type: one
 * REST post for OAuth2, otherwise a chain of phone call, optional annotation and state change
 * requests. Each activity is then either marked created, with its log file deleted, or kept
 * pending with a fresh timestamp.
 */
package com.lanvora.crm.atracker.provider;

import android.content.Context;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.CrmUtils;
import com.lanvora.crm.atracker.connection.auth.AuthType;
import com.lanvora.crm.atracker.connection.rest.RestApiClient;
import com.lanvora.crm.atracker.data.BaseActivity;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.db.manager.SyncDatabaseManager;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DeviceLogUtils;
import com.lanvora.crm.atracker.miscellaneous.FileUtils;
import com.lanvora.crm.atracker.ui.flurry.Constants;
import com.lanvora.crm.atracker.ui.flurry.FlurryHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PendingActivitiesProvider 
{
	/**
	 * Created on the first getInstance call and reused afterwards. It owns the single
	 * SyncDatabaseManager that every method uses.
	 */
	private static PendingActivitiesProvider instance;
	private final SyncDatabaseManager syncDatabaseManager;

	private static final int CHUNK_SIZE = 3;
	/**
	 * The pause of 10,000 ms is slept on the calling thread between chunks.
	 */
	private static final long INTERVAL_BETWEEN_CHUNKS = TimeUnit.SECONDS.toMillis(10);
	
	private PendingActivitiesProvider(final SyncDatabaseManager syncDatabaseManager)
	{
		this.syncDatabaseManager = syncDatabaseManager; 
	}
	
	public static PendingActivitiesProvider getInstance()
	{
		if (instance == null)
		{
			instance = new PendingActivitiesProvider(new SyncDatabaseManager());
		}

		return instance;
	}
	    
	public List<PhoneActivity> getPendingActivities(int accountId)
	{
		return syncDatabaseManager.getPendingRecords(accountId);
	}
	
	public int getPendingActivitiesCount(int accountId)
	{
		// The count and the emptiness check both load the full pending list from the database on
		// every call.
		return getPendingActivities(accountId).size();
	}
	
	public boolean hasPendingActivities(int accountId)
	{
		return !getPendingActivities(accountId).isEmpty();
	}
	
	
	/**
	 * Synchronized on the single instance, so two sends cannot overlap. Nothing is sent when
	 * credentials are invalid or no activity is pending, and the thread stays blocked until every
	 * chunk and pause is done.
	 */
	public synchronized void sendPendingActivities(Context context, int accountId, boolean isManualSyncMode)
	{
		CrmUtils.CrmCredentials credentials = CrmUtils.checkCredentialsAndGetUserId(context);
		if(!credentials.isValid())
		{
			Logger.logMessage(getTag() + "CRM is unavailable. Try later.");
			return;
		}
		List<PhoneActivity> pendingActivities = syncDatabaseManager.getPendingRecords(accountId);
		if(pendingActivities.isEmpty()){
			Logger.logMessage(getTag() + "Pending activities list is empty.");
				return;
		}
		// manual sync sends everything in one chunk
		int chunkSize = isManualSyncMode ? pendingActivities.size() : CHUNK_SIZE;
		// For example, 7 pending activities in automatic mode go out as indices 0-2, 3-5 and 6,
		// with two 10-second pauses between them.
		sendChunk(context, credentials, pendingActivities, 0, chunkSize);
	}		
	
	
	private void sendChunk(Context context, CrmUtils.CrmCredentials credentials, final List<PhoneActivity> pendingActivities,
			final int startIndex, final int chunkSize){
		
		// endIndex is exclusive, and Math.min clips the last chunk to the end of the list.
		final int endIndex = Math.min(startIndex + chunkSize, pendingActivities.size());
		Logger.logMessage(getTag() + "Send a chunk from: " + startIndex + " to: " + endIndex);
		for(int i = startIndex; i < endIndex; i++)
		{
			Logger.logMessage(getTag() + "Get activity with index: " + i);
			PhoneActivity activity = pendingActivities.get(i);
			//execute phone call requests
			if (sendActivity(credentials, activity))
			{
				FlurryHelper.logEventNewSession(context, Constants.EVENT_ACTIVITY_CREATED_PENDING);
				//upd activity on success
				updatePendingActivityInDB(activity.getPhoneActivityId(), BaseActivity.ActivityState.CREATED);
				//delete logfile after successfully sent
				FileUtils.deleteFile(activity.getPhoneCallInfo().getFileName());
			}
			else
			{
				// A failed send keeps the activity pending and stores the current time again.
				updatePendingActivityInDB(activity.getPhoneActivityId(), BaseActivity.ActivityState.PENDING);
			}
		}
		if(endIndex < pendingActivities.size()){
			Logger.logMessage(getTag() + "Try to send a new chunk after delay");
			// An interrupt only cuts the pause short, and the next chunk is still sent.
			try {
				Thread.sleep(INTERVAL_BETWEEN_CHUNKS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Logger.logTraceMessage(e, "Thread is interrupted while " +
						"pausing between chunks");
			}
			// Each chunk adds one level of recursion, so in automatic mode n items nest about n/3
			// calls deep.
			sendChunk(context, credentials, pendingActivities, endIndex, chunkSize);
		}else{
			Logger.logMessage("Last chunk is sent. Finish");
		}
	}

	private boolean sendActivity(CrmUtils.CrmCredentials credentials, PhoneActivity activity)
	{
		// On OAuth2 the whole activity goes in one REST call, and its boolean result is returned
		// directly.
		if(credentials.authType == AuthType.OAUTH2)
		{
			return RestApiClient.getInstance().postCrmActivitySync(activity);
		}
		else
		{
			try
			{
				//execute phone call requests
				CrmUtils.CrmCredentials executeCallRequestResult = CrmUtils.executePhoneCall(TrackerApplication.getAppContext(), credentials, credentials.id, activity.getPhoneCallInfo(), null);			
				// Each step is passed the result of the step before it, including that result's
				// id. The first failure returns false and skips the remaining steps.
				if(!executeCallRequestResult.isValid())
				{
					Logger.logMessage(getTag() + "sendPendingActivity() executePhoneCall failed: " + executeCallRequestResult.error);
					return false;
				}
				
				//upload device log if it is exists
				final String logFileName = activity.getPhoneCallInfo().getFileName();
				// The annotation is sent only when a log file name is set, and its content comes
				// from DeviceLogUtils for this activity.
				if(logFileName != null)
				{
					DeviceLogUtils deviceLogUtils = new DeviceLogUtils();
					//execute create annotation requests
					executeCallRequestResult = CrmUtils.executeCreateAnnotation(TrackerApplication.getAppContext(), executeCallRequestResult,
							executeCallRequestResult.id, logFileName, deviceLogUtils.getLogByPhoneActivity(activity));
					if(!executeCallRequestResult.isValid())
					{
						Logger.logMessage(getTag() + "sendPendingActivity() executeCreateAnnotation failed: " + executeCallRequestResult.error);
						return false;
					}
				}
				
				//execute change call status requests
				if(activity.getPhoneCallInfo().isCompleted())
				{
					executeCallRequestResult = CrmUtils.executeChangeState(TrackerApplication.getAppContext(), executeCallRequestResult, executeCallRequestResult.id);
					if(!executeCallRequestResult.isValid())
					{
						Logger.logMessage(getTag() + ".sendPendingActivity() executeChangeState failed: " + executeCallRequestResult.error);
						return false;
					}
				}
			}
			catch (Exception e)
			{
				Logger.logApplicationException(e, getTag() + "endPendingActivity() Failed.");
				return false;
			}
		}
		return true;
	}
	
	private void updatePendingActivityInDB(int activityId, BaseActivity.ActivityState state)
	{
		// CREATED passes true and a time of 0. Any other state passes false and the current time
		// in milliseconds.
		syncDatabaseManager.updateActivityState(activityId, state, state == BaseActivity.ActivityState.CREATED,
				state == BaseActivity.ActivityState.CREATED? 0 : System.currentTimeMillis());				
	}
	
	private String getTag(){
		// Gives the prefix "PendingActivitiesProvider: " that is put in front of this class's log
		// messages.
		return getClass().getSimpleName() + ": ";
	}
	
	
}
