package com.ixleria.ldms.android.api.service.comments;

import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

/**
 * Wrapper for list of comments that user commented
 */
public class SearchByUserCommentsResponse extends CustomResponse<List<Comment>> {
}
