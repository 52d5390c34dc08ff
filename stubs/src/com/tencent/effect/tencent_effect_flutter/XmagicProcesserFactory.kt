// Stand-in for the Tencent beauty (Xmagic) processor factory, a renderer plug-in, not Tencent's code: it processes
// nothing; MainActivity only creates and registers it.
package com.tencent.effect.tencent_effect_flutter

class XmagicProcesserFactory
