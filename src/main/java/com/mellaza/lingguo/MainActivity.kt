/*
 * Flutter host activity that takes all its behavior from FlutterActivity unchanged.
 */
package com.mellaza.lingguo

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
