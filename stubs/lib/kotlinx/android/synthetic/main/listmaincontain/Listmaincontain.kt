// Stand-in for the kotlin-android-extensions compiler plugin (a Gradle plugin Maven lacks):
// the synthetic view properties of layout listmaincontain that the app reads, looked up by id.
package kotlinx.android.synthetic.main.listmaincontain

import com.fensatra.resources.R

val android.support.v4.app.Fragment.containlayout: android.widget.LinearLayout get() = view!!.findViewById(R.id.containlayout)
val android.support.v4.app.Fragment.containlist: views.XListView get() = view!!.findViewById(R.id.containlist)
val android.support.v4.app.Fragment.search_button: android.widget.Button get() = view!!.findViewById(R.id.search_button)
val android.support.v4.app.Fragment.search_text: android.widget.AutoCompleteTextView get() = view!!.findViewById(R.id.search_text)
val android.support.v4.app.Fragment.totalcount: android.widget.TextView get() = view!!.findViewById(R.id.totalcount)
