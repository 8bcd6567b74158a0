/*
 * Collects typed field resolvers and turns them into one JSON array. Each add call appends a
 * resolver, buildRows resolves them in that order against the data bundle, and writeTo stores the
 * array under name. Keys are only used to look values up, and the array is positional, so the
 * order of the add calls fixes each value's index.
 */
package app.order

import android.os.Bundle
import app.order3.StringUtils
import org.json.JSONArray
import org.json.JSONObject

class JsonRowBuilder(name: String, dataBundle: Bundle) : NamedJsonBuilder(name, dataBundle) {

    private val array = JSONArray()
    val list = ArrayList<Resolver<Any, Any>>()

    fun buildRows() {
        val bundleDataSupply = BundleDataSupply<Any>(dataBundle)
        // Every call appends to the same array, so calling buildRows twice duplicates the values.
        list.forEach {
            array.put(it.resolve(bundleDataSupply))
        }
    }

    @JvmOverloads
    fun addStringField(
            key: String,
            trans: (String, ValueLookup<Any>) -> String = KeyedField.identityTransform as (String, ValueLookup<Any>) -> String
    ) {
        list.add(TextField(key).also {
            it.transform = trans
        } as Resolver<Any, Any>)
    }

    fun addAnyField(key: String, trans: (Any, ValueLookup<Any>) -> Any) {
        list.add(KeyedField<Any>(key).also {
            it.transform = trans
        } as Resolver<Any, Any>)
    }

    fun addRawField(key: String) {
        list.add(IntFlagField(key) as Resolver<Any, Any>)
    }

    /**
     * scale is passed to DecimalField and defaults to StringUtils.AMOUNT_SCALE.
     */
    @JvmOverloads
    fun addDoubleField(
            key: String,
            scale: Int = StringUtils.AMOUNT_SCALE,
            trans: (Double, ValueLookup<Any>) -> Double = KeyedField.identityTransform as (Double, ValueLookup<Any>) -> Double
    ) {
        list.add(DecimalField(key, scale).also {
            it.transform = trans
        } as Resolver<Any, Any>)
    }

    @JvmOverloads
    fun addIntField(
            key: String,
            trans: (Int, ValueLookup<Any>) -> Int = KeyedField.identityTransform as (Int, ValueLookup<Any>) -> Int
    ) {
        list.add(IntegerField(key).also {
            it.transform = trans
        } as Resolver<Any, Any>)
    }

    /**
     * Emits the given fixed value rather than a bundle entry.
     */
    @JvmOverloads
    fun <V> addValueField(
            value: V,
            trans: (V, ValueLookup<Any>) -> V = KeyedField.identityTransform as (V, ValueLookup<Any>) -> V
    ) {
        list.add(ConstantSupply(value).also {
            it.transform = trans
        } as Resolver<Any, Any>)
    }

    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name, array)
    }

}
