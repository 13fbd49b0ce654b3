/*
 * Implements UserService by turning each operation into a JsonCommand or ContentCommand and
 * handing it to a ServiceCaller builder. The reply reaches the caller's ServiceCallback through a
 * callback wrapper, and that wrapper is given one of the CustomResponse subclasses as the parsing
 * target. Some endpoints are fixed relative paths. Others come from the links on the static
 * App.USER, so those need App.USER populated first. Two flows chain extra steps. getAdditionalInfo
 * checks a DBInstance cache and the network state before fetching, and it writes fresh results
 * back to the cache. registerDeviceToken deletes the old token and only then creates the new one.
 */
package com.ixleria.ldms.android.api.service.users;

import android.content.Context;

import com.android.volley.Request;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.Void;
import com.ixleria.ldms.android.api.model.VoidResponse;
import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.common.Command;
import com.ixleria.ldms.android.api.service.common.HTTPHeadersManager;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceCaller;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.common.content.ContentCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.content.ContentCommand;
import com.ixleria.ldms.android.api.service.common.json.JsonCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserServiceImpl implements UserService {

    /**
     * The class has no fields, so each call returns an independent, stateless instance.
     */
    public static UserService newInstance() {
        return new UserServiceImpl();
    }

    @Override
    public void login(Context caller, String username, String password, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<LoginUser> listener) {
        // Both values are put in even if null; unlike register, no null filtering is done here.
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        // Nothing is kept from build(); the outcome reaches the listener only through the
        // JsonCallbackWrapper, which parses into LoginUserResponse.
        new ServiceCaller.Builder<>(caller)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .uriAppend("user/login")
                        .params(params)
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, LoginUserResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void logout(Context caller, ServiceCallback<Void> listener) {
        // Sends no parameters and sets no loading options, so the builder defaults apply.
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .uriAppend("user/logout")
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, VoidResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void passwordReset(Context caller, String mail, ServiceCallback<Void> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("mail", mail);
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .uriAppend("user/password_reset")
                        .params(params)
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, VoidResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void register(Context caller, String username, String password, String mail, String fullName, String interest, String avatar, String avatarData, ServiceCallback<User> listener) {
        // Only non-null arguments become parameters, so an omitted field is absent from the
        // request rather than sent empty. An empty string still counts as a value and is sent.
        Map<String, String> params = new HashMap<>();
        if (username != null) {
            params.put("username", username);
        }
        if (password != null) {
            params.put("password", password);
        }
        if (mail != null) {

            params.put("mail", mail);
        }
        if (fullName != null) {
            params.put("fullName", fullName);
        }
        if (interest != null) {
            params.put("interest", interest);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
        }
        if (avatarData != null) {
            params.put("avatarData", avatarData);
        }
        // The order of params and uriAppend in the chain does not matter here, since each sets a
        // separate builder property.
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .params(params)
                        .uriAppend("user/")
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, UserResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void updateProfile(Context caller, String password, String mail, String fullName, String interest, String avatar, String avatarData, ServiceCallback<User> listener) {
        // As in register, null arguments are left out, so a caller changes only the fields it
        // passes.
        Map<String, String> params = new HashMap<>();
        if (password != null) {
            params.put("password", password);
            // The server gets the stored App.password as currentPassword alongside a new password.
            // App.password must therefore hold the current password whenever a password change is
            // requested.
            params.put("currentPassword", App.password);
        }
        if (mail != null) {
            params.put("mail", mail);
        }
        if (fullName != null) {
            params.put("fullName", fullName);
        }
        if (interest != null) {
            params.put("interest", interest);
        }
        if (avatarData != null) {
            params.put("avatarData", avatarData);
        }

        if (avatar != null) {
            params.put("avatar", avatar);
        }

        // The target is the edit link on App.USER, so App.USER and its edit link must be non-null
        // or this throws before any request is made.
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .params(params)
                        .uri(App.USER.getEdit().getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, UserResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void subscribe(Context caller, List<String> labels, ServiceCallback<List<String>> listener) {
        // labels must be non-null, since size() is called on it directly.
        Map<String, String> params = new HashMap<>();
        // An empty "labels" value clears all subscriptions
        if (labels.size() == 0) {
            params.put("labels", "");
        }
        // Each label becomes an indexed key. For example, ["news", "sport"] yields labels[0]=news
        // and labels[1]=sport, with no bare labels key. For an empty list this loop does nothing,
        // so only the bare labels key is sent.
        for (int i = 0, size = labels.size(); i < size; i++) {
            params.put("labels[" + i + "]", labels.get(i));
        }
        // The subscription link on App.USER supplies the target and must be set, as in
        // updateProfile.
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .method(Request.Method.POST)
                        .params(params)
                        .uri(App.USER.getSubscription().getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, SubscriptionResponse.class, caller))
                        .build())
                .build();
    }

    @Override
    public void getBoughtServices(Context caller, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<List<BoughtService>> listener) {
        // No HTTP method is set, unlike the other calls, so JsonCommand.Builder's default is used,
        // with the URL taken from App.USER's payments link.
        new ServiceCaller.Builder<>(caller)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<>(caller)
                        .uri(App.USER.getPayments().getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(listener, BoughtServicesResponse.class, caller))
                        .build())
                .build();
    }


    @Override
    public void getAdditionalInfo(Context caller, String url, final AdditionalInfoType type, ServiceCallback<AdditionalInfo> listener) {
        // The cached entry for this type is read first; null means nothing has been stored for it
        // yet.
        AdditionalInfo info = DBInstance.get().getAdditionalInfo(type);
        // The context is attached before any branch so the listener has it even when answered
        // directly from the cache or with an error.
        listener.setContext(caller);
        // Offline with a cached entry, the cached value is returned with null Meta and no request
        // is made.
        if (!NetworkUtils.isNetworkAvailable(caller) && info != null) {
            listener.onResponse(info, null);
        } else if (!NetworkUtils.isNetworkAvailable(caller)) {
            // Offline with nothing cached, the listener gets a NETWORK_ERROR ServiceException.
            listener.onError(new ServiceException(ServiceErrorCode.NETWORK_ERROR, "Network Error"));
        } else {
            // Online, the service is always queried even if a cached entry exists, and its reply
            // replaces the cache.
            getAdditionalInfoFromService(caller, url, type, listener);
        }
    }

    /**
     * Runs the delete of oldToken and the create of newToken in sequence. A null or empty oldToken
     * skips straight to creation, because registerDeviceTokenInternal reports success without a
     * request. For example, oldToken null with newToken "abc" makes one create request for abc.
     */
    @Override
    public void registerDeviceToken(final Context caller, final String newToken, String oldToken, final ServiceCallback<Void> listener) {
        // Delete the old token first, then register the new one
        registerDeviceTokenInternal(caller, oldToken, false, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void result, Meta meta) {
                // The new token is created only after the delete step succeeds, and its result
                // goes straight to the caller's listener.
                registerDeviceTokenInternal(caller, newToken, true, listener);
            }

            @Override
            public void onError(ServiceException error) {
                // If deleting the old token fails, the new token is never created and the caller
                // sees only the delete error.
                listener.onError(error);
            }
        });
    }

    private void registerDeviceTokenInternal(Context caller, String token, boolean register, final ServiceCallback<Void> listener) {
        // A null or empty token reports success with a null result and null Meta, so the chain in
        // registerDeviceToken keeps going without a server call.
        if (token == null || token.isEmpty()) {
            listener.onResponse(null, null);
            return;
        }

        // The loading indicator is turned off for both the delete and create steps. The path is
        // built from the token followed by /create or /delete, depending on register.
        new ServiceCaller.Builder<>(caller)
                .loadingType(ScreenLocker.LoadingType.NONE)
                .command(new ContentCommand.Builder(caller, Command.HeaderType.JSON_OBJECT)
                        .method(Request.Method.POST)
                        .uriAppend("devtokens/" + token)
                        .uriAppend(register ? "/create" : "/delete")
                        .headers(HTTPHeadersManager.getRequestJsonHeaders(caller))
                        .contentCallbackWrapper(new ContentCallbackWrapper(new ServiceCallback<String>() {
                            @Override
                            public void onResponse(String result, Meta meta) {
                                // The response body string is ignored; success is signalled with a
                                // null Void result and null Meta.
                                listener.onResponse(null, null);
                            }

                            @Override
                            public void onError(ServiceException error) {
                                listener.onError(error);
                            }
                        }, caller))
                        .build())
                .build();
    }

    private void getAdditionalInfoFromService(Context caller, String url, final AdditionalInfoType type, final ServiceCallback<AdditionalInfo> listener) {
        // Wraps the caller's listener so a successful reply is stored before being passed on.
        ServiceCallback<AdditionalInfo> cachingListener = new ServiceCallback<AdditionalInfo>() {
            @Override
            public void onResponse(AdditionalInfo response, Meta meta) {
                // The cache is written before the caller is notified, so a cache read inside the
                // caller's onResponse already sees the new value.
                DBInstance.get().updateAdditionalInfo(response, type);
                listener.onResponse(response, meta);
            }

            @Override
            public void onError(ServiceException error) {
                // Errors are forwarded without touching the cache, so an earlier cached entry
                // stays available for later offline calls.
                listener.onError(error);
            }
        };

        // The given url is used as-is as the target, with no method set, and the reply is parsed
        // as AdditionalInfoResponse.
        new ServiceCaller.Builder<>(caller)
                .command(new JsonCommand.Builder<>(caller)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(cachingListener, AdditionalInfoResponse.class, caller))
                        .build())
                .build();
    }
}
