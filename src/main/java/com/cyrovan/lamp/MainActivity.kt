/*
 * Declares an Android activity that hosts Flutter content, adding nothing beyond what
 * FlutterActivity provides.
 */
package com.cyrovan.lamp

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
