// Stand-in for Flutter's FlutterActivity: the Flutter engine is not rebuilt here. onCreate makes
// an engine and hands it to configureFlutterEngine, as the real activity does.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null
    val context: Context get() = this
    val activity: Activity get() = this

    fun getFlutterEngine(): FlutterEngine? = engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        configureFlutterEngine(engine!!)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
