// Stand-in for the kotlin-android-extensions compiler plugin (a Gradle plugin Maven lacks):
// the synthetic view properties of layout activity_goods_add that the app reads, looked up by id.
package kotlinx.android.synthetic.main.activity_goods_add

import com.fensatra.resources.R

/**
 * Each property calls findViewById on every access, whereas the plugin's generated code caches
 * looked-up views per activity; this stub keeps no cache.
 */
val android.app.Activity.addUnit: android.widget.Button get() = findViewById(R.id.addUnit)
val android.app.Activity.alias: android.widget.EditText get() = findViewById(R.id.alias)
val android.app.Activity.barCodeLayout: android.widget.LinearLayout get() = findViewById(R.id.barCodeLayout)
val android.app.Activity.category: android.widget.TextView get() = findViewById(R.id.category)
val android.app.Activity.code: android.widget.EditText get() = findViewById(R.id.code)
val android.app.Activity.costMethodSpin: android.widget.Spinner get() = findViewById(R.id.costMethodSpin)
val android.app.Activity.crop: android.widget.Button get() = findViewById(R.id.crop)
val android.app.Activity.delImage: android.widget.Button get() = findViewById(R.id.delImage)
val android.app.Activity.fastCode: android.widget.EditText get() = findViewById(R.id.fastCode)
val android.app.Activity.name: android.widget.EditText get() = findViewById(R.id.name)
val android.app.Activity.pic: android.widget.ImageView get() = findViewById(R.id.pic)
val android.app.Activity.picLayout: android.widget.FrameLayout get() = findViewById(R.id.picLayout)
val android.app.Activity.spec: android.widget.EditText get() = findViewById(R.id.spec)
val android.app.Activity.toolbar: android.support.v7.widget.Toolbar get() = findViewById(R.id.toolbar)
val android.app.Activity.unit: android.widget.EditText get() = findViewById(R.id.unit)
val android.app.Activity.unitLayout: android.widget.LinearLayout get() = findViewById(R.id.unitLayout)
