package com.galnodor.ui.settings

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class SettingsActivity : BaseActivity()
