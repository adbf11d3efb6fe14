/*
 * Shows every tab thumbnail in a two-column grid, in a fragment layered over the activity and
 * placed on the back stack, so both Back and dismiss pop it. Its adapter reads the singleton
 * manager's cache directly. Closing a card removes the tab through the manager, which notifies the
 * tab listener. Pressing a card pops the fragment and asks the manager to select that tab. A
 * native ad is bound when the view is created and destroyed along with it.
 */
package com.sytaDor.thumbnail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytaDor.EventLogger;
import com.sytaDor.R;
import com.sytaDor.ads.AdManager;
import com.sytaDor.ads.nativead.NativeAdBase;

public class ThumbnailFragment extends Fragment {

    private RecyclerView.LayoutManager layoutManager;
    private ThumbnailManager thumbnailManager;
    private ThumbnailAdapter adapter;
    private NativeAdBase nativeLoader;

    private final ThumbnailAdapter.CardListener listener = new ThumbnailAdapter.CardListener() {
        @Override
        public void onCloseClicked(int position) {
            // The cache entry is removed first, so the adapter's count already reflects the
            // removal when it is notified; when the last card goes, the fragment pops itself.
            thumbnailManager.removeAndNotify(position);
            adapter.notifyItemRemoved(position);
            if (adapter.getItemCount() == 0) dismiss();
        }

        @Override
        public void onCardPressed(int position) {
            // The back-stack pop is enqueued before selectTab, so the fragment is already queued
            // for removal when the listener switches tabs.
            dismiss();
            EventLogger.log("thumbnail card pressed");
            thumbnailManager.selectTab(position);
        }
    };

    private void dismiss() {
        getParentFragmentManager().popBackStack();
    }

    public static void show(FragmentManager fm) {
        // The four animations cover enter, exit, pop enter and pop exit, so the fragment fades in
        // when shown and fades out when popped.
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                .add(R.id.fragment_container, new ThumbnailFragment(), "ThumbnailFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeLoader = AdManager.getInstance().getNativeLoader();
        thumbnailManager = ThumbnailManager.getInstance();
        // Adapter and grid are built once per fragment instance and reused if the view is
        // recreated.
        adapter = new ThumbnailAdapter(thumbnailManager.getThumbnails(), listener);
        layoutManager = new GridLayoutManager(getContext(), 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_thumbnail, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nativeLoader.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        nativeLoader.bindView(view.findViewById(R.id.native_ad_layout));
        RecyclerView list = view.findViewById(R.id.thumbnail_recycler_view);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.scrollToPosition(thumbnailManager.getSelectedPosition());

        // The empty message is never shown again from here, because closing the last card
        // dismisses the fragment instead.
        if (adapter.getItemCount() > 0)
            view.findViewById(R.id.no_tabs).setVisibility(View.GONE);
    }
}
