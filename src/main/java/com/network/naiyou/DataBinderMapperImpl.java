/*
 * Finds and builds the binding class for each of the app's inflated layouts. A static table keyed
 * by layout resource id is filled once as the class loads and then only read. getDataBinder uses
 * it to check the root view's tag and call the matching constructor, getLayoutId goes back from a
 * tag to a layout id, and convertBrIdToString names binding variable ids. The androidx
 * DataBinderMapperImpl adds an instance of this class to the merged mapper.
 */
package com.network.naiyou;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.network.naiyou.databinding.ActivityLoginBindingImpl;
import com.network.naiyou.databinding.ActivityMainBindingImpl;
import com.network.naiyou.databinding.ActivityWelcomeBindingImpl;
import com.network.naiyou.databinding.FragmentEnvCheckBindingImpl;
import com.network.naiyou.databinding.FragmentLogBindingImpl;
import com.network.naiyou.databinding.FragmentLoginBindingImpl;
import com.network.naiyou.databinding.FragmentMainBindingImpl;
import com.network.naiyou.databinding.FragmentMeBindingImpl;
import com.network.naiyou.databinding.FragmentHomeBindingImpl;
import com.network.naiyou.databinding.FragmentListBindingImpl;
import com.network.naiyou.databinding.FragmentCustomPolicyBindingImpl;
import com.network.naiyou.databinding.FragmentNodeDiagBindingImpl;
import com.network.naiyou.databinding.FragmentNodeSearchBindingImpl;
import com.network.naiyou.databinding.FragmentPerappBindingImpl;
import com.network.naiyou.databinding.FragmentProxyGroupsBindingImpl;
import com.network.naiyou.databinding.FragmentProxyShareBindingImpl;
import com.network.naiyou.databinding.FragmentResourceBindingImpl;
import com.network.naiyou.databinding.FragmentRegBindingImpl;
import com.network.naiyou.databinding.FragmentVeloSettingsBindingImpl;
import com.network.naiyou.databinding.IncludeToolbarBindingImpl;

/**
 * Written by hand in place of the class the data binding compiler generates: finds the binding of
 * an inflated layout. Each layout is one line in the table below, with its name: the root view
 * of the inflated layout must carry the tag "layout/&lt;name&gt;_0". No layout here is a merge
 * layout, so the View[] form binds nothing.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  /** Makes the binding of one inflated layout from its root view. */
  private interface Factory {
    /**
     * Each entry is a BindingImpl constructor reference taking the component and the root view,
     * which getDataBinder has already checked against the tag.
     */
    ViewDataBinding create(DataBindingComponent component, View root);
  }

  private static final class Layout {
    final String tag;
    final Factory factory;

    Layout(String name, Factory factory) {
      // The tag is built once here, so the name "fragment_me" gives "layout/fragment_me_0", and
      // both lookups compare against this stored string.
      this.tag = "layout/" + name + "_0";
      this.factory = factory;
    }
  }

  /**
   * Keyed by R.layout id, and written only from the static block, so it is complete before any
   * lookup runs.
   */
  private static final SparseArray<Layout> LAYOUTS = new SparseArray<>();

  /** The names of the BR ids, by id. */
  private static final String[] BR_NAMES = {"_all", "click", "viewmodel"};

  static {
    // The name in each entry must equal the layout's file name, or the built tag will not match
    // the root's tag and getDataBinder throws. A repeated layout id would replace the earlier
    // entry, because SparseArray.put overwrites.
    add(R.layout.activity_login, "activity_login", ActivityLoginBindingImpl::new);
    add(R.layout.activity_main, "activity_main", ActivityMainBindingImpl::new);
    add(R.layout.activity_welcome, "activity_welcome", ActivityWelcomeBindingImpl::new);
    add(R.layout.fragment_login, "fragment_login", FragmentLoginBindingImpl::new);
    add(R.layout.fragment_main, "fragment_main", FragmentMainBindingImpl::new);
    add(R.layout.fragment_me, "fragment_me", FragmentMeBindingImpl::new);
    add(R.layout.fragment_home, "fragment_home", FragmentHomeBindingImpl::new);
    add(R.layout.fragment_list, "fragment_list", FragmentListBindingImpl::new);
    add(R.layout.fragment_node_search, "fragment_node_search", FragmentNodeSearchBindingImpl::new);
    add(R.layout.fragment_proxy_groups, "fragment_proxy_groups", FragmentProxyGroupsBindingImpl::new);
    add(R.layout.fragment_perapp, "fragment_perapp", FragmentPerappBindingImpl::new);
    add(R.layout.fragment_log, "fragment_log", FragmentLogBindingImpl::new);
    add(R.layout.fragment_resource, "fragment_resource", FragmentResourceBindingImpl::new);
    add(R.layout.fragment_env_check, "fragment_env_check", FragmentEnvCheckBindingImpl::new);
    add(R.layout.fragment_proxy_share, "fragment_proxy_share", FragmentProxyShareBindingImpl::new);
    add(R.layout.fragment_reg, "fragment_reg", FragmentRegBindingImpl::new);
    add(R.layout.fragment_velo_settings, "fragment_velo_settings", FragmentVeloSettingsBindingImpl::new);
    add(R.layout.include_toolbar, "include_toolbar", IncludeToolbarBindingImpl::new);
    add(R.layout.fragment_custom_policy, "fragment_custom_policy", FragmentCustomPolicyBindingImpl::new);
    add(R.layout.fragment_node_diag, "fragment_node_diag", FragmentNodeDiagBindingImpl::new);
  }

  private static void add(int layoutId, String name, Factory factory) {
    LAYOUTS.put(layoutId, new Layout(name, factory));
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id gives null rather than an exception.
    Layout layout = LAYOUTS.get(layoutId);
    if (layout == null) {
      return null;
    }
    Object tag = view.getTag();
    // A root without a tag throws here, and a tag from another layout throws below with both
    // values in the message.
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    // The stored String is the receiver of equals, so a tag that is not a String never matches.
    if (!layout.tag.equals(tag)) {
      throw new IllegalArgumentException("The tag for " + layout.tag + " is invalid. Received: " + tag);
    }
    return layout.factory.create(component, view);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // This is a linear scan in layout id order. A null or unknown tag gives 0, which is never a
    // valid resource id.
    for (int i = 0; i < LAYOUTS.size(); i++) {
      if (LAYOUTS.valueAt(i).tag.equals(tag)) {
        return LAYOUTS.keyAt(i);
      }
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    // The id is used directly as an index, so BR_NAMES must stay in step with BR's constants. For
    // example, 2 gives "viewmodel", while 3 or -1 gives null.
    return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
  }
}
