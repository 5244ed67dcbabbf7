package com.galnodor.ui.search

import android.content.Context
import android.content.Intent
import com.galnodor.models.OriginData
import com.galnodor.ui.base.BaseActivity
import com.galnodor.utils.IntentKeys

/**
 * The address search; its own flow is outside this project. Opened for the origin it returns the
 * chosen point as the result extra "origin" (an OriginData).
 */
class SearchActivity : BaseActivity() {

    companion object {
        fun newIntent(
            context: Context, searchType: String, text: String?, latitude: Double, longitude: Double,
            origin: OriginData, clientId: String? = null, promotionObjectId: String? = null,
            requestCode: Int? = null
        ): Intent = Intent(context, SearchActivity::class.java).apply {
            putExtra("searchType", searchType)
            putExtra("text", text)
            putExtra("lat", latitude)
            putExtra("lng", longitude)
            putExtra("origin", origin)
            putExtra(IntentKeys.KEY_CLIENT_ID, clientId)
            putExtra(IntentKeys.KEY_PROMO_OBJ_ID, promotionObjectId)
            requestCode?.let { putExtra("requestCode", it) }
        }
    }
}
