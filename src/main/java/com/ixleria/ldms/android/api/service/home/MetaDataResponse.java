/*
 * Gson target type for a stored or downloaded metadata payload whose result holds MetaData.
 */
package com.ixleria.ldms.android.api.service.home;

import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class MetaDataResponse extends CustomResponse<MetaData> {
}
