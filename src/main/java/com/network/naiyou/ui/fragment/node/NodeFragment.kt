/*
 * Shows the node list and returns the node the user picks. lazyLoadData asks RequestNodeViewModel
 * for nodes. The result is stored in nodes, handed to the state view model through setTestConfig
 * and republished there. When that view model's isRequest emits 1, the fragment sorts the list,
 * shares it with NodeSearchFragment and loads it into the adapter. A tap posts the node on
 * eventViewModel.appnode and pops back, while menu items start a TCP ping of every node or reload
 * the list.
 */
package com.network.naiyou.ui.fragment.node

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.kingja.loadsir.core.LoadService
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.hideSoftKeyboard
import com.network.naiyou.app.ext.initClose
import com.network.naiyou.app.ext.initFooter
import com.network.naiyou.app.ext.init
import com.network.naiyou.app.ext.loadListDataNotRefreshing
import com.network.naiyou.app.ext.loadServiceInit
import com.network.naiyou.app.ext.showError
import com.network.naiyou.app.ext.showLoading
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.network.stateCallback.ListDataUiState
import com.network.naiyou.app.weight.recyclerview.SpaceItemDecoration
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.databinding.FragmentListBinding
import com.network.naiyou.ui.adapter.NodeAdapter
import com.network.naiyou.viewmodel.request.RequestNodeViewModel
import com.network.naiyou.viewmodel.state.NodeViewModel
import com.zalsaro.zalsaro.app.weight.recyclerview.DefineLoadMoreView
import me.hgj.jetpackmvvm.ext.nav

class NodeFragment : BaseFragment<NodeViewModel, FragmentListBinding>() {
    /**
     * lateinit and only assigned from the node request result, so the isRequest observer and the
     * click listener throw UninitializedPropertyAccessException if they run before any result
     * arrives.
     */
    private lateinit var nodes: ArrayList<Node>
    private lateinit var loadsir: LoadService<Any>

    private val nodeAdapter: NodeAdapter by lazy { NodeAdapter(arrayListOf()) }
    private val requestNodeViewModel: RequestNodeViewModel by viewModels()
    private var footView: DefineLoadMoreView? = null

    override fun layoutId(): Int = R.layout.fragment_list
    override fun initView(savedInstanceState: Bundle?) {
        // The retry callback requests with getNode(true), while the first load and the menu
        // refresh both pass false.
        loadsir = loadServiceInit(mDatabind.statusLayout) {
            //显示loading
            showLoading(loadsir)
            //设置错误界面，重试方法
            requestNodeViewModel.getNode(true)
        }

        // Set up menu for options
        setHasOptionsMenu(true)

        val toolbar: Toolbar = mDatabind.root.findViewById(R.id.toolbar)
        val title: TextView = mDatabind.root.findViewById(R.id.tv_title)
        // Making the toolbar the support action bar, together with setHasOptionsMenu, lets
        // onCreateOptionsMenu put node_menu into this toolbar.
        mActivity.setSupportActionBar(toolbar)
        title.text = "节点"

        toolbar.initClose("") {
            hideSoftKeyboard(activity)
            nav().navigateUp()
        }

        // A GridLayoutManager with span count 1 lays rows out as a single column, and the
        // decoration adds 8dp, converted to pixels, as spacing.
        mDatabind.recyclerView.init(
            GridLayoutManager(context, 1),
            nodeAdapter
        ).addItemDecoration(SpaceItemDecoration(0, ConvertUtils.dp2px(8f)))

        // The load-more callback is empty, and the list state always sets hasMore false, so the
        // footer never loads another page.
        footView = mDatabind.recyclerView.initFooter {
        }


        // The position indexes nodes, which holds the same order as the adapter after the sort.
        nodeAdapter.setOnItemClickListener { adapter, view, position ->
            android.util.Log.d("NodeFragment", "Node clicked: position=$position, node=${nodes[position].name}")
            // Publish the selected node
            eventViewModel.appnode.value = nodes[position]
            android.util.Log.d("NodeFragment", "Node value set, navigating back")
            nav().popBackStack()
        }


    }

    override fun lazyLoadData() {
        mViewModel.reloadServerList()
        showLoading("正在加载数据....")

        requestNodeViewModel.getNode(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.node_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The ping results come back through eventViewModel.updateListAction, which forwards
            // each one to setServerRealPingMs.
            R.id.tcpping -> mViewModel.testAllTcping()
            R.id.RefreshNode -> {
                showLoading(loadsir)
                mViewModel.reloadServerList()
                requestNodeViewModel.getNode(false)
            }
        }
        // The super result is returned even for the two handled ids, so the menu call does not
        // report them as consumed.
        return super.onOptionsItemSelected(item)
    }

    override fun createObserver() {

        eventViewModel.updateListAction.observe(viewLifecycleOwner) {
            mViewModel.setServerRealPingMs(it)
        }

        // A non-negative value is a row index and redraws only that row; any negative value
        // redraws the whole adapter.
        mViewModel.updateListAction.observe(this) {
            if (it >= 0)
                nodeAdapter.notifyItemChanged(it)
            else
                nodeAdapter.notifyDataSetChanged()

        }


        mViewModel.isRequest.observe(this, { data ->

            if (data != null) {
                // Only the value 1 rebuilds the list. This reads nodes, so node data must have
                // arrived and set nodes before 1 is posted.
                if (data == 1) {
                    //刷新界面
                    val guids = MmkvManager.getAllCollectedNodeIds()
                    // Collected nodes first
                    val sortedServers = nodes.sortedWith(compareByDescending { config -> 
                        guids.contains(config.name) 
                    })
                    // Keep nodes in the sorted order so a click position picks the same node the
                    // adapter shows.
                    nodes = ArrayList(sortedServers)
                    // compareByDescending on a Boolean puts true first, and sortedWith is stable.
                    // For example, A, B, C with only B collected becomes B, A, C. The search
                    // fragment gets this same ArrayList object.
                    NodeSearchFragment.source = nodes

                    val isEmpty = sortedServers.isEmpty()
                    // isRefresh and hasMore are false, so loadListDataNotRefreshing treats the
                    // whole sorted list as one page.
                    val dataState = ListDataUiState(
                        isSuccess = true,
                        isRefresh = false,
                        isEmpty = isEmpty,
                        hasMore = false,
                        isFirstEmpty = false,
                        listData = ArrayList(sortedServers)
                    )
                    loadListDataNotRefreshing(
                        dataState, nodeAdapter, loadsir, mDatabind.recyclerView
                    )

                    // showSuccess runs even when the list is empty.
                    loadsir.showSuccess()

                    dismissLoading()

                }
            }
        })

        //请求的节点列表
        requestNodeViewModel.serverNodeDataState.observe(viewLifecycleOwner) { dataState ->

            if ( dataState.isLogin && !dataState.isSuccess){
                // An error page is shown only when a login is required and the request failed. A
                // failed result without the login flag still takes the else branch.
                loadsir.showError("需要重新登陆")
            }else{
                // Only assigned here, and skipped when a login is needed and the request failed,
                // so nodes keeps its previous list then.
                nodes = dataState.listData

                // The list goes to the state view model before the result is republished there, so
                // the ping tests have their configs.
                mViewModel.setTestConfig(nodes)

                mViewModel.serverNodeDataState.value = dataState
            }



        }

        eventViewModel.isPing_Status.observe(viewLifecycleOwner) { it ->
            val title: TextView = mDatabind.root.findViewById(R.id.tv_title)
            if (it) {
                // The title shows the checking text while pinging and the line-check text once the
                // ping ends.
                title.text = "检测中.."
            } else {
                title.text = "线路检测"
            }
        }

        eventViewModel.isPing_title.observe(viewLifecycleOwner) { it ->
            val title: TextView = mDatabind.root.findViewById(R.id.tv_title)
            // Any value on isPing_title only resets the title to the line-check text, whatever
            // value is sent.
            title.text = "线路检测"
        }



    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
