/*
 * Maps a layout resource id and its inflated root view to the binding class for that layout. A
 * static table turns each of seven app layout ids into a small local code. getDataBinder switches
 * on that code, checks the root view's tag against the one exact string expected for that layout,
 * and constructs the matching binding. Layouts missing from the table yield null.
 * collectDependencies lists one further mapper, from the data binding base adapters library, next
 * to this one.
 */
package com.prinono.callfree;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.binding.FragmentAllRecordListBinding;
import com.prinono.callfree.binding.FragmentFavoriteRecordListBinding;
import com.prinono.callfree.binding.FragmentRecordItemHeaderBinding;
import com.prinono.callfree.binding.ItemRecordBindingImpl;
import com.prinono.callfree.binding.RecordActivityBinding2;
import com.prinono.callfree.binding.RecordItemBinding2;
import com.prinono.callfree.binding.RecordItemBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for an absent key, so in
   * getDataBinder a result of 0 means the layout is unknown.
   */
  private static final int LAYOUT_FRAGMENTALLRECORDLIST = 1;

  private static final int LAYOUT_FRAGMENTFAVORITERECORDLIST = 2;

  private static final int LAYOUT_FRAGMENTRECORDITEMHEADER = 3;

  private static final int LAYOUT_RECORDACTIVITY = 4;

  private static final int LAYOUT_RECORDLISTITEM = 5;

  private static final int LAYOUT_RECORDLISTITEMFRAGMENTALLRECORD = 6;

  private static final int LAYOUT_RECORDLISTITEMFRAGMENTFAVOURITE = 7;

  /**
   * Keys are R.layout ids and values are the LAYOUT_ codes above; the capacity of 7 matches the
   * seven entries put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    // Adding a layout here also needs a LAYOUT_ code and a case in getDataBinder; without the case
    // the lookup succeeds but the switch falls through to return null.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.fragment_all_record_list, LAYOUT_FRAGMENTALLRECORDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.fragment_favorite_record_list, LAYOUT_FRAGMENTFAVORITERECORDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.fragment_record_item_header, LAYOUT_FRAGMENTRECORDITEMHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.record_activity, LAYOUT_RECORDACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.record_list_item, LAYOUT_RECORDLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.record_list_item_fragment_all_record, LAYOUT_RECORDLISTITEMFRAGMENTALLRECORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.textfun.text.free.call.R.layout.record_list_item_fragment_favourite, LAYOUT_RECORDLISTITEMFRAGMENTFAVOURITE);
  }

  /**
   * Each call returns a new one-element list holding the base adapters library's mapper.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Example: passing the record_activity layout id gives 4, which selects the
    // LAYOUT_RECORDACTIVITY case; an id not put in the static block gives 0, and the method goes
    // straight to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A known layout requires a tagged root view, and an untagged one fails with a
      // RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTALLRECORDLIST: {
          // The tag must equal this exact string. Any other tag on a known layout raises
          // IllegalArgumentException naming the tag it received, so a view is not bound with
          // another layout's class.
          if("layout/fragment_all_record_list_0".equals(tag)) {
            return new FragmentAllRecordListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_all_record_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFAVORITERECORDLIST: {
          if("layout/fragment_favorite_record_list_0".equals(tag)) {
            return new FragmentFavoriteRecordListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_favorite_record_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTRECORDITEMHEADER: {
          if("layout/fragment_record_item_header_0".equals(tag)) {
            return new FragmentRecordItemHeaderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_record_item_header is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDACTIVITY: {
          if("layout/record_activity_0".equals(tag)) {
            return new RecordActivityBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_activity is invalid. Received: " + tag);
        }
        // The pairing is not by name: record_list_item builds ItemRecordBindingImpl, while the two
        // record_list_item_fragment_ layouts below build RecordItemBindingImpl and
        // RecordItemBinding2.
        case  LAYOUT_RECORDLISTITEM: {
          if("layout/record_list_item_0".equals(tag)) {
            return new ItemRecordBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDLISTITEMFRAGMENTALLRECORD: {
          if("layout/record_list_item_fragment_all_record_0".equals(tag)) {
            return new RecordItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_list_item_fragment_all_record is invalid. Received: " + tag);
        }
        case  LAYOUT_RECORDLISTITEMFRAGMENTFAVOURITE: {
          if("layout/record_list_item_fragment_favourite_0".equals(tag)) {
            return new RecordItemBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for record_list_item_fragment_favourite is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  /**
   * For an array of roots, a null or empty array yields null. For a known layout the first view
   * must carry a tag, or a RuntimeException is thrown. In every other case the result is null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
