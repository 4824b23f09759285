/*
 * Shows a list of image URLs passed in through the intent, first as a four-column thumbnail grid
 * and then as a swipeable full-screen pager whose pages can be zoomed. Tapping a thumbnail
 * switches to detail mode. The on-screen back button and the system back action both return to the
 * grid, and system back or the close button finishes the activity from the grid. The views and
 * urls must be set before the setup methods run, because each adapter captures the list when it is
 * built. The shared fields isDetailMode and currentIndex link the grid, the pager, the zoom
 * callbacks and the fit button.
 */
package com.ixtatia.broadcast.claim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.claim.views.ZoomableImageView

class ClaimImagePreviewActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URLS = "extra_urls"
        const val EXTRA_CURRENT_INDEX = "extra_current_index"
    }

    private lateinit var gridRecyclerView: RecyclerView
    private lateinit var detailPager: ViewPager2
    private lateinit var backButton: View
    private lateinit var fitButton: View
    private lateinit var closeButton: View
    private lateinit var pageLabel: TextView
    private lateinit var titleText: TextView

    private lateinit var detailAdapter: DetailPagerAdapter

    /**
     * Holds the URL list read from the intent, and both adapters share this list.
     */
    private var urls: List<String> = emptyList()
    /**
     * Tracks the page the pager has selected, and the zoom callback and resetCurrentZoom use it to
     * act on the visible page only.
     */
    private var currentIndex: Int = 0
    private var isDetailMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_image_preview)

        gridRecyclerView = findViewById(R.id.gridRecyclerView)
        detailPager = findViewById(R.id.detailPager)
        backButton = findViewById(R.id.backButton)
        fitButton = findViewById(R.id.fitButton)
        closeButton = findViewById(R.id.closeButton)
        pageLabel = findViewById(R.id.pageLabel)
        titleText = findViewById(R.id.titleText)

        // If the extra is missing, the list is empty and the check below closes the activity.
        urls = intent.getStringArrayListExtra(EXTRA_URLS) ?: emptyList()
        // A negative index is clamped to 0, so -3 becomes 0.
        currentIndex = intent.getIntExtra(EXTRA_CURRENT_INDEX, 0).coerceAtLeast(0)

        setupGrid()
        setupDetailPager()
        setupActions()

        // Back leaves detail mode first and only finishes when the grid is already showing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isDetailMode) {
                    enterGridMode()
                } else {
                    finish()
                }
            }
        })

        // The setup above has already run with an empty list, which only builds empty adapters
        // before the activity finishes.
        if (urls.isEmpty()) {
            finish()
            return
        }

        enterGridMode()
    }

    private fun setupGrid() {
        // Places four thumbnails in each row.
        gridRecyclerView.layoutManager = GridLayoutManager(this, 4)
        gridRecyclerView.adapter = ThumbnailAdapter(urls) { index ->
            enterDetailMode(index)
        }
    }

    private fun setupDetailPager() {
        // Zoom changes are reported for each bound page, including pages the pager keeps
        // offscreen, so only the selected page may toggle swiping.
        detailAdapter = DetailPagerAdapter(urls) { position, zoomed ->
            // Paging is disabled while the current page is zoomed in
            if (position == currentIndex) {
                detailPager.isUserInputEnabled = !zoomed
            }
        }
        detailPager.adapter = detailAdapter
        detailPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Selecting a new page turns swiping back on, because a zoom that locked the previous
            // page must not block the newly shown one.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updatePageLabel(position)
                currentIndex = position
                detailPager.isUserInputEnabled = true
            }
        })
    }

    private fun setupActions() {
        backButton.setOnClickListener { enterGridMode() }
        closeButton.setOnClickListener { finish() }

        fitButton.setOnClickListener {
            resetCurrentZoom()
        }
    }

    private fun enterGridMode() {
        isDetailMode = false
        gridRecyclerView.visibility = View.VISIBLE
        detailPager.visibility = View.GONE
        pageLabel.visibility = View.GONE
        backButton.visibility = View.GONE
        fitButton.visibility = View.GONE
        closeButton.visibility = View.VISIBLE
        titleText.visibility = View.VISIBLE
        // Swiping is turned back on here because a page that is still zoomed could have left it
        // off.
        detailPager.isUserInputEnabled = true
    }

    private fun enterDetailMode(index: Int) {
        isDetailMode = true
        gridRecyclerView.visibility = View.GONE
        detailPager.visibility = View.VISIBLE
        backButton.visibility = View.VISIBLE
        fitButton.visibility = View.VISIBLE
        closeButton.visibility = View.GONE
        titleText.visibility = View.GONE

        // The index is clamped to the list bounds, so with 5 URLs a value of 7 becomes 4. The grid
        // can only call this when the list is non-empty.
        val target = index.coerceIn(0, urls.lastIndex)
        // Passing false jumps to the page without animating through the pages in between.
        detailPager.setCurrentItem(target, false)

        // The page counter appears only when there is more than one image.
        if (urls.size > 1) {
            pageLabel.visibility = View.VISIBLE
            updatePageLabel(index)
        } else {
            pageLabel.visibility = View.GONE
        }
    }

    private fun resetCurrentZoom() {
        // ViewPager2 draws its pages in an inner RecyclerView as its first child. If that child is
        // not a RecyclerView, or the page holder is not laid out, the method returns and does
        // nothing.
        val rv = detailPager.getChildAt(0) as? RecyclerView ?: return
        val holder = rv.findViewHolderForAdapterPosition(currentIndex) as? DetailPagerAdapter.Holder
            ?: return
        holder.image.resetZoom()
    }

    private fun updatePageLabel(position: Int) {
        // Converts the zero-based position to a one-based counter, so position 2 of 5 shows "3 /
        // 5".
        pageLabel.text = "${position + 1} / ${urls.size}"
    }

    private class ThumbnailAdapter(
        private val urls: List<String>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ThumbnailAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.thumbnailImage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_claim_thumbnail, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            Glide.with(holder.image)
                .load(urls[position])
                .centerCrop()
                .into(holder.image)
            // The click reports the position captured at bind time to the activity.
            holder.itemView.setOnClickListener { onClick(position) }
        }

        override fun getItemCount(): Int = urls.size
    }

    private class DetailPagerAdapter(
        private val urls: List<String>,
        private val onZoomStateChanged: (position: Int, zoomed: Boolean) -> Unit
    ) : RecyclerView.Adapter<DetailPagerAdapter.Holder>() {

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ZoomableImageView = itemView.findViewById(R.id.detailImage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_claim_detail_image, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            Glide.with(holder.image)
                .load(urls[position])
                .fitCenter()
                .into(holder.image)

            // The listener is replaced on each bind, so a recycled holder reports its new
            // position.
            holder.image.setOnZoomStateChanged { zoomed ->
                onZoomStateChanged(position, zoomed)
            }
            // Resets any zoom left over when a holder is recycled from another page, so each newly
            // bound page starts at its fitted size.
            holder.image.resetZoom()
        }

        override fun getItemCount(): Int = urls.size
    }
}
