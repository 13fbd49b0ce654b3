/*
 * Binds CustomResponse to User, the reply type for both register and updateProfile.
 */
package com.ixleria.ldms.android.api.service.users;

import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

public class UserResponse extends CustomResponse<User> {
}
