package com.ixleria.ldms.android.api.service.comments;

import com.ixleria.ldms.android.api.model.comments.CommentsInfo;
import com.ixleria.ldms.android.api.service.model.CustomResponse;

import java.util.List;

/**
 * Wrapper for document's comments json response
 */
public class CommentsInfoResponse extends CustomResponse<List<CommentsInfo>> {
}
