/*
 * Hands out one shared instance of each API service. Each instance is created through the
 * implementation's newInstance on the first request, and the same object is returned afterwards.
 * The fields are static, so every caller gets the same instances. Each getter works on its own:
 * asking for one service does not create the others.
 */
package com.ixleria.ldms.android.api;

import com.ixleria.ldms.android.api.service.comments.CommentsService;
import com.ixleria.ldms.android.api.service.comments.CommentsServiceImpl;
import com.ixleria.ldms.android.api.service.documents.DocumentsService;
import com.ixleria.ldms.android.api.service.documents.DocumentsServiceImpl;
import com.ixleria.ldms.android.api.service.favorite.FavoritesService;
import com.ixleria.ldms.android.api.service.favorite.FavoritesServiceImpl;
import com.ixleria.ldms.android.api.service.home.HomeService;
import com.ixleria.ldms.android.api.service.home.HomeServiceImpl;
import com.ixleria.ldms.android.api.service.users.UserService;
import com.ixleria.ldms.android.api.service.users.UserServiceImpl;

public class ClientAPI {

    private static HomeService homeService;
    private static UserService userService;
    private static DocumentsService documentsService;
    private static CommentsService commentsService;
    private static FavoritesService favoritesService;

    /**
     * A null field means the service has not been created yet. Nothing here resets the field, so
     * every later call returns the object created first.
     */
    public static HomeService getHomeService() {
        if (homeService == null) {
            homeService = HomeServiceImpl.newInstance();
        }
        return homeService;
    }

    public static UserService getUserService() {
        if (userService == null) {
            userService = UserServiceImpl.newInstance();
        }
        return userService;
    }

    public static DocumentsService getDocumentsService() {
        if (documentsService == null) {
            documentsService = DocumentsServiceImpl.newInstance();
        }
        return documentsService;
    }

    public static CommentsService getCommentService() {
        if (commentsService == null) {
            commentsService = CommentsServiceImpl.newInstance();
        }
        return commentsService;
    }

    public static FavoritesService getFavoritesService() {
        if (favoritesService == null) {
            favoritesService = FavoritesServiceImpl.newInstance();
        }
        return favoritesService;
    }
}
