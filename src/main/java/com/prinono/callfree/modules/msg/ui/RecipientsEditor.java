package com.prinono.callfree.modules.msg.ui;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import com.prinono.callfree.modules.sms.data.Contact;
import com.prinono.callfree.modules.sms.data.ContactList;
import com.prinono.callfree.modules.views.chips.RecipientChip;

import java.util.ArrayList;
import java.util.List;

/**
 * The "To" field of the compose screen: recipients separated by commas, with suggestions from the
 * chips adapter. A long press on a recipient offers that contact's context menu (ChipContextInfo).
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    /** Context menu info of a long-pressed recipient. */
    public static class ChipContextInfo implements ContextMenu.ContextMenuInfo {
        public final Contact contact;

        ChipContextInfo(Contact contact) {
            this.contact = contact;
        }
    }

    private final CommaTokenizer tokenizer = new CommaTokenizer();
    private Runnable onSelectChipRunnable;
    private int longPressedPosition = -1;

    public RecipientsEditor(Context context) {
        super(context);
        init();
    }

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTokenizer(tokenizer);
        setThreshold(1);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelectChipRunnable != null) {
                    onSelectChipRunnable.run();
                }
            }
        });
    }

    /** Runs after a suggested recipient was picked. */
    public void setOnSelectChipRunnable(Runnable runnable) {
        onSelectChipRunnable = runnable;
    }

    /** The number of an entry: the part in angle brackets ("Ann <555 1234>"), else the entry. */
    private static String numberOf(String entry) {
        String s = entry.trim();
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt != -1 && gt > lt) {
            s = s.substring(lt + 1, gt).trim();
        }
        return s;
    }

    private static boolean isValidAddress(String number) {
        return PhoneNumberUtils.isWellFormedSmsAddress(number);
    }

    /** The entered recipients, in order, empty entries left out. */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        Editable text = getText();
        if (text == null) {
            return numbers;
        }
        for (String entry : text.toString().split("[,;]")) {
            String number = numberOf(entry);
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        return numbers;
    }

    public ContactList getRecipientsFromEditor(boolean blocking) {
        return ContactList.fromNumbers(getNumbers(), blocking);
    }

    public int getRecipientCount() {
        return getNumbers().size();
    }

    /** At least one complete recipient is entered. */
    public boolean isReady() {
        return getRecipientCount() > 0;
    }

    /** Some entered recipient is not a number a text can go to. */
    public boolean hasRecipientErrors(boolean isMms) {
        for (String number : getNumbers()) {
            if (!isValidAddress(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when, beside any invalid entries, a valid recipient is there, so the message can still go
     * out to the valid ones; false when no entered recipient can be sent to.
     */
    public boolean hasInvalidRecipients(boolean isMms) {
        for (String number : getNumbers()) {
            if (isValidAddress(number)) {
                return true;
            }
        }
        return false;
    }

    /** The invalid entries, comma-separated. */
    public String getInvalidRecipientText(boolean isMms) {
        List<String> invalid = new ArrayList<>();
        for (String number : getNumbers()) {
            if (!isValidAddress(number)) {
                invalid.add(number);
            }
        }
        return TextUtils.join(", ", invalid);
    }

    public void setRecipients(ContactList list) {
        if (list == null || list.isEmpty()) {
            setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Contact c : list) {
            sb.append(c.getNumber()).append(", ");
        }
        setText(sb.toString());
        setSelection(length());
    }

    /** Appends the chip's number as a complete entry ("..., 555 1234, "). */
    public void addChip(RecipientChip chip) {
        if (chip == null || TextUtils.isEmpty(chip.getDestination())) {
            return;
        }
        Editable text = getText();
        String current = text == null ? "" : text.toString();
        String trimmed = current.trim();
        if (trimmed.length() > 0 && !trimmed.endsWith(",") && !trimmed.endsWith(";")) {
            append(", ");
        }
        append(chip.getDestination() + ", ");
        setSelection(length());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            longPressedPosition = getOffsetForPosition(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        Editable text = getText();
        if (longPressedPosition >= 0 && text != null && longPressedPosition <= text.length()) {
            int start = tokenizer.findTokenStart(text, longPressedPosition);
            int end = tokenizer.findTokenEnd(text, start);
            if (end > start) {
                String number = numberOf(text.subSequence(start, end).toString());
                if (!TextUtils.isEmpty(number)) {
                    return new ChipContextInfo(Contact.fromNumber(number, false));
                }
            }
        }
        return null;
    }
}
