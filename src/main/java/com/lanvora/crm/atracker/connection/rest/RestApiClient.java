/*
 * Wraps a Retrofit client for a CRM REST service in a lazily created singleton. It builds the API
 * from the stored organization URL and posts phone-call activities, either blocking or
 * asynchronously. It also searches contacts, accounts, system users and leads in parallel.
 * Asynchronous results pass through adapters that hold the caller's callback weakly, send a 401 to
 * the application's authorization-lost handler, and otherwise report success or a request error. A
 * completed activity needs two requests: create the record, then change its state at the URL given
 * in the Location header. orgUrlChanged must be called after the stored URL changes so later
 * requests use a rebuilt api.
 */
package com.lanvora.crm.atracker.connection.rest;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import com.lanvora.crm.atracker.TrackerApplication;
import com.lanvora.crm.atracker.connection.rest.callback.CreateCallback;
import com.lanvora.crm.atracker.connection.rest.callback.DefaultCallback;
import com.lanvora.crm.atracker.connection.rest.callback.RetrieveCallback;
import com.lanvora.crm.atracker.connection.rest.callback.SearchCallback;
import com.lanvora.crm.atracker.connection.rest.objects.ActivityParty;
import com.lanvora.crm.atracker.connection.rest.objects.ChangeState;
import com.lanvora.crm.atracker.connection.rest.objects.CrmEntity;
import com.lanvora.crm.atracker.connection.rest.objects.EntityType;
import com.lanvora.crm.atracker.connection.rest.objects.Organization;
import com.lanvora.crm.atracker.connection.rest.objects.WhoAmI;
import com.lanvora.crm.atracker.connection.rest.objects.search.Account;
import com.lanvora.crm.atracker.connection.rest.objects.search.Contact;
import com.lanvora.crm.atracker.connection.rest.objects.search.Lead;
import com.lanvora.crm.atracker.connection.rest.objects.search.SearchEntity;
import com.lanvora.crm.atracker.connection.rest.objects.search.SearchResponse;
import com.lanvora.crm.atracker.connection.rest.objects.search.SystemUser;
import com.lanvora.crm.atracker.data.ActivityPhoneCallInfo;
import com.lanvora.crm.atracker.data.CrmEntityInfo;
import com.lanvora.crm.atracker.data.PhoneActivity;
import com.lanvora.crm.atracker.data.PhoneActivityInfo;
import com.lanvora.crm.atracker.logger.Logger;
import com.lanvora.crm.atracker.miscellaneous.DateTimeUtils;
import com.lanvora.crm.atracker.miscellaneous.Preferences;
import com.lanvora.crm.atracker.utils.CrmOnlineValidator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestApiClient {

	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a partly
	 * constructed instance.
	 */
	private static volatile RestApiClient instance;
	/**
	 * Replaced whenever createApi succeeds; if the URL is not valid when the client is first
	 * built, this stays null.
	 */
	private RestApi api;
	/**
	 * Bound to the main looper so search outcomes reach the caller on the UI thread, not on the
	 * search thread.
	 */
	private Handler mainHandler;

	public static RestApiClient getInstance() {
		if (instance == null) {
			synchronized (RestApiClient.class) {
				if (instance == null) {
					instance = new RestApiClient();
				}
			}
		}
		return instance;
	}

	private RestApiClient() {
		mainHandler = new Handler(Looper.getMainLooper());
		createApi();
	}

	/**
	 * Rebuilds the Retrofit API from the current stored URL; an invalid URL leaves the previous
	 * api in place.
	 */
	public void orgUrlChanged(){
		createApi();
	}

	public void whoAmI(final RetrieveCallback<WhoAmI> callback) {
		api.whoAmI().enqueue(new WeakRetrieveCallbackAdapter<>(callback));
	}

	public void getOrganization(String orgId, final RetrieveCallback<Organization> callback) {
		api.getOrganization(orgId, Organization.SELECTED_FIELDS).enqueue(new WeakRetrieveCallbackAdapter<>(callback));
	}

	/**
	 * Blocking, so it must run off the main thread. It returns true only if the record is created
	 * and, for a completed call, its state is also changed. No regarding party is added when the
	 * recipient id is empty.
	 */
	public boolean postCrmActivitySync(PhoneActivity activity) {
		ActivityPhoneCallInfo activityInfo = activity.getPhoneCallInfo();
		if (activityInfo == null) {
			return false;
		}

		CrmEntityInfo regarding = null;
		if (!TextUtils.isEmpty(activityInfo.getRecipientId())) {
			regarding = new CrmEntityInfo(activityInfo.getRecipientId(), activityInfo.getRecipientType(), "");
		}

		CrmEntity entity = createCrmEntity(activityInfo.getSubject(), activityInfo.getDescription(),
			activityInfo.getPhoneActivityInfo(), regarding);

		try {
			Response<Void> response = api.createCall(entity).execute();
			if (!response.isSuccessful()) {
				Logger.logMessage("Create activity finished with error code : " + response.code());
				return false;
			}
			// An activity that is not completed needs no state change, so a successful create is
			// the whole job.
			if (!activityInfo.isCompleted()) {
				return true;
			}

			// The Location header holds the URL of the new record, which is the target of the
			// state change.
			String resourceUrl = getLocationHeader(response);
			if (resourceUrl == null) {
				Logger.logMessage("Create activity response does not contain proper location. " +
					"Can't change state to COMPLETED");
				return false;
			}

			// If this second request fails, the created activity stays on the server but the
			// method still reports false.
			return api.changeState(resourceUrl, ChangeState.toCompleted()).execute().isSuccessful();
		} catch (IOException e) {
			Logger.logApplicationException(e, "Exception while sending activities synchronously");
			return false;
		}
	}

	/**
	 * Asynchronous counterpart of postCrmActivitySync; the caller's callback gets one success only
	 * after every required request succeeds.
	 */
	public void postCrmActivity(String subject, String description, boolean completed, PhoneActivityInfo phoneCallInfo,
		CrmEntityInfo regarding, final CreateCallback callback) {
		CrmEntity entity = createCrmEntity(subject, description, phoneCallInfo, regarding);

		if (!completed) {
			api.createCall(entity).enqueue(new WeakCreateCallbackAdapter(callback));
		} else {
			// Overrides only onResponse so the second request is chained; a network failure on the
			// create still goes to the base onFailure.
			api.createCall(entity).enqueue(new WeakCreateCallbackAdapter(callback) {
				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					CreateCallback callback = weakCallback.get();
					// Unlike the base adapter, a lost callback here is dropped without logging,
					// and the state change is never sent.
					if (handleGlobalError(response) || callback == null) {
						return;
					}

					if (!response.isSuccessful()) {
						callback.onRequestError(response.code(), response.message());
						return;
					}

					String resourceUrl = getLocationHeader(response);
					if (resourceUrl != null) {
						// The fresh adapter reports onSuccess only when the state change itself
						// succeeds.
						api.changeState(resourceUrl, ChangeState.toCompleted()).enqueue(
							new WeakCreateCallbackAdapter(callback));
					} else {
						callback.onUnhandledError(new Exception("Response does not have valid location to entity"));
					}
				}
			});
		}
	}

	public void searchEntities(final String searchCriteria, final SearchCallback callback) {
		// Held weakly so the background thread does not keep a discarded caller alive while
		// requests are in flight.
		final WeakReference<SearchCallback> weakCallback = new WeakReference<>(callback);
		SearchRunnable searchRunnable =
			new SearchRunnable(searchCriteria) {
				@Override
				public void run() {
					int searchEntitiesCount = EntityType.values().length;
					final SearchResult result = new SearchResult(searchEntitiesCount);
					// Each search adapter counts the latch down once, on success or failure, so
					// await returns only when every search has finished.
					final CountDownLatch countDownLatch = new CountDownLatch(searchEntitiesCount);

					api.searchContacts(Contact.SELECTED_FIELDS,
						QueryHelper.createFilerQuery(Contact.SEARCH_FIELDS, searchCriteria))
						.enqueue(new SearchCallbackAdapter<Contact>(EntityType.CONTACT, result, countDownLatch));

					api.searchAccounts(Account.SELECTED_FIELDS,
						QueryHelper.createFilerQuery(Account.SEARCH_FIELDS, searchCriteria))
						.enqueue(new SearchCallbackAdapter<Account>(EntityType.ACCOUNT, result, countDownLatch));

					api.searchSystemUsers(SystemUser.SELECTED_FIELDS,
						QueryHelper.createFilerQuery(SystemUser.SEARCH_FIELDS, searchCriteria))
						.enqueue(new SearchCallbackAdapter<SystemUser>(EntityType.SYSTEM_USER,
							result, countDownLatch));

					api.searchLeads(Lead.SELECTED_FIELDS,
						QueryHelper.createFilerQuery(Lead.SEARCH_FIELDS, searchCriteria))
						.enqueue(new SearchCallbackAdapter<Lead>(EntityType.LEAD,
							result, countDownLatch));

					try {
						// Waits with no timeout; an interrupt is only logged and the caller is
						// never notified.
						countDownLatch.await();

						// Checks run in order. With no failures and contacts found, the caller
						// gets onSuccess. With 2 of 4 failed and leads found, it gets
						// onPartialSuccess. When all fail, or some fail and nothing is found, it
						// gets onError.
						mainHandler.post(() -> {
							SearchCallback currentCallback = weakCallback.get();
							if (currentCallback != null) {
								if (result.isSuccessful()) {
									currentCallback.onSuccess(result.result);
								} else if (result.isNothingFound()) {
									currentCallback.onNothingFound();
								} else if (result.isPartlySuccessful()) {
									currentCallback.onPartialSuccess(result.result);
								} else {
									currentCallback.onError();
								}
							}
						});

					} catch (InterruptedException e) {
						Logger.logApplicationException(e, "Exception in search entities");
					}
				}
			};

		new Thread(searchRunnable).start();
	}


	/**
	 * Builds the phone-call activity payload; the current user is always the first party.
	 */
	private CrmEntity createCrmEntity(String subject, String description, PhoneActivityInfo activityFromDb,
		CrmEntityInfo regarding) {
		CrmEntity entity = new CrmEntity();

		entity.activityTypeCode = "phonecall";
		entity.subject = subject;
		entity.description = description;
		if (activityFromDb != null) {
			entity.phoneNumber = activityFromDb.getNumber();
			entity.startDate = DateTimeUtils.normalizedToUtcDateString(new Date(activityFromDb.getDate()));
			// Duration is truncated to whole minutes, while the end date uses exact seconds: a 95
			// s call gives duration 1 and end = start + 95000 ms.
			entity.duration = TimeUnit.SECONDS.toMinutes(activityFromDb.getDuration());
			entity.endDate = DateTimeUtils.normalizedToUtcDateString(new Date(activityFromDb.getDate()
				+ TimeUnit.SECONDS.toMillis(activityFromDb.getDuration())));
			// True means outgoing; it drives the party roles below.
			entity.direction = activityFromDb.getType() == PhoneActivityInfo.DirectionType.OUTGOING;
		} else {
			// Without call details, start and end are both the current time and direction is left
			// unassigned here.
			entity.startDate = DateTimeUtils.normalizedToUtcDateString(new Date(System.currentTimeMillis()));
			entity.endDate = entity.startDate;
		}

		String wamiUserId = Preferences.getUserId();
		// The user sends an outgoing call and receives an incoming one.
		ActivityParty.ParticipationType userParticipationType = entity.direction
			? ActivityParty.ParticipationType.SENDER
			: ActivityParty.ParticipationType.RECIPIENT;

		entity.parties.add(new ActivityParty(wamiUserId, EntityType.SYSTEM_USER, userParticipationType));

		if (regarding != null) {
			// The regarding party always takes the role opposite to the user's.
			ActivityParty.ParticipationType regardingUserParticipationType = entity.direction
				? ActivityParty.ParticipationType.RECIPIENT
				: ActivityParty.ParticipationType.SENDER;

			ActivityParty regardingAP = new ActivityParty(regarding.getId(),
				EntityType.getByName(regarding.getType()),
				regardingUserParticipationType);
			entity.parties.add(regardingAP);
		}

		return entity;
	}

	private void createApi() {
		String url = Preferences.getUrl();
		// Logs and returns without building anything, so callers keep whatever api existed before.
		if (!CrmOnlineValidator.isUriValid(Uri.parse(url))) {
			Logger.logTraceMessage(new Exception("Organization url isn't set"),
				"Can't initialize api without organization url");
			return;
		}

		// Interceptors run in the order added, so logging sees each request after the auth
		// interceptor has handled it.
		OkHttpClient client = new OkHttpClient.Builder()
			.addInterceptor(NetworkModule.getAuthInterceptor())
			.addInterceptor(NetworkModule.getLoggingInterceptor())
			.build();

		// ActivityParty needs its own serializer for the request body; other types use default
		// Gson mapping.
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(ActivityParty.class, new ActivityParty.ActivityPartySerializer())
			.create();

		Retrofit retrofit = new Retrofit.Builder()
			.baseUrl(url)
			.client(client)
			.addConverterFactory(GsonConverterFactory.create(gson))
			.build();

		api = retrofit.create(RestApi.class);
	}

	/**
	 * OkHttp header lookup ignores case. The result is null when the header is missing or does not
	 * match the Android web URL pattern.
	 */
	private String getLocationHeader(Response response) {
		String url = response.headers().get("location");
		if (url != null && Patterns.WEB_URL.matcher(url).matches()){
			return url;
		}

		return null;
	}

	/**
	 * Treats a successful response with an empty body as a request error, reported with the HTTP
	 * code.
	 */
	private static class WeakRetrieveCallbackAdapter<T> extends WeakCallbackAdapter<RetrieveCallback<T>, T> {

		WeakRetrieveCallbackAdapter(RetrieveCallback<T> callback) {
			super(callback);
		}

		@Override
		protected boolean isSuccessful(Response<T> response) {
			return response.isSuccessful() && response.body() != null;
		}

		@Override
		protected void notifySuccess(Response<T> response, RetrieveCallback<T> callback) {
			callback.onSuccess(response.body());
		}

	}

	/**
	 * For requests with no body, success depends only on the HTTP status.
	 */
	private static class WeakCreateCallbackAdapter extends WeakCallbackAdapter<CreateCallback, Void> {

		WeakCreateCallbackAdapter(CreateCallback callback) {
			super(callback);
		}

		@Override
		protected boolean isSuccessful(Response<Void> response) {
			return response.isSuccessful();
		}

		@Override
		protected void notifySuccess(Response<Void> response, CreateCallback callback) {
			callback.onSuccess();
		}

	}

	/**
	 * Shared response handling: global 401, lost callback, then success or error chosen by the
	 * subclass.
	 */
	private static abstract class WeakCallbackAdapter<C extends DefaultCallback, T> implements Callback<T> {

		WeakReference<C> weakCallback;

		WeakCallbackAdapter(C callback) {
			weakCallback = new WeakReference<>(callback);
		}

		@Override
		public void onResponse(Call<T> call, Response<T> response) {
			// Checked before the callback lookup, so lost authorization is handled even when the
			// caller is gone.
			if (handleGlobalError(response)) {
				return;
			}

			C callback = weakCallback.get();
			if (callback == null) {
				Logger.logMessage("Callback is lost. Response isn't processed");
				return;
			}

			if (isSuccessful(response)) {
				notifySuccess(response, callback);
			} else {
				callback.onRequestError(response.code(), response.message());
			}
		}

		@Override
		public void onFailure(Call<T> call, Throwable t) {
			// Called by Retrofit for I/O or conversion failures; these reach the caller as
			// unhandled errors.
			DefaultCallback callback = weakCallback.get();
			if (callback == null) {
				return;
			}

			callback.onUnhandledError(t);
		}

		// A 401 means the authorization is gone; the application handles it globally
		boolean handleGlobalError(Response response) {
			if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				TrackerApplication.getInstance().onAuthorizationLost();
				return true;
			}
			return false;
		}

		/**
		 * Decides which responses count as success; anything else becomes onRequestError with code
		 * and message.
		 */
		protected abstract boolean isSuccessful(Response<T> response);
		protected abstract void notifySuccess(Response<T> response, C callback);

	}

	/**
	 * Carries the search text; the anonymous subclass supplies run.
	 */
	private static abstract class SearchRunnable implements Runnable {
		final String searchCriteria;

		SearchRunnable(String searchCriteria) {
			this.searchCriteria = searchCriteria;
		}
	}

	/**
	 * Written by the search adapters and read by the search thread after the latch opens, hence
	 * the concurrent map and atomic counter.
	 */
	private static class SearchResult {
		/**
		 * Holds only entity types that returned at least one item, so an empty map means nothing
		 * was found.
		 */
		private final Map<EntityType, List<Map<String, String>>> result;
		private final int requestCount;
		private final AtomicInteger failedRequests = new AtomicInteger();

		SearchResult(int searchEntitiesCount) {
			this.result = new ConcurrentHashMap<>(searchEntitiesCount);
			this.requestCount = searchEntitiesCount;
		}

		void putResult(EntityType entityType, List<Map<String, String>> result) {
			this.result.put(entityType, result);
		}

		void incrementFailedRequests() {
			this.failedRequests.incrementAndGet();
		}

		boolean isSuccessful() {
			return failedRequests.get() == 0 && !result.isEmpty();
		}

		boolean isNothingFound() {
			return failedRequests.get() == 0 && result.isEmpty();
		}

		/**
		 * Needs at least one failure, at least one success and at least one non-empty result;
		 * failures with no matches fall through to onError.
		 */
		boolean isPartlySuccessful() {
			return failedRequests.get() > 0
				&& failedRequests.get() < requestCount
				&& !result.isEmpty();
		}

		boolean isFailed() {
			return failedRequests.get() == requestCount;
		}
	}

	/**
	 * Converts one entity type's search into maps, records failures, and always counts down the
	 * shared latch.
	 */
	private static class SearchCallbackAdapter<T extends SearchEntity> implements Callback<SearchResponse<T>> {

		private final EntityType entityType;
		private final CountDownLatch countDownLatch;
		private final SearchResult result;

		SearchCallbackAdapter(EntityType entityType, SearchResult result, CountDownLatch countDownLatch) {
			this.entityType = entityType;
			this.countDownLatch = countDownLatch;
			this.result = result;
		}

		@Override
		public void onResponse(Call<SearchResponse<T>> call, Response<SearchResponse<T>> response) {
			if (response.isSuccessful() && response.body() != null) {
				// A successful response with a null body counts as a failure.
				onRetrieve(response.body().value);
			} else {
				result.incrementFailedRequests();
			}
			// Counts down after recording so the waiting thread sees this type's outcome.
			countDownLatch.countDown();
		}

		@Override
		public void onFailure(Call<SearchResponse<T>> call, Throwable t) {
			result.incrementFailedRequests();
			countDownLatch.countDown();
		}

		private void onRetrieve(List<T> values) {
			// An empty list records nothing, so that type counts toward nothing found rather than
			// as a failure.
			if (values.isEmpty()) {
				return;
			}

			List<Map<String, String>> resultValues = new ArrayList<>();
			for (T item : values) {
				resultValues.add(item.toMap());
			}
			result.putResult(entityType, resultValues);
		}
	}
}
