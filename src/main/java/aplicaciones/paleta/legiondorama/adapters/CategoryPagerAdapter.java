/*
 * Supplies a ViewPager with five fixed tabs whose fragments all come from
 * FavoritesFragment.newInstance, each receiving the category, page type and section fixed at
 * construction plus its own tab index.
 */
package aplicaciones.paleta.legiondorama.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import app.screens.FavoritesFragment;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    int pageType = 0;
    int section = 0;

    private String[] tabTitles = new String[] { "Favoritos", "Siguiendo", "Ver Luego", "Terminados", "Últimos 30 vistos" };
    String category;

    public CategoryPagerAdapter(FragmentManager fm, String category, int pageType, int section) {
        super(fm);

        this.pageType = pageType;
        this.category = category;
        this.section = section;
    }

    @Override
    public int getCount() {
        // The title array fixes both the tab count and the labels, so adding a title adds a page.
        return tabTitles.length;
    }

    /**
     * Positions 0 to 4 are passed unchanged as the fragment's index argument.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if(position < 5)
            return FavoritesFragment.newInstance(category, pageType, position, section);
        else
            return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}
