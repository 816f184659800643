/*
 * Stand-in for the support library's big-text notification style, which AlarmReceiver calls
 * under its shrunk name "aa" (no served jar holds it). Hands on to Notification.BigTextStyle.
 */
package android.support.v4.app;

import android.app.Notification;

public class aa {

    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    /** Big text. */
    public aa a(CharSequence text) {
        style.bigText(text);
        return this;
    }
}
