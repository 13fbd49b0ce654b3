package com.ixleria.ldms.android.api.service.comments;

import com.ixleria.ldms.android.api.model.comments.Comments;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

/**
 * Wrapper for document's comments json response
 */
public class DocumentPartComments extends CustomResponse<Comments> {
}
