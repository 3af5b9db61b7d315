/*
 * Stand-in for the support library's notification builder subclass under the name the service
 * creates (no registry serves these names); all its work is in android.support.v4.app.aw.
 */
package android.support.v7.a;

import android.content.Context;
import android.support.v4.app.aw;

public class ai extends aw {
    public ai(Context context) {
        super(context);
    }
}
