// Stand-in for the analytics library (the maker's, not served): the running application.
package com.payu.payuanalytics.analytics.manager

import android.app.Application

fun getApplication(): Application =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
