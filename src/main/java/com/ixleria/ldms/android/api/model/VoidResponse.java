/*
 * A CustomResponse bound to this package's empty Void class, because a same-package type takes
 * precedence over java.lang.Void.
 */
package com.ixleria.ldms.android.api.model;

import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class VoidResponse extends CustomResponse<Void> {
}
