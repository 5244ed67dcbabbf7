package com.galnodor.ui.retrospective

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class RetrospectiveActivity : BaseActivity()
