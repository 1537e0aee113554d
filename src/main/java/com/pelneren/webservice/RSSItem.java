package com.pelneren.webservice;

/**
 * One item of an RSS feed (FeedSource).
 */
public class RSSItem {
}
