/*
 * Gson target type for a stored or downloaded home payload whose result holds HomeData.
 */
package com.ixleria.ldms.android.api.service.home;

import com.ixleria.ldms.android.api.model.home.HomeData;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class HomeDataResponse extends CustomResponse<HomeData> {
}
