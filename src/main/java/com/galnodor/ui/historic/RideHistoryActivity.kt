package com.galnodor.ui.historic

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class RideHistoryActivity : BaseActivity()
