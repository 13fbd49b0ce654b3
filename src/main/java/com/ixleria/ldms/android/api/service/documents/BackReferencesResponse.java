/*
 * Binds CustomResponse to List<BackReference>, giving a non-generic class literal that
 * DocumentsServiceImpl hands to JsonCallbackWrapper.
 */
package com.ixleria.ldms.android.api.service.documents;

import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

public class BackReferencesResponse extends CustomResponse<List<BackReference>> {
}
