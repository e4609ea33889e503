/*
 * Reports whether the device's preferred ABI is 32-bit ARM, using the ordered supported-ABI list
 * that Android exposes from Lollipop on.
 */
package org.evredex.promotion.utils;

import android.os.Build;

public class ArmV7AbiChecker {
    // The first recognized ABI in the supported list decides the result.
    public static boolean isArmV7Abi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String abi : Build.SUPPORTED_ABIS) {
                switch (abi) {
                    case "armeabi-v7a":
                        return true;
                    case "arm64-v8a":
                    case "x86":
                    case "x86_64":
                        return false;
                }
            }
        }
        // Reached below Lollipop, or when no entry matches a case, since unknown ABIs are skipped.
        return false;
    }
}
