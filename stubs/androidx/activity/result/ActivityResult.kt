// Stand-in for androidx.activity.result.ActivityResult (androidx.activity:activity, Android-only):
// the result code and data intent an activity started for a result returned.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?) {
    override fun toString(): String = "ActivityResult{resultCode=$resultCode, data=$data}"
}
