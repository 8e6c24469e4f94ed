/*
 * Abstract base for grid screens. onCreate sets the grid layout, binds the grid, toolbar and
 * navigation bar into protected fields, and then calls initViews, so subclasses configure views
 * that are already found. Subclasses supply updateData and fill, and they share the mUpdating
 * flag.
 */
package ch.brilenex.android.activity;

import android.os.Bundle;

import ch.brilenex.android.R;
import ch.brilenex.android.view.ImageCarpetView;
import ch.brilenex.android.view.NavigationBarView;
import ch.brilenex.android.view.ToolBarView;

public abstract class GridListActivity extends FlurryActivity implements NavigationBarView.NavigationBarInterface {

	protected ImageCarpetView mCarpet;
	protected boolean mUpdating = false;
	protected NavigationBarView mNavigationBar;
	protected ToolBarView mToolbar;
	
	protected static final int CARPET_COLUMN_COUNT = 5;
	protected static final String TAG = "GridListActivity";
	protected static final boolean D = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grid_list_flipper);

		mCarpet = (ImageCarpetView) findViewById(R.id.imagecarpetview);

		// Toolbar
		mToolbar = (ToolBarView) findViewById(R.id.toolbar);

		// Navigation bar
		mNavigationBar = (NavigationBarView) findViewById(R.id.navigationbar);
		
		// Runs after all three fields are assigned, so subclasses may use them here.
		initViews();
	}

	protected abstract void initViews();

	protected abstract void updateData(boolean forceUpdate);

	protected abstract void fill();

    /**
     * Delegates to the superclass version unchanged.
     */
    @Override
    public void noInternetAlert() {
        super.noInternetAlert();
    }
}
