package com.ixleria.ldms.android.api.service.comments;

import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

/**
 * wrapper for single comment json response
 */
public class CommentResponse extends CustomResponse<Comment> {
}
