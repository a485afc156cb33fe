/*
 * Hosts the two top-level pages, home and me, in a ViewPager2 that a bottom navigation bar drives.
 * The fragment list is built lazily, once per fragment instance. The pager reference is held only
 * between initView and onDestroyView.
 */
package com.network.naiyou.ui.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.init
import com.network.naiyou.app.ext.interceptLongClick
import com.network.naiyou.databinding.FragmentMainBinding
import com.network.naiyou.ui.fragment.home.HomeFragment
import com.network.naiyou.ui.fragment.me.MeFragment
import com.network.naiyou.viewmodel.state.MainViewModel

class MainFragement : BaseFragment<MainViewModel, FragmentMainBinding>() {

    private var viewPager:ViewPager2?=null

    private val homeFragment by lazy { HomeFragment() }

    private val meFragment by lazy { MeFragment() }

    private val fragments by lazy { arrayListOf<Fragment>(homeFragment,meFragment) }

    override fun layoutId() = R.layout.fragment_main

    override fun initView(savedInstanceState: Bundle?) {
        viewPager=mDatabind.mainViewpager
        viewPager?.init(this, fragments, false) //初始化viewpager2
        // Menu ids map to fixed pager positions that must match the order in fragments: menu_main
        // goes to 0 (home) and user_main to 1 (me). Passing false switches pages without
        // animation.
        mDatabind.mainBottom.init { index ->
            when(index){
                R.id.menu_main -> {
                    viewPager?.setCurrentItem(0, false)

                }
                R.id.user_main -> {
                    viewPager?.setCurrentItem(1, false)
                }
            }
        }
        mDatabind.mainBottom.interceptLongClick(R.id.menu_main, R.id.user_main)
    }
    /**
     * Clearing the adapter and the field drops the pager's links once the view goes away, so a
     * later initView builds its pager afresh.
     */
    override fun onDestroyView() {
        viewPager?.adapter = null
        viewPager=null
        super.onDestroyView()
    }
}
