/*
 * Binds CustomResponse to AdditionalInfo, giving JsonCallbackWrapper a concrete class for parsing
 * that reply.
 */
package com.ixleria.ldms.android.api.service.users;

import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class AdditionalInfoResponse extends CustomResponse<AdditionalInfo> {
}
