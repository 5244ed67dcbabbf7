package com.galnodor.ui.schedule

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class RideScheduleActivity : BaseActivity()
