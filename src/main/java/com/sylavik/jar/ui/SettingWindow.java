/*
 * Watches remote-control key codes for two hidden eight-key sequences and opens screens of the
 * cloudlauncher package. showSetting keeps a static rolling buffer of recent keys and a timestamp
 * shared by every caller. UP DOWN LEFT RIGHT then LEFT four times opens a password dialog, and
 * launches SettingActivity only when the input equals the "settingPwd" parameter. The same prefix
 * followed by RIGHT four times launches MessageActivity.
 */
package com.sylavik.jar.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sylavik.HassApp;
import com.sylavik.jar.R;

import java.util.ArrayList;

public class SettingWindow
{

    /**
     * Time of the previous key, used to decide whether a new key joins the sequence.
     */
    private static long nLastKeyTime = 0;
    private static ArrayList<Integer> keys = new ArrayList<Integer>();
    private final static int KEYS_LENGTH = 8;

    // 输入 上 下 左 右 左 左 左 左 进入设置，上 下 左 右 右 右 右 右 显示客户端信息
    public static boolean showSetting(int keyCode)
    {
        long currentTime = System.currentTimeMillis();
        // After more than 10 s of silence the timestamp is reset to now, so the gap below becomes
        // 0 and the key is added. Gaps of 3 to 10 s drop the key, though the buffer keeps its
        // older entries.
        if (currentTime - nLastKeyTime > 10000)  {
            nLastKeyTime = currentTime;
        }
        if (currentTime - nLastKeyTime < 3000) {
            keys.add(keyCode);
        }
        // Updated even for a dropped key. For example, a key 5 s after the previous one is
        // ignored, but a key 1 s later is counted again.
        nLastKeyTime = currentTime;
        // Keeps only the newest eight keys, so a pattern can match after earlier unrelated keys.
        if (keys.size() > KEYS_LENGTH) keys.remove(0);
        if (keys.size() < KEYS_LENGTH) return false;

        final int UP = KeyEvent.KEYCODE_DPAD_UP;
        final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
        final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
        final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
        // Integer values are unboxed here, so each comparison is by value. A true return tells the
        // caller the key finished a sequence.
        if (keys.get(0) == UP && keys.get(1) == DOWN && keys.get(2) == LEFT && keys.get(3) == RIGHT
            && keys.get(4) == LEFT && keys.get(5) == LEFT && keys.get(6) == LEFT && keys.get(7) == LEFT)
        {
            // Clearing prevents the trailing keys from matching again on the next press.
            keys.clear();
            beginShowSetting();
            return true;
        }

        if (keys.get(0) == UP && keys.get(1) == DOWN && keys.get(2) == LEFT && keys.get(3) == RIGHT
            && keys.get(4) == RIGHT && keys.get(5) == RIGHT && keys.get(6) == RIGHT && keys.get(7) == RIGHT)
        {
            keys.clear();
            showClientInfo();
            return true;
        }

        return false;
    }

    public static void showClientInfo()
    {
        // Launching the other package's activity may throw, for example when it is not installed;
        // the error is printed and nothing else happens.
        try {
            Context context = HassApp.getWindowContext();

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.sylavik.cloudlauncher",
                    "com.sylavik.cloudlauncher.activity.MessageActivity"));
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void beginShowSetting()
    {
        final Context context = HassApp.getWindowContext();
        // Numeric-only field whose characters are masked.
        final EditText inputPwd = new EditText(context);
        inputPwd.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setTitle(R.string.tip_please_input_pwd);
        builder.setView(inputPwd);
        builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Context windowContext = HassApp.getWindowContext();
                // String.equals returns false for a null argument, so an unset parameter rejects
                // every input.
                if(inputPwd.getText().toString().equals(HassApp.getParam("settingPwd")))
                {
                    try {
                        Intent intent=new Intent();
                        intent.setComponent(new ComponentName("com.sylavik.cloudlauncher",
                                "com.sylavik.cloudlauncher.activity.SettingActivity"));

                        intent.setAction(Intent.ACTION_VIEW);
                        windowContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(windowContext, R.string.tip_error_pwd, Toast.LENGTH_SHORT).show();
                }
                // The dialog closes after both a correct and a wrong password.
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        // Keeps the soft keyboard open while the dialog is shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Focus is requested after show() so typed digits go to the field.
        inputPwd.requestFocus();
    }
}
