/*
 * Stand-in for the Baidu Frontia SDK's Application base class (outside push SDK that can't be had here).
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
