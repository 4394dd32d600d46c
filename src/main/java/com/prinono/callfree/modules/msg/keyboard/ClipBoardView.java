/*
 * Shows the shared ComposeMessageActivity.clipHistory list in twelve fixed text slots, each with a
 * pin icon, and turns taps and menu choices into KeyboardActionListener actions. onFinishInflate
 * must run before anything else: it collects the slots into itemTexts and itemIcons in slot order
 * and tags each text slot with its index. refreshItems and showItemMenu both depend on those lists
 * and tags. A tap sends the slot's text as a CLIPBOARD action. A long press opens a popup menu
 * whose entries act on the clipHistory element at the pressed slot's index.
 */
package com.prinono.callfree.modules.msg.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

/**
 * Panel of up to twelve clipboard slots that shows ComposeMessageActivity.clipHistory. The list is
 * shared state that this view reads and edits in place. Removal and clear-all report
 * SAVE_CLIP_FILE to the listener; lock and unlock change only memory and the display.
 */
public final class ClipBoardView extends LinearLayout
        implements View.OnClickListener, ComposeMessageActivity.ClipCallback {

    /**
     * Stays null until setInputActionListener is called; every send checks for null, so actions
     * before then are dropped without error.
     */
    private AttachmentViewContainer.KeyboardActionListener inputListener = null;
    private View contentView;
    private TextView backButton;
    private TextView clearButton;
    private ImageView itemIcon1;
    private ImageView itemIcon10;
    private ImageView itemIcon11;
    private ImageView itemIcon12;
    private ImageView itemIcon13;
    private ImageView itemIcon2;
    private ImageView itemIcon3;
    private ImageView itemIcon5;
    private ImageView itemIcon6;
    private ImageView itemIcon7;
    private ImageView itemIcon8;
    private ImageView itemIcon9;
    private TextView itemText1;
    private TextView itemText10;
    private TextView itemText11;
    private TextView itemText12;
    private TextView itemText2;
    private TextView itemText3;
    private TextView itemText4;
    private TextView itemText5;
    private TextView itemText6;
    private TextView itemText7;
    private TextView itemText8;
    private TextView itemText9;
    /**
     * Position i of itemTexts and of itemIcons is slot i; refreshItems indexes both up to
     * MAX_ITEM_COUNT, so each list must hold twelve views once inflation is done.
     */
    private ArrayList<TextView> itemTexts= new ArrayList<TextView>();
    private ArrayList<ImageView> itemIcons= new ArrayList<ImageView>();
    private Context context;
    /**
     * Starts as the resource primary color and is replaced by setInputActionListener; onDraw
     * reapplies it to the slots and buttons.
     */
    private int textColor;
    private int keyBackgroundRes;
    /**
     * Index of the slot whose menu was opened last; the menu callback reads this field when an
     * entry is picked, rather than reading the view that was pressed.
     */
    private int selectedIndex = 0;
    private ItemClickListener itemClickListener = new ItemClickListener();
    private ItemLongClickListener itemLongClickListener = new ItemLongClickListener();

    public ClipBoardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        textColor = context.getResources().getColor(R.color.primary_color);
        keyBackgroundRes = R.drawable.btn_keyboard_key_regular;
    }
    
    
    /**
     * Opens the lock/unlock/remove/share menu for the slot in host, but only when that slot maps
     * to an existing, non-null clipHistory element.
     */
    private void showItemMenu(final View host)
    {
        // The tag is the slot index set in onFinishInflate, so slot i shows clipHistory.get(i).
        selectedIndex = (Integer)host.getTag();
        // A slot past the end of the list is empty and gets no menu; with three items, slot 5
        // fails because 5 > 2.
        if (selectedIndex > ComposeMessageActivity.clipHistory.size()-1 ) {
			return;
		}
        ComposeMessageActivity.ClipItem item = ComposeMessageActivity.clipHistory.get((int)selectedIndex);
        if ( item == null) {
			return;
		}
    	PopupMenu popMenu = new PopupMenu(context, host);
		popMenu.getMenuInflater().inflate(R.menu.clip_popup, popMenu.getMenu());
		// Menu positions 0 to 3 are toggled so a pinned item offers positions 1 and 3 and an
		// unpinned one offers 0, 2 and 3; which id sits at each position is set by the clip_popup
		// menu resource.
		if (item.pinned) {
			popMenu.getMenu().getItem(0).setVisible(false);
			popMenu.getMenu().getItem(1).setVisible(true);
			popMenu.getMenu().getItem(2).setVisible(false);
			popMenu.getMenu().getItem(3).setVisible(true);
		}else {
			popMenu.getMenu().getItem(0).setVisible(true);
			popMenu.getMenu().getItem(1).setVisible(false);
			popMenu.getMenu().getItem(2).setVisible(true);
			popMenu.getMenu().getItem(3).setVisible(true);
		}
		popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The element is looked up again when an entry is picked, using selectedIndex as
				// it stands at that moment.
				ComposeMessageActivity.ClipItem clipboardItem = ComposeMessageActivity.clipHistory.get(selectedIndex);
				switch (item.getItemId()) {
				case R.id.lock:
					clipboardItem.pinned = true;
					break;
				case R.id.unlock:
					clipboardItem.pinned = false;
					break;
				case R.id.remove:
					// Removing shifts every later item down one index, which refreshItems below
					// then shows in the slots.
					ComposeMessageActivity.clipHistory.remove(selectedIndex);
					if (inputListener != null) {
						inputListener.onAction(ContactPermissions.ActionCode.ATTACHMENT,
								ContactPermissions.KeyboardAction.SAVE_CLIP_FILE);
					}
					break;
				// Sharing leaves the list unchanged, so this branch returns before refreshItems;
				// NEW_TASK is added because context may not be an Activity.
				case R.id.share:
					ComposeMessageActivity.ClipItem mclipboardItem = ComposeMessageActivity.clipHistory.get(selectedIndex);
                    Intent mintent = new Intent(Intent.ACTION_SEND); 
                    mintent.setType("text/plain");
                    mintent.putExtra(Intent.EXTRA_TEXT, mclipboardItem.text);
                    mintent = Intent.createChooser(mintent, context.getString(R.string.attachment_clipboard_share));
                    mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mintent);
					return true;
				default:
					break;
				}
				// Redraws the slots so the pin icons and texts match the list after a lock, unlock
				// or removal.
				refreshItems();
				return true;
			}
		});
		popMenu.show();
    }
   
    

    @Override
    public void onClipboardChanged() {
        refreshItems();
    }

    /**
     * Works in two passes: the first blanks all twelve slots and hides their icons, the second
     * fills slots from the list start. For example, 15 items fill slots 0 to 11 and ignore the
     * last three, while 3 items fill slots 0 to 2 and leave 3 to 11 blank.
     */
    public void refreshItems() {
        for (int i=0; i<MAX_ITEM_COUNT; i++) {
        	TextView textView = itemTexts.get(i);
        	ImageView imageView = itemIcons.get(i);
        	// Blanking first is what clears slots that held items before the list got shorter.
        	textView.setText("");
        	imageView.setVisibility(View.GONE);
        }
        int itemCount = ComposeMessageActivity.clipHistory.size();
        if (itemCount>MAX_ITEM_COUNT) {
        	itemCount = MAX_ITEM_COUNT;
		}
        for (int i=0; i<itemCount; i++) {
        	TextView textView = itemTexts.get(i);
        	ImageView imageView = itemIcons.get(i);
        	ComposeMessageActivity.ClipItem item = ComposeMessageActivity.clipHistory.get(i);
        	textView.setText(item.text);
        	if (item.pinned) {
				imageView.setVisibility(View.VISIBLE);
			}else {
				imageView.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Only the back button uses this listener; the clear button and the slots have their own
     * listeners.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (inputListener != null) {
                    inputListener.onAction(ContactPermissions.ActionCode.ATTACHMENT,
                    		ContactPermissions.KeyboardAction.HIDE_CLIPBOARD);
                }
                break;
        }
    }

    /**
     * textColor is applied here because setInputActionListener may change it after inflation. The
     * slots are rebuilt on every draw, so changes made to clipHistory elsewhere show up at the next
     * draw.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // change button's text color
        for (final TextView textView : itemTexts) {
            textView.setTextColor(textColor);
        }
        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);
        refreshItems();
        super.onDraw(canvas);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(R.id.clip_board_content);

        backButton = (TextView) findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        clearButton = (TextView) findViewById(R.id.clear_clipboard_btn);
        // Clear keeps only pinned items, in their old order; for example [a pinned, b, c pinned]
        // becomes [a, c].
        clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int count = ComposeMessageActivity.clipHistory.size();
				ArrayList<ComposeMessageActivity.ClipItem> moveTime = new ArrayList<ComposeMessageActivity.ClipItem>();
				for (int i=0; i<count; i++) {
					ComposeMessageActivity.ClipItem item = ComposeMessageActivity.clipHistory.get(i);
					if (item.pinned) {
						moveTime.add(item);
					}
				}
				// The shared list object is refilled rather than replaced, so every reader of
				// ComposeMessageActivity.clipHistory sees the new content.
				ComposeMessageActivity.clipHistory.clear();
				ComposeMessageActivity.clipHistory.addAll(moveTime);
				// addAll has already copied the references into clipHistory, so emptying the
				// temporary list leaves clipHistory intact.
				moveTime.clear();
				refreshItems();
				if (inputListener != null) {
                    inputListener.onAction(ContactPermissions.ActionCode.ATTACHMENT,
                    		ContactPermissions.KeyboardAction.SAVE_CLIP_FILE);
                }
			}
		});

        itemText1 = (TextView) findViewById(R.id.text_1);
        itemText2 = (TextView) findViewById(R.id.text_2);
        itemText3 = (TextView) findViewById(R.id.text_3);
        itemText4 = (TextView) findViewById(R.id.text_4);
        itemText5 = (TextView) findViewById(R.id.text_5);
        itemText6 = (TextView) findViewById(R.id.text_6);
        itemText7 = (TextView) findViewById(R.id.text_7);
        itemText8 = (TextView) findViewById(R.id.text_8);
        itemText9 = (TextView) findViewById(R.id.text_9);
        itemText10 = (TextView) findViewById(R.id.text_10);
        itemText11 = (TextView) findViewById(R.id.text_11);
        itemText12 = (TextView) findViewById(R.id.text_12);
        itemTexts.add(itemText1);
        itemTexts.add(itemText2);
        itemTexts.add(itemText3);
        itemTexts.add(itemText4);
        itemTexts.add(itemText5);
        itemTexts.add(itemText6);
        itemTexts.add(itemText7);
        itemTexts.add(itemText8);
        itemTexts.add(itemText9);
        itemTexts.add(itemText10);
        itemTexts.add(itemText11);
        itemTexts.add(itemText12);
        
        itemIcon1 = (ImageView) findViewById(R.id.image_1);
        itemIcon2 = (ImageView) findViewById(R.id.image_2);
        itemIcon3 = (ImageView) findViewById(R.id.image_3);
        // The icon field numbers skip 4, but the list below is filled in image_1 to image_12
        // order, which is the order that matters.
        itemIcon5 = (ImageView) findViewById(R.id.image_4);
        itemIcon6 = (ImageView) findViewById(R.id.image_5);
        itemIcon7 = (ImageView) findViewById(R.id.image_6);
        itemIcon8 = (ImageView) findViewById(R.id.image_7);
        itemIcon9 = (ImageView) findViewById(R.id.image_8);
        itemIcon10 = (ImageView) findViewById(R.id.image_9);
        itemIcon11 = (ImageView) findViewById(R.id.image_10);
        itemIcon12 = (ImageView) findViewById(R.id.image_11);
        itemIcon13 = (ImageView) findViewById(R.id.image_12);
        itemIcons.add(itemIcon1);
        itemIcons.add(itemIcon2);
        itemIcons.add(itemIcon3);
        itemIcons.add(itemIcon5);
        itemIcons.add(itemIcon6);
        itemIcons.add(itemIcon7);
        itemIcons.add(itemIcon8);
        itemIcons.add(itemIcon9);
        itemIcons.add(itemIcon10);
        itemIcons.add(itemIcon11);
        itemIcons.add(itemIcon12);
        itemIcons.add(itemIcon13);

        // The tag set here is the index that showItemMenu reads back as selectedIndex.
        final int size = itemTexts.size();
        for (int i = 0; i < size; i++) {
            final TextView textView = itemTexts.get(i);
            textView.setBackgroundResource(keyBackgroundRes);
            textView.setTag(i);
            textView.setTextColor(textColor);
            textView.setOnClickListener(itemClickListener);
            textView.setOnLongClickListener(itemLongClickListener);
        }

        backButton.setTextColor(textColor);
        clearButton.setTextColor(textColor);
    }

    public void setInputActionListener(
            final AttachmentViewContainer.KeyboardActionListener listener, final int textColor) {
        inputListener = listener;
        this.textColor = textColor;
    }

    /**
     * The content area gets the given height minus the suggestions strip height; for example, 800
     * px with a 40 px strip gives 760 px. This needs contentView from onFinishInflate, and both
     * casts need LinearLayout layout params.
     */
    public void setTargetHeight(final int height) {
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.height =
                height - getResources().getDimensionPixelSize(R.dimen.suggestions_strip_height);
        
        contentView.setLayoutParams(params);
        params = (LayoutParams) getLayoutParams();
        params.height = height;
        setLayoutParams(params);
        requestLayout();
    }

    /**
     * Sends what the slot currently shows rather than reading clipHistory, so it matches the most
     * recent refreshItems.
     */
    private class ItemClickListener implements OnClickListener {
    	
    	
        @Override
        public void onClick(final View view) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && inputListener != null) {
                inputListener.onAction(ContactPermissions.ActionCode.CLIPBOARD, text);
            }
        }
    }



	/**
	 * Equals the number of slots wired in onFinishInflate; raising it without adding slot views
	 * would overrun itemTexts.
	 */
	private static final int MAX_ITEM_COUNT = 12;

	/**
	 * Returning true consumes the long press, so the slot's click listener does not also fire.
	 */
	private class ItemLongClickListener implements OnLongClickListener
	{

		@Override
		public boolean onLongClick(View arg0) {
			showItemMenu(arg0);
			return true;
		}
		
	}

	
   
}
