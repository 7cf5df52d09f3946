package com.pelvoto.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.d;
import android.support.v4.app.f;

import java.util.ArrayList;

public final class TabsPagerAdapter extends f {
	final int count = 2;// 2 tabs

	private ArrayList fragments;

	public TabsPagerAdapter(d fm,
			ArrayList fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public final Fragment a(int index) {

		switch (index) {
		case 0:
			return (Fragment) this.fragments.get(0);
		case 1:
			return (Fragment) this.fragments.get(1);
		}

		return null;
	}

}
