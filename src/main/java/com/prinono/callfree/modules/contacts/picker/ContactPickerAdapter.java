/*
 * Backs a searchable, name-sectioned contact list whose rows can be toggled as selected and show
 * an avatar. The adapter keeps its own list of contacts and a parallel checkedStates array.
 * setContacts rebuilds both and installs an alphabet indexer built from the contact names. getView
 * binds each row; a tap flips the contact's checked flag, copies it into checkedStates, redraws,
 * and passes the contact's number to the registered listener. Avatars come from the shared image
 * cache, from a background load run on a small task pool, or from a generated head whose PNG bytes
 * are stored back on the contact.
 */
package com.prinono.callfree.modules.contacts.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinono.callfree.external.widget.pinnedlistview.AsyncTaskEx;
import com.prinono.callfree.external.widget.pinnedlistview.AsyncTaskThreadPool;
import com.prinono.callfree.external.widget.pinnedlistview.CircularContactView;
import com.prinono.callfree.external.widget.pinnedlistview.ContactPhotoLoader;
import com.prinono.callfree.external.widget.pinnedlistview.ExcludedContact;
import com.prinono.callfree.external.widget.pinnedlistview.ImageCache;
import com.prinono.callfree.external.widget.pinnedlistview.SearchablePinnedHeaderAdapter;
import com.prinono.callfree.external.widget.pinnedlistview.StringArrayAlphabetIndexer;
import com.prinono.callfree.util.BitmapUtils;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactPickerAdapter extends SearchablePinnedHeaderAdapter<ExcludedContact> {

    private Context context;
    /**
     * This list is separate from the caller's, but the contact objects in it are shared, so
     * toggling a row writes checked back onto the caller's objects.
     */
    private ArrayList<ExcludedContact> contacts = new ArrayList<>();
    private ContactPickerAdapter.OnContactClickListener listener;
    /**
     * Executes the avatar-loading tasks that getView creates for rows whose contact has a photo
     * URI.
     */
    private final AsyncTaskThreadPool bitmapCache = new AsyncTaskThreadPool(1, 2, 10);
    /**
     * Edge length in pixels of the square thumbnails, read once from a dimension resource.
     */
    private final int thumbnailSize;
    /**
     * Child views of one recycled row, plus the avatar task last started for that row so a rebind
     * can cancel it.
     */
    private static class ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView phoneView;
        TextView headerView;
        ImageView indicatorView;
        public CircularContactView avatar;
        public AsyncTaskEx<Void, Void, Bitmap> thumbnailTask;
    }

    private boolean showIndicator;
    private boolean showCheckbox = true;
    /**
     * A null list gives an empty adapter. checkedStates starts all false even for contacts already
     * marked checked, and no section indexer is installed until setContacts runs.
     */
    public ContactPickerAdapter(Context context, ArrayList<ExcludedContact> contactDetails, boolean showIndicator) {
        contacts.clear();
        this.context=context;
        if(contactDetails!=null)
            contacts.addAll(contactDetails);
        thumbnailSize = context.getResources().getDimensionPixelSize(
                R.dimen.list_item__contact_imageview_size);
        checkedStates= new boolean[contactDetails != null ? contactDetails.size() : 0];
        this.showIndicator = showIndicator;
    }

    /**
     * Same as the three-argument constructor, but lets the caller hide the checkbox; with it
     * hidden, getView attaches no row click listener.
     */
    public ContactPickerAdapter(Context context, ArrayList<ExcludedContact> contactDetails,
                                boolean showIndicator,boolean showCheckBox) {
        contacts.clear();
        this.context=context;
        if(contactDetails!=null) {
            contacts.addAll(contactDetails);
        }
        thumbnailSize = context.getResources().getDimensionPixelSize(
                R.dimen.list_item__contact_imageview_size);
        checkedStates= new boolean[contactDetails != null ? contactDetails.size() : 0];
        this.showIndicator = showIndicator;
        this.showCheckbox = showCheckBox;
    }

    /**
     * Keeps the names in list order so the indexer's entries line up with adapter positions; a
     * null list yields an empty array.
     */
    private String[] extractNames(List<ExcludedContact> listItems) {
        List<String> sectionNames = new ArrayList<>();
        if (listItems != null) {
            for (ExcludedContact item : listItems) {
                sectionNames.add(item.name);
            }
        }
        return sectionNames.toArray(new String[sectionNames.size()]);
    }

    /**
     * Casts the indexer's section object to its alphabet type to read the title; a null slot is
     * reported as SectionNotFoundException.
     */
    private CharSequence getSectionTitleAt(Object[] sections, int i) throws SectionNotFoundException {
        if(sections[i]==null)
        {
            throw new SectionNotFoundException();
        }
        return ((StringArrayAlphabetIndexer.AlphabetSection)sections[i]).getTitle();
    }

    /**
     * A missing section prints its stack trace and yields an empty name instead of propagating.
     */
    @Override
    public CharSequence getSectionName(int position) {
        CharSequence charSequence = "";
        try {
            charSequence=getSectionTitleAt(getSections(),position);
        } catch (SectionNotFoundException e) {
            e.printStackTrace();
        }
        return charSequence;
    }
    /**
     * Per-position selection flags that decide the indicator icon; allocated by the constructors
     * and setContacts, and written only by row clicks.
     */
    private boolean checkedStates[];
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.select_contact_item,
                    parent, false);
            holder.avatar = (CircularContactView) convertView.findViewById(R.id.listview_item__friendPhotoImageView);
            holder.avatar.getTextView().setTextColor(Color.WHITE);
            holder.nameView=(TextView)convertView.findViewById(R.id.listview_item_contact_name);
            holder.phoneView=(TextView)convertView.findViewById(R.id.listview_item_contact_phone);
            holder.headerView=(TextView)convertView.findViewById(R.id.list_header_view);
            holder.indicatorView = (ImageView) convertView.findViewById(R.id.pick_contact_indicator);
            holder.checkBox=(CheckBox)convertView.findViewById(R.id.contact_select);
            // The checkbox ignores touches so that taps reach the row's click listener, which
            // toggles the checkbox itself.
            holder.checkBox.setClickable(false);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder clickHolder = holder;
        final ExcludedContact contact = contacts.get(position);
        if(contact == null) {
            return convertView;
        }
        final String name = contact.name;
        final String phone = contact.number;

        if(!showCheckbox){
            holder.checkBox.setVisibility(View.INVISIBLE);
        }else {
            // Toggles the checkbox and contact.checked together, then mirrors the flag into
            // checkedStates at this position. It redraws so the indicator icon follows, and
            // notifies the listener with the phone number on both select and deselect.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickHolder.checkBox.isChecked())
                    {   clickHolder.checkBox.setChecked(false);
                        contact.checked=false;
                    } else {
                        clickHolder.checkBox.setChecked(true);
                        contact.checked= true;
                    }
                    checkedStates[position] = contact.checked;
                    notifyDataSetChanged();
                    if(listener != null) {
                        listener.onContactClick(phone);
                    }
                }
            });
        }
        // Binding from contact.checked rather than the reused view's state keeps a recycled row
        // from showing its previous contact's selection.
        holder.checkBox.setChecked(contact.checked);
        holder.nameView.setText(name);
        holder.phoneView.setText(phone);
        holder.headerView.setTextColor(context.getResources().getColor(R.color.header_text_color));
        if (showIndicator) {
            holder.indicatorView.setVisibility(View.VISIBLE);
            // The icon follows checkedStates, which starts all false, rather than contact.checked.
            if (checkedStates[position]) {
                holder.indicatorView.setImageResource(R.drawable.ic_selected_circle_small);
            } else {
                holder.indicatorView.setImageResource(R.drawable.ic_selected_circle_white_small);
            }

        } else {
            holder.indicatorView.setVisibility(View.GONE);
        }

        // A non-empty photoUri means the cache or a background load; otherwise a head drawable is
        // generated from the name.
        boolean hasThumbnailImage = !TextUtils.isEmpty(contact.photoUri);
        AsyncTaskEx<Void, Void, Bitmap> runningThumbnailTask = holder.thumbnailTask;
        // The holder now shows a different position, so the avatar task from its previous binding
        // is cancelled.
        if (runningThumbnailTask != null && !runningThumbnailTask.isCancelled()) {
            holder.thumbnailTask.cancel(true);
        }
        Bitmap photo = null;
        if (hasThumbnailImage) {
            photo = ImageCache.INSTANCE.get(contact.photoUri);
        }
        if (photo != null) {
            holder.avatar.setImageBitmap(photo);
        } else if (hasThumbnailImage) {
            final ViewHolder holderForTask = holder;
            // Loads the photo at thumbnailSize and crops it to a square of that size. If loading
            // returns null, the default head bitmap is used instead, and that default is then
            // cached under the same URI.
            holderForTask.thumbnailTask = new AsyncTaskEx<Void, Void, Bitmap>() {
                @Override
                public Bitmap doInBackground(Void... params) {

                    // Skips the load when the task was cancelled before it started.
                    if (isCancelled()) return null;
                    final Bitmap bitmap = ContactPhotoLoader.loadPhoto(context, contact.photoUri, thumbnailSize);
                    return bitmap != null ?
                            ThumbnailUtils.extractThumbnail(bitmap, thumbnailSize, thumbnailSize) :
                            BitmapUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_default_head_big));
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // A null result leaves both the cache and the avatar untouched.
                    if (bitmap == null) {
                        return;
                    }
                    // Caching under photoUri lets the next bind of this contact take the
                    // synchronous branch above.
                    ImageCache.INSTANCE.put(contact.photoUri, bitmap);
                    holderForTask.avatar.setImageBitmap(bitmap);
                }
            };
            bitmapCache.execute(holder.thumbnailTask);
        }else{
            // No photo URI: the first bind generates a head from the name and stores its PNG bytes
            // on the contact, so later binds skip generation. getPhotoDrawable then receives the
            // drawable as its fallback.
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_default_head_big);
            if(contact.getPhotoBytes()==null) {
                drawable = CallUtils.loadHeadDrawable(contact.name, context.getResources());
                contact.setPhotoBytes(BitmapUtils.toPngBytes(BitmapUtils.drawableToBitmap(drawable)));
                if(drawable==null){
                    // Falls back to the default head when no head could be generated from the
                    // name.
                    drawable = context.getResources().getDrawable(R.drawable.ic_default_head_big);
                }
            }

            drawable = contact.getPhotoDrawable(context,drawable);
            Bitmap bitmap;
            bitmap = BitmapUtils.drawableToBitmap(drawable);
            holder.avatar.setImageBitmap(bitmap);
        }
        // Fills the header view for this position, using the indexer installed by setContacts.
        bindSectionHeader(holder.headerView, null, position);
        return convertView;
    }

    @Override
    public ArrayList<ExcludedContact> getItems() {
        return contacts;
    }

    @Override
    public boolean matches(ExcludedContact contact, CharSequence constraint) {
        if (TextUtils.isEmpty(constraint)) return true;
        final String name = contact.name;
        if (TextUtils.isEmpty(name)) return false;
        final String filterPattern = constraint.toString().toLowerCase(Locale.getDefault());
        return name.toLowerCase(Locale.getDefault()).contains(filterPattern);
    }

    class SectionNotFoundException extends Exception {

        public SectionNotFoundException() {
            super();
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Shallow copy: a new list holding the same contact objects, so checked flags stay shared.
     */
    public ArrayList<ExcludedContact> getContactsCopy() {
        return (ArrayList<ExcludedContact>) contacts.clone();
    }

    /**
     * Replaces all rows (null clears them), resets every checkedStates flag, rebuilds the alphabet
     * indexer from the new names, then redraws. The constructors install no indexer, so section
     * lookups rely on this call.
     */
    public void setContacts(ArrayList<ExcludedContact> contacts) {
        this.contacts.clear();
        if(contacts!=null) {
            this.contacts.addAll(contacts);
        }
        checkedStates = new boolean[this.contacts.size()];
        ArrayList data = new ArrayList<>();
        String realNames[] = extractNames(this.contacts);
        this.setSectionIndexer(new StringArrayAlphabetIndexer(realNames, true));
        notifyDataSetChanged();
    }

    /**
     * Receives the tapped contact's phone number.
     */
    public interface OnContactClickListener {
        void onContactClick(String contact);
    }
    public void setOnContactClickListener(ContactPickerAdapter.OnContactClickListener listener) {
        this.listener = listener;
    }
}
