/*
 * Turns lock command codes and a few fixed labels into display text, choosing between a Chinese
 * string resource and a built-in English literal. Init stores a Context that every method reads
 * afterwards. Each method re-reads the app_lang resource on every call and treats the language as
 * Chinese only when that string equals LANG_CN exactly; in every other case, including before
 * Init, the English literal is returned.
 */
package com.lorlevan.utils;

import android.content.Context;

import com.lorlevan.app.R;

public class LockDescription {
    public static final String LANG_CN = "Chinese";

    /**
     * Static, so the Context given to Init stays referenced by the class; no method here clears
     * it, and a later Init call replaces it.
     */
    private static Context sContext = null;
    public static void Init(Context context) {
        sContext = context;
    }

    public static String GetCmdDesc(int cmd_type) {
        boolean lang_cn = false;
        // The null check lets callers use these methods before Init: lang_cn then stays false, the
        // English branch runs, and sContext is never dereferenced.
        if (sContext != null ) {
            if (LANG_CN.equals(sContext.getResources().getString(R.string.app_lang))) {
                lang_cn = true;
            }
        }


        String cmd_desc;
        // Codes are matched exactly; for example cmd_type 2 yields "Open lock" in English, while
        // 7, or any code not listed here, falls through to the default text.
        switch (cmd_type)
        {
            case 15:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_slock_syncrtc);
                }
                else {
                    cmd_desc = "Synchronize Time";
                }
                break;

            case 2:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_unlocked);
                }
                else {
                    cmd_desc = "Open lock";
                }
                break;

            case 3:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_officemode);
                }
                else {
                    cmd_desc = "Turn on office mode";
                }
                break;

            case 4:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_homemode);
                }
                else {
                    cmd_desc = "Turn on home mode";
                }
                break;

            case 5:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_alarmon);
                }
                else {
                    cmd_desc = "Turn on alarm";
                }
                break;

            case 6:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_alarmoff);
                }
                else {
                    cmd_desc = "Turn off alarm";
                }
                break;

            // 2222 and 1111 are treated like the other command codes but map to warning texts
            // rather than to actions.
            case 2222:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_illegal_key);
                }
                else {
                    cmd_desc = "Illegal key tried 3 times!";
                }
                break;

            case 1111:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_illegal_cmd);
                }
                else {
                    cmd_desc = "Illegal operation!";
                }
                break;

            default:
                if (lang_cn) {
                    cmd_desc = sContext.getResources().getString(R.string.cn_unkown_cmd);
                }
                else {
                    cmd_desc = "Unknown cmd description";
                }
                break;
        }

        return cmd_desc;
    }

    /**
     * Uses the same language test as GetCmdDesc and returns the administrator label.
     */
    public static String GetAdminDesc() {
        boolean lang_cn = false;
        if (sContext != null ) {
            if (LANG_CN.equals(sContext.getResources().getString(R.string.app_lang))) {
                lang_cn = true;
            }
        }

        if (lang_cn) {
            return sContext.getResources().getString(R.string.cn_slock_admin);
        }
        else {
            return "Admin";
        }
    }

    /**
     * Label for an unidentified user; the English literal is returned exactly as written here, so
     * any code comparing against it must use the same spelling.
     */
    public static String GetEmptyDesc() {
        boolean lang_cn = false;
        if (sContext != null ) {
            if (LANG_CN.equals(sContext.getResources().getString(R.string.app_lang))) {
                lang_cn = true;
            }
        }

        if (lang_cn) {
            return sContext.getResources().getString(R.string.cn_slock_unkonwn_user);
        }
        else {
            return "Unkonwn User";
        }
    }

}
