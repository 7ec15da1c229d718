// Stand-in for the native engine's side of V3's AndroidActivity (see Engine): its natives are a subset of
// LE's, with the same names, types and static-ness, so it takes them from ActivityEngine.
package engine;

import org.robolectric.annotation.Implements;

@Implements(com.selmetra.cubasis3.AndroidActivity.class)
public class V3ActivityEngine extends ActivityEngine
{
}
