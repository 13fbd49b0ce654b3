/*
 * Binds CustomResponse to LoginUser as the class token that login parses with.
 */
package com.ixleria.ldms.android.api.service.users;

import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class LoginUserResponse extends CustomResponse<LoginUser> {
}
