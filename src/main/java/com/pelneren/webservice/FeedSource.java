/*
 * Supplies a list of RSS items; MockFeedSource implements it.
 */
package com.pelneren.webservice;

import java.util.List;

interface FeedSource {
    List<RSSItem> getFeed();
}
