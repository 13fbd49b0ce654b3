/*
 * Response type whose payload is the server's list of favorite documents, read during favorites
 * sync.
 */
package com.ixleria.ldms.android.api.service.favorite;

import com.ixleria.ldms.android.api.model.favorite.FavoriteDocumentExternal;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

public class FavoriteDocumentsResponse extends CustomResponse<List<FavoriteDocumentExternal>> {
}
