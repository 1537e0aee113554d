/*
 * Stub feed source whose getFeed returns a new empty list on each call.
 */
package com.pelneren.webservice;

import java.util.ArrayList;
import java.util.List;

class MockFeedSource implements FeedSource {
    public List<RSSItem> getFeed() {
        List<RSSItem> items = new ArrayList<RSSItem>();
        return items;
    }
}
