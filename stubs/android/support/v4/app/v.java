/*
 * Stand-in for the support library's ListFragment under the obfuscated name that the app calls.
 * It hands each call on to support-v4's ListFragment.
 */
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class v extends ListFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    /** onCreate. */
    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onResume() {
        j();
    }

    /** onResume. */
    public void j() {
        super.onResume();
    }

    /** getActivity. */
    public final FragmentActivity c() {
        return getActivity();
    }

    /** setListAdapter. */
    public void a(ListAdapter adapter) {
        setListAdapter(adapter);
    }

    /** startActivity. */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** getListView. */
    public ListView T() {
        return getListView();
    }
}
