package com.galnodor.ui.qrcoderide

import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class QrCodeRideActivity : BaseActivity()
