/*
 * Shows the gallery as two tabs that share one content area: each tab button swaps a newly built
 * list fragment into it, and the Images list is put there only on a first start.
 */
package com.lorvivio.mscopespro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The gallery: an Images tab (shown first) and a Videos tab, each a list fragment.
 */
public class MainTab extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        findViewById(R.id.tab_images).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab(new ImageListFragment());
            }
        });
        findViewById(R.id.tab_videos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTab(new VideoListFragment());
            }
        });
        // On recreation the fragment manager restores the fragment shown last, so adding Images
        // here again would replace the Videos tab the user had open.
        if (savedInstanceState == null) {
            showTab(new ImageListFragment());
        }
    }

    private void showTab(Fragment tab) {
        // replace removes whatever fragment is in tab_content, so only one list is ever attached;
        // commit runs later on the main thread, not inside this call.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, tab).commit();
    }
}
