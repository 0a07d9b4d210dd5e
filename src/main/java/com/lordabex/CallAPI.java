/*
 * Wraps a versioned REST API and its OAuth token endpoints in asynchronous Retrofit calls that
 * report to an app Callback. Each public method builds a call on the inner API interface and
 * enqueues it through interceptResponse, where checkForErrorsThrowable turns non-2xx responses
 * into a Throwable. Every request first passes SIOApiCallInterceptor, which logs it and calls
 * processRequest to add headers and the bearer token, and to refresh and resend on a 401. Token
 * state is shared in current_access_token and tokensNeedToBeRefreshed. Refreshes run one at a time
 * inside the synchronized waitForUpToDateTokens, which reads and stores tokens through the two
 * listener callbacks.
 */
package com.lordabex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.lordabex.models.AutomaticUpdateEvent;
import com.lordabex.models.AutomaticUpdateEventResponse;
import com.lordabex.models.BadgeResponse;
import com.lordabex.models.Beacon;
import com.lordabex.models.CreateBeaconResponse;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.CreateDeviceResponse;
import com.lordabex.models.CreateFenceResponse;
import com.lordabex.models.CreateFutureResponse;
import com.lordabex.models.CreateGroupResponse;
import com.lordabex.models.CreateNetworkResponse;
import com.lordabex.models.CreateSafetyResponse;
import com.lordabex.models.CreateStatusResponse;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.Device;
import com.lordabex.models.Favorite;
import com.lordabex.models.Fence;
import com.lordabex.models.Future;
import com.lordabex.models.Group;
import com.lordabex.models.ListBeaconResponse;
import com.lordabex.models.ListFenceResponse;
import com.lordabex.models.ListFuturesResponse;
import com.lordabex.models.ListGroupResponse;
import com.lordabex.models.ListNetworkResponse;
import com.lordabex.models.ListSafetyResponse;
import com.lordabex.models.ListStatusResponse;
import com.lordabex.models.ListUserResponse;
import com.lordabex.models.Network;
import com.lordabex.models.Safety;
import com.lordabex.models.Status;
import com.lordabex.models.StatusNoFingerprint;
import com.lordabex.models.StatusNoFingerprintResponse;
import com.lordabex.models.Token;
import com.lordabex.models.User;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CallAPI {

    /**
     * Results of getResponseAction that processRequest branches on. REFRESH is a 401 that should
     * trigger a token refresh. SUCCESS is anything to hand back as is. LOGOUT is a 401 whose
     * Www-Authenticate header says the token was revoked or is invalid.
     */
    static int RESPONSE_ACTION_REFRESH = 1;
    static int RESPONSE_ACTION_SUCCESS = 2;
    static int RESPONSE_ACTION_LOGOUT = 0;

    /**
     * Built by setupRetrofitApi and replaced by stubWithInterceptor; every public method sends its
     * call through this proxy.
     */
    protected API api;
    protected String client_secret = "";
    protected String baseURL = "";
    protected GetListener get_callback;
    protected SetListener store_callback;
    /**
     * Set by processRequest when a 401 asks for a refresh, and cleared by waitForUpToDateTokens
     * once the refresh call returns, whether it succeeded or not. A request that starts while it
     * is set performs or waits for that refresh before its Authorization header is added.
     */
    protected boolean tokensNeedToBeRefreshed = false;
    /**
     * Cached access token used for the Bearer header. When empty, it is reloaded from get_callback
     * on the next request; getTokens and revokeTokens clear it, and a successful refresh
     * overwrites it.
     */
    protected String current_access_token = "";
    protected String sio_version_string = "";
    protected String user_agent_string = "";
    protected ApiLogListener log_listener;
    protected String client_id = "";
    /**
     * Prefix of every resource path in API. The OAuth endpoints sit outside it, under oauth/, and
     * processRequest relies on that to let token calls skip token handling.
     */
    static final String API_PREFIX = "api/v4/";

    /**
     * All fields are assigned before setupRetrofitApi runs, because the Retrofit base URL is read
     * from baseURL there. add_interceptor only decides whether a body-level logging interceptor is
     * added behind the token interceptor.
     */
    public CallAPI(String client_id, String client_secret, String base_url, GetListener get_callback, SetListener store_callback, ApiLogListener log_listener, String sioVersionString, String userAgentString, boolean add_interceptor) {
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.get_callback = get_callback;
        this.store_callback = store_callback;
        this.log_listener = log_listener;
        this.sio_version_string = sioVersionString;
        this.user_agent_string = userAgentString;
        this.baseURL = base_url;
        setupRetrofitApi(add_interceptor);
    }

    /**
     * Builds the OkHttp client from getHttpInterceptors in list order, plus a Retrofit instance
     * whose Gson converter writes nulls, then creates the API proxy used by every call.
     */
    private void setupRetrofitApi(boolean add_interceptor) {

        OkHttpClient.Builder okhttpbuilder = new OkHttpClient.Builder();
        List<Interceptor> interceptors = getHttpInterceptors(add_interceptor);
        // OkHttp runs application interceptors in the order they were added. The logging
        // interceptor, when present, therefore sits behind the token interceptor and logs each
        // request after its headers were added, including resends.
        for (Interceptor i: interceptors) {
            okhttpbuilder.addInterceptor(i);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create(gsonWithNulls()))
                .client(okhttpbuilder.build())
                .build();

        api = retrofit.create(API.class);
    }

    /**
     * Together with getHttpLoggingInterceptor and getSIOApiCallInterceptor, this protected hook
     * lets a subclass swap either interceptor without touching setupRetrofitApi.
     */
    protected List<Interceptor> getHttpInterceptors(boolean add_interceptor) {
        List<Interceptor> ret = new ArrayList<>();
        ret.add(getSIOApiCallInterceptor());
        if (add_interceptor) {
            HttpLoggingInterceptor logging = getHttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            ret.add(logging);
        }
        return ret;
    }

    protected HttpLoggingInterceptor getHttpLoggingInterceptor() {
        return new HttpLoggingInterceptor();
    }

    protected SIOApiCallInterceptor getSIOApiCallInterceptor() {
        return new SIOApiCallInterceptor();
    }

    /**
     * Replaces api with a client whose only interceptor is the one given, using a fixed base URL.
     * Token handling and logging from SIOApiCallInterceptor no longer apply, so the given
     * interceptor must produce every response itself or forward the request.
     */
    public void stubWithInterceptor(Interceptor interceptor) {
        OkHttpClient.Builder okhttpbuilder = new OkHttpClient.Builder();
        okhttpbuilder.addInterceptor(interceptor);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://dummyurl.com")
                .addConverterFactory(GsonConverterFactory.create(gsonWithNulls()))
                .client(okhttpbuilder.build())
                .build();

        api = retrofit.create(API.class);
    }

    /**
     * serializeNulls makes Gson write null fields as JSON null instead of omitting them, in every
     * request body sent through the converter.
     */
    protected Gson gsonWithNulls() {
        return new GsonBuilder()
                .serializeNulls()
                .create();
    }

    /**
     * Maps a finished Retrofit response to null for any 2xx code, or to a Throwable whose message,
     * and sometimes cause, describes the error; interceptResponse passes that Throwable to
     * onFailure. For example, 204 gives null, 302 gives "Error Code 302", 502 gives the
     * server-down message and 503 gives just "503".
     */
    protected Throwable checkForErrorsThrowable(Response<?> response) {

        int code = response.code();

        if (code > 199 && code < 300) {
            return null;
        } else if (code == 401) {
            // Any 401 that reaches the app, from any endpoint, gets this fixed message whatever
            // the server sent.
            return new Throwable("The access token was revoked");
        } else if (code == 403) {
            // The error body is read once into resp, because every parse below reuses it; if
            // reading fails, the generic 403 message is returned.
            String resp;
            try {
                resp = response.errorBody().string();
            } catch (Exception e) {
                return new Throwable("You are not authorized to view this content");
            }
            try {
                // A 403 body that parses with both user and company set returns "403 Unauthorized"
                // with the raw body as its cause. A parse failure only prints the stack trace and
                // falls through to the ApiError attempts.
                SendModels.Error403 error403 = new Gson().fromJson(resp, SendModels.Error403.class);
                if (error403.user != null && error403.company != null) {
                    return new Throwable("403 Unauthorized", new Throwable(resp));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SendModels.ApiError error = new Gson().fromJson(resp, SendModels.ApiError.class);
                // Error code 1002 is checked before the details, so it wins even when details are
                // present.
                if (error.code == 1002) {
                    return new Throwable("company is disabled");
                }
                // The first detail's string form is split at its first '='. The text from the
                // second character up to '=' becomes the message, and the text after '=' up to the
                // last character becomes the cause. A detail that prints as {email=is invalid}
                // gives message email with cause is invalid. Missing or empty details throw and
                // lead to the catch.
                String field = error.details.get(0).toString().substring(1, error.details.get(0).toString().indexOf('='));
                String message = error.details.get(0).toString().substring(error.details.get(0).toString().indexOf('=') + 1, error.details.get(0).toString().length() - 1);
                return new Throwable(field, new Throwable(message));
            } catch (Exception e) {
                // Used when the details can't be split: the body is parsed again and its message
                // field returned; only a failed parse gives the generic text.
                try {
                    SendModels.ApiError error = new Gson().fromJson(resp, SendModels.ApiError.class);
                    return new Throwable(error.message);
                } catch (Exception ee) {
                    return new Throwable("You are not authorized to view this content");
                }
            }
        } else if (code == 404) {
            // A 404 keeps the message "404" and a null cause unless the body matches this exact
            // JSON. In that case the message becomes "URL Not Found" and the cause carries the
            // requested URL. A failure reading the body is ignored.
            String error = "404";
            Throwable underlying = null;
            try {
                String resp = response.errorBody().string();
                if (resp.equals("{\"status\":404,\"error\":\"Not Found\"}")) {
                    error = "URL Not Found";
                    underlying = new Throwable(response.raw().request().url().toString());
                }
            } catch (Exception e) {

            }
            return new Throwable(error, underlying);
        } else if (code == 422) {
            // As for 403, the error body is read once and both parses below use resp.
            String resp = null;
            // Same detail split as for 403, without the Error403 and 1002 checks. Any failure,
            // including an unreadable body, moves on to the message field.
            try {
                resp = response.errorBody().string();
                SendModels.ApiError error = new Gson().fromJson(resp, SendModels.ApiError.class);
                String field = error.details.get(0).toString().substring(1, error.details.get(0).toString().indexOf('='));
                String message = error.details.get(0).toString().substring(error.details.get(0).toString().indexOf('=') + 1, error.details.get(0).toString().length() - 1);
                return new Throwable(field, new Throwable(message));
            } catch (Exception e) {

            }
            // If resp is still null because reading failed, this parse yields no usable object,
            // the catch swallows the error, and the fixed "Unprocessable Entity" text is returned.
            try {
                SendModels.ApiError error = new Gson().fromJson(resp, SendModels.ApiError.class);
                if (error.message != null) {
                    return new Throwable(error.message);
                }
            } catch (Exception e) {

            }
            return new Throwable("Unprocessable Entity");
        } else if (code == 503) {
            return new Throwable("503");
        } else if (code > 499 && code < 600) {
            return new Throwable("The server may be down. Try again later.");
        } else {
            return new Throwable("Error Code " + code);
        }
    }


    /**
     * Adapts an app Callback to a Retrofit callback. A null appCallback, as passed by
     * revokeTokens, makes both paths do nothing. Every HTTP response, even an error status,
     * arrives at onResponse here, so checkForErrorsThrowable decides between the app's onResponse
     * and onFailure. Only transport failures reach onFailure.
     */
    protected <T> retrofit2.Callback<T> interceptResponse(final Callback<T> appCallback) {
        return new retrofit2.Callback<T>() {
            @Override
            public void onResponse(retrofit2.Call<T> call, Response<T> response) {
                if (appCallback == null) return;
                Throwable error = checkForErrorsThrowable(response);
                if (error == null) {
                    appCallback.onResponse(response);
                } else {
                    appCallback.onFailure(error);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<T> call, Throwable t) {
                if (appCallback == null) return;
                returnFailure(appCallback, t);
            }
        };
    }


    /**
     * A null throwable, or one without a message, is reported as "timeout", so the app always
     * receives a Throwable that has a message.
     */
    private <T> void returnFailure(Callback<T> appCallback, Throwable t) {
        if (t != null && t.getMessage() != null) {
            appCallback.onFailure(t);
        } else {
            appCallback.onFailure(new Throwable("timeout"));
        }
    }


    /**
     * Clears the cached token so that the next resource request reloads it from get_callback,
     * after the app has stored the new one. The password grant goes to oauth/, so processRequest
     * sends it without adding any token headers.
     */
    public void getTokens(String email, String password, String scope, Callback<Token> callback) {
        current_access_token = "";
        api.authorize(client_id, email, password, client_secret, scope).enqueue(interceptResponse(callback));
    }


    /**
     * Fire and forget: the null callback means neither the result nor an error is reported to
     * anyone.
     */
    public void revokeTokens(String refreshToken) {
        current_access_token = "";
        api.revoke(client_id, client_secret, refreshToken).enqueue(interceptResponse(null));
    }

    /**
     * The caller's token is sent as an explicit Authorization header. processRequest therefore
     * neither replaces it nor resends on a 401, and returns that response unchanged.
     */
    public void resetPassword(String authToken, String emailAddress, Callback<Object> callback) {
        api.resetPassword("Bearer " + authToken, emailAddress).enqueue(interceptResponse(callback));
    }

    /**
     * The page size is fixed at 100 in the API path, and no page parameter is sent.
     */
    public void beaconsListAll(Callback<ListBeaconResponse> callback) {
        api.beaconsListAll().enqueue(interceptResponse(callback));
    }

    public void beaconsCreate(Beacon beacon, Callback<CreateBeaconResponse> callback) {
        api.beaconsCreate(new SendModels.BeaconAdd(beacon)).enqueue(interceptResponse(callback));
    }

    public void beaconsDelete(String beaconId, Callback<Object> callback) {
        api.beaconsDelete(beaconId).enqueue(interceptResponse(callback));
    }

    public void beaconsUpdate(String beaconId, Beacon beacon, Callback<CreateBeaconResponse> callback) {
        api.beaconsUpdate(beaconId, new SendModels.BeaconSend(beacon)).enqueue(interceptResponse(callback));
    }

    public void networksListAll(Callback<ListNetworkResponse> callback) {
        api.networksListAll().enqueue(interceptResponse(callback));
    }

    public void networksCreate(Network network, Callback<CreateNetworkResponse> callback) {
        api.networksCreate(new SendModels.NetworkAdd(network)).enqueue(interceptResponse(callback));
    }

    public void networksDelete(String networkId, Callback<Object> callback) {
        api.networksDelete(networkId).enqueue(interceptResponse(callback));
    }

    public void networksUpdate(String networkId, Network network, Callback<CreateNetworkResponse> callback) {
        api.networksUpdate(networkId, new SendModels.NetworkSend(network)).enqueue(interceptResponse(callback));
    }

    public void safetyDelete(String safetyId, Callback<Object> callback) {
        api.safetyDelete(safetyId).enqueue(interceptResponse(callback));
    }

    public void safetyCreate(Safety safety, Callback<CreateSafetyResponse> callback) {
        api.safetyCreate(new SendModels.SafetySend(safety)).enqueue(interceptResponse(callback));
    }

    /**
     * The argument order differs from the API method, which takes device_id first.
     */
    public void safetyListAll(int page, String device_id, Callback<ListSafetyResponse> callback) {
        api.safetyListAll(device_id, page).enqueue(interceptResponse(callback));
    }

    public void safetyGet(String safetyId, Callback<CreateSafetyResponse> callback) {
        // Always asks the server to expand users in the returned safety.
        api.safetyGet(safetyId, "users").enqueue(interceptResponse(callback));
    }

    public void safetyUpdate(String safetyId, Safety safety, Callback<CreateSafetyResponse> callback) {
        api.safetyUpdate(new SendModels.UpdateSafetySend(safety), safetyId).enqueue(interceptResponse(callback));
    }

    public void devicesCreate(Device device, Callback<CreateDeviceResponse> callback) {
        api.devicesCreate(new SendModels.DeviceSend(device)).enqueue(interceptResponse(callback));
    }

    /**
     * Builds a fresh Device and sets only on_reminder before wrapping it. deviceModifyMasterSwitch
     * does the same with notifications_enabled, and both PATCH the same devices path as
     * devicesUpdate.
     */
    public void deviceModifyReminder(String deviceId, boolean remindersOn, Callback<CreateDeviceResponse> callback) {
        Device mod = new Device();
        mod.on_reminder = remindersOn;
        api.deviceModifyReminder(new SendModels.DeviceSend(mod), deviceId).enqueue(interceptResponse(callback));
    }

    public void deviceModifyMasterSwitch(String deviceId, boolean masterSwitchStatus, Callback<CreateDeviceResponse> callback) {
        Device mod = new Device();
        mod.notifications_enabled = masterSwitchStatus;
        api.deviceModifyMasterSwitch(new SendModels.DeviceSend(mod), deviceId).enqueue(interceptResponse(callback));
    }

    public void devicesUpdate(String deviceId, Device device, Callback<CreateDeviceResponse> callback) {
        api.devicesUpdate(new SendModels.DeviceSend(device), deviceId).enqueue(interceptResponse(callback));
    }

    public void devicesDelete(String deviceId, Callback<Object> callback) {
        api.devicesDelete(deviceId).enqueue(interceptResponse(callback));
    }

    /**
     * modifiedSince goes into the If-Modified-Since header rather than the query string.
     */
    public void devicesShow(String deviceId, String modifiedSince, Callback<CreateDeviceResponse> callback) {
        api.devicesShow(deviceId, modifiedSince).enqueue(interceptResponse(callback));
    }

    public void devicesFollowAll(String deviceId, Callback<CreateDeviceResponse> callback) {
        api.devicesFollowAll(deviceId).enqueue(interceptResponse(callback));
    }

    public void devicesUnfollowAll(String deviceId, Callback<CreateDeviceResponse> callback) {
        api.devicesUnfollowAll(deviceId).enqueue(interceptResponse(callback));
    }

    public void devicesUnfollowUser(String deviceId, String userId, Callback<CreateDeviceResponse> callback) {
        api.devicesUnfollowUser(deviceId, userId).enqueue(interceptResponse(callback));
    }

    public void devicesFollowUsers(String deviceId, List<String> listofUserIds, Callback<CreateDeviceResponse> callback) {
        api.devicesFollowUsers(deviceId, new SendModels.FollowUserList(listofUserIds)).enqueue(interceptResponse(callback));
    }

    public void devicesFollowUser(String deviceId, String userId, Callback<CreateDeviceResponse> callback) {
        api.devicesFollowUser(deviceId, userId).enqueue(interceptResponse(callback));
    }

    /**
     * As with resetPassword, the explicit Authorization header keeps processRequest from adding
     * its own token or resending on a 401.
     */
    public void companyCreate(String authToken, String companyName, String userName, String email, String password, String lang, Callback<CreateCompanyResponse> callback) {
        api.companiesCreate("Bearer " + authToken, new SendModels.CompanySend(companyName, userName, email, password, lang)).enqueue(interceptResponse(callback));
    }

    /**
     * Client-credentials grant using the id and secret the caller supplies, not the ones given to
     * the constructor.
     */
    public void temporaryAuth(String clientId, String clientSecret, String clientScope, Callback<Token> callback) {
        api.temp_auth(clientId, clientSecret, clientScope).enqueue(interceptResponse(callback));
    }

    public void companyMy(String expand, Callback<CreateCompanyResponse> callback) {
        api.companiesMy(expand).enqueue(interceptResponse(callback));
    }

    public void companyCreateBadges(Callback<CreateCompanyResponse> callback) {
        api.companiesCreateBadges().enqueue(interceptResponse(callback));
    }

    public void companiesBadgesURL(Callback<BadgeResponse> callback) {
        api.companiesBadgesURL().enqueue(interceptResponse(callback));
    }

    public void companiesFavorites(List<Favorite> favorites, Callback<CreateCompanyResponse> callback) {
        api.companiesFavorites(new SendModels.FavoriteSend(favorites)).enqueue(interceptResponse(callback));
    }

    public void fencesListAll(Callback<ListFenceResponse> callback) {
        api.fencesListAll().enqueue(interceptResponse(callback));
    }

    public void fencesCreate(Fence fence, Callback<CreateFenceResponse> callback) {
        api.fencesCreate(new SendModels.FenceAdd(fence)).enqueue(interceptResponse(callback));
    }

    public void fencesDelete(String fenceId, Callback<Object> callback) {
        api.fencesDelete(fenceId).enqueue(interceptResponse(callback));
    }

    public void futuresDelete(String futureId, Callback<Object> callback) {
        api.futuresDelete(futureId).enqueue(interceptResponse(callback));
    }

    public void fencesUpdate(String fenceId, Fence fence, Callback<CreateFenceResponse> callback) {
        api.fencesUpdate(fenceId, new SendModels.FenceSend(fence)).enqueue(interceptResponse(callback));
    }

    public void groupsListAll(Callback<ListGroupResponse> callback) {
        api.groupsListAll().enqueue(interceptResponse(callback));
    }

    public void groupsCreate(Group group, Callback<CreateGroupResponse> callback) {
        api.groupsCreate(new SendModels.GroupSend(group)).enqueue(interceptResponse(callback));
    }

    public void groupsDelete(String groupId, Callback<Object> callback) {
        api.groupsDelete(groupId).enqueue(interceptResponse(callback));
    }

    public void groupsUpdate(String groupId, Group group, Callback<CreateGroupResponse> callback) {
        api.groupsUpdate(groupId, new SendModels.GroupSend(group)).enqueue(interceptResponse(callback));
    }

    public void usersCreate(User user, Callback<CreateUserResponse> callback) {
        // User creation always requests this fixed expand list, while the update methods take the
        // expand value from the caller.
        api.usersCreate(new SendModels.UserSend(user, "memberships,phones,status,status.changed_by_user")).enqueue(interceptResponse(callback));
    }

    public void usersDelete(String userId, Callback<Object> callback) {
        api.usersDelete(userId).enqueue(interceptResponse(callback));
    }

    public void usersProfile(String ifModifiedSince, String userId, String expand, Callback<CreateUserResponse> callback) {
        api.usersProfile(ifModifiedSince, userId, expand).enqueue(interceptResponse(callback));
    }

    public void usersUpdateProfile(String expand, String userId, User user, Callback<CreateUserResponse> callback) {
        api.usersUpdateProfile(userId, new SendModels.UserSend(user, expand)).enqueue(interceptResponse(callback));
    }

    /**
     * Arguments reach the API in a different order than this method takes them. noneMatch and
     * ifModifiedSince become headers, and ids is sent as repeated id[] query values.
     */
    public void usersListAll(String noneMatch, BigDecimal cached_at, String name, List<Integer> ids, String onlyKey, String sort, int page, String ifModifiedSince, String expand, String groupId, int page_size, Callback<ListUserResponse> callback) {
        api.usersListAll(ifModifiedSince, noneMatch, expand, groupId, page_size, page, sort, name, onlyKey, cached_at, ids).enqueue(interceptResponse(callback));
    }

    public void usersMyProfile(String ifModifiedSince, String expand, Callback<CreateUserResponse> callback) {
        api.usersMyProfile(ifModifiedSince, expand).enqueue(interceptResponse(callback));
    }

    public void usersUpdateMyProfile(String expand, User user, Callback<CreateUserResponse> callback) {
        api.usersUpdateMyProfile(new SendModels.UserSend(user, expand)).enqueue(interceptResponse(callback));
    }

    public void usersHistory(int page, String userId, String sortDate, Callback<ListStatusResponse> callback) {
        // The history filter is sent as created_at equal to ">=" followed by sortDate, sorted
        // newest first by -created_at, with the changing user and application expanded.
        api.usersHistory(userId, ">=" + sortDate, "changed_by_user,application", page, "-created_at").enqueue(interceptResponse(callback));
    }

    public void usersFutures(int page, String userId, Callback<ListFuturesResponse> callback) {
        // Futures come back sorted by apply_at, with the changing user expanded.
        api.usersFutures(userId, "changed_by_user", page, "apply_at").enqueue(interceptResponse(callback));
    }

    public void unfollowedUsers(String deviceId, int page_size, Callback<ListUserResponse> callback) {
        api.unfollowedUsers(deviceId, page_size).enqueue(interceptResponse(callback));
    }

    public void followedUsers(String deviceId, int page_size, Callback<ListUserResponse> callback) {
        api.followedUsers(deviceId, page_size).enqueue(interceptResponse(callback));
    }

    public void usersUpdateMyStatus(Status status, String status_expand, Callback<CreateStatusResponse> callback) {
        api.usersUpdateMyStatus(new SendModels.StatusSend(status, status_expand)).enqueue(interceptResponse(callback));
    }

    public void usersAddFutureStatus(Future future, String userId, String future_expand, Callback<CreateFutureResponse> callback) {
        api.usersAddFutureStatus(userId, new SendModels.FutureSend(future, future_expand)).enqueue(interceptResponse(callback));
    }

    /**
     * Posts a new status for the given user through usersCreateStatus, without an expand value in
     * the body.
     */
    public void usersUpdateStatus(String userId, Status status, Callback<CreateStatusResponse> callback) {
        api.usersCreateStatus(userId, new SendModels.StatusSend(status)).enqueue(interceptResponse(callback));
    }

    /**
     * Same step on the statuses_without_fingerprint endpoint, with statusListExpand carried inside
     * the body.
     */
    public void usersUpdateStatusNoFingerprint(String userId, StatusNoFingerprint status, String statusListExpand, Callback<StatusNoFingerprintResponse> callback) {
        api.usersCreateStatusWithoutFingerprint(userId, new SendModels.StatusSendNoFingerprint(status, statusListExpand)).enqueue(interceptResponse(callback));
    }

    /**
     * The favorite, unfavorite and hide calls each PATCH a StatusSend built from the whole status
     * to their own path under users/my/statuses.
     */
    public void usersFavoriteMyStatus(Status status, Callback<Object> callback) {
        api.usersMyStatusFavorite(new SendModels.StatusSend(status)).enqueue(interceptResponse(callback));
    }

    public void usersUnfavoriteMyStatus(Status status, Callback<Object> callback) {
        api.usersMyStatusUnfavorite(new SendModels.StatusSend(status)).enqueue(interceptResponse(callback));
    }

    public void usersHideMyStatus(Status status, Callback<Object> callback) {
        api.usersMyStatusHide(new SendModels.StatusSend(status)).enqueue(interceptResponse(callback));
    }

    /**
     * The response is kept as a raw JsonObject, so parsing the keys is left to the caller.
     */
    public void getApiKeys(Callback<JsonObject> callback) {
        api.getKeys().enqueue(interceptResponse(callback));
    }

    public void addAutomaticStatusUpdateEvents(List<AutomaticUpdateEvent> events, Callback<AutomaticUpdateEventResponse> callback) {
        api.addAutomaticStatusUpdateEvent(new SendModels.SendAutomaticUpdateEvent(events)).enqueue(interceptResponse(callback));
    }

    /**
     * GET on api/v4/ok; its result reaches the callback only as success or failure.
     */
    public void ok(Callback<Object> callback) {
        api.ok().enqueue(interceptResponse(callback));
    }



    /**
     * Retrofit service interface. Each method's annotations give the HTTP verb, the path relative
     * to baseURL, and where each argument goes. Methods under API_PREFIX pass through token
     * handling in processRequest, while the oauth ones do not.
     */
    protected interface API {

        @POST(API_PREFIX + "automatic_update_events")
        Call<AutomaticUpdateEventResponse> addAutomaticStatusUpdateEvent(@Body SendModels.SendAutomaticUpdateEvent event);

        /**
         * Password grant: the grant type is fixed in the query string and the credentials go in a
         * form body.
         */
        @FormUrlEncoded
        @POST("oauth/token?grant_type=password")
        Call<Token>
        authorize(@Field("client_id") String client_id,
                  @Field("username") String username,
                  @Field("password") String password,
                  @Field("client_secret") String client_secret,
                  @Field("scope") String scope);

        @POST(API_PREFIX + "beacons")
        Call<CreateBeaconResponse> beaconsCreate(@Body SendModels.BeaconAdd send);

        @DELETE(API_PREFIX + "beacons/{id}")
        Call<Object> beaconsDelete(@Path("id") String id);

        @GET(API_PREFIX + "beacons?page_size=100")
        Call<ListBeaconResponse> beaconsListAll();

        @PATCH(API_PREFIX + "beacons/{id}")
        Call<CreateBeaconResponse> beaconsUpdate(@Path("id") String id, @Body SendModels.BeaconSend send);

        @GET(API_PREFIX + "companies/my/badges")
        Call<BadgeResponse> companiesBadgesURL();

        @POST(API_PREFIX + "companies")
        Call<CreateCompanyResponse> companiesCreate(@Header("Authorization") String auth, @Body SendModels.CompanySend send);

        @POST(API_PREFIX + "companies/my/badges")
        Call<CreateCompanyResponse> companiesCreateBadges();

        @POST(API_PREFIX + "companies/my/favorites")
        Call<CreateCompanyResponse> companiesFavorites(@Body SendModels.FavoriteSend send);

        @GET(API_PREFIX + "companies/my")
        Call<CreateCompanyResponse> companiesMy(@Query("expand") String expand);

        /**
         * This method, deviceModifyReminder and devicesUpdate share one PATCH path and body type;
         * only the Java entry point differs.
         */
        @PATCH(API_PREFIX + "devices/{id}")
        Call<CreateDeviceResponse> deviceModifyMasterSwitch(@Body SendModels.DeviceSend send, @Path("id") String deviceId);

        @PATCH(API_PREFIX + "devices/{id}")
        Call<CreateDeviceResponse> deviceModifyReminder(@Body SendModels.DeviceSend send, @Path("id") String deviceId);

        @POST(API_PREFIX + "devices")
        Call<CreateDeviceResponse> devicesCreate(@Body SendModels.DeviceSend send);

        @DELETE(API_PREFIX + "devices/{id}")
        Call<Object> devicesDelete(@Path("id") String id);

        @POST(API_PREFIX + "devices/{id}/follow/all")
        Call<CreateDeviceResponse> devicesFollowAll(@Path("id") String deviceId);

        @POST(API_PREFIX + "devices/{id}/follow/users/{user}")
        Call<CreateDeviceResponse> devicesFollowUser(@Path("id") String deviceId, @Path("user") String userId);

        @POST(API_PREFIX + "devices/{id}/follow/users")
        Call<CreateDeviceResponse> devicesFollowUsers(@Path("id") String deviceId, @Body SendModels.FollowUserList userIds);

        /**
         * The If-Modified-Since header lets the server answer 304, which checkForErrorsThrowable
         * turns into an "Error Code 304" failure.
         */
        @GET(API_PREFIX + "devices/{id}")
        Call<CreateDeviceResponse> devicesShow(@Path("id") String deviceId, @Header("If-Modified-Since") String modifiedSince);

        @DELETE(API_PREFIX + "devices/{id}/follow/all")
        Call<CreateDeviceResponse> devicesUnfollowAll(@Path("id") String deviceId);

        @DELETE(API_PREFIX + "devices/{id}/follow/users/{user}")
        Call<CreateDeviceResponse> devicesUnfollowUser(@Path("id") String deviceId, @Path("user") String userId);

        @PATCH(API_PREFIX + "devices/{id}")
        Call<CreateDeviceResponse> devicesUpdate(@Body SendModels.DeviceSend send, @Path("id") String deviceId);

        @POST(API_PREFIX + "fences")
        Call<CreateFenceResponse> fencesCreate(@Body SendModels.FenceAdd send);

        @DELETE(API_PREFIX + "fences/{id}")
        Call<Object> fencesDelete(@Path("id") String id);

        /**
         * Fences are listed with a page size of 150, unlike the 100 used for beacons, groups and
         * networks.
         */
        @GET(API_PREFIX + "fences?page_size=150")
        Call<ListFenceResponse> fencesListAll();

        @PATCH(API_PREFIX + "fences/{id}")
        Call<CreateFenceResponse> fencesUpdate(@Path("id") String id, @Body SendModels.FenceSend send);

        @GET(API_PREFIX + "devices/{id}/follow/users/followed")
        Call<ListUserResponse> followedUsers(@Path("id") String deviceId, @Query("page_size") int page_size);

        @DELETE(API_PREFIX + "futures/{id}")
        Call<Object> futuresDelete(@Path("id") String id);

        @GET(API_PREFIX + "keys")
        Call<JsonObject> getKeys();

        @POST(API_PREFIX + "groups")
        Call<CreateGroupResponse> groupsCreate(@Body SendModels.GroupSend send);

        @DELETE(API_PREFIX + "groups/{id}")
        Call<Object> groupsDelete(@Path("id") String id);

        @GET(API_PREFIX + "groups?page_size=100")
        Call<ListGroupResponse> groupsListAll();

        @PATCH(API_PREFIX + "groups/{id}")
        Call<CreateGroupResponse> groupsUpdate(@Path("id") String id, @Body SendModels.GroupSend group);

        @POST(API_PREFIX + "networks")
        Call<CreateNetworkResponse> networksCreate(@Body SendModels.NetworkAdd send);

        @DELETE(API_PREFIX + "networks/{id}")
        Call<Object> networksDelete(@Path("id") String id);

        @GET(API_PREFIX + "networks?page_size=100")
        Call<ListNetworkResponse> networksListAll();

        @PATCH(API_PREFIX + "networks/{id}")
        Call<CreateNetworkResponse> networksUpdate(@Path("id") String id, @Body SendModels.NetworkSend send);

        @GET(API_PREFIX + "ok")
        Call<Object> ok();

        /**
         * Refresh grant, called synchronously from waitForUpToDateTokens and from no public method
         * of this class.
         */
        @FormUrlEncoded
        @POST("oauth/token?grant_type=refresh_token")
        Call<Token>
        refresh(@Field("client_id") String client_id,
                @Field("client_secret") String client_secret,
                @Field("refresh_token") String refresh_token);

        /**
         * Takes its own Authorization header; email goes in the query string, not the body.
         */
        @POST(API_PREFIX + "passwords")
        Call<Object> resetPassword(@Header("Authorization") String auth, @Query("email") String email);

        /**
         * Revokes the given token. The declared response type is Token, but revokeTokens ignores
         * the result.
         */
        @FormUrlEncoded
        @POST("oauth/revoke")
        Call<Token>
        revoke(@Field("client_id") String client_id,
               @Field("client_secret") String client_secret,
               @Field("token") String token);

        @POST(API_PREFIX + "safeties")
        Call<CreateSafetyResponse> safetyCreate(@Body SendModels.SafetySend send);

        @DELETE(API_PREFIX + "safeties/{id}")
        Call<Object> safetyDelete(@Path("id") String id);

        @GET(API_PREFIX + "safeties/{id}")
        Call<CreateSafetyResponse> safetyGet(@Path("id") String id, @Query("expand") String expand);

        @GET(API_PREFIX + "safeties")
        Call<ListSafetyResponse> safetyListAll(@Query("device_id") String device_id, @Query("page") int page);

        @PATCH(API_PREFIX + "safeties/{id}")
        Call<CreateSafetyResponse> safetyUpdate(@Body SendModels.UpdateSafetySend send, @Path("id") String id);

        /**
         * Client-credentials grant used by temporaryAuth.
         */
        @FormUrlEncoded
        @POST("oauth/token?grant_type=client_credentials")
        Call<Token>
        temp_auth(@Field("client_id") String client_id,
                  @Field("client_secret") String client_secret,
                  @Field("scope") String scope);

        @GET(API_PREFIX + "devices/{id}/follow/users/available")
        Call<ListUserResponse> unfollowedUsers(@Path("id") String deviceId, @Query("page_size") int page_size);

        @POST(API_PREFIX + "users/{id}/futures")
        Call<CreateFutureResponse> usersAddFutureStatus(@Path("id") String userId, @Body SendModels.FutureSend send);

        @POST(API_PREFIX + "users")
        Call<CreateUserResponse> usersCreate(@Body SendModels.UserSend send);

        @POST(API_PREFIX + "users/{id}/statuses")
        Call<CreateStatusResponse> usersCreateStatus(@Path("id") String userId, @Body SendModels.StatusSend send);

        @POST(API_PREFIX + "users/{id}/statuses_without_fingerprint")
        Call<StatusNoFingerprintResponse> usersCreateStatusWithoutFingerprint(@Path("id") String userId, @Body SendModels.StatusSendNoFingerprint send);

        @DELETE(API_PREFIX + "users/{id}")
        Call<Object> usersDelete(@Path("id") String id);

        @GET(API_PREFIX + "users/{id}/futures")
        Call<ListFuturesResponse> usersFutures(@Path("id") String userId, @Query("expand") String expand, @Query("page") int page, @Query("sort") String sort);

        @GET(API_PREFIX + "users/{id}/statuses")
        Call<ListStatusResponse> usersHistory(@Path("id") String userId, @Query("created_at") String date, @Query("expand") String expand, @Query("page") int page, @Query("sort") String sort);

        /**
         * Retrofit skips null header and query values, so callers can pass null for filters they
         * don't use. page and page_size are ints and are always sent.
         */
        @GET(API_PREFIX + "users")
        Call<ListUserResponse> usersListAll(
                @Header("If-Modified-Since") String modifiedSinceHeader,
                @Header("If-None-Match") String noneMatch,
                @Query("expand") String expand,
                @Query("group_id") String group_id,
                @Query("page_size") int page_size,
                @Query("page") int page,
                @Query("sort") String sort,
                @Query("name") String name,
                @Query("only") String onlyKey,
                @Query("cached_at") BigDecimal cached_at,
                @Query("id[]") List<Integer> ids);

        @GET(API_PREFIX + "users/my")
        Call<CreateUserResponse> usersMyProfile(@Header("If-Modified-Since") String modifiedSince, @Query("expand") String expand);

        @PATCH(API_PREFIX + "users/my/statuses/favorite")
        Call<Object> usersMyStatusFavorite(@Body SendModels.StatusSend send);

        @PATCH(API_PREFIX + "users/my/statuses/hide")
        Call<Object> usersMyStatusHide(@Body SendModels.StatusSend status);

        @PATCH(API_PREFIX + "users/my/statuses/unfavorite")
        Call<Object> usersMyStatusUnfavorite(@Body SendModels.StatusSend send);

        @GET(API_PREFIX + "users/{id}")
        Call<CreateUserResponse> usersProfile(@Header("If-Modified-Since") String modifiedSinceHeader, @Path("id") String id, @Query("expand") String expand);

        @PATCH(API_PREFIX + "users/my")
        Call<CreateUserResponse> usersUpdateMyProfile(@Body SendModels.UserSend send);

        @POST(API_PREFIX + "users/my/statuses")
        Call<CreateStatusResponse> usersUpdateMyStatus(@Body SendModels.StatusSend status);

        @PATCH(API_PREFIX + "users/{id}")
        Call<CreateUserResponse> usersUpdateProfile(@Path("id") String userId, @Body SendModels.UserSend send);
    }

    /**
     * A non-static inner class, so it reads log_listener and the token state of its CallAPI. It
     * logs the trimmed path, runs processRequest, then logs the final status code through the same
     * apiRequested method.
     */
    public class SIOApiCallInterceptor implements Interceptor {

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            log_listener.apiRequested(trimUrlStringOfExcessInformation(request.url().toString()));

            okhttp3.Response response = processRequest(chain, chain.request());

            log_listener.apiRequested("" + response.code());

            return response;
        }

    }

    /**
     * Keeps the part of the URL after the first ".com" and before the first '?'. A URL ending in
     * .com/api/v4/users?page=2 gives /api/v4/users; without a '?', everything after ".com" is
     * kept.
     */
    protected String trimUrlStringOfExcessInformation(String url) {
        int start = url.indexOf(".com");
        int end = url.indexOf("?");
        if (end == -1) {
            return url.substring(start + 4, url.length());
        } else {
            return url.substring(start + 4, end);
        }
    }

    /**
     * Calls waitForUpToDateTokens first so that a pending refresh completes before the token is
     * read; otherwise this request would carry the token that just failed. An empty cached token
     * is then reloaded from get_callback.
     */
    protected Request addTokensToRequest(Request request) throws IOException {

        waitForUpToDateTokens(request);

        if (current_access_token.isEmpty()) {
            this.current_access_token = get_callback.accessToken();
        }

        Request.Builder newRequest = request.newBuilder();

        // header() replaces any value already set, so these three headers always carry this
        // class's values. Authorization is added only when the caller set none and a token is
        // known.
        newRequest.header("Accept", "application/json");
        newRequest.header("SIO-Version", sio_version_string);
        newRequest.header("User-Agent", user_agent_string);

        if (request.header("Authorization") == null && !current_access_token.isEmpty()) {
            newRequest.header("Authorization", "Bearer " + current_access_token);
        }

        return newRequest.build();
    }


    /**
     * Decides what processRequest does with a response. Password-grant responses always count as
     * SUCCESS. A 401 whose Www-Authenticate header mentions a revoked or invalid token gives
     * LOGOUT. Any other 401, including one with no such header, gives REFRESH, and every other
     * status gives SUCCESS.
     */
    protected int getResponseAction(okhttp3.Response response) {

        int statusCode = response.code();
        String wwwAuth = response.headers().get("Www-Authenticate");

        String url = response.request().url().toString();
        if (url.contains("oauth/token?grant_type=password")) {
            return RESPONSE_ACTION_SUCCESS;
        }

        if (statusCode == 401) {
            if (wwwAuth != null) {

                if (wwwAuth.contains("The access token was revoked")) {
                    return RESPONSE_ACTION_LOGOUT;
                }

                if (wwwAuth.contains("The access token is invalid")) {
                    return RESPONSE_ACTION_LOGOUT;
                }

            }
        }

        if (statusCode == 401) {
            return RESPONSE_ACTION_REFRESH;
        }

        return RESPONSE_ACTION_SUCCESS;
    }


    /**
     * Runs every non-OAuth call through token handling. It attaches headers and sends the request,
     * then acts on the response action: return the response, refresh and resend, or resend only if
     * the token changed while the call was out. Each resend starts again from the caller's
     * original request, so fresh headers are built for it. A request whose caller set its own
     * Authorization is never resent, since it would carry that same header again.
     */
    protected okhttp3.Response processRequest(Interceptor.Chain chain,
                                              Request request) throws IOException {

        // OAuth calls whose URL starts with baseURL plus oauth/, including the refresh made inside
        // waitForUpToDateTokens, are sent untouched. They get no bearer header and never trigger a
        // refresh of their own.
        String theUrl = request.url().toString();
        String authUrlStart = baseURL + "oauth/";
        if (theUrl.startsWith(authUrlStart)) {
            return chain.proceed(request);
        }

        Request requestForRetrying = addTokensToRequest(request);
        okhttp3.Response response = chain.proceed(requestForRetrying);

        int actionType = getResponseAction(response);
        // request here is the caller's original, so this check sees only a header the caller set,
        // not the one added by addTokensToRequest.
        if (actionType == RESPONSE_ACTION_SUCCESS || request.header("Authorization") != null) {
            return response;
        }

        if (actionType == RESPONSE_ACTION_LOGOUT) {
            // Blocks until any refresh another call started has finished, so current_access_token
            // is current before it is compared with the token this request sent.
            waitForUpToDateTokens(requestForRetrying);
            String bearerToken = requestForRetrying.header("Authorization");
            if (bearerToken == null) {
                return response;
            } else {

                // Drops the seven-character "Bearer " prefix added by addTokensToRequest. Equal
                // tokens mean nothing changed, and the 401 goes back to the caller. A different
                // token means another call refreshed in the meantime, so the request is rebuilt
                // and resent.
                String requestToken = bearerToken.substring(7, bearerToken.length());

                if (requestToken.equals(current_access_token)) {
                    System.out.println("TOKENS STILL REVOKED/INVALID");
                    return response;
                } else {
                    System.out.println("TOKENS HAVE CHANGED SINCE REVOKED");
                    response.close();
                    return processRequest(chain, request);
                }
            }
        } else {

            // The 401 is answered by a resend or by the refresh's own failure, never returned.
            response.close();

            // Setting the flag before waiting makes this thread, or whichever thread takes the
            // lock first, perform the refresh. Threads that get the lock later see the flag
            // cleared and reuse the new token.
            tokensNeedToBeRefreshed = true;

            okhttp3.Response refreshFailedResponse =
                    waitForUpToDateTokens(requestForRetrying);
            // Null means either this refresh succeeded or another call's refresh had already
            // cleared the flag; the original request is then resent with fresh headers. A failed
            // refresh returns its built response, carrying the refresh call's code and error body,
            // instead of the original 401.
            if (refreshFailedResponse == null) {
                return processRequest(chain, request);
            } else {
                int code = refreshFailedResponse.code();
                log_listener.apiRequested("Failed to refresh tokens - " + code);
                return refreshFailedResponse;
            }
        }

    }


    /**
     * Synchronized on this CallAPI, so only one refresh runs at a time and other callers queue
     * behind it. The refresh runs synchronously with the refresh token from get_callback. On 200
     * the new tokens are cached, passed to store_callback, and null is returned; any other code
     * returns a response built from the refresh reply. Either way the flag is cleared, so requests
     * already waiting do not repeat a failed refresh.
     */
    protected synchronized okhttp3.Response waitForUpToDateTokens(Request request) throws IOException {
        if (tokensNeedToBeRefreshed) {
            retrofit2.Response<Token> r =
                    api.refresh(client_id, client_secret, get_callback.refreshToken()).execute();

            int code = r.code();
            // Only exactly 200 counts as success here; any other code, including another 2xx,
            // takes the failure branch.
            if (code == 200) {
                current_access_token = r.body().access_token;
                store_callback.tokensHaveChanged(current_access_token, r.body().refresh_token);
                System.out.println("REFRESH SUCCESS");
                tokensNeedToBeRefreshed = false;
                return null;
            } else {
                System.out.println("REFRESH FAILED");
                tokensNeedToBeRefreshed = false;
                return buildResponseFromRetrofitResponse(r, request);
            }
        } else {
            return null;
        }
    }



    /**
     * Protected so that a subclass can supply its own response builder.
     */
    protected okhttp3.Response.Builder getResponseBuilder() {
        return new okhttp3.Response.Builder();
    }


    /**
     * Turns the failed refresh reply into an OkHttp response attached to the request that
     * triggered the refresh, so it comes back to the caller as that request's response. The body
     * is always labelled as JSON and falls back to {} when the reply has no error body.
     */
    protected okhttp3.Response buildResponseFromRetrofitResponse(retrofit2.Response<Token> r,
                                                                 Request request) throws IOException {
        String body = getHttpBody(r);
        String message = getHttpMessage(r);

        // Build new response
        return getResponseBuilder()
                .message(message)
                .protocol(Protocol.HTTP_1_1)
                .request(request)
                .code(r.code())
                .body(ResponseBody.create(MediaType.parse("application/json"), body))
                .build();
    }


    /**
     * A null reason phrase becomes an empty string, because the OkHttp response builder takes the
     * message as given.
     */
    protected String getHttpMessage(Response<Token> r) {
        String message = r.message();
        if (message == null) {
            message = "";
        }
        return message;
    }


    /**
     * errorBody().string() consumes the body, so this runs once per refresh reply, from
     * buildResponseFromRetrofitResponse.
     */
    protected String getHttpBody(Response<Token> r) throws IOException {
        ResponseBody errorBody = r.errorBody();
        if (errorBody == null) {
            return "{}";
        } else {
            String body = errorBody.string();
            if (body == null) {
                return "{}";
            } else {
                return body;
            }
        }
    }

}
