/*
 * Fetches one page of an acceleration list with a blocking GET and binds the reply's testList
 * through fastjson. The path and the page number are both supplied by the caller in a string
 * array.
 */
package com.torneren.V3.more.accelerate.util;

import com.alibaba.fastjson.JSON;
import com.torneren.V3.http.ApiClient;
import com.torneren.V3.model.AccRankEntity;
import com.torneren.V3.model.HttpResult;

import java.util.Collections;
import java.util.List;

/**
 * Loads one page of an acceleration list: {path, page number}, the path being
 * "/miniClient/allTopList?", "/miniClient/weekTopList?" or the user's own records.
 */
public final class AccelerateRankParseUtil {

    private AccelerateRankParseUtil() {
    }

    /** The page, or null when the server could not be reached. Blocking. */
    public static AccRankListEntity parse(String[] params) {
        // params must have at least two elements, with the path at 0 and the page number at 1; a
        // shorter array throws ArrayIndexOutOfBoundsException.
        HttpResult result = ApiClient.get(params[0], Collections.singletonMap("pageNo", params[1]));
        // A non-zero code, no data or a parse error all give null, which callers cannot tell apart
        // from each other.
        if (result == null || result.getCode() != 0 || result.getData() == null) {
            return null;
        }
        try {
            return JSON.parseObject(result.getData(), AccRankListEntity.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A page of tests (empty: past the last page). */
    public static class AccRankListEntity {
        private List<AccRankEntity> testList;

        public List<AccRankEntity> getTestList() {
            return testList;
        }

        public void setTestList(List<AccRankEntity> testList) {
            this.testList = testList;
        }
    }
}
