package com.zaltetor.util;

/**
 * The transport the clients keep a field of; requests go through HttpRequest.
 */
public class HttpConnection {
}
