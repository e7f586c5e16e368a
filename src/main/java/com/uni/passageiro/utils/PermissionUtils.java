/*
 * Checks runtime permissions and requests only those not yet granted. validate returns true when
 * nothing is missing; otherwise it starts the system request and returns false, and the answer
 * arrives later in the activity's result callback.
 */
package com.uni.passageiro.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static boolean validate(Activity activity, int requestCode, String... permissions) {

        List<String> list =  new ArrayList<>();
        for (String permission : permissions) {
            boolean ok = ContextCompat.checkSelfPermission(activity,
                    permission) == PackageManager.PERMISSION_GRANTED;
            if (!ok) {
                list.add(permission);
            }
        }
        // Passing no permissions also returns true.
        if (list.isEmpty()) {
            // 성공
            return true;
        }
        // 거절 퍼미션 요청
        String[] newPermissions = new String[list.size()];
        list.toArray(newPermissions);
        // The result callback receives the requestCode passed in.
        ActivityCompat.requestPermissions(activity, newPermissions, requestCode);
        return false;
    }

}
