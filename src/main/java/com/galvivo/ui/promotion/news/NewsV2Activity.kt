/*
 * Shows a promotion news screen with three parts: a tab list built from the shared `navigation`
 * menu list, one hidden-or-shown fragment per menu whose contents are a webview or a native
 * banner, and an optional force-receive bar. At most one overlay view, frame or fullscreen, is
 * tracked at a time. Callers fill the companion state (navigation, basePostData, bannerLists,
 * listeners) and pass a `Data` parcel under "data" before launch; onCreate then sets `instance`,
 * picks the page, and builds fragments, force bar, tabs and close button in that order. Tab clicks
 * reach changeFragment, which maps a menu position to a fragment position because menus without a
 * fragment are skipped. finish clears `instance` and calls `buttonClickedListener`, and onDestroy
 * hands the tabs' clicked times back to `menuListener`.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.Configuration
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.SmoothScrollLinearLayoutManager
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class NewsV2Activity : AppCompatActivity() {
    /**
     * Companion state is process-wide and outlives each activity; fragments and tabs are built
     * from whatever it holds when onCreate runs.
     */
    companion object {
        /**
         * Bundle keys written by onSaveInstanceState and read back by restoreState.
         */
        private const val KEY_PAGE_INDEX = "pageIndex"
        private const val KEY_SHOWING_VIEW_TYPE = "showingViewType"

        /**
         * Its menuList drives the tabs, the fragments and the page index; when it or its list is
         * null there are no tabs and no fragments.
         */
        var navigation: Navigation? = null
        var basePostData: JSONObject? = null

        var menuListener: MenuListener? = null
        var forceListener: ForceListener? = null
        var buttonClickedListener: ButtonClickedListener? = null
        /**
         * Keyed by menu id and read by initFragment for native banner menus; a missing entry gives
         * the fragment a null bannerList.
         */
        var bannerLists = ConcurrentHashMap<Int, BannerList>()
        var downloadBannerList = ConcurrentHashMap<Int, String>()
        var giftPidList: ArrayList<Int>? = null
        /**
         * Set at the start of onCreate and cleared in finish; isShow is true exactly while it is
         * non-null.
         */
        var instance: NewsV2Activity? = null
            private set
        /**
         * Reading this before it is assigned throws, so callers can check
         * isSchemeEventFuncInitialized first.
         */
        lateinit var schemeEventFunc: (Scheme) -> Boolean

        /**
         * These setters ignore null, so a listener cannot be cleared through them; only assigning
         * the property directly resets it.
         */
        fun setOnMenuListener(listener: MenuListener?) {
            if (listener != null) {
                menuListener = listener
            }
        }

        fun setOnForceListener(listener: ForceListener?) {
            if (listener != null) {
                forceListener = listener
            }
        }

        fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
            if (listener != null) {
                buttonClickedListener = listener
            }
        }

        val isShow: Boolean
            get() = instance != null

        val isSchemeEventFuncInitialized: Boolean
            get() = ::schemeEventFunc.isInitialized

    }

    /**
     * Read from the "data" intent extra; the unchecked cast throws when the extra is missing or of
     * another type.
     */
    lateinit var data: Data
    /**
     * A position in navigation.menuList, not a fragment position; fragmentIndexOf converts between
     * the two.
     */
    var pageIndex: Int = 0

    private lateinit var tabRecyclerView: RecyclerView
    private lateinit var frameLayout: FrameLayout
    private lateinit var fullscreenLayout: FrameLayout
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var closeBtn: HiveAnimationButton
    /**
     * True while the force bar is in its "on" look, so each on or off animation runs only when the
     * state actually changes.
     */
    private var isOnForce: Boolean = false

    /**
     * FullScreen이나 FrameLayout에 생성된 현재 보여지는 View 객체
     */
    private var showingView: NewsV2View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set first so isShow reports true while the screen is being built.
        instance = this
        setTheme(R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this), true)
        setContentView(R.layout.activity_promotion_news_v2)

        data = intent.getParcelableExtra<Parcelable>("data") as Data
        frameLayout = findViewById(R.id.frameLayout_frameLayout)
        fullscreenLayout = findViewById(R.id.fullscreen_frameLayout)
        forceBtn = findViewById(R.id.forceBtn)
        forceTextView = findViewById(R.id.forceTextView)
        closeBtn = findViewById(R.id.frame_close_btn)
        if (window != null) {
            Util.setOnSystemUiVisibilityChangeListener(window.decorView)
        }
        requestedOrientation = Configuration.hiveOrientation.getSystemScreenOrientation(this)

        // On first creation initState picks the page and adds fragments; on recreation the
        // fragment manager brings back the fragments it already held, so only pageIndex and any
        // overlay view are read back.
        if (savedInstanceState == null) {
            initState()
        } else {
            restoreState(savedInstanceState)
        }
        // Tabs are built after pageIndex is settled so the adapter marks and scrolls to the right
        // tab.
        initForceLayout()
        initTabLayout(pageIndex)
        initCloseButton()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initCloseButton() {
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                finish()
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initForceLayout() {
        val cavasLayout = findViewById<FrameLayout>(R.id.contentViewLayout)

        val tabLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        val bottomLayout = findViewById<ConstraintLayout>(R.id.contentLayout_bottom)
        // INVISIBLE rather than GONE keeps the bar measured, so the layout listener below can read
        // its height before showing it.
        if (data.isForced) {
            bottomLayout.visibility = View.INVISIBLE
        } else {
            bottomLayout.visibility = View.VISIBLE
        }
        val observer = bottomLayout.viewTreeObserver
        if (observer.isAlive) {
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so that resizing the content inside this callback does not
                    // trigger it again.
                    bottomLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (!data.isForced) return
                    // 강제수령 영역 높이만큼 콘텐츠 영역을 줄인 뒤 강제수령 영역을 보여준다
                    cavasLayout.layoutParams = cavasLayout.layoutParams.apply {
                        // For example, a 1600 px content area and a 200 px bar leave 1400 px for
                        // content above the bar.
                        height = cavasLayout.height - bottomLayout.height
                    }
                    bottomLayout.visibility = View.VISIBLE
                    tabLayout.requestLayout()
                }
            })
        }

        val size = Util.getScreenSize(this)

        val percent = Util.getFloat(this, "promotion_news_force_textView_height_percent")
        // Converts a fraction of screen height into sp; with a 1920 px height, a fraction of 0.02
        // and a scaledDensity of 2, the text is 19.2 sp.
        val textSize = size.y * percent / resources.displayMetrics.scaledDensity
        forceTextView.textSize = textSize
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        // Works as a press state machine: pressing turns the bar on, dragging out turns it off,
        // dragging back in turns it on again, and only a release inside while on triggers the
        // action.
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A repeated down while already on is consumed without restarting the
                    // animation.
                    if (isOnForce) return@OnTouchListener true
                    isOnForce = true
                    startForceOnAnimation()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Leaving the view while pressed cancels the on state, so a later release
                    // outside does nothing.
                    if (!v.isInside(event)) {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                        return@OnTouchListener true
                    }

                    if (isOnForce) {
                        return@OnTouchListener true
                    }

                    // Re-entering the view after leaving it turns the bar back on.
                    isOnForce = true
                    startForceOnAnimation()
                }

                MotionEvent.ACTION_UP -> {
                    // A release after the press was cancelled by dragging out is consumed without
                    // any action.
                    if (!isOnForce) {
                        return@OnTouchListener true
                    }

                    isOnForce = false
                    startForceOffAnimation()

                    // The off animation runs for any release, but the listener only fires when the
                    // finger lifts inside the view.
                    if (!v.isInside(event)) {
                        return@OnTouchListener true
                    }

                    // The listener call and finish run 100 ms later, after the off animation has
                    // already started.
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        forceListener?.onClickedForceButton(data.type)
                        finish()
                    }, 100)
                }

                else -> {
                    // Other actions go unconsumed and leave isOnForce as it was.
                    return@OnTouchListener false
                }
            }

            return@OnTouchListener true
        })
    }

    /**
     * Builds fragments in menu order for webview menus and native banner menus only, so fragment
     * positions can differ from menu positions; index is a menu position.
     */
    private fun initFragment(index: Int) {
        val fList = ArrayList<NewsV2Fragment>()
        if (navigation?.menuList != null) {
            for (item in navigation?.menuList!!) {
                when (item.contents?.area) {
                    "webview" -> {
                        fList.add(NewsV2WebFragment(menu = item, basePostData = basePostData))
                    }

                    "native" -> {
                        if (item.contents?.accept == "banner") {
                            fList.add(
                                NewsV2BannerFragment(
                                    menu = item,
                                    bannerList = bannerLists[item.id]?.bannerList
                                )
                            )
                        }
                        // TODO 추후에 게시판, 보상센터 fragment가 추가되면 else if 분기를 추가로 작성하면 된다.
                    }

                    else -> {
                        // Menus with any other area get no fragment and their tab shows no page.
                        continue
                    }
                }
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        for (item in fList) {
            // Every fragment is added into the same container and hidden, so switching pages later
            // is just hide and show.
            transaction.add(R.id.contentViewLayout, item)
            transaction.hide(item)
        }
        // A menu without a fragment (or an empty list) shows no page.
        fList.getOrNull(fragmentIndexOf(index))?.let { transaction.show(it) }
        transaction.commit()
    }

    /**
     * Must match the branches in initFragment exactly, or fragmentIndexOf would point at the wrong
     * fragment.
     */
    private fun hasFragment(menu: Navigation.Menu) =
        menu.contents?.area == "webview" || (menu.contents?.area == "native" && menu.contents?.accept == "banner")

    // Position among the fragments of the menu at menuIndex; -1 when that menu has no fragment.
    private fun fragmentIndexOf(menuIndex: Int): Int {
        val list = navigation?.menuList ?: return -1
        if (menuIndex !in list.indices || !hasFragment(list[menuIndex])) return -1
        // Counts fragment-bearing menus before menuIndex; for menus [webview, native board, native
        // banner], menu 2 maps to fragment 1 and menu 1 maps to -1.
        return (0 until menuIndex).count { hasFragment(list[it]) }
    }

    private fun initState() {
        // A "notice" launch opens the "fixed_notice" tab; any other launch opens the menu named in
        // data.menu.
        val type = if (data.type == "notice") {
            "fixed_notice"
        } else {
            data.menu
        }

        type?.let { menuType ->
            navigation?.menuList?.let { list ->
                for (index in list.indices) {
                    // The first menu whose promotionType matches wins; with no match or a null
                    // type, pageIndex stays 0.
                    if (list[index].promotionType == menuType) {
                        pageIndex = index
                        break
                    }
                }
            }
        }

        initFragment(pageIndex)
    }

    /**
     * Also called again by showOfferwall, which replaces the layout manager and adapter so the new
     * index is marked; portrait lays tabs out horizontally, landscape vertically.
     */
    private fun initTabLayout(index: Int) {
        var layoutManager: SmoothScrollLinearLayoutManager? = null
        tabRecyclerView = findViewById(R.id.tabList)

        layoutManager = if (Util.isPortrait(this)) {
            SmoothScrollLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        } else {
            SmoothScrollLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }

        tabRecyclerView.layoutManager = layoutManager
        tabRecyclerView.smoothScrollToPosition(index)

        navigation?.menuList?.let { list ->
            val adapter = NewsV2TabRecyclerViewAdapter(
                context = this,
                menuList = list,
                index = index,
                clickedTimeJson = menuListener?.getClickedTime() ?: JSONObject()
            )

            adapter.setOnItemClickListener(object :
                NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View, position: Int) {
                    // Tab positions equal menu positions, so the click position is stored directly
                    // as pageIndex.
                    pageIndex = position
                    changeFragment(position)
                    tabRecyclerView.smoothScrollToPosition(position)
                }
            })

            tabRecyclerView.adapter = adapter
        }
    }

    private fun View?.isInside(e: MotionEvent): Boolean {
        if (this == null) return false
        // Coordinates are relative to the view, and the edges count as inside; with a width of
        // 300, x = 300 is inside while x = 301 is outside.
        if (e.x < 0 || e.y < 0 || e.x > measuredWidth || e.y > measuredHeight) return false
        return true
    }

    /**
     * Restores only pageIndex and the overlay view; fragments come back through the fragment
     * manager.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, 0)

        savedInstanceState.getString(KEY_SHOWING_VIEW_TYPE)?.let {
            val type = NewsV2View.ViewType.valueOf(it)
            when (type) {
                NewsV2View.ViewType.FullScreenView -> {
                    // Rebuilt from the context alone, and its contents then come from the saved
                    // bundle; back still removes it like one added through addView.
                    val fsView = NewsV2FullScreenView(this)
                    fsView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() {
                            removeFullscreenView()
                        }
                    })
                    fsView.onRestoreInstanceState(savedInstanceState)
                    showingView = fsView
                    fullscreenLayout.addView(fsView)
                }

                NewsV2View.ViewType.FrameView -> {
                    val fsView = NewsV2FrameView(this)
                    fsView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() {
                            removeFrameView()
                        }
                    })
                    fsView.onRestoreInstanceState(savedInstanceState)
                    showingView = fsView
                    frameLayout.addView(fsView)
                }
            }
        }
    }

    /**
     * Plays the on-to-off vector animation when the drawable resolves, and sets the text to the
     * theme's newsOffColor, defaulting to black; the typed array is recycled after one read.
     */
    private fun startForceOffAnimation() {
        AnimatedVectorDrawableCompat.create(
            this,
            Resource.getDrawableId(this, "promotion_news_force_from_on_to_off")
        )?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        val typedArray = theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        forceTextView.setTextColor(typedArray.getColor(R.styleable.NewsColorSytle_newsOffColor, Color.BLACK))
        typedArray.recycle()
    }

    /**
     * Mirror of startForceOffAnimation, using the off-to-on drawable and the theme's newsOnColor.
     */
    private fun startForceOnAnimation() {
        AnimatedVectorDrawableCompat.create(
            this,
            Resource.getDrawableId(this, "promotion_news_force_from_off_to_on")
        )?.let {
            forceBtn.setImageDrawable(it)
            it.start()
        }

        val typedArray = theme.obtainStyledAttributes(R.styleable.NewsColorSytle)
        forceTextView.setTextColor(typedArray.getColor(R.styleable.NewsColorSytle_newsOnColor, Color.BLACK))
        typedArray.recycle()
    }

    fun addView(scheme: Scheme) {

        val parameter = scheme.parameter
        val type = parameter["type"] ?: ""
        // Only an explicit value other than "y" hides the back button; a missing parameter shows
        // it, and "n" gives false.
        val showBackButton = (parameter["back_button"] ?: "y") == "y"
        var url = parameter["url"] ?: ""
        // The url is URL-decoded as UTF-8 only when it is non-blank; an empty url is passed on as
        // is.
        if (!url.isNullOrBlank())
            url = URLDecoder.decode(url, "UTF-8")
        addView(type, url, showBackButton)
    }

    /**
     * "external" leaves the app, while "frame" and "fullscreen" add an overlay and make it
     * showingView; any other type does nothing, and forced defaults to the launch data.
     */
    fun addView(viewType: String, url: String, showBackButton: Boolean = true, forced: Boolean = data.isForced) {
        when (viewType) {
            "external" -> {
                openExternalBrowser(url)
            }

            "frame" -> {
                val frameView = NewsV2FrameView(this, forced, url, basePostData, showBackButton)
                frameView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                    override fun onBack() {
                        removeFrameView()
                    }
                })
                showingView = frameView

                frameLayout.addView(frameView)
            }

            "fullscreen" -> {
                val fsView = NewsV2FullScreenView(this, url, basePostData, showBackButton)
                fsView.setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                    override fun onBack() {
                        removeFullscreenView()
                    }
                })
                showingView = fsView

                fullscreenLayout.addView(fsView)
            }
        }
    }

    fun changeFragment(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Hides every visible fragment before showing the one of the menu at index, if it has one.
        for (f in supportFragmentManager.fragments) {
            if (!f.isHidden) transaction.hide(f)
        }
        // A menu with no fragment gives -1, getOrNull returns null, and every fragment stays
        // hidden.
        val showFragment = supportFragmentManager.fragments.getOrNull(fragmentIndexOf(index))
        showFragment?.run { transaction.show(this) }
        transaction.commit()
    }

    override fun finish() {
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        // Runs for every finish call, including the one after the force button.
        buttonClickedListener?.onClose()   //  close 버튼을 누렀을때 실행하는 Interface
        instance = null
    }

    override fun onBackPressed() {
        // An open overlay gets the back press first and the activity stays open.
        if (showingView != null) {
            showingView?.onBackPressed()
            return
        }

        for (item in supportFragmentManager.fragments) {
            if (item is NewsV2Fragment) {
                // Enables each fragment's back callback only while it is visible, so only the
                // shown page can take the back press before the default handling.
                item.backPressedCallback.isEnabled = item.isVisible
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PAGE_INDEX, pageIndex)
        showingView?.let { view ->
            view.onSaveInstanceState(outState)
            // The overlay writes its own state into the same bundle, and its type string lets
            // restoreState rebuild the matching view class.
            outState.putString(KEY_SHOWING_VIEW_TYPE, view.viewType.value)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // System UI settings are reapplied each time the window regains focus.
            window?.decorView?.let { Util.setSystemUiVisibility(it) }
        }
    }

    fun openExternalBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // When no app can open the url, startActivity throws and the failure is logged instead of
        // crashing.
        try {
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            Logger.w("[NewsV2Activity] openExternalBrowser() \ne: " + e.message)
        }
    }

    fun removeFrameView() {
        // Guarded because the layout is lateinit and may not be assigned yet; showingView is
        // cleared only when the layout had a child to remove.
        if (::frameLayout.isInitialized) {
            if (frameLayout.childCount >= 1) {
                frameLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    fun removeFullscreenView() {
        if (::fullscreenLayout.isInitialized) {
            if (fullscreenLayout.childCount >= 1) {
                fullscreenLayout.removeView(showingView)
                showingView = null
            }
        }
    }

    override fun onDestroy() {
        frameLayout.removeAllViews()
        try {
            // The adapter is null when navigation had no menu list, and the cast then throws; the
            // catch logs this so destruction still completes.
            val clickedTimeList = (tabRecyclerView.adapter as NewsV2TabRecyclerViewAdapter).clickedTimeList
            menuListener?.setClickedTime(clickedTimeList)
        } catch (e: Throwable) {
            Logger.w("NewsV2Activity", "Failed to save clickedTime")
        }
        super.onDestroy()
    }

    /**
     * Intent 로 전달되는 Activity 실행 데이터
     * @property isForced 강제 메뉴 보기인지
     */
    data class Data(
        val isForced: Boolean,
        val type: String,
        val menu: String?,
        val isPortrait: Boolean
    ) : Parcelable {
        override fun describeContents(): Int = 0

        /**
         * Field order and encoding must match createFromParcel; booleans are written as 1 or 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isForced) 1 else 0)
            dest.writeString(type)
            dest.writeString(menu)
            dest.writeInt(if (isPortrait) 1 else 0)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Data> {
                override fun createFromParcel(source: Parcel): Data =
                    Data(source.readInt() != 0, source.readString() ?: "", source.readString(), source.readInt() != 0)

                override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
            }
        }
    }

    interface ForceListener {
        /**
         * Receives data.type when the force bar is released inside.
         */
        fun onClickedForceButton(key: String)
        fun getSavedForceTime(key: String): String
    }

    // fixed_offerwall 탭으로 전환. 해당 탭이 없으면 false 반환.
    fun showOfferwall(): Boolean {
        // Closes both overlays, switches to the first "fixed_offerwall" menu, and rebuilds the
        // tabs so the new index is marked.
        navigation?.menuList?.let { list ->
            for (index in list.indices) {
                if (list[index].promotionType == "fixed_offerwall") {
                    removeFrameView()
                    removeFullscreenView()
                    pageIndex = index
                    changeFragment(pageIndex)
                    initTabLayout(pageIndex)
                    return true
                }
            }
        }
        return false
    }

    interface MenuListener {
        /**
         * getClickedTime seeds the tab adapter when tabs are built, and setClickedTime receives
         * the adapter's list in onDestroy.
         */
        fun getClickedTime(): JSONObject
        fun setClickedTime(data:JSONObject)
    }

    /**
     * onClose is called from finish.
     */
    interface ButtonClickedListener {
        // close버튼을 클릭했을때
        fun onClose()
        // bannerFragment로 부터 클릭해서 들어왔을때 - Banner Click Data 전달.
        fun onBanner(banner: BannerList.Banner)
    }


}
