/*
 * Pager adapter for two pages that returns the first two fragments of the supplied list by index.
 * getCount is fixed at 2 whatever the list's size, so the list must hold at least two Fragment
 * objects; any other index gives null.
 */
package com.pelvoto.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public final class TabsPagerAdapter extends FragmentPagerAdapter {
	final int count = 2;// 2 tabs

	private ArrayList fragments;

	public TabsPagerAdapter(FragmentManager fm,
			ArrayList fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public final Fragment getItem(int index) {

		switch (index) {
		case 0:
			return (Fragment) this.fragments.get(0);
		case 1:
			return (Fragment) this.fragments.get(1);
		}

		return null;
	}

	@Override
	public final int getCount() {
		return count;
	}

}
