package com.ixleria.ldms.android.listener;

import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;

/**
 * Told when a favourite is added; a null document means the whole list must be reloaded.
 */
public interface FavoriteListener {
    void onAddFavorite(SimpleFavoriteDocument favoriteDocument);
}
