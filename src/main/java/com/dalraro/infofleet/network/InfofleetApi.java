/*
 * Wraps the fleet server's endpoints in one shared client. Each public method builds an AppPrefs
 * from the caller's Context, reads the token and base address, and fills a JSONObject body. It
 * wraps that body in a request whose listeners pass the parsed reply or the VolleyError to the
 * caller's callback, sets a 60-second no-retry policy, hands the request to RequestManager and
 * returns at once. Results reach callers only through those callbacks. Every call shares the
 * objPrefs field and one ReentrantLock: authenticate, fetchAppServers and fetchCommandAndSimNo
 * take the lock, and many listeners and catch blocks release it through unlockIfLocked.
 */
package com.dalraro.infofleet.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalraro.infofleet.storage.ApiConstants;
import com.dalraro.infofleet.storage.AppPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers share this one object, so its objPrefs field and its lock are shared too. The protected
 * constructor lets only subclasses and classes in this package create further copies.
 */
public class InfofleetApi {
	/**
	 * Built once when the class is initialized, and the JVM runs that initialization only once.
	 * Every getInstance call, on any thread, gets this same object with no extra locking.
	 */
	private static final InfofleetApi INSTANCE = new InfofleetApi();
	/**
	 * Shared by every call. Most methods replace it with prefs for the caller's Context.
	 */
	AppPrefs objPrefs;
	// Constructors
	protected InfofleetApi() {
		// empty constructor for singelton to enforce
	}

	// Public functions
	/**
	 * Get a single instance of the Api
	 */
	public static InfofleetApi getInstance() {
		// No lazy creation or null check is needed, because INSTANCE is final and already set.
		return INSTANCE;
	}

	/**
	 * Taken only by authenticate, fetchAppServers and fetchCommandAndSimNo. lock() waits while
	 * another thread holds it, so a second locked call from another thread waits until a reply,
	 * error or catch below releases it. Many other methods also call unlockIfLocked on some paths.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Releases only a hold of the calling thread, so calling it while the lock is free or held by
	 * another thread does nothing.
	 */
	private void unlockIfLocked() {
		// This guard avoids the IllegalMonitorStateException that ReentrantLock.unlock throws when
		// the caller holds nothing. The lock is reentrant, so each call drops one hold. If thread
		// T calls authenticate and then fetchAppServers before either replies, its count is 2; the
		// first release makes it 1 and the second makes it 0.
		if (lock.isHeldByCurrentThread()) {
			// Drops a single hold. A thread blocked in lock() gets the lock only when the holder's
			// count reaches zero. Example: T holds it once from authenticate and a fetchVehicles
			// error is delivered on T first; the count goes 1→0 here, and the later login reply
			// finds no hold and changes nothing.
			lock.unlock();
		}
	}


	//fetch dashboard counts
	public void fetchDashboard(Context mContext,final JsonArrayCallback callback) {
		
		// An exception while building or queuing the request goes to the catch, which releases one
		// hold of this thread and sends no callback. In that case the caller hears nothing.
		try{
			// Replaces the shared objPrefs so that the token and base address come from the
			// caller's Context. Both are read right after this, in the same call.
			objPrefs = new AppPrefs(mContext);
			String tokenString = objPrefs.getTokenString();
			JSONArray mJsonArray = new JSONArray();

			// set all your parameter / value pairs
			JSONObject mJsonObject = new JSONObject();
			// org.json drops a key whose value is null, so a null token leaves "token" out of the
			// body rather than sending null.
			mJsonObject.put("token", tokenString);
			mJsonArray.put(1, mJsonObject);
			Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
			// The same-package JsonArrayRequest takes this JSONObject as its body and gives the
			// listener a JSONArray. The address is the stored base URL joined directly to
			// ApiConstants.dashboardMethod.
			JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
					objPrefs.getBaseUrl()+ApiConstants.dashboardMethod,
					mJsonObject, new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {
							// Success leaves the lock alone. In this method only the error
							// listener and the catch release it.
							callback.onSuccess(response);
							Log.d("Json", "Json respis" + response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Releases before calling back, so the caller's error handling runs
							// with this thread's hold already dropped. If the delivering thread
							// holds nothing, the call changes nothing.
							unlockIfLocked();
							callback.onError(error);
						}
					})
			 {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {
					// Adds no headers. A fresh empty map is built each time Volley asks for
					// headers.
					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			// The policy set above allows one attempt with a 60000 ms timeout. With zero retries
			// the 1.0 backoff multiplier never applies, so a server that takes 61 seconds produces
			// a timeout VolleyError through the error listener.
			RequestManager.getInstance(mContext).add(strReq);
		}catch(Exception e){unlockIfLocked();}

	}
	
	// fetch command audit log
		public void fetchCommandAuditLog(Context mContext, Integer vehicleId,
				final JsonArrayCallback callback) {
			// Unlike fetchDashboard, a failure while building or queuing only prints the stack
			// trace. The caller gets no callback and the lock is not touched.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				JSONArray mJsonArray = new JSONArray();

				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				mJsonObject.put("token", tokenString);
				// vehicleId is an Integer. A null leaves the key out, while 0 is sent as 0.
				mJsonObject.put("vehicleId", vehicleId);
				mJsonArray.put(1, mJsonObject);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getCommandAuditLogMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								// The reply array is passed on without any parsing. Success leaves
								// the lock alone, and the error listener drops one hold of the
								// delivering thread.
								callback.onSuccess(response);
								Log.d("Json", "Json respis" + response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	
	
	// fetch groups
		public void fetchGroups(Context mContext, final JsonArrayCallback callback) {
			// Posts the token to ApiConstants.getFleetGroupsListMethod. The lock is handled as in
			// fetchCommandAuditLog.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				JSONArray mJsonArray = new JSONArray();

				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				// Only the token goes in this body.
				mJsonObject.put("token", tokenString);
				mJsonArray.put(1, mJsonObject);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getFleetGroupsListMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								// onSuccess runs before the log line, so an exception thrown
								// inside the callback skips the log.
								callback.onSuccess(response);
								Log.d("Json", "Json respis" + response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// fetch drivers
			public void fetchDrivers(Context mContext, final JsonArrayCallback callback) {
				// Posts the token to ApiConstants.getDriversMethod. The lock is handled as in
				// fetchCommandAuditLog.
				try {
					objPrefs = new AppPrefs(mContext);
					String tokenString = objPrefs.getTokenString();
					JSONArray mJsonArray = new JSONArray();

					// set all your parameter / value pairs
					JSONObject mJsonObject = new JSONObject();
					// Only the token is sent. Drivers and vehicles differ only in their
					// ApiConstants method name.
					mJsonObject.put("token", tokenString);
					mJsonArray.put(1, mJsonObject);
					Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
					JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
							objPrefs.getBaseUrl()+ApiConstants.getDriversMethod,
							mJsonObject, new Response.Listener<JSONArray>() {

								@Override
								public void onResponse(JSONArray response) {
									callback.onSuccess(response);
									Log.d("Json", "Json respis" + response);
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									unlockIfLocked();
									callback.onError(error);
								}
							}) {
						/**
						 * Passing some request headers
						 */
						@Override
						public Map<String, String> getHeaders() {
							HashMap<String, String> headers = new HashMap<String, String>();
							return headers;
						}
					};

					// Adding request to request queue
					strReq.setRetryPolicy(new DefaultRetryPolicy(
							60000,
							0,
							1.0f));
					RequestManager.getInstance(mContext).add(strReq);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		// fetch vehicles
		public void fetchVehicles(Context mContext, final JsonArrayCallback callback) {
			// Posts the token to ApiConstants.getVehiclesMethod. The lock is handled as in
			// fetchCommandAuditLog.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				JSONArray mJsonArray = new JSONArray();

				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				mJsonObject.put("token", tokenString);
				mJsonArray.put(1, mJsonObject);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getVehiclesMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								callback.onSuccess(response);
								Log.d("Json", "Json respis" + response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		// fetch modesby Mode
		public void fetchModes(Context mContext, final JsonArrayCallback callback) {
			// Same flow as fetchDashboard, including a catch that releases a hold and sends no
			// callback. The body carries only the token and is posted to
			// ApiConstants.getVehicleModesMethod.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				JSONObject mJsonObject = new JSONObject();
				mJsonObject.put("token", tokenString);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getVehicleModesMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								callback.onSuccess(response);
								Log.d("Json", "liveview modes respis" + response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				unlockIfLocked();
			}

		}
	
		/**
		 * Posts only the token to ApiConstants.getFleetGroupsMethod and passes the JSONArray reply
		 * to the callback. A thrown exception releases one hold and produces no callback.
		 */
		public void fetchLiveStatus(Context mContext, final JsonArrayCallback callback) {
			try {
				JSONObject mJsonObject = new JSONObject();
				// this.objPrefs and objPrefs name the same field, so the later reads in this
				// method see the value set here.
				this.objPrefs = new AppPrefs(mContext);
				mJsonObject.put("token", this.objPrefs.getTokenString());
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getFleetGroupsMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								callback.onSuccess(response);
								Log.d("Json", "liveview modes respis" + response);


							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				unlockIfLocked();
			}
		}

	
	//fetchLiveByMOde
	public void fetchLiveByMode(Context mContext,String strMode,String strGroup,final JsonArrayCallback callback) {
		// Exceptions here are only printed. The caller gets no callback and the lock is not
		// released on that path.
		try{
			JSONObject mJsonObject = new JSONObject();
			this.objPrefs = new AppPrefs(mContext);
			mJsonObject.put("token", objPrefs.getTokenString());
			// group and mode are sent as given. A null string drops its key, so the server sees
			// only the values supplied.
			mJsonObject.put("group", strGroup);
			mJsonObject.put("mode",strMode);
			Log.d("params in liveview are", "paramsin liveviw" +strGroup+strMode);
			Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
			// Posts to ApiConstants.liveStatusMethod. The reply reaches the callback unchanged.
			JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
					objPrefs.getBaseUrl()+ApiConstants.liveStatusMethod,
					mJsonObject, new Response.Listener<JSONArray>() {

				@Override
				public void onResponse(JSONArray response) {
					callback.onSuccess(response);
					Log.d("Json", "liveview modes respis" + response);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					unlockIfLocked();
					callback.onError(error);
				}
			}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			RequestManager.getInstance(mContext).add(strReq);
		}catch(Exception ex){ex.printStackTrace();}
		
	}
	//fetchLiveVehicle
		public void fetchLiveVehicle(Context mContext,int vId,final JsonArrayCallback callback) {
			// A thrown exception releases one hold of the calling thread and sends no callback, as
			// in fetchModes.
			try{
				JSONObject mJsonObject = new JSONObject();
				this.objPrefs = new AppPrefs(mContext);
				mJsonObject.put("token", this.objPrefs.getTokenString());
				// vId is a primitive int, so "vehicleId" is always present in this body.
				mJsonObject.put("vehicleId", vId);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.liveStatusForVehicleMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						callback.onSuccess(response);
						Log.d("Json", "liveview vehicle respis" + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						unlockIfLocked();
						callback.onError(error);
					}
				}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			}catch(Exception ex){unlockIfLocked();}
			
		}
	
				// fetchAlertList
				public void fetchAlertList(Context mContext, String strId,
						final JsonArrayCallback callback) {
					// Only the token goes in the body. Neither listener nor the catch calls
					// unlockIfLocked, so this method never changes the lock.
					try {
						JSONObject mJsonObject = new JSONObject();
						this.objPrefs = new AppPrefs(mContext);
						mJsonObject.put("token",
								this.objPrefs.getTokenString());
						Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
						JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
								objPrefs.getBaseUrl()+ApiConstants.getAlertListMethod, mJsonObject,
								new Response.Listener<JSONArray>() {

									@Override
									public void onResponse(JSONArray response) {
										callback.onSuccess(response);
										Log.d("Json", "AlertListJsonresp respis" + response);
										// length() is read after the callback has received the
										// same array object.
										Log.d("Json", "ALertlist  size is" + response.length());

									}

								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										callback.onError(error);
									}
								}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

	/**Login code
	 *
	 * @param strUserName
	 * @param strDomainId
	 * @param strPassword
	 * @param strSessionStatus
	 * @param strDeviceId
	 * @param strVersionName
	 * @param callback
	 */
	public void authenticate(Context mContext, String strUserName,
			String strDomainId, String strPassword, String strSessionStatus,
			String strDeviceId, String strVersionName,
			final ApiCallback callback) {
		// The catch releases a hold only if lock() below has already run on this thread. If new
		// AppPrefs throws first, unlockIfLocked finds no hold and does nothing.
		try {
			this.objPrefs = new AppPrefs(mContext);
			// Acquire the lock
			lock.lock();

			// From here until a reply, an error or the catch, this thread holds the lock. Another
			// thread calling authenticate, fetchAppServers or fetchCommandAndSimNo blocks in
			// lock(). The same thread calling again does not block; its hold count rises instead.
			JSONObject mJsonObject = new JSONObject();
			Log.d("params ", "params " + strUserName + " "
					+ strDomainId + " " + strSessionStatus);
			// Key names differ from parameter names: strDomainId is sent as accountNo and
			// strDeviceId as imei.
			mJsonObject.put("userName", strUserName);
			mJsonObject.put("password", strPassword);
			mJsonObject.put("accountNo", strDomainId);
			mJsonObject.put("imei", strDeviceId);
			// Concatenation gives, for example, "android 9" for strVersionName "9". A null version
			// yields "android null".
			mJsonObject.put("osname", "android "
					+ strVersionName);
			// parseInt turns "1" into 1 and "0" into 0. A null or non-numeric strSessionStatus
			// throws NumberFormatException, which jumps to the catch; the catch releases the hold
			// just taken and sends no callback.
			mJsonObject.put("invalidateSession",
					Integer.parseInt(strSessionStatus));
			Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
			// Volley's JsonObjectRequest sends mJsonObject.toString() as a JSON body. It parses
			// the reply into a JSONObject before the listener runs.
			JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
					objPrefs.getBaseUrl()+ApiConstants.loginMethod, mJsonObject,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// Released before onSuccess, so a locked call that the callback starts
							// on this thread begins with the count already lowered. This takes
							// effect only if the delivering thread is the one holding the lock.
							unlockIfLocked();
							Log.d("Json", "loginJson respis" + response);
							callback.onSuccess(response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							unlockIfLocked();
							callback.onError(error);
						}
					}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {

					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			// authenticate returns while still holding the lock. The hold ends only in one of the
			// listeners above or in the catch.
			RequestManager.getInstance(mContext).add(strReq);
		} catch (Exception e) {
			unlockIfLocked();
		}
	}



	/**
	 * Takes the lock as authenticate does and fetches a JSONObject with a GET. Reply, error and a
	 * thrown exception each release one hold of the current thread before the callback, or, in the
	 * catch, with no callback at all.
	 */
	public void fetchAppServers(Context mContext, final ApiCallback callback) {
		try {
			this.objPrefs = new AppPrefs(mContext);
			// Acquire the lock
			lock.lock();
			// The address is not built from objPrefs.getBaseUrl(), which is read only for the log
			// line below. The body is an empty object.
			JSONObject mJsonObject = new JSONObject();
			Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
			// method 0 is a GET request
			JsonObjectRequest strReq = new JsonObjectRequest(0,
					"https://tracking.example/api-war/WRU/Mobile/"+ApiConstants.appServersMethod, mJsonObject,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							unlockIfLocked();
							Log.d("Json", "loginJson respis" + response);
							callback.onSuccess(response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							unlockIfLocked();
							callback.onError(error);
						}
					}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {

					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			// As in authenticate, the method returns holding the lock until a listener or the
			// catch releases it.
			RequestManager.getInstance(mContext).add(strReq);
		} catch (Exception e) {
			unlockIfLocked();
		}
	}
	/**
	 *Logout code
	 * @param mContext
	 * @param listcallback
	 */
	public void logout(Context mContext,final BooleanCallback listcallback) {
		
		// A thrown exception is only printed. The caller gets no callback and the lock is not
		// touched.
		try{
			this.objPrefs = new AppPrefs(mContext);
			String tokenString = objPrefs.getTokenString();
			// set all your parameter / value pairs
			JSONObject mJsonObject = new JSONObject();
			Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
			mJsonObject.put("token", tokenString);
			// BooleanRequest is a same-package request type whose listener receives a Boolean. The
			// body is just the token, posted to ApiConstants.logoutMethod.
			BooleanRequest strReq = new BooleanRequest(Request.Method.POST,
					objPrefs.getBaseUrl()+ApiConstants.logoutMethod,
					mJsonObject, new Response.Listener<Boolean>() {

						@Override
						public void onResponse(Boolean response) {
							// This method does not clear the token stored in AppPrefs. Success
							// hands the Boolean to the callback and leaves the lock alone.
							listcallback.onSuccess(response);
			
							Log.d("Json logout", "Jsonlogout respis" + response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							unlockIfLocked();
							listcallback.onError(error);
						}
					}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			RequestManager.getInstance(mContext).add(strReq);
		}catch(Exception e){e.printStackTrace();}
	
	}

	// request vehicle link
		public void requestVehicleLink(Context mContext, Integer vehicleId,int limit,int expiry,
				final ApiCallback callback) {
			// Posts token, vehicleId, flag and linkExpDur to ApiConstants.shareLocationMethod.
			// limit becomes "flag" and expiry becomes "linkExpDur". Reply and error both release
			// the lock. A thrown exception is dropped with no callback.
			try {
				JSONObject mJsonObject = new JSONObject();
				this.objPrefs = new AppPrefs(mContext);
				mJsonObject.put("token",
						this.objPrefs.getTokenString());
				mJsonObject.put("vehicleId",
						vehicleId);
				mJsonObject.put("flag",
						limit);
				mJsonObject.put("linkExpDur",
						expiry);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				// String concatenation puts no separator between the first two values. For
				// vehicleId 12, expiry 30 and limit 5 it logs "1230 5"; a null vehicleId logs as
				// "null30 5".
				Log.d("param", ""+vehicleId+expiry+" "+limit);
				JsonObjectRequest strReq = new JsonObjectRequest(
						Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.shareLocationMethod,
						mJsonObject,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								// This method never takes the lock itself. The release here drops
								// a hold only if the delivering thread still holds one from
								// authenticate, fetchAppServers or fetchCommandAndSimNo.
								unlockIfLocked();
								Log.d("Json", "loginJson respis" + response);
								callback.onSuccess(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {

						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
			}
		}

		// send log entry for a command
		public void sendCommandLog(Context mContext, Integer customerId, String vehicleId,
				int commandId, String commandName, Integer driverId, final ApiCallback callback) {
			// Posts the command log to ApiConstants.sendLogCommandsMethod. A null customerId or
			// driverId leaves that key out, and vehicleId is sent as a string. Reply and error
			// both release the lock. A thrown exception is dropped.
			try {
				Log.d("sendLogForCommand", "sendLogForCommand " + vehicleId);
				JSONObject mJsonObject = new JSONObject();
				this.objPrefs = new AppPrefs(mContext);
				mJsonObject.put("token", this.objPrefs.getTokenString());
				mJsonObject.put("customerId", customerId);
				// vehicleId is a String parameter, so "12" goes as the JSON string "12", not the
				// number 12. commandId is a primitive and always present.
				mJsonObject.put("vehicleId", vehicleId);
				mJsonObject.put("commandId", commandId);
				mJsonObject.put("commandName", commandName);
				mJsonObject.put("driverId", driverId);
				// Unlike most calls here, the base URL is not logged first. The reply JSONObject
				// goes straight to the callback after the release.
				JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.sendLogCommandsMethod, mJsonObject,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								unlockIfLocked();
								Log.d("Json", "loginJson respis" + response);
								callback.onSuccess(response);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
			}
		}
		
		// fetch the command and the device's SIM number
		public void fetchCommandAndSimNo(Context mContext, String vehicleIds,
				String driverId, int commandID, final ApiCallback callback) {
			// Posts to ApiConstants.getCommandAndSimNoMethod while holding the lock.
			try {
				// Acquire the lock
				lock.lock();
				// lock() has already run, so any exception from here on, including one from new
				// AppPrefs, reaches a catch that finds the hold and releases it. authenticate, by
				// contrast, builds AppPrefs before locking.
				JSONObject mJsonObject = new JSONObject();
				// Prefs of the caller's Context, read now, as the other calls do.
				this.objPrefs = new AppPrefs(mContext);
				String tokenString = this.objPrefs.getTokenString();
				Log.d("params",
						"params " + vehicleIds + " " + commandID);
				mJsonObject.put("token",tokenString);
				// vehicleIds and driverId are sent as the strings given. The int commandID is sent
				// under the key commandId.
				mJsonObject.put("vehicleIds", vehicleIds);
				mJsonObject.put("driverId", driverId);
				mJsonObject.put("commandId",commandID);
				JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getCommandAndSimNoMethod, mJsonObject,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Releases one hold of the delivering thread before the callback,
								// matching authenticate.
								unlockIfLocked();
								Log.d("Json", "loginJson respis" + response);
								callback.onSuccess(response);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				// Returns holding the lock. The next locked call from another thread waits until
				// this request's reply or error, or until some other unlockIfLocked on this thread
				// lowers the count to zero.
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				unlockIfLocked();
			}
		}

	/**
	 * Posts the token to ApiConstants.getReportTypesMethod. Unlike the other JSONArray fetches,
	 * success also releases a hold, as do the error listener and a thrown exception.
	 */
	public void fetchReportTypes(Context mContext, final JsonArrayCallback callback) {
		try {
			JSONObject mJsonObject = new JSONObject();
			this.objPrefs = new AppPrefs(mContext);
			mJsonObject.put("token", this.objPrefs.getTokenString());
			JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
					objPrefs.getBaseUrl()+ApiConstants.getReportTypesMethod, mJsonObject,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							// Releases before the callback, as the JSONObject calls do, so the
							// caller's code runs with this thread's hold already dropped.
							unlockIfLocked();
							callback.onSuccess(response);
							Log.d("Json", "Json response :: " + response);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					unlockIfLocked();
					// This is the only JSONArray fetch in this class that logs its error before
					// calling back.
					Log.d("Json", "Json Errro in Volley " + error);
					callback.onError(error);
				}
			}) {
				/**
				 * Passing some request headers
				 */
				@Override
				public Map<String, String> getHeaders() {
					HashMap<String, String> headers = new HashMap<String, String>();
					return headers;
				}
			};

			// Adding request to request queue
			strReq.setRetryPolicy(new DefaultRetryPolicy(
					60000,
					0,
					1.0f));
			RequestManager.getInstance(mContext).add(strReq);
		} catch (Exception e) {unlockIfLocked();}
	}

		//fetch alerts for a vehicle
				public void fetchVehicleAlerts(Context mContext,String strSampling ,int vehicleId, String strFromTime, String strToTime ,int alertId,final JsonArrayCallback callback) {
					// An exception lands in an empty catch: nothing is logged, no callback runs
					// and the lock is not touched.
					try {
						JSONObject mJsonObject = new JSONObject();
						this.objPrefs = new AppPrefs(mContext);
						mJsonObject.put("token", this.objPrefs.getTokenString());
						// vehicleId and alertId are ints and always sent. A null time string drops
						// fromDatetime or toDatetime.
						mJsonObject.put("vehicleId",
								vehicleId);
						mJsonObject.put("fromDatetime",
								strFromTime);
						mJsonObject.put("toDatetime",
								strToTime);
						mJsonObject.put("alertId",
								alertId);
						Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
						// No separator between vehicleId and strFromTime: vehicleId 7, from "F",
						// to "T" and alertId 3 log as "7F T 3".
						Log.d("param", ""+vehicleId+strFromTime+" "+strToTime+" "+alertId);
						JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
								objPrefs.getBaseUrl()+ApiConstants.getAlertDetailsByVehicleMethod,
								mJsonObject, new Response.Listener<JSONArray>() {

							@Override
							public void onResponse(JSONArray response) {
								callback.onSuccess(response);
								Log.d("Json", "AlertbyvehicleJsonresp respis" + response);
								Log.d("Json", "AlertbyvehicleJsonresp  size is" + response.length());

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								unlockIfLocked();
								callback.onError(error);
							}
						}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
						// Logged after the request has been handed to RequestManager.
						Log.d("request is", "request" + strReq);
					} catch (Exception ex) {}

				}


		//fetchVehicles history for a vehicle
		public void fetchVehicleHistory(Context mContext, int vId,String strTime,String strEndtime,final JsonArrayCallback callback) {
			// Same empty-catch handling as fetchVehicleAlerts: a thrown exception gives no log, no
			// callback and no lock change.
			try {
				this.objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				Log.d("intentveh id", "intentvehid" + vId+"\n"+strTime+"\n"+strEndtime);
				mJsonObject.put("token",tokenString);
				mJsonObject.put("vehicleId", vId);
				// strTime and strEndtime go unchanged as fromDatetime and toDatetime. This class
				// checks neither their format nor their order.
				mJsonObject.put("fromDatetime", strTime);
				mJsonObject.put("toDatetime", strEndtime);
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getHistoryMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						callback.onSuccess(response);
						Log.d("Json", "HIstoryJson respis" + response);
						// length() is read after the callback has received the same array.
						Log.d("Json", "HIstoryJson respis size is" +response.length());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						unlockIfLocked();
						callback.onError(error);
					}
				})
				{
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			}catch(Exception ex){}

		}
		//fetch command history
		public void fetchCommandScreenList(Context mContext, final JsonArrayCallback callback) {
			// Token-only body posted to ApiConstants.getCommandScreenListMethod. Exceptions are
			// printed, with no callback and no lock change.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				mJsonObject.put("token",tokenString);
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getCommandScreenListMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						// Success leaves the lock alone; only the error listener drops a hold.
						callback.onSuccess(response);
						Log.d("Jsoncommandlist", "Json respis" + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						unlockIfLocked();
						callback.onError(error);
					}
				}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		//fetch command screen data
		public void fetchVehicleCommands(Context mContext,Integer vehicleId, final JsonArrayCallback callback) {
			// Posts token and vehicleId to ApiConstants.getCommandListMethod. A null vehicleId
			// leaves that key out. The lock is handled as in fetchCommandScreenList.
			try {
				objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				// set all your parameter / value pairs
				JSONObject mJsonObject = new JSONObject();
				Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
				mJsonObject.put("token",tokenString);
				mJsonObject.put("vehicleId",vehicleId);
				JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.getCommandListMethod,
						mJsonObject, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						callback.onSuccess(response);
						Log.d("Jsoncommandlist", "Json respis" + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						unlockIfLocked();
						callback.onError(error);
					}
				}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		  
		     //fetch enable schedules of two commands
			public void fetchEnableSchedulerList(Context mContext,Integer commandId1,Integer commandId2, final JsonArrayCallback callback) {
				// Posts token, commandId1 and commandId2 to
				// ApiConstants.getEnableSchedulerListMethod. A null id leaves its key out. The
				// lock is handled as in fetchCommandScreenList.
				try {
					objPrefs = new AppPrefs(mContext);
					String tokenString = objPrefs.getTokenString();
					JSONArray mJsonArray = new JSONArray();

					// set all your parameter / value pairs
					JSONObject mJsonObject = new JSONObject();

					mJsonObject.put("token", tokenString);
					mJsonObject.put("commandId1", commandId1);
					mJsonObject.put("commandId2", commandId2);
					// create JSON Array
					mJsonArray.put(1, mJsonObject);
					Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
					JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
							objPrefs.getBaseUrl()+ApiConstants.getEnableSchedulerListMethod,
							mJsonObject, new Response.Listener<JSONArray>() {

						@Override
						public void onResponse(JSONArray response) {
							callback.onSuccess(response);
							Log.d("Json", "Json respis" + response);
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							unlockIfLocked();
							callback.onError(error);
						}
					}) {
						/**
						 * Passing some request headers
						 */
						@Override
						public Map<String, String> getHeaders() {
							HashMap<String, String> headers = new HashMap<String, String>();
							return headers;
						}
					};

					// Adding request to request queue
					strReq.setRetryPolicy(new DefaultRetryPolicy(
							60000,
							0,
							1.0f));
					RequestManager.getInstance(mContext).add(strReq);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		//send command to vehicles
		public void sendCommandToDevice(Context mContext, String strIds, int commandId, final CommandCallback listcallback) {
			// No path in this method touches the lock. Success, error and the catch, which only
			// prints, all leave it as it was.
			try{
				this.objPrefs = new AppPrefs(mContext);
				String tokenString = objPrefs.getTokenString();
				JSONObject mJsonObject = new JSONObject();
				mJsonObject.put("token", tokenString);
				// strIds goes as one string under vehicleIds, holding whatever id list the caller
				// built.
				mJsonObject.put("vehicleIds", strIds);
				mJsonObject.put("commandId",commandId);
				// IntegerRequest is a same-package request type whose listener receives an
				// Integer. That value goes unchanged to CommandCallback.onSuccess.
				IntegerRequest strReq = new IntegerRequest(Request.Method.POST,
						objPrefs.getBaseUrl()+ApiConstants.sendCommandToDeviceMethod,
						mJsonObject, new Response.Listener<Integer>() {

					@Override
					public void onResponse(Integer response) {
						listcallback.onSuccess(response);
						Log.d("Json setcommand", "setcommand respis" + response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						listcallback.onError(error);
					}
				}) {
					/**
					 * Passing some request headers
					 */
					@Override
					public Map<String, String> getHeaders() {
						HashMap<String, String> headers = new HashMap<String, String>();
						return headers;
					}
				};

				// Adding request to request queue
				strReq.setRetryPolicy(new DefaultRetryPolicy(
						60000,
						0,
						1.0f));
				RequestManager.getInstance(mContext).add(strReq);
			}catch(Exception e){e.printStackTrace();}

		}
		
		//fetch alerts
				public void fetchAlerts(Context mContext, String strId,
						final JsonArrayCallback callback) {
					// Same token-only body as fetchAlertList, posted to
					// ApiConstants.getAlertDetailsMethod. Neither listener nor the catch calls
					// unlockIfLocked.
					try {
						JSONObject mJsonObject = new JSONObject();
						this.objPrefs = new AppPrefs(mContext);
						mJsonObject.put("token",
								this.objPrefs.getTokenString());
						Log.d(" objPrefs.geturl()", " objPrefs.geturl()"+objPrefs.getBaseUrl());
						JsonArrayRequest strReq = new JsonArrayRequest(Request.Method.POST,
								objPrefs.getBaseUrl()+ApiConstants.getAlertDetailsMethod, mJsonObject,
								new Response.Listener<JSONArray>() {

									@Override
									public void onResponse(JSONArray response) {
										callback.onSuccess(response);
										Log.d("Json", "AlertJsonresp respis" + response);
										Log.d("Json", "AlertJsonresp  size is" + response.length());

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										callback.onError(error);
									}
								}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				// delete enable scheduler
				public void deleteEnableScheduler(Context mContext,Integer id,Integer mode, final CommandCallback Listcallback) {
					// Posts token, id and mode to ApiConstants.deleteEnableSchedulerMethod. Reply,
					// error and a thrown exception all release the lock.
					try{
						objPrefs = new AppPrefs(mContext);
						String tokenString = objPrefs.getTokenString();
						JSONObject mJsonObject = new JSONObject();
						// set all your parameter / value pairs
						mJsonObject.put("token", tokenString);
						// id and mode are Integers, so a null drops its key from the body.
						mJsonObject.put("id", id);
						mJsonObject.put("mode",mode);
						
						String strRequestString = objPrefs.getBaseUrl()+ApiConstants.deleteEnableSchedulerMethod;
						IntegerRequest strReq = new IntegerRequest(
								Request.Method.POST, strRequestString,
								mJsonObject, new Response.Listener<Integer>() {

									@Override
									public void onResponse(Integer response) {
										Log.d("Json", " Create/Modify " + response);
										unlockIfLocked();
										// The Integer reply is passed on as is, after the release
										// above.
										Listcallback.onSuccess(response);

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										Log.d("Json", "Json respis" + error);
										NetworkResponse response=error.networkResponse;
													unlockIfLocked();												
											Listcallback.onError(error);
										
									}
								}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					}catch(Exception e){unlockIfLocked();}

				}
				
				
				// CREATE/MODIFY AUTOFIREWAL SCHEDULE
				public void saveCommandSchedule(Context mContext,Integer id,
						String vId,String dId,Integer customerId, Integer commandId,String remarks,String enableTime,
						String disableTime,Integer isEnable,
						final CommandCallback Listcallback) {
					// Posts the schedule to ApiConstants.createUpdateEnableSchedulerMethod and
					// passes the Integer reply to Listcallback. Reply, error and a thrown
					// exception each release one hold of the current thread.
					try{
						objPrefs = new AppPrefs(mContext);
						String tokenString = objPrefs.getTokenString();
						
						JSONObject mJsonObject = new JSONObject();
						// set all your parameter / value pairs
						mJsonObject.put("token", tokenString);
						// A null Integer field (id, customerId, commandId, isEnable) or a null
						// string leaves its key out. vId and dId go as strings.
						mJsonObject.put("id", id);
						mJsonObject.put("vehicleId", vId);
						mJsonObject.put("driverId", dId);
						mJsonObject.put("customerId",customerId);
						mJsonObject.put("commandId", commandId);
						mJsonObject.put("remarks",remarks);
						// enableTime and disableTime are sent as given under
						// enableScheduleDatetime and disableDatetime. Nothing here parses them or
						// checks their order.
						mJsonObject.put("enableScheduleDatetime",enableTime);
						mJsonObject.put("disableDatetime",disableTime);
						mJsonObject.put("isEnable",isEnable);
						
						String strRequestString = objPrefs.getBaseUrl()+ApiConstants.createUpdateEnableSchedulerMethod;
						IntegerRequest strReq = new IntegerRequest(
								Request.Method.POST, strRequestString,
								mJsonObject, new Response.Listener<Integer>() {

									@Override
									public void onResponse(Integer response) {
										Log.d("Json", " Create/Modify " + response);
										unlockIfLocked();
										Listcallback.onSuccess(response);

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										Log.d("Json", "Json respis" + error);
										NetworkResponse response=error.networkResponse;
										
													unlockIfLocked();												
											Listcallback.onError(error);
										
									}
								}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					}catch(Exception e){ unlockIfLocked();}

				}
			
				//order report
				
				public void orderReport(Context mContext,Integer reportId,String vehIds,Integer searchType,String emailId,String emailSubject, String emailBody,String fromDate, String toDate,Integer repType,final CommandCallback Listcallback) {
					// A null emailId makes split throw NullPointerException. The catch takes it,
					// releases one hold and gives Listcallback nothing.
					try{
						Log.d("Json", "exportid  " + repType);
						// split(",") keeps spaces and drops trailing empty pieces. "a@x, b@y,"
						// gives ["a@x", " b@y"]: two contacts, the second with a leading space.
						String[] emails = emailId.split(",");
						JSONArray jsonArray= new JSONArray();
						String sJsonList = "";
						int m = 0;
						for (String email : emails) {
							String s = (m > 0) ? "," : "";
							JSONObject newJSONobject = new JSONObject();
							newJSONobject.put("email", email);
							// Each address becomes its own {"email": ...} object, in input order,
							// in the array sent as contactList.
							jsonArray .put(newJSONobject);
							sJsonList = sJsonList.concat(s.concat(newJSONobject.toString()));
							m++;
						}
						this.objPrefs = new AppPrefs(mContext);
						String tokenString = objPrefs.getTokenString();
						
						JSONObject mJsonObject = new JSONObject();
						// set all your parameter / value pairs
						mJsonObject.put("token", tokenString);
						mJsonObject.put("searchType",searchType);
						// vehIds goes as one string under vehicleIds, and repType goes under
						// exportTypeId.
						mJsonObject.put("vehicleIds", vehIds);
						mJsonObject.put("fromDate",fromDate);
						mJsonObject.put("toDate", toDate);
						mJsonObject.put("emailSub",emailSubject);
						mJsonObject.put("exportTypeId", repType);
						mJsonObject.put("emailBody",emailBody);
						mJsonObject.put("contactList", jsonArray);
						mJsonObject.put("reportId", reportId);

						// Posts to ApiConstants.orderReportsMethod. processReports builds the very
						// same body and uses processReportsMethod instead.
						String strRequestString = objPrefs.getBaseUrl()+ApiConstants.orderReportsMethod;
						IntegerRequest strReq = new IntegerRequest(
								Request.Method.POST, strRequestString,
								mJsonObject, new Response.Listener<Integer>() {

							@Override
							public void onResponse(Integer response) {
								Log.d("Json", " Order Report" + response);
								// Releases one hold of the delivering thread before passing the
								// Integer reply on.
								unlockIfLocked();
								Listcallback.onSuccess(response);

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.d("Json", "Json respis" + error);
								NetworkResponse response=error.networkResponse;

								unlockIfLocked();
								Listcallback.onError(error);

							}
						}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					}catch(Exception e){ unlockIfLocked();}

				}
				
				//process the ordered reports
								
				public void processReports(Context mContext,Integer reportId,String vehIds,Integer searchType,String emailId,String emailSubject, String emailBody,String fromDate, String toDate,Integer repType,final CommandCallback Listcallback) {
					// Same body, email splitting and lock handling as orderReport; only the
					// endpoint differs.
					try{
						Log.d("Json", "exportid  " + repType);
						// An address list with no commas gives a one-item contactList.
						String[] emails = emailId.split(",");
						JSONArray jsonArray= new JSONArray();
						String sJsonList = "";
						int m = 0;
						for (String email : emails) {
							String s = (m > 0) ? "," : "";
							JSONObject newJSONobject = new JSONObject();
							newJSONobject.put("email", email);
							jsonArray .put(newJSONobject);
							sJsonList = sJsonList.concat(s.concat(newJSONobject.toString()));
							m++;
						}
						this.objPrefs = new AppPrefs(mContext);
						String tokenString = objPrefs.getTokenString();
						
						JSONObject mJsonObject = new JSONObject();
						// set all your parameter / value pairs
						mJsonObject.put("token", tokenString);
						mJsonObject.put("searchType",searchType);
						mJsonObject.put("vehicleIds", vehIds);
						mJsonObject.put("fromDate",fromDate);
						mJsonObject.put("toDate", toDate);
						mJsonObject.put("emailSub",emailSubject);
						mJsonObject.put("exportTypeId", repType);
						mJsonObject.put("emailBody",emailBody);
						mJsonObject.put("contactList", jsonArray);
						mJsonObject.put("reportId", reportId);
						
						// The only difference from orderReport: the address ends in
						// ApiConstants.processReportsMethod.
						String strRequestString = objPrefs.getBaseUrl()+ApiConstants.processReportsMethod;
						IntegerRequest strReq = new IntegerRequest(
								Request.Method.POST, strRequestString,
								mJsonObject, new Response.Listener<Integer>() {

									@Override
									public void onResponse(Integer response) {
										Log.d("Json", " Order Report" + response);
										// Releases before the callback, so Listcallback runs with
										// this thread's hold already lowered.
										unlockIfLocked();
										Listcallback.onSuccess(response);

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
										Log.d("Json", "Json respis" + error);
										NetworkResponse response=error.networkResponse;
										
													unlockIfLocked();												
											Listcallback.onError(error);
										
									}
								}) {
							/**
							 * Passing some request headers
							 */
							@Override
							public Map<String, String> getHeaders() {
								HashMap<String, String> headers = new HashMap<String, String>();
								return headers;
							}
						};

						// Adding request to request queue
						strReq.setRetryPolicy(new DefaultRetryPolicy(
								60000,
								0,
								1.0f));
						RequestManager.getInstance(mContext).add(strReq);
					}catch(Exception e){ unlockIfLocked();}

				}

}
