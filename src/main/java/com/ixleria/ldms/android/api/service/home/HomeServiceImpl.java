/*
 * Downloads home and metadata JSON from two endpoints, one language at a time, and stores the raw
 * strings in the database keyed by language code. It then reads them back for the current app
 * language and parses them with Gson. Each download is parsed first, so a body that does not parse
 * never replaces the stored copy. The batch loads run on a new thread that fires one home request
 * and one metadata request per language. That thread waits on a semaphore whose permits come from
 * the request callbacks, then judges success from the database. loadHomeAndMetaData needs an
 * Activity context, because it casts the context for its connectivity check.
 */
package com.ixleria.ldms.android.api.service.home;

import android.app.Activity;
import android.content.Context;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.home.HomeData;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.service.common.Command;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceCaller;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.common.content.ContentCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.content.ContentCommand;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.ConnectionChecker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class HomeServiceImpl implements HomeService {

  /**
   * Path segments passed to ContentCommand.Builder.uriAppend to pick the endpoint.
   */
  private static final String HOME_ENDPOINT = "home";
  private static final String META_ENDPOINT = "metadata";

  /**
   * Returns a fresh instance on each call; the class keeps no fields, so instances share nothing
   * except the database.
   */
  public static HomeService newInstance() {
    return new HomeServiceImpl();
  }

  @Override
  public HomeData getHomeData() {
    // Looks up the stored row for the current app language; a null row means nothing has been
    // downloaded for it yet.
    final HomeDataEntity homeDataEntity = getHomeDataEntity(App.getAppLang());

    if (homeDataEntity == null) {
      return null;
    }

    try {
      HomeData result = new Gson().fromJson(homeDataEntity.getData(), HomeDataResponse.class)
          .getResult().getData();
      // Copies the row's update date onto the model; startHomeAndMetaDataLoading compares this
      // time before and after a download to decide whether data was refreshed.
      result.setLastUpdateTime(homeDataEntity.getUpdateDate());

      return result;
    } catch (JsonSyntaxException e) {
      // Stored text that fails to parse is reported the same way as a missing row.
      return null;
    }
  }

  @Override
  public MetaData getMetaData() {
    final MetaDataEntity metadataEntity = getMetadataEntity(App.getAppLang());

    if (metadataEntity == null) {
      return null;
    }

    try {
      MetaData result = new Gson().fromJson(metadataEntity.getData(), MetaDataResponse.class)
          .getResult().getData();
      result.setLastUpdateTime(metadataEntity.getUpdateDate());

      return result;
    } catch (JsonSyntaxException e) {
      return null;
    }
  }

  /**
   * Loads home and meta data for every supported locale.
   *
   * @param context - context object.
   * @param callBack - service callBack.
   */
  @Override
  public void loadInitialData(final Context context,
      final ScreenLocker.LoadingType loadingType, final ServiceCallback<Void> callBack) {
    // Every supported locale code gets one home request and one metadata request; for example,
    // three locales give six requests.
    final List<String> languages = Arrays.asList(context.getResources().getStringArray(
        R.array.supported_locale_values));

    loadLanguagesData(context, languages, loadingType, callBack);
  }

  @Override
  public void loadLanguagesData(final Context context, final List<String> languages,
      final ScreenLocker.LoadingType loadingType, final ServiceCallback<Void> callBack) {
    // forms background task
    final Thread backgroundTask = new Thread(new Runnable() {

      @Override
      public void run() {
        // initializes semaphore
        final Semaphore semaphore = new Semaphore(0);
        // number of languages to load
        final int languagesQuantity = languages.size();

        // for each language loads home and meta data
        for (final String language : languages) {
          // No loading listener or outer callback is attached here, so results reach this thread
          // only through the semaphore and the database.
          loadInitialHomeData(language, context, semaphore, loadingType, null, null);
          loadInitialMetaData(language, context, semaphore, loadingType, null, null);
        }

        // locks background thread while network task is not completed
        for (int i = 0; i < (languagesQuantity * 2); i++) {
          try {
            semaphore.acquire();
          } catch (InterruptedException e) {
            // Stops waiting and reports the interruption as a ServiceException.
            callBack.onError(new ServiceException(e));
            return;
          }
        }

        // checks whether there is some data in DB
        if (isInitialDataLoaded(languagesQuantity)) {
          callBack.onResponse(null, null);
        } else {
          callBack.onError(null);
        }
      }
    });

    // starts background loading
    backgroundTask.start();
  }

  @Override
  public void loadHomeData(final Context context,
      final ScreenLocker.LoadingType loadingType, final ServiceCallback<Void> callBack) {
    // Captures the language once, so the Accept-Language header and the database key stay the same
    // even if the app language changes before the response arrives.
    final String langCode = App.getAppLang();
    // Adapts the raw string response to the Void callback: the body is validated before the
    // database write, and only then is success reported.
    final ServiceCallback<String> homeDataCallback = new ServiceCallback<String>() {
      @Override
      public void onResponse(final String dataStr, final Meta meta) {
        try {
          // validates JSON
          validateJSON(dataStr, true);
          // updates DB
          DBInstance.get().updateHomeData(dataStr, langCode);
          // calls back
          callBack.onResponse(null, null);
        } catch (ServiceException se) {
          // A failed validation or database write follows the same path as a network error, so
          // callBack.onError is called exactly once.
          onError(se);
        }
      }

      @Override
      public void onError(final ServiceException error) {
        callBack.onError(error);
      }
    };

    final ContentCommand.Builder commandBuilder =
        new ContentCommand.Builder(context, Command.HeaderType.JSON_OBJECT)
            .uriAppend(HOME_ENDPOINT)
            .headers(getJSONHeaders(langCode))
            .contentCallbackWrapper(
                new ContentCallbackWrapper(homeDataCallback, context)
            );

    // Building the ServiceCaller is the only step taken to issue the request; the built object is
    // not kept.
    new ServiceCaller.Builder<>(context)
        .loadingType(loadingType)
        .command(commandBuilder.build())
        .build();
  }

  @Override
  public void loadMetaData(final Context context,
      final ScreenLocker.LoadingType loadingType, final ServiceCallback<Void> callBack) {
    // Same flow as loadHomeData, but against the metadata endpoint, parsing the body as
    // MetaDataResponse and writing with updateMetaData.
    final String langCode = App.getAppLang();
    final ServiceCallback<String> metaDataCallback = new ServiceCallback<String>() {
      @Override
      public void onResponse(final String dataStr, final Meta meta) {
        try {
          // validates JSON
          validateJSON(dataStr, false);
          // updates DB
          DBInstance.get().updateMetaData(dataStr, langCode);
          // calls back
          callBack.onResponse(null, null);
        } catch (ServiceException se) {
          onError(se);
        }
      }

      @Override
      public void onError(final ServiceException error) {
        callBack.onError(error);
      }
    };

    final ContentCommand.Builder commandBuilder =
        new ContentCommand.Builder(context, Command.HeaderType.JSON_OBJECT)
            .uriAppend(META_ENDPOINT)
            .headers(getJSONHeaders(langCode))
            .contentCallbackWrapper(
                new ContentCallbackWrapper(metaDataCallback, context)
            );

    new ServiceCaller.Builder<>(context)
        .loadingType(loadingType)
        .command(commandBuilder.build())
        .build();
  }

  @Override
  public void loadHomeAndMetaData(final Context context,
      final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
      final ServiceCallback<HomeData> callBack) {
    // The cast throws ClassCastException for a context that is not an Activity; loading starts
    // only when the connectivity check succeeds.
    new ConnectionChecker.Builder((Activity) context)
        .callBack(new ConnectionChecker.CallBack() {
          @Override
          public void onSuccess() {
            startHomeAndMetaDataLoading(context, loadingType, loadingListener, callBack);
          }

          @Override
          public void onError() {
            // A failed connectivity check is reported as NETWORK_ERROR with an empty message, and
            // no request is made.
            callBack.onError(new ServiceException(ServiceErrorCode.NETWORK_ERROR, ""));
          }
        }).build();
  }

  private void startHomeAndMetaDataLoading(final Context context,
      final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
      final ServiceCallback<HomeData> callBack) {
    final HomeData curHomeData = getHomeData();
    // Uses 0 when nothing is cached, so any stored home data counts as newer afterwards; this
    // snapshot is taken on the caller's thread before the downloads start.
    final long lastUpdate = curHomeData != null ? curHomeData.getLastUpdateTime().getTime() : 0L;

    final Thread backgroundThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // initializes semaphore
        final Semaphore semaphore = new Semaphore(0);
        // only the current language is loaded
        final int languagesQuantity = 1;

        // for current language loads home and meta data
        final String curLanguage = App.getAppLang();
        // Unlike the all-languages load, the loading listener and callBack are also handed to
        // ServiceCaller for these two requests.
        loadInitialHomeData(curLanguage, context, semaphore, loadingType, loadingListener, callBack);
        loadInitialMetaData(curLanguage, context, semaphore, loadingType, loadingListener, callBack);

        // locks background thread while network task is not completed
        for (int i = 0; i < (languagesQuantity * 2); i++) {
          try {
            semaphore.acquire();
          } catch (InterruptedException e) {
            callBack.onError(new ServiceException(e));
            return;
          }
        }

        final HomeData homeData = getHomeData();

        // checks whether home data was updated
        if (homeData != null && homeData.getLastUpdateTime().getTime() > lastUpdate) {
          callBack.onResponse(homeData, null);
        } else {
          // data was not updated
          callBack.onError(null);
        }
      }
    });

    // starts loading
    backgroundThread.start();
  }

  // ---------------------------- private methods --------------------------------------------------

  /**
   * Asks the DB whether initial data is loaded for the given number of languages.
   *
   * @param languagesQuantity - number of currently loading languages.
   * @return - flag indicating whether DB is filled with data.
   */
  private boolean isInitialDataLoaded(final int languagesQuantity) {
    // The database decides what counts as loaded for the given number of languages.
    return DBInstance.get().isInitialDataLoaded(languagesQuantity);
  }

  /**
   * Downloads home data for one language into the database and signals the semaphore when the
   * request finishes.
   */
  private void loadInitialHomeData(final String langCode,
      final Context context, final Semaphore semaphore,
      final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
      final ServiceCallback<HomeData> callBack) {
    final ServiceCallback<String> homeDataCallback = new ServiceCallback<String>() {
      @Override
      public void onResponse(final String dataStr, final Meta meta) {
        try {
          // validates JSON
          validateJSON(dataStr, true);
          // updates DB
          DBInstance.get().updateHomeData(dataStr, langCode);
          // increments semaphore count
          semaphore.release();
        } catch (ServiceException se) {
          onError(se);
        }
      }

      @Override
      public void onError(final ServiceException error) {
        // increments semaphore count
        semaphore.release();
      }
    };

    final ContentCommand.Builder commandBuilder =
        new ContentCommand.Builder(context, Command.HeaderType.JSON_OBJECT)
            .uriAppend(HOME_ENDPOINT)
            .headers(getJSONHeaders(langCode))
            .contentCallbackWrapper(
                new ContentCallbackWrapper(homeDataCallback, context)
            );

    // callBack is passed to ServiceCaller separately from the content callback, which is the one
    // that writes to the database and releases the semaphore.
    new ServiceCaller.Builder<>(context)
        .serviceCallback(callBack)
        .loadingType(loadingType)
        .loadingListener(loadingListener)
        .command(commandBuilder.build())
        .build();
  }

  /**
   * Metadata counterpart of loadInitialHomeData, with the same release-on-success-or-failure rule.
   */
  private void loadInitialMetaData(final String langCode,
      final Context context, final Semaphore semaphore,
      final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
      final ServiceCallback<HomeData> callBack) {
    final ServiceCallback<String> metaDataCallback = new ServiceCallback<String>() {
      @Override
      public void onResponse(final String dataStr, final Meta meta) {
        try {
          // validates JSON
          validateJSON(dataStr, false);
          // updates DB
          DBInstance.get().updateMetaData(dataStr, langCode);
          // increments semaphore count
          semaphore.release();
        } catch (ServiceException se) {
          onError(se);
        }
      }

      @Override
      public void onError(final ServiceException error) {
        // increments semaphore count
        semaphore.release();
      }
    };

    final ContentCommand.Builder commandBuilder =
        new ContentCommand.Builder(context, Command.HeaderType.JSON_OBJECT)
            .uriAppend(META_ENDPOINT)
            .headers(getJSONHeaders(langCode))
            .contentCallbackWrapper(
                new ContentCallbackWrapper(metaDataCallback, context)
            );

    new ServiceCaller.Builder<>(context)
        .serviceCallback(callBack)
        .loadingType(loadingType)
        .loadingListener(loadingListener)
        .command(commandBuilder.build())
        .build();
  }

  /**
   * Builds a new header map on each call; Accept-Language carries the language code that the
   * stored row is keyed by.
   */
  private Map<String, String> getJSONHeaders(final String langCode) {
    // http headers
    final Map<String, String> headers = new HashMap<>();
    headers.put("Accept", "application/json; charset=utf-8");
    headers.put("Accept-Language", langCode);
    headers.put("User-agent", "Android");

    return headers;
  }

  /**
   * Parses the body into the matching response type and reads result.getData() only to check its
   * shape; the parsed values are discarded.
   */
  private void validateJSON(final String dataStr, final boolean isHomeData) {
    try {
      if (isHomeData) {
        final HomeData result = new Gson().fromJson(dataStr, HomeDataResponse.class)
            .getResult().getData();
      } else {
        final MetaData result = new Gson().fromJson(dataStr, MetaDataResponse.class)
            .getResult().getData();
      }
    } catch (JsonSyntaxException | NullPointerException se) {
      // An empty body or one without a result fails here too. ServiceException is unchecked, so
      // callers catch it without a throws clause.
      throw new ServiceException(se);
    }
  }

  /**
   * Returns null when no row exists for the language code.
   */
  private HomeDataEntity getHomeDataEntity(final String curLangCode) {
    return DBInstance.get().getHomeData(curLangCode);
  }

  /**
   * Returns null when no row exists for the language code.
   */
  private MetaDataEntity getMetadataEntity(final String curLangCode) {
    return DBInstance.get().getMetaData(curLangCode);
  }

}
