package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;

/**
 * Link to a publication's content (HTML or PDF).
 */
public class Content extends URL {
}
