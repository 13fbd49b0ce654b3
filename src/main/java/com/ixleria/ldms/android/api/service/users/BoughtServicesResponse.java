/*
 * Binds CustomResponse to a list of BoughtService, so getBoughtServices can give
 * JsonCallbackWrapper a concrete class to parse into.
 */
package com.ixleria.ldms.android.api.service.users;

import com.ixleria.ldms.android.api.model.user.BoughtService;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

public class BoughtServicesResponse extends CustomResponse<List<BoughtService>> {
}
