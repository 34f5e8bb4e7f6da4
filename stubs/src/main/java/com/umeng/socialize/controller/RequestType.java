/*
 * Stand-in for the Umeng social SDK's request types (a sharing service that can't be had here).
 */
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL, ANALYTICS
}
