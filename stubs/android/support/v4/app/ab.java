/*
 * Stand-in for the support library's notification builder, which AlarmReceiver calls under its
 * shrunk name "ab" (no served jar holds it). Only the called members, handed on to
 * android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ab {

    private final Notification.Builder builder;

    public ab(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Auto cancel. */
    public ab b(boolean value) {
        builder.setAutoCancel(value);
        return this;
    }

    /** Only alert once. */
    public ab a(boolean value) {
        builder.setOnlyAlertOnce(value);
        return this;
    }

    /** Defaults, such as Notification.DEFAULT_SOUND (1). */
    public ab b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    /** Small icon. */
    public ab a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Content title. */
    public ab a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Ticker text. */
    public ab c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    /** Content text. */
    public ab b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Style. */
    public ab a(aa style) {
        builder.setStyle(style.style);
        return this;
    }

    /** Content intent. */
    public ab a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
