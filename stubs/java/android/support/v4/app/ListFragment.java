/*
 * Stand-in for the ActionBarSherlock 3.x support ListFragment: a support Fragment showing a ListView whose id is
 * android.R.id.list (the default view, or the one in the layout that onCreateView inflates).
 */
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter adapter;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare ListView, unlike the library's default layout, which also holds a progress
        // indicator and empty text.
        ListView view = new ListView(getActivity());
        view.setId(android.R.id.list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
        if (adapter != null) {
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return adapter;
    }

    public ListView getListView() {
        // Null when there is no view here, where the library throws IllegalStateException.
        return list;
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    public int getSelectedItemPosition() {
        return list.getSelectedItemPosition();
    }
}
