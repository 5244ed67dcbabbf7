package com.galnodor.ui.ride.rideinprogress

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class TrafficCorrida : BaseActivity()
