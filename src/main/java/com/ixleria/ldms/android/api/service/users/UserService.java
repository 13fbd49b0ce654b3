/*
 * Declares the user-account operations: login, logout, password reset, registration, profile
 * update, label subscription, bought services, additional info and device-token registration.
 * Every method returns void and delivers its outcome through the ServiceCallback argument, typed
 * to the payload it yields. Only login and getBoughtServices take a LoadingType and
 * LoadingListener to control the loading indicator. The rest use whatever the caller builder sets
 * by default. Each method takes the calling Context as its first argument.
 */
package com.ixleria.ldms.android.api.service.users;

import android.content.Context;

import com.ixleria.ldms.android.api.model.Void;
import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.List;

public interface UserService {
    void login(Context caller, String username, String password, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<LoginUser> listener);

    void logout(Context caller, ServiceCallback<Void> listener);

    void passwordReset(Context caller, String mail, ServiceCallback<Void> listener);

    void register(Context caller, String username, String password, String mail, String fullName, String interest, String avatar, String avatarData, ServiceCallback<User> listener);

    void updateProfile(Context caller, String password, String mail, String fullName, String interest, String avatar, String avatarData, ServiceCallback<User> listener);

    void subscribe(Context caller, List<String> labels, ServiceCallback<List<String>> listener);

    void getBoughtServices(Context caller, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<List<BoughtService>> listener);

    /**
     * The url is only used when the data has to be fetched, and type selects the cached entry in
     * UserServiceImpl.
     */
    void getAdditionalInfo(Context caller, String url, AdditionalInfoType type, ServiceCallback<AdditionalInfo> listener);

    /**
     * Both tokens are passed so the implementation can drop the old one before adding the new one.
     */
    void registerDeviceToken(Context caller, String newToken, String oldToken, ServiceCallback<Void> listener);
}
