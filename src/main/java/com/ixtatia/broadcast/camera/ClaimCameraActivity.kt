/*
 * Hosts ClaimCameraFragment and acts as its delegate. The parameter map it receives from the
 * launching intent is handed on to the fragment. A photo result becomes RESULT_OK with the map
 * under RESULT_PHOTO, while cancelling or pressing back becomes RESULT_CANCELED with no data.
 */
package com.ixtatia.broadcast.camera

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.ixtatia.broadcast.R
import java.util.HashMap

class ClaimCameraActivity : AppCompatActivity(), ClaimCameraDelegate {
    companion object {
        const val EXTRA_PARAMS = "extra_params"
        const val RESULT_PHOTO = "result_photo"
        const val RESULT_CANCELED = "result_canceled"
    }

    private var params: Map<String, Any?> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_camera)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                didCancel()
            }
        })

        // Get params from intent
        @Suppress("UNCHECKED_CAST")
        params = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later use the typed overload, and older versions use the untyped call. In
            // both cases a missing extra, or one that is not a map, gives an empty map.
            intent.getSerializableExtra(EXTRA_PARAMS, HashMap::class.java) as? Map<String, Any?> ?: emptyMap()
        } else {
            (intent.getSerializableExtra(EXTRA_PARAMS) as? Map<String, Any?>) ?: emptyMap()
        }

        // After recreation the fragment manager restores the existing fragment, so only a fresh
        // create adds one.
        if (savedInstanceState == null) {
            val fragment = ClaimCameraFragment.newInstance(params)
            fragment.delegate = this
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit()
        }
    }

    override fun didTakePhoto(result: Map<String, Any?>) {
        val resultIntent = Intent()
        // The copy into a HashMap makes the map Serializable for putExtra. Each value must itself
        // be serializable for the extra to be written.
        resultIntent.putExtra(RESULT_PHOTO, HashMap(result))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun didCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
