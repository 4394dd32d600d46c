/*
 * Builds and shows a centered dialog with the login_server_failed text. Cancel only dismisses it;
 * confirm dismisses it and logs out through CallUtils.logoutToMain with the given activity. The
 * content is a bare TextView set as the custom view and styled via getCustomView() after build().
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.textfun.text.free.call.R;

public class ServerErrorDialogHelper {
    public static void showServerErrorDialog(final Activity activity) {
        CustomDialog.Builder dlgBuilder = new CustomDialog.Builder(activity);

        dlgBuilder.setTitle( R.string.title_activity_tips);
        TextView tv = new TextView(activity);

        dlgBuilder.setCustomView(tv);
        dlgBuilder.setPositiveText( R.string.confirm);
        dlgBuilder.setPositiveColor( R.color.edit_dialog_positive_color);
        dlgBuilder.setNegativeText( R.string.cancel);
        dlgBuilder.setNegativeColor( R.color.dialog_text_gray);
        dlgBuilder.setTitleColor(R.color.text_fun_profile_setting_item_color);
        dlgBuilder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onNegative(CustomDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }

            @Override
            public void onPositive(CustomDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                CallUtils.logoutToMain(activity);
            }
        });
        CustomDialog dialog = dlgBuilder.build();
        TextView content = (TextView) dialog.getCustomView();
        content.setText(R.string.login_server_failed);
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels; giving it
        // as sp would scale the size a second time.
        content.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        content.setTextColor(activity.getResources().getColor(R.color.md_gray_0));
        dialog.getWindow().getAttributes().gravity=Gravity.CENTER;
        dialog.show();
    }
}
