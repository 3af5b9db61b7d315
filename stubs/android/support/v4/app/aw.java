/*
 * Stand-in for the support library's notification builder under the name the service calls
 * (no registry serves these names). Only the members MyServiceProcess.startMonitoring calls; it
 * builds a real android.app.Notification through Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class aw {
    private final Context context;
    private final Notification.Builder builder;
    /** content intent */
    public PendingIntent d;
    /** priority */
    public int j;
    /** lock screen visibility */
    public int z;

    public aw(Context context) {
        this.context = context;
        this.builder = new Notification.Builder(context);
    }

    /** when time */
    public aw a(long when) {
        builder.setWhen(when);
        return this;
    }

    /** ongoing, as a foreground service's notification is */
    public aw b() {
        builder.setOngoing(true);
        return this;
    }

    /** shows the when time */
    public aw c() {
        builder.setShowWhen(true);
        return this;
    }

    /** small icon: the app's icon */
    public aw a() {
        builder.setSmallIcon(context.getApplicationInfo().icon);
        return this;
    }

    /** title */
    public aw a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** text */
    public aw b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** an action button */
    public aw a(CharSequence title, PendingIntent intent) {
        builder.addAction(context.getApplicationInfo().icon, title, intent);
        return this;
    }

    /** builds the notification with the priority, visibility and content intent fields */
    public Notification d() {
        builder.setPriority(j);
        builder.setVisibility(z);
        builder.setContentIntent(d);
        return builder.build();
    }
}
