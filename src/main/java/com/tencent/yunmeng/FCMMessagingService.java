/*
 * Firebase messaging service subclass whose only change is supplying the app icon as the small
 * notification drawable.
 */
package com.tencent.yunmeng;

import android.content.Context;

import com.caldaza.notification.MobFirebaseMessagingService;
import com.brimemex.ymvn.R;

public class FCMMessagingService extends MobFirebaseMessagingService {
    @Override
    public int getDrawableSmall(Context context) {
        return R.drawable.app_icon;
    }

}
