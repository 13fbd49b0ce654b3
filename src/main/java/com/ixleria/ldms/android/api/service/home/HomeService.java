/*
 * Contract for reading the cached home data and metadata for the current app language, and for
 * downloading them into local storage. Each load method reports its outcome asynchronously through
 * a ServiceCallback. loadHomeAndMetaData is the only one that hands back the loaded HomeData. The
 * other load methods pass no payload on success.
 */
package com.ixleria.ldms.android.api.service.home;

import android.content.Context;

import com.ixleria.ldms.android.api.model.home.HomeData;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.List;

public interface HomeService {

  HomeData getHomeData();

  MetaData getMetaData();

  void loadInitialData(Context context, ScreenLocker.LoadingType loadingType,
      ServiceCallback<Void> callback);

  void loadLanguagesData(Context context, List<String> languages, ScreenLocker.LoadingType loadingType,
      ServiceCallback<Void> callback);

  void loadHomeData(Context context, ScreenLocker.LoadingType loadingType,
      ServiceCallback<Void> callback);

  void loadMetaData(Context context, ScreenLocker.LoadingType loadingType,
      ServiceCallback<Void> callback);

  void loadHomeAndMetaData(Context context, ScreenLocker.LoadingType loadingType,
      LoadingListener loadingListener, ServiceCallback<HomeData> callback);

}
