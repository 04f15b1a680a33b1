/*
 * Writes one debug log line holding the value that a() returns on the given object.
 */
package d.b.b.b.b;

import android.util.Log;

import com.applovin.impl.sdk.utils.n;

public final class DefaultMethodHelper
{
    public static void $default$b(n sdkUtils)
    {
        Log.d( "Java8FeatureTest", "Java 8 Default method feature test getDummyInteger(): " + sdkUtils.a() );
    }
}
