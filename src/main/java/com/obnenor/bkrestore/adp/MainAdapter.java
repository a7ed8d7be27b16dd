/*
 * Feeds a two-page pager: page 0 is the backups list and page 1 the recovery options. Both
 * fragments are created in the constructor and given one shared argument bundle that holds the
 * path list under "data". Page titles come from string resources in the same order. update pushes
 * a new path list to both pages, using whichever fragment instances the pager actually holds.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.fragment.NandroidFragment;
import com.obnenor.bkrestore.fragment.RecoveryOptionsFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends FragmentPagerAdapter
{
	private NandroidFragment nand;
	private RecoveryOptionsFragment recovery;
	private List<String> names;
	public MainAdapter(FragmentManager fm, List<String>paths, Context c)
	{
		super(fm);
		nand=new NandroidFragment();
		Bundle b=new Bundle();
		// The cast needs paths to be a Serializable list such as ArrayList, or it throws
		// ClassCastException.
		b.putSerializable("data", (Serializable) paths);
		nand.setArguments(b);
		recovery=new RecoveryOptionsFragment();
		recovery.setArguments(b);
		initNames(c);
	}
	private void initNames(Context c)
	{
		names=new ArrayList<String>();
		names.add(c.getString(R.string.backups));
		names.add(c.getString(R.string.title_recovery));
	}
	/**
	 * Positions other than 0 or 1 return null; getCount keeps the pager within 0..1.
	 */
	@Override
	public Fragment getItem(int p)
	{
		SherlockFragment sf=null;
		switch(p)
		{
		case 0:
			sf=nand;
			break;
		case 1:
			sf=recovery;
			break;
		}
		return sf;
	}
	/**
	 * After the activity is recreated the pager shows the restored fragments, so update reaches
	 * those.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Object o=super.instantiateItem(container, position);
		if(position==0)
			nand=(NandroidFragment) o;
		else if(position==1)
			recovery=(RecoveryOptionsFragment) o;
		return o;
	}
	/**
	 * If instantiateItem has not yet run for a page, this reaches the instance built in the
	 * constructor.
	 */
	public void update(List<String>s)
	{
		nand.update(s);
		recovery.updatePaths(s);
	}
	@Override
    public CharSequence getPageTitle(int position)
	{
        return names.get(position);
    }
	@Override
	public int getCount()
	{
		return 2;
	}

}
