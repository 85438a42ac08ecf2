/*
 * Application class that keeps WSdkApplication's behavior unchanged, adding nothing.
 */
package com.telnorel.channeladapter;

import com.sum.wsdk.WSdkApplication;

public class YGChannelApplication extends WSdkApplication {
}
