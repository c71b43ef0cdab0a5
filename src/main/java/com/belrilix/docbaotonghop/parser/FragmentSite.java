/*
 * Lists the site_name strings in a grid. It reuses the fragment_category layout and its
 * gridViewCategory grid, and SiteAdapter draws each cell with item_grid_site.
 */
package com.belrilix.docbaotonghop.parser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.adapter.SiteAdapter;

import java.util.Arrays;
import java.util.List;

public class FragmentSite extends Fragment {
    private GridView gridView;
    private SiteAdapter siteAdapter;
    private List<String> listSite;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_category, container, false);

        String[] siteArray = getResources().getStringArray(R.array.site_name);
        // Arrays.asList returns a fixed-size list backed by the array, so adding to it or removing
        // from it throws UnsupportedOperationException.
        listSite = Arrays.asList(siteArray);

        gridView = (GridView) view.findViewById(R.id.gridViewCategory);
        siteAdapter = new SiteAdapter(getActivity(), R.layout.item_grid_site, listSite);
        gridView.setAdapter(siteAdapter);

        return view;
    }
}
