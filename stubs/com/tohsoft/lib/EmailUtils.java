// Stand-in for the maker's com.tohsoft.lib.EmailUtils (not served by any registry): hands a
// prepared mail (address, subject, body) to the device's mail app.
package com.tohsoft.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailUtils {

    public static void sendEmail(Context context, String address, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
