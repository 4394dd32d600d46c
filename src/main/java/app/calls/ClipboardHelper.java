/*
 * Copies text to the system clipboard as a plain-text clip and can confirm this with a short
 * toast.
 */
package app.calls;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ClipboardHelper {

	public static void copyToClipboard (Context context, CharSequence label, CharSequence text, boolean showMsg) {
		// Empty or null text returns before the clipboard is touched, so no toast appears either.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		android.content.ClipboardManager clippy = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A null label is replaced by an empty one.
		android.content.ClipData clip = android.content.ClipData.newPlainText(label == null ? "" : label, text);
		clippy.setPrimaryClip(clip);
		if (showMsg) Toast.makeText(context, context.getString(StringResources.toast_text_copied), Toast.LENGTH_SHORT).show();
	}

}
