package com.galnodor.ui.permissions

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class PermissionActivity : BaseActivity()
