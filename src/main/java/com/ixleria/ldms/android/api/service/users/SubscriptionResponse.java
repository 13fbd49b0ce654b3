/*
 * Binds CustomResponse to the list of label strings that subscribe returns.
 */
package com.ixleria.ldms.android.api.service.users;

import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

public class SubscriptionResponse extends CustomResponse<List<String>> {
}
