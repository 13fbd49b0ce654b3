/*
 * Binds CustomResponse to Document for JsonCallbackWrapper in the document-loading calls.
 */
package com.ixleria.ldms.android.api.service.documents;

import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class DocumentResponse extends CustomResponse<Document> {
}
