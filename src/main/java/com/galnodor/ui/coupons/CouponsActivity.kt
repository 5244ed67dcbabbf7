package com.galnodor.ui.coupons

import android.content.Context
import android.content.Intent
import com.galnodor.models.Promotion
import com.galnodor.ui.base.BaseActivity

/** A screen the main screen starts; its own flow is outside this project. */
class CouponsActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context, latitude: Double?, longitude: Double?, couponCode: String): Intent =
            Intent(context, CouponsActivity::class.java).apply {
                latitude?.let { putExtra("lat", it) }
                longitude?.let { putExtra("lng", it) }
                putExtra("couponCode", couponCode)
            }
    }
}

/** A screen the main screen starts; its own flow is outside this project. */
class CouponsDescriptionActivity : BaseActivity() {

    companion object {
        fun newIntent(context: Context, promotion: Promotion): Intent =
            Intent(context, CouponsDescriptionActivity::class.java).putExtra("promotionId", promotion.objectId)
    }
}
