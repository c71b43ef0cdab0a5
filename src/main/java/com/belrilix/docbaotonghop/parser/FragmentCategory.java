/*
 * Builds a grid of news categories. Each name in the page_category string array is paired, by
 * index, with its own array of links, and the resulting list is handed to CategoryAdapter, which
 * draws each cell with item_grid_category.
 */
package com.belrilix.docbaotonghop.parser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belrilix.docbaotonghop.R;
import com.belrilix.docbaotonghop.adapter.CategoryAdapter;
import com.belrilix.docbaotonghop.model.Category;

import java.util.ArrayList;
import java.util.List;

public class FragmentCategory extends Fragment {

	private GridView gridView;
	private CategoryAdapter catAdapter;
	private List<Category> listCategory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_category, container, false);
		
		String[] categoryNameArr = getResources().getStringArray(R.array.page_category);
		
		listCategory = new ArrayList<Category>();
		// The order of these link arrays must match the order of names in page_category, because
		// the loop below pairs them by index. A name list longer than this seven-entry array
		// throws ArrayIndexOutOfBoundsException.
		int[] linkCategory = {
				R.array.thoi_su_link, R.array.the_gioi_link,
				R.array.phap_luat_link, R.array.giao_duc_link,
				R.array.suc_khoe_link, R.array.bong_da_link,
				R.array.cong_nghe_link
		};
		
		for(int i = 0; i < categoryNameArr.length; i++){
			String[] linkArr = getResources().getStringArray(linkCategory[i]);
			// The first link of each array becomes the category's main link, and the whole array
			// is kept as well. An empty link array would throw at index 0.
			listCategory.add(new Category(categoryNameArr[i], linkArr[0], linkArr));
		}
		
		gridView = (GridView) view.findViewById(R.id.gridViewCategory);

		catAdapter = new CategoryAdapter(getActivity(), R.layout.item_grid_category, listCategory);
		gridView.setAdapter(catAdapter);

		return view;
	}
}
