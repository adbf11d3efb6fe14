/*
 * Hosts the media screen: a tab strip and one RecyclerView that shows images, videos or playlists
 * by swapping adapters. Callers pass resources to attachListener or attachListeners. Each resource
 * resolves its MIME type and reports back through onMimeTypeResolved, which routes it to the image
 * or playlist adapter. The adapters share this fragment's main-thread handler, through which they
 * post their insert notifications, and its native ad loader, from which they build ad rows.
 */
package com.sytaDor.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sytaDor.BaseFragment;
import com.sytaDor.R;
import com.sytaDor.TabFragment;
import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.nativead.NativeAdBase;

@SuppressWarnings("unused")
public class MediaFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, MediaResource.MimeTypeCallback {
    /**
     * This field must stay above the adapter fields: field initializers run top to bottom, and
     * each adapter constructor reads this loader's ad count.
     */
    protected NativeAdBase nativeBannerLoader = AdManager.getInstance().getNativeBannerLoader();
    /**
     * The adapters post their run() to this main-looper handler, so view notifications happen on
     * the UI thread even when items arrive from other threads.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageAdapter imageAdapter = new ImageAdapter(this);
    private final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this);
    private final ImageAdapter videoAdapter = new ImageAdapter(this);
    @SuppressWarnings("FieldCanBeLocal")
    private TabLayout tabLayout;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is shared by the adapters and every ad row, so it is released here along with
        // the fragment rather than per row.
        nativeBannerLoader.destroy();
    }

    /**
     * The parent fragment must be a TabFragment; pressing back closes this screen through it.
     */
    @Override
    public void onBackPressed() {
        ((TabFragment) requireParentFragment()).hideMediaFragment();
    }

    public void attachListener(MediaResource media) {
        // The type may be resolved later; the result arrives in onMimeTypeResolved.
        media.resolveMimeType(this);
    }

    public void attachListeners(MediaResource[] mediaResources) {
        for (MediaResource resource : mediaResources) {
            resource.resolveMimeType(this);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setOnTabSelectedListener(this);
        recyclerView = view.findViewById(R.id.media_recycler_view);
        // The image adapter is shown first, which matches tab 0.
        recyclerView.setAdapter(imageAdapter);
        recyclerView.setLayoutManager(new NonPredictiveLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    public void clearItems() {
        imageAdapter.clear();
        playlistAdapter.clear();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions 0, 1 and 2 map to images, videos and playlists; any other position keeps
        // the current adapter.
        switch (tab.getPosition()) {
            case 0:
                recyclerView.setAdapter(imageAdapter);
                break;
            case 1:
                recyclerView.setAdapter(videoAdapter);
                break;
            case 2:
                recyclerView.setAdapter(playlistAdapter);
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onMimeTypeResolved(MediaResource media, String mimeType) {
        Log.d("MediaFragment", "onMimeTypeResolved: " + mimeType);
        // The image test is a case-sensitive prefix, matching types such as image/png. The
        // playlist type must match in full but ignores case. Any other type is dropped.
        if (mimeType.startsWith("image/")) {
            // addItem accepts calls from any thread and defers the view update to the main thread.
            imageAdapter.addItem(media);
        } else if (mimeType.equalsIgnoreCase("audio/x-mpegurl")) {
            playlistAdapter.addItem(media);
        }
    }
}
