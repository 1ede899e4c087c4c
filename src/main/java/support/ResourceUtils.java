/*
 * Looks up a resource id by type and name in the app's own package; the platform returns 0 when
 * nothing matches.
 */
package support;

import android.content.Context;

public class ResourceUtils {

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
